import java.io.IOException;

class AnimationSet {
    short count = 0;
    Font2[] frames = null;

    /**
     * With count 0 or less frames stays null, and get then always returns null.
     */
    boolean load(ByteReader reader, ResourceLoader loader) {
        try {
            count = reader.readShort();
            if (count > 0) {
                frames = new Font2[count];
            }
            for (short frameIndex = 0; frameIndex < count; frameIndex++) {
                frames[frameIndex] = new Font2();
                frames[frameIndex].load(reader);
                // Each frame's glyph bitmap ids follow right after that frame's own data in the
                // stream.
                for (int i = 0; i < frames[frameIndex].glyphCount; i++) {
                    short id = reader.readShort();
                    frames[frameIndex].glyphIds[i] = loader.getBitmap(id);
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
        return frames[index];
    }
}
