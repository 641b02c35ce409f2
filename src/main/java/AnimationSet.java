import java.io.IOException;

class AnimationSet {
    short count = 0;
    Font2[] fonts = null;

    /**
     * With count 0 or less fonts stays null, and get then always returns null.
     */
    boolean load(ByteReader reader, ResourceLoader loader) {
        try {
            count = reader.readShort();
            if (count > 0) {
                fonts = new Font2[count];
            }
            for (short fontIndex = 0; fontIndex < count; fontIndex++) {
                fonts[fontIndex] = new Font2();
                fonts[fontIndex].load(reader);
                // Each font's page bitmap ids follow right after that font's own data in the
                // stream.
                for (int i = 0; i < fonts[fontIndex].pageCount; i++) {
                    short id = reader.readShort();
                    fonts[fontIndex].pages[i] = loader.getBitmap(id);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    Font2 get(int index) {
        if (index < 0 || index >= count) {
            return null;
        }
        return fonts[index];
    }
}
