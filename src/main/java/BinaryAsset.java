import java.io.IOException;

// ── acción que asigna bytes leídos a un elemento de texto ────────
class BinaryAsset extends BaseTrack {
    byte[] data; // bytes leídos, terminados en 0

    @Override
    boolean read(ByteReader reader, ResourceLoader loader) {
        try {
            short key  = reader.readShort();
            // Size is a signed short, so values above 32767 read as negative.
            short size = reader.readShort();
            target = loader.getSprite(key);
            // One extra byte holds a zero terminator after the data.
            data = new byte[size + 1];
            // leer bytes + padding de 1
            data[size] = 0;
            for (int i = 0; i < size; i++)
                data[i] = reader.readByte();
            return true;
        } catch (IOException e) { return false; }
    }

    @Override
    void apply(EventRouter receiver) {
        if (target instanceof TextElement)
            ((TextElement) target)
                    .textBytes = data;
    }
}
