/*
 * Loads a short count, then that many strings, each as a short length and its bytes, storing each
 * with an extra 0 byte at the end; getString returns null for any index outside 0 to count-1.
 */
import java.io.IOException;

class StringTable {

	short count;
	byte[][] strings;

	StringTable() {
		count = 0;
		strings = null;
	}

	boolean load(ByteReader reader) {
		try {
			count = reader.readShort();
			if (count > 0) {
				strings = new byte[count][];
				for (int i = 0; i < count; i++) {
					short length = reader.readShort();
					byte[] chars = new byte[length + 1];
					for (int j = 0; j < length; j++) {
						chars[j] = reader.readByte();
					}
					chars[length] = 0;
					strings[i] = chars;
				}
			}
		} catch (IOException ex) {
			return (false);
		}
		return (true);
	}

	byte[] getString(int inIndex) {
		if (inIndex < 0 || inIndex >= count) {
			return (null);
		}
		return strings[inIndex];
	}
}
