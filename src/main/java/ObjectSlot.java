import java.io.IOException;

class ObjectSlot {

	SceneNode source;
	short state;
	int index;
	int extra;
	Particle records;

	ObjectSlot(SceneNode source, int index) {
		this.source = source;
		this.index = index;
		this.records = null;
		this.state = -1;
	}

	void reset() {
		this.state = -1;
	}

	boolean load(ByteReader reader, ResourceLoader res) {
		try {
			Particle p = new Particle();
			p.originX = reader.readShort();
			p.index = reader.readShort();
			p.originY = reader.readShort();
			p.frame = reader.readShort();
			p.layer = reader.readByte();
			p.speed = reader.readByte();
			p.next = null;

			// Bit 7 of speed marks a following alpha byte and bit 6 marks a following scale float.
			// They are read in that order.
			if ((p.speed & 128) != 0) {
				p.alpha = reader.readByte() & 0xff;
			}
			if ((p.speed & 64) != 0) {
				p.scale = reader.readFloat();
			}

			// append to the end of the list
			if (records != null) {
				Particle last = records;
				while (last.next != null) {
					last = last.next;
				}
				last.next = p;
			} else {
				records = p;
			}
		} catch (IOException ex) {
			return (false);
		}
		return (true);
	}
}
