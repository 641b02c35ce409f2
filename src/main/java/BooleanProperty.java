/*
 * Reads a short sprite id, resolved through the loader, and an enabled byte; apply later pushes
 * that flag onto the sprite and does not use the router.
 */
import java.io.IOException;

class BooleanProperty extends BaseTrack {
    boolean enabled;

    boolean read(ByteReader reader, ResourceLoader resourceLoader) {
        try {
            this.target = resourceLoader.getSprite(reader.readShort());
            // Any nonzero byte counts as enabled. A read error makes read return false.
            if (reader.readByte() == 0) {
                this.enabled = false;
            } else {
                this.enabled = true;
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    void apply(EventRouter router) {
        this.target.setEnabled(this.enabled);
    }
}
