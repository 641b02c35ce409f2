import java.awt.Color;
import java.io.IOException;

/**
 * Reads a sprite id and an RGB colour from the stream, then on apply sets that colour on the
 * target, but only when the target is a `FilledRect`. A read failure returns false, leaving the
 * fields possibly unset.
 */
class ColoredItem extends BaseTrack {
	Color color;

	boolean read(ByteReader reader, ResourceLoader resources) {
		try {
			short spriteId = reader.readShort();
			// Masking with 255 turns the signed byte into 0..255, the range `Color` requires.
			int r = reader.readByte() & 255;
			int g = reader.readByte() & 255;
			int b = reader.readByte() & 255;
			this.target = resources.getSprite(spriteId);
			this.color = new Color(r, g, b);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	void apply(EventRouter router) {
		if (this.target instanceof FilledRect) {
			((FilledRect) this.target).color = this.color;
		}

	}
}
