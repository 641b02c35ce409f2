/*
 * Track step that reads a sprite id then a region id, resolves both through the loader, returning
 * false on an IOException, and on apply sets the region as an ImageNode target's source rectangle.
 */
import java.io.IOException;

class ModelReader extends BaseTrack {
    Rect region;

    boolean read(ByteReader reader, ResourceLoader loader) {
        try {
            short spriteId = reader.readShort();
            short regionId = reader.readShort();
            this.target = loader.getSprite(spriteId);
            this.region = loader.getRegion(regionId);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void apply(EventRouter router) {
        if (this.target instanceof ImageNode) {
            ((ImageNode) this.target).sourceRect = this.region;
        }
    }
}
