/**
 * Keeps a doubly linked chain of beads through their `next`/`prev` links, with `size` counting
 * beads. `add` links a whole chain at the front or the end. `pollAlive` removes the head, plus any
 * following beads joined to it by flag 1 or flag 8, and returns them relinked as one chain.
 */
public class SpriteQueue {
	int size = 0;
	Bead head = null;

	SpriteQueue() {
	}

	void add(Bead bead, boolean addToEnd) {
		// The chain's length is counted before linking, so `size` grows by all the beads added.
		int nodeCount = bead.length();
		if (addToEnd && this.head != null) {
			Bead tail;
			// Reaching the tail walks the whole list each time.
			for (tail = this.head; tail.next != null; tail = tail.next) {
				;
			}

			tail.next = bead;
			bead.prev = tail;
		} else {
			bead.prev = null;

			Bead newTail;
			for (newTail = bead; newTail.next != null; newTail = newTail.next) {
				;
			}

			// When prepending, the incoming chain's tail is linked to the old head.
			newTail.next = this.head;
			this.head = bead;
		}

		this.size += nodeCount;
	}

	Bead removeFirst() {
		if (this.head != null) {
			Bead head = this.head;
			this.head = this.head.next;
			if (this.head != null) {
				this.head.prev = null;
			}

			// Each removal lowers `size` by exactly one.
			--this.size;
			head.next = null;
			head.prev = null;
			return head;
		} else {
			return null;
		}
	}

	Bead pollAlive() {
		Bead head = removeFirst();
		if (head == null) {
			return head;
		} else {
			Bead second = head;
			if ((head.flags & 1) != 0) {
				Bead third;
				// While the current bead has flag 1, the next queued bead is pulled and linked
				// after it. The first bead without the flag ends the run and is still included.
				for (second = head; (second.flags & 1) != 0; second = third) {
					third = removeFirst();
					second.next = third;
					third.prev = second;
				}

				return head;
			} else {
				// Flag 8 joins beads the same way, but only when the head lacks flag 1.
				if ((head.flags & 8) != 0) {
					Bead third;
					for (second = head; (second.flags & 8) != 0; second = third) {
						third = removeFirst();
						second.next = third;
						third.prev = second;
					}
				}

				return head;
			}
		}
	}
}
