/*
 * Reads a short count and that many Timeline records, returning false at the first failed record
 * or read error.
 */
import java.io.IOException;

class ItemTable {
    short count = 0;
    Timeline[] items = null;

    boolean load(ByteReader reader, ResourceLoader resourceLoader) {
        try {
            this.count = reader.readShort();
            // With a count of 0 or less, items stays null and getItem returns null for every
            // index, because the range test fails first.
            if (this.count > 0) {
                this.items = new Timeline[this.count];
            }
            for (short i = 0; i < this.count; i++) {
                this.items[i] = new Timeline();
                if (!this.items[i].load(reader, resourceLoader)) {
                    return false;
                }
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    Timeline getItem(int index) {
        if (index < 0 || index >= this.count) {
            return null;
        }
        return this.items[index];
    }
}
