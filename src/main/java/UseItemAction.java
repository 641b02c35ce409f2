/*
 * Reads a sprite id then an item id from the stream; apply gives that sprite the item id with
 * consumable 0, so collecting it clears the id.
 */
import java.io.IOException;

class UseItemAction extends BaseTrack {
    short itemId;

    boolean read(ByteReader reader, ResourceLoader loader) {
        try {
            short spriteId = reader.readShort();
            itemId = reader.readShort();
            target = loader.getSprite(spriteId);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void apply(EventRouter router) {
        target.consumable = 0;
        target.itemId = itemId;
    }
}
