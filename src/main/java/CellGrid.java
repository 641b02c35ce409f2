/*
 * Splits a source bitmap into a row-major grid of reference-counted cells, links each cell to its
 * grid neighbours and keeps a weight record per cell for random picks. A cell's age is its
 * reference count minus the one reference the grid itself holds. recomputeWeights favours younger
 * cells and excludes cells past lifetimeLimit or whose index count is 0. pickWeighted draws a cell
 * with those odds, wraps it in a Bead and lowers its count.
 */
import java.awt.Color;

public class CellGrid extends RefCounted {
    int updateCount;

    int ownerId;

    Rect bounds;
    int level;

    int timeLimit;

    Bitmap parentView;

    boolean ownsView;

    /**
     * Row-major order: cell (column, row) sits at index row * columns + column.
     */
    Cell[] cells;

    Cell focusedCell;

    float fadeLevel;
    CellGrid parent;
    int capacity;
    /**
     * Counts non-null slots. Loops here walk indices 0 to filledCount - 1, so they rely on filled
     * cells occupying the front of the array.
     */
    int filledCount;

    Color backColor = new Color(255, 255, 255);

    int rows;

    int columns;

    /**
     * Per cell: x is the normalised pick probability, y the working weight, z a multiplier that
     * starts at 1, and index a count copied from ownerId that pickWeighted lowers.
     */
    Vector3[] weights;
    int lifetimeLimit;

    String label;
    Vec2 offset = new Vec2();

    void reset() {
        this.updateCount = 0;
        for (int i = 0; i < this.filledCount; i++) {
            this.cells[i].reset();
        }
    }

    Cell getCell(int column, int row) {
        if (column < this.columns && row < this.rows) {
            return this.cells[row * this.columns + column];
        }
        return null;
    }

    int getFilledCount() {
        return this.filledCount;
    }

    CellGrid(int level, int columns, int rows, int timeLimit, Bitmap parentView, Rect bounds, String label, Bitmap source) {
        this.level = level;
        this.parentView = parentView;
        this.parent = null;
        this.filledCount = 0;
        this.capacity = columns * rows;
        this.columns = columns;
        this.rows = rows;
        this.focusedCell = null;
        this.timeLimit = timeLimit;
        this.backColor = new Color(255, 255, 255);
        this.ownsView = false;
        this.lifetimeLimit = 0;
        this.ownerId = -1;
        if (bounds != null) {
            this.bounds = bounds.copy();
        } else {
            this.bounds = new Rect(0, 0, 0, 0);
        }
        this.label = label;
        this.cells = new Cell[this.capacity];
        this.weights = new Vector3[this.capacity];
        for (int i = 0; i < this.capacity; i ++) {
            this.weights[i] = new Vector3();
            this.weights[i].x = 0.0F;
            this.weights[i].z = 1.0F;
            this.weights[i].y = 0.0F;
        }
        // Cell sizes are float divisions, truncated per cell. Example: a 100x60 source in 3
        // columns and 2 rows gives cells of 33.33 by 30, so column 2 starts at (int)66.67 = 66
        // with width 33.
        if (source != null) {
            float cellW = (float) source.width / this.columns;
            float cellH = (float) source.height / this.rows;
            for (int row = 0; row < this.rows; row ++) {
                for (int col = 0; col < this.columns; col ++) {
                    int index = row * this.columns + col;
                    this.cells[index] = new Cell(this.level, this, source, new Rect((int) (cellW * col), (int) (cellH * row), (int) cellW, (int) cellH));
                    // The grid's own retain, balanced by the release in onRefCountZero or setCell.
                    this.cells[index].retain();
                    this.filledCount += 1;
                }
            }
            this.focusedCell = this.cells[0];
            // Offset of the grid centre from cell 0. Example: 3 columns of unit width 40 give x =
            // 40.
            this.offset.x = Bead.cellWidth * (this.columns - 1.0F) * 0.5F;
            this.offset.y = -Bead.cellHeight * 0.5F + Bead.cellHeight * (this.rows - 1.0F) * 0.5F;
            // Link every cell to its four grid neighbours.
            for (int row = 0; row < this.rows; row ++) {
                for (int col = 0; col < this.columns; col ++) {
                    int index = row * this.columns + col;
                    this.cells[index].groupId = index;
                    if (col > 0) {
                        this.cells[index].west = this.cells[row * this.columns + col - 1];
                    }
                    if (col < this.columns - 1) {
                        this.cells[index].east = this.cells[row * this.columns + col + 1];
                    }
                    if (row > 0) {
                        this.cells[index].north = this.cells[(row - 1) * this.columns + col];
                    }
                    if (row < this.rows - 1) {
                        this.cells[index].south = this.cells[(row + 1) * this.columns + col];
                    }
                }
            }
        } else {
            for (int i = 0; i < this.capacity; i ++) {
                this.cells[i] = null;
            }
        }
    }

    /**
     * Releases each cell the grid still holds and drops both arrays; parentView is cleared only
     * when ownsView is set.
     */
    void onRefCountZero() {
        if (this.cells != null) {
            for (int i = 0; i < this.capacity; i++) {
                if (this.cells[i] != null) {
                    this.cells[i].release();
                }
            }
            this.cells = null;
        }
        if (this.weights != null) {
            this.weights = null;
        }
        if (this.ownsView && this.parentView != null) {
            this.parentView = null;
        }
    }

