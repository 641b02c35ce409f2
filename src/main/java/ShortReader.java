/*
 * Reads one short, returning false on an IOException, and on apply passes it to the router's
 * callback.
 */
import java.io.IOException;

class ShortReader extends EntityFactory {
    short value;

    boolean read(ByteReader reader, ResourceLoader loader) {
        try {
            this.value = reader.readShort();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void apply(EventRouter router) {
        router.notifyCallback(this.value);
    }
}
