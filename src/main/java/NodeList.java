// --- NodeList ---
class NodeList {
	Entity head = null;
	Entity tail = null;
	Command extras = null;

	boolean visible = true;
	int layer = -1;
	boolean dirty = true;

	NodeList() { }

	/**
	 * The appended node's own nextEntity is cut first, so a node still carrying a link from an
	 * earlier list does not drag its old successors in.
	 */
	void append(Entity node) {
		node.nextEntity = null;
		if (tail != null) {
			tail.nextEntity = node;
			tail = node;
		} else {
			tail = node;
			head = node;
		}
	}

	void prepend(Entity node) {
		if (head != null) {
			node.nextEntity = head;
			head = node;
		} else {
			tail = node;
			head = node;
		}
	}
	
	
	/**
	 * Does nothing while dirty is unset, so a clean list keeps its entities and extras as they
	 * are.
	 */
	void clear() {
		if(!this.dirty){
			return;
		}
		while (head != null) {
			Entity next = head.nextEntity;
			
			
			head = null;
			
			head = next;
		}
		tail = null;
		for (Command c = extras; c != null; c = c.next) {
			c.clear();
		}
	}

	/**
	 * Walks the list once, unlinking in place; prev only advances past kept nodes so consecutive
	 * removals splice correctly.
	 */
	void update(float dt) {
		Entity prev = null;
		Entity node = head;
		while (node != null) {
			Entity next = node.nextEntity;
			// nodes whose update returns false are unlinked
			if (node.update(dt)) {
				prev = node;
				node = node.nextEntity;
			} else {
				if (prev != null) {
					prev.nextEntity = next;
					if (next == null) tail = prev;  // keep tail cached
				} else {
					// Removing the head also drops the tail cache when it was the only node.
					head = head.nextEntity;
					if (tail == node) tail = null;
				}
				node = next;
			}
		}
	}

	void render(Graphics2 g) {
		// with visible unset the extras are drawn beneath the entities
		if (!visible) {
			for (Command c = extras; c != null; c = c.next) {
				c.draw(g);
			}
		}

		if (layer >= 0) g.setMode(layer, 0);

		for (Entity node = head; node != null; node = node.nextEntity) {
			node.draw(g);
		}

		if (layer >= 0) g.setMode(0, 0);

		// with visible set the extras are drawn on top, outside the layer bracket
		if (visible) {
			for (Command c = extras; c != null; c = c.next) {
				c.draw(g);
			}
		}
	}

	/**
	 * Appends at the end of the extras chain so draw order follows insertion order; the extra's
	 * own next link is cut first.
	 */
	void addExtra(Command extra) {
		extra.next = null;
		if (extras != null) {
			Command last = extras;
			while (last.next != null) last = last.next;
			last.next = extra;
		} else {
			extras = extra;
		}
	}
}
