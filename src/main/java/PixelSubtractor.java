/**
 * Darkens the Rasterizer pixel buffer by subtracting bitmap colours scaled by
 * ShadedPolygonRenderer.brightness, with each channel clamped at zero. It does this for unscaled
 * blits, 8.8 fixed-point scaled blits and affine texture-mapped triangles. Both blit methods
 * return at once when brightness is below 8. The triangle path sorts vertices by y and splits the
 * triangle at the middle vertex into upper and lower halves. It walks a long edge and a short edge
 * row by row in 10-bit fixed point, stepping u and v per pixel along each span.
 */
class PixelSubtractor extends Rasterizer {

  void drawTextured(Bitmap bitmap, int x, int y, int srcX, int srcY,
      int w, int h) {
    if (ShadedPolygonRenderer.brightness < 8) {
      return;
    }
    int width = bitmap.width;
    int dst = y * stride + x;
    int dstEnd = dst + stride * h;
    int src = srcX + srcY * bitmap.width;
    int[] srcPixels = bitmap.pixels;
    int srcSkip = width - w;
    for (; dst < dstEnd; dst += stride) {
      int rowEnd = dst + w;
      int p = dst;
      while (p < rowEnd) {
        int texel = srcPixels[src];
        // Scales each texel channel by brightness/256, with red and blue together and green alone
        // so products do not spill, and clears each channel's low bit.
        int scaled = (texel & 0xff00ff) * ShadedPolygonRenderer.brightness
            >> 8 & 0xfe00fe
            | (texel & 0xff00) * ShadedPolygonRenderer.brightness
            >> 8 & 0xfe00;
        // Per-channel subtraction clamped at zero
        int diff = (pixels[p] | 0x1010100) - scaled;
        // A guard bit that survives the subtraction makes the mask keep its channel minus the low
        // bit; a borrowed guard bit zeroes that channel. Example: brightness 128 scales texel blue
        // 0x40 to 0x20, so destination blue 0x30 becomes 0x10 and destination 0x10 becomes 0.
        pixels[p] = diff & 0x1010100 - ((diff & 0x1010100) >> 7);
        p++;
        src++;
      }
      src += srcSkip;
    }
  }

  void drawTexturedScaled(Bitmap bitmap, int x, int y, int w, int h,
      int stepX, int srcOffset, int stepY) {
    if (ShadedPolygonRenderer.brightness < 8) {
      return;
    }
    int dst = x + y * stride;
    int dstEnd = dst + h * stride;
    int skip = stride - w;
    int srcRow = 0;
    int[] srcPixels = bitmap.pixels;
    while (dst < dstEnd) {
      // srcRow is 8.8 fixed point, and srcOffset and stepX share that scale; dropping the fraction
      // here and shifting src right by 8 picks the texel.
      int src = srcOffset + (srcRow & ~0xff) * bitmap.width;
      int rowEnd = dst + w;
      while (dst < rowEnd) {
        int texel = srcPixels[src >> 8];
        int scaled = (texel & 0xff00ff) * ShadedPolygonRenderer.brightness
            >> 8 & 0xfe00fe
            | (texel & 0xff00) * ShadedPolygonRenderer.brightness
            >> 8 & 0xfe00;
        int diff = (pixels[dst] | 0x1010100) - scaled;
        pixels[dst] = diff & 0x1010100 - ((diff & 0x1010100) >> 7);
        dst++;
        src += stepX;
      }
      dst += skip;
      srcRow += stepY;
    }
  }

