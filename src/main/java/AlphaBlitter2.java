/**
 * Blends a source bitmap into the shared `Rasterizer.pixels` buffer. Each destination pixel
 * becomes the per-channel average of itself and the source pixel, but only where the source
 * pixel's top bit is set; other pixels are left as they were. `drawTextured` copies a rectangle
 * one to one. `drawTexturedScaled` steps through the source in 8-bit fixed point. Both use
 * `Rasterizer.stride` as the destination row pitch.
 */
class AlphaBlitter2 extends Rasterizer {
	// averages source and destination wherever the source pixel's top bit is set
	void drawTextured(Bitmap srcImg, int dstX, int dstY, int srcX, int srcY, int dstW, int dstH) {
		int pitch = srcImg.width;
		int rowStart = dstY * Rasterizer.stride + dstX;
		int end = rowStart + Rasterizer.stride * dstH;
		int src = srcX + srcY * srcImg.width;
		int[] srcPixels = srcImg.pixels;
		// After a row of `dstW` pixels, this skip moves `src` to the same start column on the next
		// source row.
		int srcSkip = pitch - dstW;

		for (; rowStart < end; rowStart += Rasterizer.stride) {
			int rowEnd = rowStart + dstW;
			int ptr = rowStart;
			while (ptr < rowEnd) {
				// The arithmetic shift gives -1 when the top bit is set and 0 otherwise, so the
				// blend needs no branch.
				int mask = srcPixels[src] >> 31;
				// 16711422 clears the low bit of each colour byte, so halving the sum cannot carry
				// into the next channel. For example, red 0xFF and 0x01 become 0xFE + 0x00,
				// shifted to 0x7F.
				int blend = (srcPixels[src] & 16711422) + (Rasterizer.pixels[ptr] & 16711422) >> 1;
				// Because of operator precedence this is `(blend - dst) & mask`: with mask -1 the
				// pixel becomes `blend`, and with mask 0 it gains nothing.
				Rasterizer.pixels[ptr] += blend - Rasterizer.pixels[ptr] & mask;
				++ptr;
				++src;
			}

			src += srcSkip;
		}
	}

	// source positions are fixed point with 8 fractional bits
	void drawTexturedScaled(Bitmap bitmap, int x, int y, int maxH, int startY, int fade, int fadePos, int deltaY) {
		int pixel = x + y * Rasterizer.stride;
		// `startYPos` is the first pixel after `startY` destination rows, so the loop covers
		// `startY` rows of `maxH` pixels each.
		int startYPos = pixel + startY * Rasterizer.stride;
		int rowAdvance = Rasterizer.stride - maxH;

		for (int g = 0; pixel < startYPos; g += deltaY) {
			// `g & -256` drops the fraction of the vertical position, so whole source rows are
			// selected. Times the width, this gives a fixed-point row offset that `>> 8` turns
			// back into an index. With `deltaY` 128, each source row is used for two destination
			// rows.
			int ratio = fadePos + (g & -256) * bitmap.width;
			int endPixel = pixel + maxH;

			while (pixel < endPixel) {
				int texVal = bitmap.pixels[ratio >> 8];
				int mask = texVal >> 31;
				int blendPixel = (texVal & 16711422) + (Rasterizer.pixels[pixel] & 16711422) >> 1;
				Rasterizer.pixels[pixel] += blendPixel - Rasterizer.pixels[pixel] & mask;
				++pixel;
				// `fade` is the horizontal source step, also with 8 fractional bits.
				ratio += fade;
			}

			pixel += rowAdvance;
		}

	}
}
