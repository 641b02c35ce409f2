/**
 * Additively blends bitmap pixels into Rasterizer's shared pixel buffer, using Rasterizer.stride
 * as the row length. There are three forms: a straight rectangle copy, a fixed-point scaled copy
 * and a texture-mapped triangle. All three use the same per-channel add that clamps on overflow,
 * so overlapping draws pile up brightness. Only the triangle clips against Rasterizer's clip box;
 * the two rectangle forms write wherever they are told.
 */
class TextureRasterizer extends Rasterizer {
	/**
	 * Blends a width x height block from (srcX, srcY) of the bitmap onto the buffer at (x, y). No
	 * clipping is done, so the block must fit inside both arrays. sourceSkip moves from the end of
	 * one copied row to the start of the next, so a 100-wide bitmap copied 30 wide skips 70.
	 */
	void drawTextured(Bitmap dibmap, int x, int y, int srcX, int srcY, int width, int height) {
		int sourceWidth = dibmap.width;
		int dest = y * Rasterizer.stride + x;
		int destEnd = dest + Rasterizer.stride * height;
		int source = srcX + srcY * dibmap.width;
		int[] sourcePixels = dibmap.pixels;
		int sourceSkip = sourceWidth - width;

		for (; dest < destEnd; dest += Rasterizer.stride) {
			int rowEnd = dest + width;
			int pixel = dest;

			while (pixel < rowEnd) {
				// additive blend of the two colours
				int sum = (Rasterizer.pixels[pixel] & 0xfefefe) + (sourcePixels[source] & 0xfefefe);
				// Masking with 0xfefefe clears each channel's low bit, so a channel's carry lands
				// in a bit that starts clear; subtracting the shifted carries from 0x1010100 turns
				// each carry into set bits across that channel, holding it near full instead of
				// spilling into the next channel.
				Rasterizer.pixels[pixel] = sum | 16843008 - ((sum & 0x1010100) >> 7);
				pixel++;
				source++;
			}

			source += sourceSkip;
		}

	}

	/**
	 * Stretches the bitmap into a width x height area at (x, y), stepping u by uStep per pixel and
	 * v by vStep per row from 0. A step of 256 is one source pixel, so 128 doubles the size and
	 * 512 halves it. uStart is added before the shift, so it can carry a starting offset. Source
	 * reads are not bounds-checked.
	 */
	void drawTexturedScaled(Bitmap dibmap, int x, int y, int width, int height, int uStep, int uStart, int vStep) {
		int dest = x + y * Rasterizer.stride;
		int destEnd = dest + height * Rasterizer.stride;
		int rowSkip = Rasterizer.stride - width;
		int v = 0;
		int[] sourcePixels = dibmap.pixels;

		while (dest < destEnd) {
			// u and v are 8.8 fixed point texture coordinates
			int u = uStart + (v & ~0xff) * dibmap.width;
			int rowEnd = dest + width;

			while (dest < rowEnd) {
				int sum = (Rasterizer.pixels[dest] & 0xfefefe) + (sourcePixels[u >> 8] & 0xfefefe);
				Rasterizer.pixels[dest] = sum | 16843008 - ((sum & 0x1010100) >> 7);
				dest++;
				u += uStep;
			}

			// dest has already moved width pixels, so adding stride - width lands at the start of
			// the next row.
			dest += rowSkip;
			v += vStep;
		}

	}

