import java.io.IOException;

class RegionTable {

  short count = 0;
  Rect[] items = null;

  /**
   * Reads a short count followed by four shorts per item. Returns false on an IOException, leaving
   * count set and any unread items null.
   */
  boolean load(ByteReader reader) {
    try {
      count = reader.readShort();
      // A zero or negative count leaves items null and skips the loop; get then always returns
      // null.
      if (count > 0) {
        items = new Rect[count];
      }
      // A short index is enough because count is itself a short.
      for (short index = 0; index < count; index++) {
        short width = reader.readShort();
        short height = reader.readShort();
        short top = reader.readShort();
        short left = reader.readShort();
        // Fields are read as width, height, top, left and passed to Rect in that same order.
        items[index] = new Rect(width, height, top, left);
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Out-of-range indices give null rather than an exception.
   */
  Rect get(int index) {
    // Bounded by count, not items.length, so a load that failed partway still answers null for
    // unread slots.
    if (index >= 0 && index < count) {
      return items[index];
    }
    return null;
  }
}
