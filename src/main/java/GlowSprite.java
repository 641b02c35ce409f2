class GlowSprite extends Bead {
	GlowSprite(Cell template, boolean x) {
		super(template, x);
	}

	GlowSprite(GlowSprite other, boolean x) {
		super(other, x);
	}

	Bead copy(boolean x) {
		return new GlowSprite(this, x);
	}

	void drawBase(Graphics2 g, float x, float y, float scale) {
		// Type 20480 has no base image; drawSparkle draws it instead.
		if (cell.rank != 20480) {
			super.drawBase(g, x, y, scale);
		}

	}

	void drawSparkle(Graphics2 g, float x, float y, float scale) {
		// Flag bits 1024 and 2048 are cleared unless this is the picked bead with type 20481
		// or 20482.
		if (this != NoteLane.picked || cell.rank != 20481 && cell.rank != 20482) {
			this.flags &= -3073;
		}

		if (cell.rank == 20480) {
			float centerX = x + this.x;
			float centerY = y + this.y;
			Bitmap image = GameLoader2.resourceLoader.getBitmap(9);
			// eight animation frames laid out in a 4x2 grid
			int frame = (int) (this.time * 8.0F * 25.0F) % 8;
			int col = frame % 4;
			int row = frame / 4;
			// Cells sit 51 pixels apart (64 * 0.8 = 51.2, truncated) and are 51 square.
			Rect sourceRect = new Rect((int) (col * 64.0F * 0.8F), (int) (row * 64.0F * 0.8F), 51, 51);
			float maxTargetHeight = 1.0F;
			float targetHalfWidth = sourceRect.width * 0.5F * maxTargetHeight;
			// The image is anchored bottom-centre on the bead position.
			g.drawImage(image, (int) (centerX - targetHalfWidth), (int) (centerY - sourceRect.height * maxTargetHeight),
					(int) (centerX + targetHalfWidth), (int) centerY, sourceRect.left, sourceRect.top,
					sourceRect.left + sourceRect.width, sourceRect.top + sourceRect.height);
			if (this == NoteLane.picked) {
				// The picked bead gets an extra half-opacity pass in alpha mode 4; the mode
				// and alpha are restored so later draws are unaffected.
				int prevAlphaMode = image.alphaMode;
				image.alphaMode = 4;
				g.setAlpha(0.5F);
				g.drawImage(image, (int) (centerX - targetHalfWidth), (int) (centerY - sourceRect.height * maxTargetHeight),
						(int) (centerX + targetHalfWidth), (int) centerY, sourceRect.left, sourceRect.top,
						sourceRect.left + sourceRect.width, sourceRect.top + sourceRect.height);
				image.alphaMode = prevAlphaMode;
				g.setAlpha(255);
			}
		} else {
			super.drawSparkle(g, x, y, scale);
		}

	}
}
