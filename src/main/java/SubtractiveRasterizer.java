/**
 * Draws textures into the inherited pixels buffer by subtracting each texel's red, green and blue
 * from the pixel underneath, each channel stopping at zero. drawTextured copies an unscaled
 * rectangle, drawTexturedScaled steps through the texture in 1/256 texel units, and
 * drawTexturedPolygon fills a triangle whose screen coordinates carry 10 fractional bits and whose
 * texture coordinates carry 12. The triangle is sorted by y, rejected when wholly outside the clip
 * rectangle, and filled as an upper and a lower part split at the middle vertex's row.
 */
class SubtractiveRasterizer extends Rasterizer {

	void drawTextured(Bitmap texture, int left, int top, int sourceX, int sourceY, int destWidth, int destHeight) {
		int sourceStride = texture.width;
		// No clipping is done here, so the rectangle must already lie inside both the screen and
		// the texture.
		int destPos = top * stride + left;
		int destEnd = destPos + destHeight * stride;
		int sourcePos = sourceX + sourceY * sourceStride;
		int[] sourcePixels = texture.pixels;
		int pad = sourceStride - destWidth;
		while (destPos < destEnd) {
			int lineEnd = destPos + destWidth;
			for (int i = destPos; i < lineEnd; i++) {
				// per-channel subtractive blend
				int color = (pixels[i] | 0x1010100) - (sourcePixels[sourcePos++] & 0xfefeff);
				// The OR sets a guard bit just above blue, green and red (bits 8, 16 and 24), and
				// the source mask clears those bits, so a channel that goes below zero borrows its
				// guard away. The mask built from the remaining guards keeps the top seven bits of
				// each channel that did not borrow, zeroes each one that did, and clears the alpha
				// byte. Example: pixel 0x806040 minus texel 0x204080 gives 0x16120C0; blue
				// borrowed, so the mask is 0xFEFF00 and the result is 0x602000.
				pixels[i] = color & (16843008 - ((color & 0x1010100) >> 7));
			}
			sourcePos += pad;
			destPos += stride;
		}
	}

	void drawTexturedScaled(Bitmap texture, int left, int top, int destWidth, int destHeight, int sourceOffsetX, int startY, int deltaY) {
		int destPos = left + top * stride;
		int lastY = destPos + destHeight * stride;
		int pad = stride - destWidth;
		int py = 0;
		int[] sourcePixels = texture.pixels;
		while (destPos < lastY) {
			// sourcePos carries 8 fractional bits, like startY: (py & 0xFFFFFF00) is the whole
			// source row times 256, so the >> 8 below picks row py >> 8. With deltaY 128 each
			// source row fills two screen rows; with sourceOffsetX 512 every other texel is used.
			int sourcePos = startY + (py & 0xFFFFFF00) * texture.width;
			int lastX = destPos + destWidth;
			while (destPos < lastX) {
				int color = (pixels[destPos] | 0x1010100) - (sourcePixels[sourcePos >> 8] & 0xfefeff);
				pixels[destPos] = color & (16843008 - ((color & 0x1010100) >> 7));
				destPos++;
				sourcePos += sourceOffsetX;
			}
			destPos += pad;
			py += deltaY;
		}
	}

