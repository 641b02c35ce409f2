import java.io.IOException;

// ── action that assigns the bytes read to a text element ─────────
class BinaryAsset extends BaseTrack {
    byte[] data; // bytes read, zero-terminated

    @Override
    boolean read(ByteReader reader, ResourceLoader loader) {
        try {
            short key  = reader.readShort();
            // Size is a signed short, so values above 32767 read as negative.
            short size = reader.readShort();
            target = loader.getSprite(key);
            // One extra byte holds a zero terminator after the data.
            data = new byte[size + 1];
            // read the bytes + 1 byte of padding
            data[size] = 0;
            for (int i = 0; i < size; i++)
                data[i] = reader.readByte();
            return true;
        } catch (IOException e) { return false; }
    }

    @Override
    void apply(EventRouter router) {
        if (target instanceof TextElement)
            ((TextElement) target)
                    .textBytes = data;
    }
}