	/**
	 * Fills a triangle whose x and y are 22.10 fixed point, reading u and v with 12 fraction bits.
	 * It splits at the middle vertex into an upper part (y1 to y2) and a lower part (y2 to y3).
	 * Each part is scanned row by row between the long edge 1 to 3 and one short edge, with every
	 * pixel clipped to Rasterizer's clip box.
	 */
	void drawTexturedPolygon(int x1, int y1, int x2, int y2, int x3, int y3, int u1, int v1, int u2, int v2, int u3, int v3, Bitmap dibmap) {
		int textureWidth = dibmap.width;
		int[] texels = dibmap.pixels;
		int lastTexel = dibmap.width * dibmap.height;  // one past the last texel
		int column1 = x1 >> 10;
		int column2 = x2 >> 10;
		int column3 = x3 >> 10;
		// skip triangles lying entirely left or right of the clip area
		if ((column1 - Rasterizer.clipLeft & column2 - Rasterizer.clipLeft & column3 - Rasterizer.clipLeft & 0x80000000) != 0) {
			return;
		}

		if ((Rasterizer.clipRight - column1 & Rasterizer.clipRight - column2 & Rasterizer.clipRight - column3 & 0x80000000) != 0) {
			return;
		}

		// sort the vertices by y
		if (y3 < y1) {
			int swap = y1;
			y1 = y3;
			y3 = swap;
			swap = x1;
			x1 = x3;
			x3 = swap;
			swap = u1;
			u1 = u3;
			u3 = swap;
			swap = v1;
			v1 = v3;
			v3 = swap;
		}

		// After the first swap y1 <= y3; this swap or the next puts y2 between them, so y1 <= y2
		// <= y3 from here on.
		if (y2 < y1) {
			int swap = y1;
			y1 = y2;
			y2 = swap;
			swap = x1;
			x1 = x2;
			x2 = swap;
			swap = u1;
			u1 = u2;
			u2 = swap;
			swap = v1;
			v1 = v2;
			v2 = swap;
		} else if (y2 > y3) {
			int swap = y2;
			y2 = y3;
			y3 = swap;
			swap = x2;
			x2 = x3;
			x3 = swap;
			swap = u2;
			u2 = u3;
			u3 = swap;
			swap = v2;
			v2 = v3;
			v3 = swap;
		}

		int topRow = y1 >> 10;
		if (topRow > Rasterizer.clipBottom) {
			return;
		}

		int bottomRow = y3 >> 10;
		if (bottomRow < Rasterizer.clipTop) {
			return;
		}

		// The triangle starts and ends in the same pixel row, so there are no rows to fill.
		if (topRow == bottomRow) {
			return;
		}

		// skippedRows counts rows above clipTop; the upper part's edges are later advanced by that
		// many rows before drawing.
		int skippedRows = Rasterizer.clipTop - topRow;
		if (skippedRows > 0) {
			topRow = Rasterizer.clipTop;
		}

		if (bottomRow - Rasterizer.clipBottom > 0) {
			bottomRow = Rasterizer.clipBottom;
		}

		// coordinates are 22.10 fixed point; steps along the long edge from vertex 1 to vertex 3
		int longReciprocal = 33554432 / (y3 - y1);
		// The per-row x step in 22.10 is 2^25/dy times dx/32, then >> 10. With dx = 10240 (10 px)
		// and dy = 20480 (20 rows), the reciprocal is 1638, and 320 * 1638 >> 10 = 511, about half
		// a pixel per row.
		int longXStep = (x3 - x1 >> 5) * longReciprocal >> 10;
		int middleRow = y2 >> 10;
		int upperHeight = y2 - y1;
		// splitX is the long edge's x at vertex 2's height, the far end of the widest horizontal
		// span.
		int splitX = x1 + (longXStep * upperHeight >> 10);
		int spanReciprocal = 33554432;
		// When the span at the middle row has zero width, the reciprocal stays 2^25 instead of
		// dividing by zero.
		if (splitX != x2) {
			spanReciprocal /= splitX - x2;
		}

		int longUStep = (u3 - u1 >> 5) * longReciprocal >> 10;
		int longVStep = (v3 - v1 >> 5) * longReciprocal >> 10;
		int splitU = u1 + (longUStep * upperHeight >> 10);
		int splitV = v1 + (longVStep * upperHeight >> 10);
		// These are the per-pixel u and v changes across a row, taken from the middle row's span;
		// the same steps serve every row of the triangle.
		int spanUStep = (splitU - u2 >> 5) * spanReciprocal >> 10;
		int spanVStep = (splitV - v2 >> 5) * spanReciprocal >> 10;
		if (splitX < x2) {
			// long edge on the left
			if (middleRow > topRow) {
				// fraction is how far y1 lies from the next row boundary, in 1/1024ths; y1 = 5 *
				// 1024 + 256 gives 768, so the edges start three quarters of a step along.
				int fraction = 1024 - (y1 & 0x3ff);
				int leftX = x1 + (fraction * longXStep >> 10);
				// middleRow > topRow means y2 lies at least a row below y1, so upperHeight is
				// positive and this division can't be by zero.
				int rightXStep = (x2 - x1 >> 5) * (33554432 / upperHeight) >> 10;
				int rightX = x1 + (fraction * rightXStep >> 10);
				int leftU = u1 + (fraction * longUStep >> 10);
				int leftV = v1 + (fraction * longVStep >> 10);
				if (skippedRows > 0) {
					leftX += longXStep * skippedRows;
					rightX += rightXStep * skippedRows;
					leftU += longUStep * skippedRows;
					leftV += longVStep * skippedRows;
				}

				int row = topRow * Rasterizer.stride;
				int rowEnd;
				// The upper part stops at the middle row, or at the clipped bottom if that comes
				// first.
				if (middleRow < bottomRow) {
					rowEnd = middleRow * Rasterizer.stride;
				} else {
					rowEnd = bottomRow * Rasterizer.stride;
				}

				for (; row < rowEnd; row += Rasterizer.stride) {
					int start = leftX >> 10;
					int end = rightX >> 10;
					// Spans lying wholly outside the clip columns, or zero pixels wide, are
					// skipped, but the edges still advance below.
					if (end > Rasterizer.clipLeft && start < Rasterizer.clipRight && start != end) {
						int u = leftU;
						int v = leftV;
						// Clipping the left end moves u and v on by the skipped columns, which
						// keeps the texture aligned.
						if (start < Rasterizer.clipLeft) {
							int skipped = Rasterizer.clipLeft - start;
							u += spanUStep * skipped;
							v += spanVStep * skipped;
							start = Rasterizer.clipLeft;
						}

						if (end > Rasterizer.clipRight) {
							end = Rasterizer.clipRight;
						}

						for (; start < end; start++) {
							// The mask below turns any index under 0, or at or past lastTexel,
							// into 0. Texel -1 has a sign word of -1, which ~ turns to 0; texel =
							// lastTexel makes texel - lastTexel non-negative, giving 0 as well.
							int texel = (u >> 12) + (v >> 12) * textureWidth;
							int sum = (Rasterizer.pixels[row + start] & 0xfefefe)
									+ (texels[texel & (~(texel >> 31) & texel - lastTexel >> 31)] & 0xfefefe);
							Rasterizer.pixels[row + start] = sum | 16843008 - ((sum & 0x1010100) >> 7);
							u += spanUStep;
							v += spanVStep;
						}
					}

					leftX += longXStep;
					rightX += rightXStep;
					leftU += longUStep;
					leftV += longVStep;
				}

				// If the clipped bottom is at or above the middle row, the lower part has nothing
				// left to draw.
				if (middleRow >= bottomRow) {
					return;
				}
			}

			if (middleRow < bottomRow) {
				// The lower part restarts the long edge from splitX and the short edge from vertex
				// 2, each offset by the part of a row before the boundary after y2.
				int fraction = 1024 - (y2 & 0x3ff);
				int leftX = splitX + (fraction * longXStep >> 10);
				int rightXStep = (x3 - x2 >> 5) * (33554432 / (y3 - y2)) >> 10;
				int rightX = x2 + (fraction * rightXStep >> 10);
				int leftU = splitU + (fraction * longUStep >> 10);
				int leftV = splitV + (fraction * longVStep >> 10);
				// If the middle row is above clipTop, both edges are advanced past the hidden rows
				// and drawing starts at clipTop.
				int skipped = Rasterizer.clipTop - middleRow;
				if (skipped > 0) {
					leftX += longXStep * skipped;
					rightX += rightXStep * skipped;
					leftU += longUStep * skipped;
					leftV += longVStep * skipped;
					middleRow = Rasterizer.clipTop;
				}

				int row = middleRow * Rasterizer.stride;
				int rowEnd = bottomRow * Rasterizer.stride;
				for (; row < rowEnd; row += Rasterizer.stride) {
					int start = leftX >> 10;
					int end = rightX >> 10;
					if (end > Rasterizer.clipLeft && start < Rasterizer.clipRight && start != end) {
						int u = leftU;
						int v = leftV;
						if (start < Rasterizer.clipLeft) {
							int skippedColumns = Rasterizer.clipLeft - start;
							u += spanUStep * skippedColumns;
							v += spanVStep * skippedColumns;
							start = Rasterizer.clipLeft;
						}

						if (end > Rasterizer.clipRight) {
							end = Rasterizer.clipRight;
						}

						for (; start < end; start++) {
							int texel = (u >> 12) + (v >> 12) * textureWidth;
							int sum = (Rasterizer.pixels[row + start] & 0xfefefe)
									+ (texels[texel & (~(texel >> 31) & texel - lastTexel >> 31)] & 0xfefefe);
							Rasterizer.pixels[row + start] = sum | 16843008 - ((sum & 0x1010100) >> 7);
							u += spanUStep;
							v += spanVStep;
						}
					}

					leftX += longXStep;
					rightX += rightXStep;
					leftU += longUStep;
					leftV += longVStep;
				}

				return;
			}
		} else {
			// long edge on the right
			if (middleRow > topRow) {
				// Here the short edges are on the left, so the left side gets its own x, u and v
				// steps, while the right side follows the long edge with longXStep.
				int reciprocal = 33554432 / (y2 - y1);
				int fraction = 1024 - (y1 & 0x3ff);
				int leftXStep = (x2 - x1 >> 5) * reciprocal >> 10;
				int leftX = x1 + (fraction * leftXStep >> 10);
				int rightX = x1 + (fraction * longXStep >> 10);
				int leftUStep = (u2 - u1 >> 5) * reciprocal >> 10;
				int leftU = u1 + (fraction * leftUStep >> 10);
				int leftVStep = (v2 - v1 >> 5) * reciprocal >> 10;
				int leftV = v1 + (fraction * leftVStep >> 10);
				if (skippedRows > 0) {
					leftX += leftXStep * skippedRows;
					rightX += longXStep * skippedRows;
					leftU += leftUStep * skippedRows;
					leftV += leftVStep * skippedRows;
				}

				int row = topRow * Rasterizer.stride;
				int rowEnd;
				if (middleRow < bottomRow) {
					rowEnd = middleRow * Rasterizer.stride;
				} else {
					rowEnd = bottomRow * Rasterizer.stride;
				}

				for (; row < rowEnd; row += Rasterizer.stride) {
					int start = leftX >> 10;
					int end = rightX >> 10;
					if (end > Rasterizer.clipLeft && start < Rasterizer.clipRight && start != end) {
						int u = leftU;
						int v = leftV;
						if (start < Rasterizer.clipLeft) {
							int skipped = Rasterizer.clipLeft - start;
							u += spanUStep * skipped;
							v += spanVStep * skipped;
							start = Rasterizer.clipLeft;
						}

						if (end > Rasterizer.clipRight) {
							end = Rasterizer.clipRight;
						}

						for (; start < end; start++) {
							int texel = (u >> 12) + (v >> 12) * textureWidth;
							int sum = (Rasterizer.pixels[row + start] & 0xfefefe)
									+ (texels[texel & (~(texel >> 31) & texel - lastTexel >> 31)] & 0xfefefe);
							Rasterizer.pixels[row + start] = sum | 16843008 - ((sum & 0x1010100) >> 7);
							u += spanUStep;
							v += spanVStep;
						}
					}

					leftX += leftXStep;
					rightX += longXStep;
					leftU += leftUStep;
					leftV += leftVStep;
				}

				if (middleRow >= bottomRow) {
					return;
				}
			}

			if (middleRow < bottomRow) {
				// middleRow < bottomRow means y3 lies at least a row below y2, so this reciprocal
				// can't divide by zero.
				int reciprocal = 33554432 / (y3 - y2);
				int fraction = 1024 - (y2 & 0x3ff);
				int leftXStep = (x3 - x2 >> 5) * reciprocal >> 10;
				int leftX = x2 + (fraction * leftXStep >> 10);
				int rightX = splitX + (fraction * longXStep >> 10);
				int leftUStep = (u3 - u2 >> 5) * reciprocal >> 10;
				int leftU = u2 + (fraction * leftUStep >> 10);
				int leftVStep = (v3 - v2 >> 5) * reciprocal >> 10;
				int leftV = v2 + (fraction * leftVStep >> 10);
				int skipped = Rasterizer.clipTop - middleRow;
				if (skipped > 0) {
					leftX += leftXStep * skipped;
					rightX += longXStep * skipped;
					leftU += leftUStep * skipped;
					leftV += leftVStep * skipped;
					middleRow = Rasterizer.clipTop;
				}

				int row = middleRow * Rasterizer.stride;
				int rowEnd = bottomRow * Rasterizer.stride;
				for (; row < rowEnd; row += Rasterizer.stride) {
					int start = leftX >> 10;
					int end = rightX >> 10;
					if (end > Rasterizer.clipLeft && start < Rasterizer.clipRight && start != end) {
						int u = leftU;
						int v = leftV;
						if (start < Rasterizer.clipLeft) {
							int skippedColumns = Rasterizer.clipLeft - start;
							u += spanUStep * skippedColumns;
							v += spanVStep * skippedColumns;
							start = Rasterizer.clipLeft;
						}

						if (end > Rasterizer.clipRight) {
							end = Rasterizer.clipRight;
						}

						for (; start < end; start++) {
							int texel = (u >> 12) + (v >> 12) * textureWidth;
							int sum = (Rasterizer.pixels[row + start] & 0xfefefe)
									+ (texels[texel & (~(texel >> 31) & texel - lastTexel >> 31)] & 0xfefefe);
							Rasterizer.pixels[row + start] = sum | 16843008 - ((sum & 0x1010100) >> 7);
							u += spanUStep;
							v += spanVStep;
						}
					}

					leftX += leftXStep;
					rightX += longXStep;
					leftU += leftUStep;
					leftV += leftVStep;
				}

				return;
			}
		}
	}
}
