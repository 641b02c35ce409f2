/**
 * Keeps a singly linked chain of CellGrid cells through their parent field, starting with one cell
 * and counting each add. add walks to the tail and appends, retaining the cell; tick calls
 * assignOwner on each cell and reset resets each and zeroes its timeLimit.
 */
class ParticleBucket {
    int originX;
    int originY;
    int count;
    CellGrid head = null;
    ParticleBucket next = null;

    ParticleBucket(int originX, int originY, CellGrid cell) {
        this.originX = originX;
        this.originY = originY;
        this.head = null;
        this.count = 0;
        this.next = null;
        add(cell);
    }

    void add(CellGrid cell) {
        if (this.head != null) {
            CellGrid last;
            for (last = this.head; last.parent != null; last = last.parent)
                ;
            last.parent = cell;
        } else {
            this.head = cell;
        }
        // The new cell's link is cleared so it ends the chain and every walk stops there.
        cell.parent = null;
        cell.retain();
        count++;
    }

    void tick() {
        for (CellGrid cur = head; cur != null; cur = cur.parent) {
            cur.assignOwner();
        }
    }

    void reset() {
        for (CellGrid cur = head; cur != null; cur = cur.parent) {
            cur.reset();
            cur.timeLimit = 0;
        }
    }
}