    void assignOwner() {
        for (int i = 0; i < this.filledCount; i++) {
            this.weights[i].index = this.ownerId;
        }
    }

    boolean recomputeWeights() {
        int maxAge = 0;
        for (int i = 0; i < this.filledCount; i++) {
            int age = this.cells[i].getRefCount() - 1;
            if (age > maxAge) {
                maxAge = age;
            }
        }
        int i = 0;
        while (i < this.filledCount) {
            int age = this.cells[i].getRefCount() - 1;
            // Younger cells get larger raw weights. If no cell has extra references, every cell
            // gets 1.
            if (maxAge > 0) {
                this.weights[i].y = maxAge - age;
            } else {
                this.weights[i].y = 1.0F;
            }
            if (this.lifetimeLimit != 0 && age >= this.lifetimeLimit) {
                this.weights[i].y = 0.0F;
            }
            if (this.weights[i].index == 0) {
                this.weights[i].y = 0.0F;
            }
            i++;
        }
        float total = 0.0F;
        i = 0;
        while (i < this.filledCount) {
            int age = this.cells[i].getRefCount() - 1;
            if (this.lifetimeLimit == 0 || age < this.lifetimeLimit) {
                if (this.weights[i].index != 0) {
                    // Squares the weight, adds 0.5 so that eligible cells with a nonzero z keep a
                    // positive weight, and applies z. Example: ages 0, 1 and 2 with no limit give
                    // raw weights 2, 1 and 0, then 4.5, 1.5 and 0.5, a total of 6.5, and
                    // probabilities of about 0.69, 0.23 and 0.08.
                    this.weights[i].y = (this.weights[i].y * this.weights[i].y + 0.5F) * this.weights[i].z;
                    total += this.weights[i].y;
                }
            }
            i++;
        }
        // False when no cell is eligible, in which case pickWeighted returns null.
        if (total == 0.0F) {
            return false;
        }
        float scale = 1.0F / total;
        i = 0;
        while (i < this.filledCount) {
            this.weights[i].y = this.weights[i].y * scale;
            this.weights[i].x = this.weights[i].y;
            i++;
        }
        return true;
    }

    boolean setCell(int index, Cell cell) {
        // Before the slot is replaced, the old cell's neighbours drop their links back to it. The
        // old cell's own links and the new cell's links are left as they are.
        if (index < this.capacity) {
            if (this.cells[index] != null) {
                Cell old = this.cells[index];
                if (old.west != null) {
                    old.west.east = null;
                }
                if (old.east != null) {
                    old.east.west = null;
                }
                if (old.north != null) {
                    old.north.south = null;
                }
                if (old.south != null) {
                    old.south.north = null;
                }
                old.release();
            }
            this.cells[index] = cell;
            if (this.cells[index] != null) {
                this.cells[index].retain();
            }
            this.filledCount = 0;
            for (int i = 0; i < this.capacity; i++) {
                if (this.cells[i] != null) {
                    this.filledCount += 1;
                }
            }
            return true;
        }
        return false;
    }

    boolean setCellAt(int column, int row, Cell cell) {
        if (column < this.columns && row < this.rows) {
            return this.setCell(row * this.columns + column, cell);
        }
        return false;
    }

    float getRemainingLife() {
        if (this.timeLimit > 0) {
            float total = 0.0F;
            for (int i = 0; i < this.filledCount; i++) {
                total += (float)(this.cells[i].getRefCount() - 1);
            }
            // Average age as a share of timeLimit, capped so the result stays at least 0.0001.
            // Example: 4 cells whose ages sum to 10 with timeLimit 5 give 10 / 20 = 0.5, so 0.5
            // remains.
            float ratio = total / (this.filledCount * this.timeLimit);
            if (ratio > 0.9999F) {
                ratio = 0.9999F;
            }
            return 1.0F - ratio;
        }
        // Without a time limit this returns Float.MIN_VALUE, the smallest positive float.
        return Float.MIN_VALUE;
    }

    Bead pickWeighted(float factor) {
        if (!this.recomputeWeights()) {
            return null;
        }
        // Walks the cumulative sum until the roll falls below it and takes the cell before that
        // index; if the roll never falls below it, the last filled cell is taken. Example:
        // probabilities 0.69, 0.23 and 0.08 with a roll of 0.8 pass 0.69, stop at 0.92 and pick
        // cell 1.
        float cumulative = this.weights[0].x;
        float roll = Engine.nextFloat();
        int i = 1;
        while (i < this.filledCount) {
            if (!(roll < cumulative)) {
                cumulative += this.weights[i].x;
                i++;
                continue;
            }
            break;
        }
        Bead bead = new Bead(this.cells[i - 1], false);
        // Spends one unit of index. Once it reaches 0 the cell gets weight 0 in later picks, and
        // the weights are recomputed at once for the next caller.
        if (this.weights[i - 1].index > 0) {
            this.weights[i - 1].index--;
        }
        this.recomputeWeights();
        return bead;
    }
}
