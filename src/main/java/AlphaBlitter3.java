/**
 * Blends a solid tint into the shared pixels buffer, weighting each pixel by bits 1 to 7 of its
 * texel (0 to 127). drawTextured copies a source rectangle one to one, and drawTexturedScaled
 * steps through the texture in 8.8 fixed point. setTint must run first, because both draw methods
 * read its static tint parts. A pixel is written only where shade is below the value in
 * shortPixels, and when pixelBase is 2 that value is then set to shade.
 */
class AlphaBlitter3 extends Rasterizer
{
    static int colorMask = 0;
    static int tintRb;
    static int tintG;

    static void setTint(int color)
    {
        // Keeping red and blue apart from green lets each be multiplied by a weight up to 127
        // without one channel spilling into the next.
        colorMask = color & 0xffffff;
        tintRb = colorMask & 0xff00ff;
        tintG = colorMask & 0xff00;
    }

    void drawTextured(Bitmap src, int dstX, int dstY, int srcX, int srcY, int width, int height)
    {
        int start = dstY * stride + dstX;
        int end = start + stride * height;
        int rem = srcX + srcY * src.width;
        int texels[] = src.pixels;
        // Texels to skip at the end of each row to reach the same column on the next source row.
        int left = (src.width - width);
        if (pixelBase == 2)
        {
            while (start < end) 
            {
                int end2 = start + width;
                for (int p = start; p < end2; p++)
                {
                    int val = (int)shade - shortPixels[p];
                    // mask is -1 when shade is below shortPixels[p] and 0 otherwise; for example,
                    // shade 5 against a stored 9 gives -4 and mask -1. Because & binds looser than
                    // -, the next line then adds either orgb minus the old pixel, so the pixel
                    // becomes orgb, or zero.
                    int mask = val >> 31;
                    int argb = texels[rem];
                    int alpha7 = (argb >> 1) & 0x7f;
                    // With alpha7 at 127 the result is about half the old pixel plus half the
                    // tint; with 0 it is the old pixel scaled by 255/256.
                    int alpha8 = 0xff - alpha7;
                    int orgb = (((pixels[p] & 0xff00ff) * alpha8 >> 8) & 0xff00ff) + (((pixels[p] & 0xff00) * alpha8 >> 8) & 0xff00) + (((tintRb * alpha7) >> 8) & 0xff00ff) + (((tintG * alpha7) >> 8) & 0xff00);
                    pixels[p] += orgb - pixels[p] & mask;
                    shortPixels[p] += (shade - shortPixels[p]) & mask;

                    rem++;
                }

                rem += left;
                start += stride;
            }
            
        } else
        {
            while (start < end) 
            {
                int end2 = start + width;
                for (int p = start; p < end2; p++)
                {
                    int val = (int)shade - shortPixels[p];
                    int mask = val >> 31;
                    int argb = texels[rem];
                    int alpha7 = (argb >> 1) & 0x7f;
                    int alpha8 = 0xff - alpha7;
                    int orgb = (((pixels[p] & 0xff00ff) * alpha8 >> 8) & 0xff00ff) + (((pixels[p] & 0xff00) * alpha8 >> 8) & 0xff00) + (((tintRb * alpha7) >> 8) & 0xff00ff) + (((tintG * alpha7) >> 8) & 0xff00);
                    pixels[p] += orgb - pixels[p] & mask;
                    rem++;
                }

                rem += left;
                start += stride;
            }
        }
    }

    void drawTexturedScaled(Bitmap src, int x, int ty, int pitch, int rows, int texW, int texH, int clipY)
    {
        int dst = x + ty * stride;
        int end = dst + rows * stride;
        int left = (stride - pitch);
        int src3 = 0;
        if (pixelBase == 2)
        {
            for (; dst < end;)
            {
                // src3 holds the source row in 8.8 fixed point and grows by clipY per output row.
                // Masking off its fraction and multiplying by width gives the row offset in 8.8,
                // and texH adds the starting column in the same format, so p >> 8 is the texel
                // index.
                int p = texH + (src3 & 0xffffff00) * src.width;
                int end2 = dst + pitch;
                for (; dst < end2; dst++)
                {
                    int argb = src.pixels[p >> 8];
                    int val = (int)shade - shortPixels[dst];
                    int mask = val >> 31;
                    int alpha7 = (argb >> 1) & 0x7f;
                    int alpha8 = 0xff - alpha7;
                    int orgb = (((pixels[dst] & 0xff00ff) * alpha8 >> 8) & 0xff00ff) + (((pixels[dst] & 0xff00) * alpha8 >> 8) & 0xff00) + (((tintRb * alpha7) >> 8) & 0xff00ff) + (((tintG * alpha7) >> 8) & 0xff00);
                    pixels[dst] += orgb - pixels[dst] & mask;
                    shortPixels[dst] += (shade - shortPixels[dst]) & mask;
                    // texW is the source step per output pixel in 8.8; a value of 128 samples each
                    // texel twice.
                    p += texW;
                }
                // left is stride minus pitch, which moves dst from the end of one row to the start
                // of the next.
                dst += left;
                src3 += clipY;
            }

            return;
        }
        for (; dst < end;) 
        {
            int p = texH + (src3 & 0xffffff00) * src.width;
            int end2 = dst + pitch;
            for (; dst < end2; dst++)
            {
                int argb = src.pixels[p >> 8];
                int val = (int) shade - shortPixels[dst];
                int mask = val >> 31;
                int alpha7 = (argb >> 1) & 0x7f;
                int alpha8 = 0xff - alpha7;
                int orgb = (((pixels[dst] & 0xff00ff) * alpha8 >> 8) & 0xff00ff) + (((pixels[dst] & 0xff00) * alpha8 >> 8) & 0xff00) + (((tintRb * alpha7) >> 8) & 0xff00ff) + (((tintG * alpha7) >> 8) & 0xff00);
                pixels[dst] += orgb - pixels[dst] & mask;
                p += texW;
            }
            dst += left;
            src3 += clipY;
        }

    }
}