	void drawTexturedPolygon(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y, int u1, int v1, int u2, int v2, int u3, int v3, Bitmap image) {
		int width = image.width;
		int[] sourcePixels = image.pixels;
		int lastPixel = image.width * image.height;  // one past the last texel
		// Screen coordinates are in 1/1024 pixels; these whole columns serve only the rejection
		// tests below.
		int lastX = p1x >> 10;
		int midX = p2x >> 10;
		int firstX = p3x >> 10;
		// check if out of bounds
		if ((((lastX - clipLeft) & (midX - clipLeft) & (firstX - clipLeft)) & 0x80000000) != 0) {
			return;
		}
		if ((((clipRight - lastX) & (clipRight - midX) & (clipRight - firstX)) & 0x80000000) != 0) {
			return;
		}
		// After this swap and the one below, p1y <= p2y <= p3y, with x, u and v carried along with
		// each y.
		if (p3y < p1y) {
			int tmp = p1y;
			p1y = p3y;
			p3y = tmp;
			tmp = p1x;
			p1x = p3x;
			p3x = tmp;
			tmp = lastX;
			lastX = firstX;
			firstX = tmp;
			tmp = u1;
			u1 = u3;
			u3 = tmp;
			tmp = v1;
			v1 = v3;
			v3 = tmp;
		}
		if (p2y < p1y) { // middle above top
			int tmpY = p1y;
			p1y = p2y;
			p2y = tmpY;
			int tmpX = p1x;
			p1x = p2x;
			p2x = tmpX;
			tmpX = lastX;
			lastX = midX;
			midX = tmpX;

			int tmpU = u1;
			u1 = u2;
			u2 = tmpU;
			int tmpV = v1;
			v1 = v2;
			v2 = tmpV;
		} else if (p2y > p3y) { // middle below bottom
			int tmpY = p2y;
			p2y = p3y;
			p3y = tmpY;
			int tmpX = p2x;
			p2x = p3x;
			p3x = tmpX;
			tmpX = midX;
			midX = firstX;
			firstX = tmpX;

			int tmpU = u2;
			u2 = u3;
			u3 = tmpU;
			int tmpV = v2;
			v2 = v3;
			v3 = tmpV;
		}
		int pixelTop = p1y >> 10;
		if (pixelTop > clipBottom) { // outside clip region
			return;
		}
		int pixelBottom = p3y >> 10;
		if (pixelBottom < clipTop) { // outside clip region
			return;
		}
		// Top and bottom on one pixel row leave nothing to fill; this also keeps p3y - p1y nonzero
		// for the division below.
		if (pixelTop == pixelBottom) { // flat area
			return;
		}
		// skipTop counts upper-part rows above clipTop; the edges and texture values are later
		// advanced by that many steps.
		int skipTop = clipTop - pixelTop;
		if (skipTop > 0) {
			pixelTop = clipTop;
		}
		if (pixelBottom - clipBottom > 0) {
			pixelBottom = clipBottom;
		}

		// the long edge runs from the top vertex to the bottom vertex
		int longScale = 33554432 / (p3y - p1y);
		// longScale is 2^25 over the height, and shifting dx down by 5 first keeps the product
		// within 32 bits, so longSlopeX is dx/dy in 1/1024 pixels per row. Example: 10 pixels
		// across over 20 rows (dx 10240, dy 20480) gives longScale 1638 and a slope of 511, about
		// half a pixel per row.
		int longSlopeX = ((p3x - p1x) >> 5) * longScale >> 10;
		int pixelMid = p2y >> 10;
		int upperHeight = p2y - p1y;
		// x of the long edge at the middle vertex's height; its distance from p2x is the widest
		// span, which sets spanScale.
		int longMidX = p1x + (longSlopeX * upperHeight >> 10);
		int spanScale = 33554432;
		if (longMidX != p2x) {
			spanScale /= longMidX - p2x;
		}
		int longSlopeU = ((u3 - u1) >> 5) * longScale >> 10;
		int longSlopeV = ((v3 - v1) >> 5) * longScale >> 10;
		int longMidU = u1 + (longSlopeU * upperHeight >> 10);
		int longMidV = v1 + (longSlopeV * upperHeight >> 10);
		// texture steps along a scanline
		int spanSlopeU = ((longMidU - u2) >> 5) * spanScale >> 10;
		// u and v change by the same amount per pixel on every scanline, so all spans share one
		// step taken across the widest row; u and v carry 12 fractional bits, as the >> 12 below
		// shows.
		int spanSlopeV = ((longMidV - v2) >> 5) * spanScale >> 10;
		// With the long edge on the left, u and v follow it because each span starts at its left
		// end; in the other branch they follow the short edges instead.
		if (longMidX < p2x) {
			// long edge on the left
			if (pixelMid > pixelTop) {
				// fraction moves the edges from the vertex's sub-pixel y to the next whole row;
				// with p1y & 0x3ff equal to 256 they advance 768/1024 of one row's step.
				int fraction = 1024 - (p1y & 0x3ff);
				int leftStep = longSlopeX;
				int sourceX = p1x + (fraction * longSlopeX >> 10);
				// upperHeight is nonzero here because pixelMid > pixelTop implies p2y > p1y.
				int rightStep = ((p2x - p1x) >> 5) * (33554432 / upperHeight) >> 10;
				int endX = p1x + (fraction * rightStep >> 10);
				int uStep = longSlopeU;
				int u = u1 + (fraction * longSlopeU >> 10);
				int vStep = longSlopeV;
				int v = v1 + (fraction * longSlopeV >> 10);
				if (skipTop > 0) {
					sourceX += leftStep * skipTop;
					endX += rightStep * skipTop;
					u += uStep * skipTop;
					v += vStep * skipTop;
				}
				int dst = pixelTop * stride;
				int bound;
				if (pixelMid < pixelBottom) {
					bound = pixelMid * stride;
				} else {
					bound = pixelBottom * stride;
				}
				while (dst < bound) {
					int screenX = sourceX >> 10;
					int screenEndX = endX >> 10;
					// Spans that are empty or wholly outside the clip columns draw nothing, but
					// the edges still step below.
					if (screenEndX > clipLeft && screenX < clipRight && screenX != screenEndX) {
						int tu = u;
						int tv = v;
						// Starting at clipLeft advances the texture by d pixels' worth of steps,
						// so the visible part keeps its mapping.
						if (screenX < clipLeft) {
							int d = clipLeft - screenX;
							tu += spanSlopeU * d;
							tv += spanSlopeV * d;
							screenX = clipLeft;
						}
						if (screenEndX > clipRight) {
							screenEndX = clipRight;
						}
						while (screenX < screenEndX) {
							// The index mask is all ones only when 0 <= pixelPos < lastPixel:
							// pixelPos >> 31 is -1 for negatives, and (pixelPos - lastPixel) >> 31
							// is -1 only below lastPixel. For a 64x64 image lastPixel is 4096, so
							// pixelPos 5000 reads texel 0.
							int pixelPos = (tu >> 12) + (tv >> 12) * width;
							// texel index falls back to 0 when outside the image
							int color = (pixels[dst + screenX] | 0x1010100) - (sourcePixels[pixelPos & (~(pixelPos >> 31) & (pixelPos - lastPixel) >> 31)] & 0xfefeff);
							pixels[dst + screenX] = color & (16843008 - ((color & 0x1010100) >> 7));
							tu += spanSlopeU;
							tv += spanSlopeV;
							screenX++;
						}
					}
					sourceX += leftStep;
					endX += rightStep;
					u += uStep;
					v += vStep;
					dst += stride;
				}
				if (pixelMid >= pixelBottom) {
					return;
				}
			}
			if (pixelMid < pixelBottom) {
				int fraction = 1024 - (p2y & 0x3ff);
				int leftStep = longSlopeX;
				int sourceX = longMidX + (fraction * longSlopeX >> 10);
				int rightStep = ((p3x - p2x) >> 5) * (33554432 / (p3y - p2y)) >> 10;
				int endX = p2x + (fraction * rightStep >> 10);
				int uStep = longSlopeU;
				int u = longMidU + (fraction * longSlopeU >> 10);
				int vStep = longSlopeV;
				int v = longMidV + (fraction * longSlopeV >> 10);
				// skip is positive only when pixelMid lies above clipTop, which means the whole
				// upper part was clipped away.
				int skip = clipTop - pixelMid;
				if (skip > 0) {
					sourceX += leftStep * skip;
					endX += rightStep * skip;
					u += uStep * skip;
					v += vStep * skip;
					pixelMid = clipTop;
				}
				int dst = pixelMid * stride;
				int bound = pixelBottom * stride;
				while (dst < bound) {
					int screenX = sourceX >> 10;
					int screenEndX = endX >> 10;
					if (screenEndX > clipLeft && screenX < clipRight && screenX != screenEndX) {
						int tu = u;
						int tv = v;
						if (screenX < clipLeft) {
							int d = clipLeft - screenX;
							tu += spanSlopeU * d;
							tv += spanSlopeV * d;
							screenX = clipLeft;
						}
						if (screenEndX > clipRight) {
							screenEndX = clipRight;
						}
						while (screenX < screenEndX) {
							int pixelPos = (tu >> 12) + (tv >> 12) * width;
							int color = (pixels[dst + screenX] | 0x1010100) - (sourcePixels[pixelPos & (~(pixelPos >> 31) & (pixelPos - lastPixel) >> 31)] & 0xfefeff);
							pixels[dst + screenX] = color & (16843008 - ((color & 0x1010100) >> 7));
							tu += spanSlopeU;
							tv += spanSlopeV;
							screenX++;
						}
					}
					sourceX += leftStep;
					endX += rightStep;
					u += uStep;
					v += vStep;
					dst += stride;
				}
			}
		} else {
			// long edge on the right
			if (pixelMid > pixelTop) {
				// Here the short edges are on the left, so x and the texture values both step
				// along p1 to p2.
				int shortScale = 33554432 / (p2y - p1y);
				int fraction = 1024 - (p1y & 0x3ff);
				int leftStep = ((p2x - p1x) >> 5) * shortScale >> 10;
				int sourceX = p1x + (fraction * leftStep >> 10);
				int rightStep = longSlopeX;
				int endX = p1x + (fraction * longSlopeX >> 10);
				int uStep = ((u2 - u1) >> 5) * shortScale >> 10;
				int u = u1 + (fraction * uStep >> 10);
				int vStep = ((v2 - v1) >> 5) * shortScale >> 10;
				int v = v1 + (fraction * vStep >> 10);
				if (skipTop > 0) {
					sourceX += leftStep * skipTop;
					endX += rightStep * skipTop;
					u += uStep * skipTop;
					v += vStep * skipTop;
				}
				int dst = pixelTop * stride;
				int bound;

				if (pixelMid < pixelBottom) {
					bound = pixelMid * stride;
				} else {
					bound = pixelBottom * stride;
				}

				while (dst < bound) {
					int screenX = sourceX >> 10;
					int screenEndX = endX >> 10;
					if (screenEndX > clipLeft && screenX < clipRight && screenX != screenEndX) {
						int tu = u;
						int tv = v;
						if (screenX < clipLeft) {
							int d = clipLeft - screenX;
							tu += spanSlopeU * d;
							tv += spanSlopeV * d;
							screenX = clipLeft;
						}
						if (screenEndX > clipRight) {
							screenEndX = clipRight;
						}
						while (screenX < screenEndX) {
							int pixelPos = (tu >> 12) + (tv >> 12) * width;
							int color = (pixels[dst + screenX] | 0x1010100) - (sourcePixels[pixelPos & (~(pixelPos >> 31) & (pixelPos - lastPixel) >> 31)] & 0xfefeff);
							pixels[dst + screenX] = color & (16843008 - ((color & 0x1010100) >> 7));
							tu += spanSlopeU;
							tv += spanSlopeV;
							screenX++;
						}
					}
					sourceX += leftStep;
					endX += rightStep;
					u += uStep;
					v += vStep;
					dst += stride;
				}

				if (pixelMid >= pixelBottom) {
					return;
				}
			}
			if (pixelMid < pixelBottom) {
				// p3y > p2y holds because pixelMid < pixelBottom; the right edge continues from
				// longMidX.
				int shortScale = 33554432 / (p3y - p2y);
				int fraction = 1024 - (p2y & 0x3ff);
				int leftStep = ((p3x - p2x) >> 5) * shortScale >> 10;
				int sourceX = p2x + (fraction * leftStep >> 10);
				int rightStep = longSlopeX;
				int endX = longMidX + (fraction * longSlopeX >> 10);
				int uStep = ((u3 - u2) >> 5) * shortScale >> 10;
				int u = u2 + (fraction * uStep >> 10);
				int vStep = ((v3 - v2) >> 5) * shortScale >> 10;
				int v = v2 + (fraction * vStep >> 10);
				int skip = clipTop - pixelMid;
				if (skip > 0) {
					sourceX += leftStep * skip;
					endX += rightStep * skip;
					u += uStep * skip;
					v += vStep * skip;
					pixelMid = clipTop;
				}
				int dst = pixelMid * stride;
				int bound = pixelBottom * stride;

				while (dst < bound) {
					int screenX = sourceX >> 10;
					int screenEndX = endX >> 10;
					if (screenEndX > clipLeft && screenX < clipRight && screenX != screenEndX) {
						int tu = u;
						int tv = v;
						if (screenX < clipLeft) {
							int d = clipLeft - screenX;
							tu += spanSlopeU * d;
							tv += spanSlopeV * d;
							screenX = clipLeft;
						}
						if (screenEndX > clipRight) {
							screenEndX = clipRight;
						}
						while (screenX < screenEndX) {
							int pixelPos = (tu >> 12) + (tv >> 12) * width;
							int color = (pixels[dst + screenX] | 0x1010100) - (sourcePixels[pixelPos & (~(pixelPos >> 31) & (pixelPos - lastPixel) >> 31)] & 0xfefeff);
							pixels[dst + screenX] = color & (16843008 - ((color & 0x1010100) >> 7));
							tu += spanSlopeU;
							tv += spanSlopeV;
							screenX++;
						}
					}
					sourceX += leftStep;
					endX += rightStep;
					u += uStep;
					v += vStep;
					dst += stride;
				}
			}
		}
	}
}
