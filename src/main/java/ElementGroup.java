/*
 * Loads a short count, then for each element a short type code, an EntityFactory built from that
 * code, and that element's own data; draw applies the elements in load order.
 */
import java.io.IOException;

public class ElementGroup {

	EntityFactory[] elements;
	int count;

	ElementGroup() {
		count = 0;
		elements = null;
	}

	void draw(EventRouter graphics) {
		for (int i = 0; i < count; i++) {
			EntityFactory e = elements[i];
			e.apply(graphics);
		}
	}

	boolean load(ByteReader reader, ResourceLoader res) {
		try {
			// The count is a signed short, so zero or a negative value leaves elements null and
			// draw does nothing.
			count = reader.readShort();
			if (count > 0) {
				elements = new EntityFactory[count];

				for (int i = 0; i < count; i++) {
					short type = reader.readShort();
					EntityFactory element = EntityFactory.create(type);
					if (!element.read(reader, res))
						return (false);
					elements[i] = element;
				}
			}
		} catch (IOException ex) {
			return (false);
		}
		return true;
	}
}