  void drawTexturedPolygon(int x0, int y0, int x1, int y1, int x2, int y2,
      int u0, int v0, int u1, int v1, int u2, int v2,
      Bitmap bitmap) {
    int width = bitmap.width;
    int[] srcPixels = bitmap.pixels;
    int maxIndex = bitmap.width * bitmap.height;  // one past the last texel

    // Vertex x and y carry 10 fractional bits, and the xi values are whole-pixel columns for the
    // trivial reject below.
    int xi0 = x0 >> 10;
    int xi1 = x1 >> 10;
    int xi2 = x2 >> 10;
    // The AND of the three differences is negative only when all of them are, so the triangle is
    // dropped when every vertex lies left of clipLeft; the next test does the same for clipRight.
    if ((xi0 - clipLeft & xi1 - clipLeft & xi2 - clipLeft) < 0) {
      return;
    }
    if (((clipRight - xi0) & (clipRight - xi1) & (clipRight - xi2)) < 0) {
      return;
    }

    // Sort the vertices by y
    if (y2 < y0) {
      int tmpY = y0;
      y0 = y2;
      y2 = tmpY;
      int tmpX = x0;
      x0 = x2;
      x2 = tmpX;
      int tmpXi = xi0;
      xi0 = xi2;
      xi2 = tmpXi;
      int tmpU = u0;
      u0 = u2;
      u2 = tmpU;
      int tmpV = v0;
      v0 = v2;
      v2 = tmpV;
    }
    // After the first swap y0 <= y2, and this swap or the next leaves y0 <= y1 <= y2, moving x,
    // xi, u and v with each y.
    if (y1 < y0) {
      int tmpY = y0;
      y0 = y1;
      y1 = tmpY;
      int tmpX = x0;
      x0 = x1;
      x1 = tmpX;
      int tmpXi = xi0;
      xi0 = xi1;
      xi1 = tmpXi;
      int tmpU = u0;
      u0 = u1;
      u1 = tmpU;
      int tmpV = v0;
      v0 = v1;
      v1 = tmpV;
    } else if (y1 > y2) {
      int tmpY = y1;
      y1 = y2;
      y2 = tmpY;
      int tmpX = x1;
      x1 = x2;
      x2 = tmpX;
      int tmpXi = xi1;
      xi1 = xi2;
      xi2 = tmpXi;
      int tmpU = u1;
      u1 = u2;
      u2 = tmpU;
      int tmpV = v1;
      v1 = v2;
      v2 = tmpV;
    }

    // Rows are y >> 10. The triangle is dropped when it lies wholly below clipBottom or above
    // clipTop, or when its top and bottom fall in one row.
    int startRow = y0 >> 10;
    if (startRow > clipBottom) {
      return;
    }
    int endRow = y2 >> 10;
    if (endRow < clipTop) {
      return;
    }
    if (startRow == endRow) {
      return;
    }
    // topOverflow counts rows above clipTop; the edges below are advanced by that many steps
    // instead of iterating over those rows.
    int topOverflow = clipTop - startRow;
    if (topOverflow > 0) {
      startRow = clipTop;
    }
    if (endRow - clipBottom > 0) {
      endRow = clipBottom;
    }

    // 2^25 / dy, with dy in 1/1024 rows, so shifting a delta right by 5, multiplying and shifting
    // right by 10 gives its change per row. For x2 - x0 = 10240 and y2 - y0 = 5120, invHeight is
    // 6553 and longStepX is 320 * 6553 >> 10 = 2047, about two pixels per row.
    int invHeight = 33554432 / (y2 - y0);
    int longStepX = (x2 - x0 >> 5) * invHeight >> 10;
    // midX, midU and midV are the long edge's values at the middle vertex's height; their gap to
    // vertex 1 gives stepU and stepV, the per-pixel steps used on every span.
    int midRow = y1 >> 10;
    int midDy = y1 - y0;
    int midX = x0 + (longStepX * midDy >> 10);
    int invMidSpan = 33554432;
    // A zero gap keeps 2^25 instead of dividing by zero.
    if (midX != x1) {
      invMidSpan /= midX - x1;
    }
    int longStepU = (u2 - u0 >> 5) * invHeight >> 10;
    int longStepV = (v2 - v0 >> 5) * invHeight >> 10;
    int midU = u0 + (longStepU * midDy >> 10);
    int midV = v0 + (longStepV * midDy >> 10);
    int stepU = (midU - u1 >> 5) * invMidSpan >> 10;
    int stepV = (midV - v1 >> 5) * invMidSpan >> 10;
    // With midX < x1 the long edge is on the left and spans start from it, so u and v are tracked
    // along that edge; otherwise spans start on the short edges.
    if (midX < x1) {
      if (midRow > startRow) {
        // frac is the part of a row, in 1/1024 units, from y0 down to the next row boundary, and
        // each edge starts advanced by it; for y0 = 5 * 1024 + 256, frac is 768.
        int frac = 1024 - (y0 & 0x3ff);
        int dxLong = longStepX;
        int xLong = x0 + (frac * dxLong >> 10);
        // midRow > startRow implies y1 > y0, so midDy is positive here.
        int dxShort = (x1 - x0 >> 5) * (33554432 / midDy) >> 10;
        int dxShortStep = dxShort;
        int xShort = x0 + (frac * dxShort >> 10);
        int duLong = longStepU;
        int uLong = u0 + (frac * duLong >> 10);
        int duStep = stepU;
        int dvLong = longStepV;
        int vLong = v0 + (frac * longStepV >> 10);
        int dvStep = stepV;
        if (topOverflow > 0) {
          xLong += dxLong * topOverflow;
          xShort += dxShortStep * topOverflow;
          uLong += duLong * topOverflow;
          vLong += dvLong * topOverflow;
        }
        int rowOffset = startRow * stride;
        // The upper half stops at the middle vertex's row or at the clipped bottom, whichever
        // comes first.
        int rowEnd = (midRow < endRow ? midRow : endRow) * stride;
        for (; rowOffset < rowEnd; rowOffset += stride) {
          int xStart = xLong >> 10;
          int xEnd = xShort >> 10;
          // Spans that are empty or wholly outside the clip columns are skipped, but the edges
          // still advance below.
          if (xEnd > clipLeft && xStart < clipRight && xStart != xEnd) {
            int u = uLong;
            int v = vLong;
            if (xStart < clipLeft) {
              // Clipping the left end advances u and v one step per skipped pixel, so the texture
              // stays aligned with the span.
              int leftClip = clipLeft - xStart;
              u += duStep * leftClip;
              v += dvStep * leftClip;
              xStart = clipLeft;
            }
            if (xEnd > clipRight) {
              xEnd = clipRight;
            }
            for (; xStart < xEnd; xStart++) {
              // u and v carry 12 fractional bits, and the texel index is the column plus the row
              // times width.
              int texIndex = (u >> 12) + (v >> 12) * width;
              // Indices outside the texture map to 0
              int texel = srcPixels[texIndex & (~(texIndex >> 31)
                  & (texIndex - maxIndex) >> 31)];
              int scaled = (texel & 0xff00ff) * ShadedPolygonRenderer.brightness
                  >> 8 & 0xfe00fe
                  | (texel & 0xff00) * ShadedPolygonRenderer.brightness
                  >> 8 & 0xfe00;
              int diff = (pixels[rowOffset + xStart] | 0x1010100) - scaled;
              pixels[rowOffset + xStart] =
                  diff & 0x1010100 - ((diff & 0x1010100) >> 7);
              u += duStep;
              v += dvStep;
            }
          }
          xLong += dxLong;
          xShort += dxShortStep;
          uLong += duLong;
          vLong += dvLong;
        }
        // When the clipped bottom falls in the upper half, nothing remains to draw.
        if (midRow >= endRow) {
          return;
        }
      }
      if (midRow < endRow) {
        // The lower half restarts from the middle vertex instead of carrying on the upper half's
        // edge values. endRow > midRow implies y2 > y1, so the divisor is positive.
        int frac = 1024 - (y1 & 0x3ff);
        int dxLong = longStepX;
        int xLong = midX + (frac * dxLong >> 10);
        int dxShort = (x2 - x1 >> 5) * (33554432 / (y2 - y1)) >> 10;
        int dxShortStep = dxShort;
        int xShort = x1 + (frac * dxShort >> 10);
        int duLong = longStepU;
        int uLong = midU + (frac * duLong >> 10);
        int duStep = stepU;
        int dvLong = longStepV;
        int vLong = midV + (frac * longStepV >> 10);
        int dvStep = stepV;
        // rowClip skips the lower-half rows above clipTop, which happens when the middle vertex
        // lies above the clip.
        int rowClip = clipTop - midRow;
        if (rowClip > 0) {
          xLong += dxLong * rowClip;
          xShort += dxShortStep * rowClip;
          uLong += duLong * rowClip;
          vLong += dvLong * rowClip;
          midRow = clipTop;
        }
        int rowOffset = midRow * stride;
        int rowEnd = endRow * stride;
        for (; rowOffset < rowEnd; rowOffset += stride) {
          int xStart = xLong >> 10;
          int xEnd = xShort >> 10;
          if (xEnd > clipLeft && xStart < clipRight && xStart != xEnd) {
            int u = uLong;
            int v = vLong;
            if (xStart < clipLeft) {
              int leftClip = clipLeft - xStart;
              u += duStep * leftClip;
              v += dvStep * leftClip;
              xStart = clipLeft;
            }
            if (xEnd > clipRight) {
              xEnd = clipRight;
            }
            for (; xStart < xEnd; xStart++) {
              int texIndex = (u >> 12) + (v >> 12) * width;
              // ~(i >> 31) is all ones for i >= 0, and (i - maxIndex) >> 31 is all ones for i <
              // maxIndex, so the mask keeps only indices inside the texture.
              int texel = srcPixels[texIndex & (~(texIndex >> 31)
                  & (texIndex - maxIndex) >> 31)];
              int scaled = (texel & 0xff00ff) * ShadedPolygonRenderer.brightness
                  >> 8 & 0xfe00fe
                  | (texel & 0xff00) * ShadedPolygonRenderer.brightness
                  >> 8 & 0xfe00;
              int diff = (pixels[rowOffset + xStart] | 0x1010100) - scaled;
              pixels[rowOffset + xStart] =
                  diff & 0x1010100 - ((diff & 0x1010100) >> 7);
              u += duStep;
              v += dvStep;
            }
          }
          xLong += dxLong;
          xShort += dxShortStep;
          uLong += duLong;
          vLong += dvLong;
        }
        return;
      }
    } else {
      // Here spans start on the short edge, so u and v are stepped along it per row with duShort
      // and dvShort.
      if (midRow > startRow) {
        int invUpper = 33554432 / (y1 - y0);
        int frac = 1024 - (y0 & 0x3ff);
        int dxShort = (x1 - x0 >> 5) * invUpper >> 10;
        int dxShortStep = dxShort;
        int xShort = x0 + (frac * dxShort >> 10);
        int dxLong = longStepX;
        int xLong = x0 + (frac * longStepX >> 10);
        int duShort = (u1 - u0 >> 5) * invUpper >> 10;
        int duShortStep = duShort;
        int uShort = u0 + (frac * duShort >> 10);
        int duStep = stepU;
        int dvShort = (v1 - v0 >> 5) * invUpper >> 10;
        int dvShortStep = dvShort;
        int vShort = v0 + (frac * dvShort >> 10);
        int dvStep = stepV;
        if (topOverflow > 0) {
          xShort += dxShortStep * topOverflow;
          xLong += dxLong * topOverflow;
          uShort += duShortStep * topOverflow;
          vShort += dvShortStep * topOverflow;
        }
        int rowOffset = startRow * stride;
        int rowEnd = (midRow < endRow ? midRow : endRow) * stride;
        for (; rowOffset < rowEnd; rowOffset += stride) {
          int xStart = xShort >> 10;
          int xEnd = xLong >> 10;
          if (xEnd > clipLeft && xStart < clipRight && xStart != xEnd) {
            int u = uShort;
            int v = vShort;
            if (xStart < clipLeft) {
              int leftClip = clipLeft - xStart;
              u += duStep * leftClip;
              v += dvStep * leftClip;
              xStart = clipLeft;
            }
            if (xEnd > clipRight) {
              xEnd = clipRight;
            }
            for (; xStart < xEnd; xStart++) {
              int texIndex = (u >> 12) + (v >> 12) * width;
              int texel = srcPixels[texIndex & (~(texIndex >> 31)
                  & (texIndex - maxIndex) >> 31)];
              int scaled = (texel & 0xff00ff) * ShadedPolygonRenderer.brightness
                  >> 8 & 0xfe00fe
                  | (texel & 0xff00) * ShadedPolygonRenderer.brightness
                  >> 8 & 0xfe00;
              int diff = (pixels[rowOffset + xStart] | 0x1010100) - scaled;
              pixels[rowOffset + xStart] =
                  diff & 0x1010100 - ((diff & 0x1010100) >> 7);
              u += duStep;
              v += dvStep;
            }
          }
          xShort += dxShortStep;
          xLong += dxLong;
          uShort += duShortStep;
          vShort += dvShortStep;
        }
        if (midRow >= endRow) {
          return;
        }
      }
      if (midRow < endRow) {
        // The same lower-half restart as above, with u and v taken from vertex 1 along the lower
        // short edge.
        int invLower = 33554432 / (y2 - y1);
        int frac = 1024 - (y1 & 0x3ff);
        int dxShort = (x2 - x1 >> 5) * invLower >> 10;
        int dxShortStep = dxShort;
        int xShort = x1 + (frac * dxShort >> 10);
        int dxLong = longStepX;
        int xLong = midX + (frac * longStepX >> 10);
        int duShort = (u2 - u1 >> 5) * invLower >> 10;
        int duShortStep = duShort;
        int uShort = u1 + (frac * duShort >> 10);
        int duStep = stepU;
        int dvShort = (v2 - v1 >> 5) * invLower >> 10;
        int dvShortStep = dvShort;
        int vShort = v1 + (frac * dvShort >> 10);
        int dvStep = stepV;
        int rowClip = clipTop - midRow;
        if (rowClip > 0) {
          xShort += dxShortStep * rowClip;
          xLong += dxLong * rowClip;
          uShort += duShortStep * rowClip;
          vShort += dvShortStep * rowClip;
          midRow = clipTop;
        }
        int rowOffset = midRow * stride;
        int rowEnd = endRow * stride;
        for (; rowOffset < rowEnd; rowOffset += stride) {
          int xStart = xShort >> 10;
          int xEnd = xLong >> 10;
          if (xEnd > clipLeft && xStart < clipRight && xStart != xEnd) {
            int u = uShort;
            int v = vShort;
            if (xStart < clipLeft) {
              int leftClip = clipLeft - xStart;
              u += duStep * leftClip;
              v += dvStep * leftClip;
              xStart = clipLeft;
            }
            if (xEnd > clipRight) {
              xEnd = clipRight;
            }
            for (; xStart < xEnd; xStart++) {
              int texIndex = (u >> 12) + (v >> 12) * width;
              int texel = srcPixels[texIndex & (~(texIndex >> 31)
                  & (texIndex - maxIndex) >> 31)];
              int scaled = (texel & 0xff00ff) * ShadedPolygonRenderer.brightness
                  >> 8 & 0xfe00fe
                  | (texel & 0xff00) * ShadedPolygonRenderer.brightness
                  >> 8 & 0xfe00;
              int diff = (pixels[rowOffset + xStart] | 0x1010100) - scaled;
              pixels[rowOffset + xStart] =
                  diff & 0x1010100 - ((diff & 0x1010100) >> 7);
              u += duStep;
              v += dvStep;
            }
          }
          xShort += dxShortStep;
          xLong += dxLong;
          uShort += duShortStep;
          vShort += dvShortStep;
        }
        return;
      }
    }
  }
}
