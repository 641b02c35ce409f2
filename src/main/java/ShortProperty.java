/*
 * Reads one short into value, returning false on IOException, and apply passes it to
 * dispatchEvent.
 */
import java.io.IOException;

class ShortProperty extends EntityFactory {
    short value;

    boolean read(ByteReader reader, ResourceLoader loader) {
        try {
            value = reader.readShort();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    void apply(EventRouter router) {
        router.dispatchEvent(value);
    }
}
