/**
 * Draws bitmaps 1:1 or scaled by blending one colour, set through setColor, over the Rasterizer's
 * pixels buffer; the bitmap's pixels only decide which destination pixels are touched. The colour
 * state lives in static fields shared by every instance, so setColor must run before drawing. When
 * pixelBase is 2, shade is also stored into shortPixels for each written pixel.
 */
class PixelBlender extends Rasterizer {

  static int colorRgb;
  static int blendedRgb;
  static int alpha;
  static int invAlpha;

  /**
   * alpha is the top byte of argb, and invAlpha is 256 - alpha, so alpha 0 keeps the full
   * destination weight of 256/256.
   */
  static void setColor(int argb) {
    alpha = argb >> 24 & 0xff;
    invAlpha = 256 - alpha;
    colorRgb = argb & 0xffffff;
    // Colour premultiplied by alpha, added to each faded destination pixel
    blendedRgb = (colorRgb & 0xff00ff) * alpha >> 8 & 0xff00ff
        | (colorRgb & 0xff00) * alpha >> 8 & 0xff00;
  }

  void drawTextured(Bitmap bitmap, int x, int y, int srcX, int srcY,
      int w, int h) {
    // Alpha below 8 returns before any pixel is touched.
    if (alpha < 8) {
      return;
    }
    int dst = y * stride + x;
    int dstEnd = dst + stride * h;
    int src = srcX + srcY * bitmap.width;
    int[] srcPixels = bitmap.pixels;
    int srcSkip = bitmap.width - w;
    if (pixelBase == 2) {
      for (; dst < dstEnd; dst += stride) {
        int rowEnd = dst + w;
        int p = dst;
        while (p < rowEnd) {
          // mask is -1 only when both shade - shortPixels[p] and the source pixel have their sign
          // bit set; otherwise it is 0.
          int mask = (shade - shortPixels[p] & srcPixels[src]) >> 31;
          // Red and blue are faded together under 0xff00ff and green alone, so products do not
          // spill into neighbouring channels. For alpha 128, a destination channel of 200 and a
          // colour channel of 100 give 100 + 50 = 150.
          int blended = (pixels[p] & 0xff00ff) * invAlpha >> 8 & 0xff00ff
              | (pixels[p] & 0xff00) * invAlpha >> 8 & 0xff00;
          int shaded = blended + blendedRgb;
          // Adding (shaded - old) & mask sets shaded where mask is -1 and leaves the pixel where
          // mask is 0, without a branch.
          pixels[p] += shaded - pixels[p] & mask;
          shortPixels[p] += shade - shortPixels[p] & mask;
          p++;
          src++;
        }
        src += srcSkip;
      }
    } else {
      for (; dst < dstEnd; dst += stride) {
        int rowEnd = dst + w;
        int p = dst;
        while (p < rowEnd) {
          int mask = (shade - shortPixels[p] & srcPixels[src]) >> 31;
          int blended = (pixels[p] & 0xff00ff) * invAlpha >> 8 & 0xff00ff
              | (pixels[p] & 0xff00) * invAlpha >> 8 & 0xff00;
          int shaded = blended + blendedRgb;
          pixels[p] += shaded - pixels[p] & mask;
          p++;
          src++;
        }
        src += srcSkip;
      }
    }
  }

  void drawTexturedScaled(Bitmap bitmap, int x, int y, int w, int h,
      int stepX, int srcOffset, int stepY) {
    if (alpha < 8) {
      return;
    }
    int dst = x + y * stride;
    int dstEnd = dst + h * stride;
    int skip = stride - w;
    int srcRow = 0;
    if (pixelBase == 2) {
      while (dst < dstEnd) {
        // srcRow and src are 8.8 fixed point. Masking off the fraction, multiplying by width and
        // then shifting src right by 8 gives the texel, so stepX 128 repeats each texel across two
        // pixels.
        int src = srcOffset + (srcRow & ~0xff) * bitmap.width;
        int rowEnd = dst + w;
        while (dst < rowEnd) {
          int texel = bitmap.pixels[src >> 8];
          int mask = (shade - shortPixels[dst] & texel) >> 31;
          int blended = (pixels[dst] & 0xff00ff) * invAlpha >> 8 & 0xff00ff
              | (pixels[dst] & 0xff00) * invAlpha >> 8 & 0xff00;
          int shaded = blended + blendedRgb;
          pixels[dst] += shaded - pixels[dst] & mask;
          shortPixels[dst] += shade - shortPixels[dst] & mask;
          dst++;
          src += stepX;
        }
        dst += skip;
        srcRow += stepY;
      }
    } else {
      while (dst < dstEnd) {
        int src = srcOffset + (srcRow & ~0xff) * bitmap.width;
        int rowEnd = dst + w;
        while (dst < rowEnd) {
          int texel = bitmap.pixels[src >> 8];
          int mask = (shade - shortPixels[dst] & texel) >> 31;
          int blended = (pixels[dst] & 0xff00ff) * invAlpha >> 8 & 0xff00ff
              | (pixels[dst] & 0xff00) * invAlpha >> 8 & 0xff00;
          int shaded = blended + blendedRgb;
          pixels[dst] += shaded - pixels[dst] & mask;
          dst++;
          src += stepX;
        }
        dst += skip;
        srcRow += stepY;
      }
    }
  }
}
