import java.io.IOException;

class ObjectSlot {

	SceneNode source;
	short lastFired;
	int index;
	int anchor;
	Particle keys;

	ObjectSlot(SceneNode source, int index) {
		this.source = source;
		this.index = index;
		this.keys = null;
		this.lastFired = -1;
	}

	void reset() {
		this.lastFired = -1;
	}

	boolean load(ByteReader reader, ResourceLoader res) {
		try {
			Particle p = new Particle();
			p.time = reader.readShort();
			p.event = reader.readShort();
			p.x = reader.readShort();
			p.y = reader.readShort();
			p.easing = reader.readByte();
			p.flags = reader.readByte();
			p.next = null;

			// Bit 7 of flags marks a following alpha byte and bit 6 marks a following scale float.
			// They are read in that order.
			if ((p.flags & 128) != 0) {
				p.alpha = reader.readByte() & 0xff;
			}
			if ((p.flags & 64) != 0) {
				p.scale = reader.readFloat();
			}

			// append to the end of the list
			if (keys != null) {
				Particle last = keys;
				while (last.next != null) {
					last = last.next;
				}
				last.next = p;
			} else {
				keys = p;
			}
		} catch (IOException ex) {
			return (false);
		}
		return (true);
	}
}
