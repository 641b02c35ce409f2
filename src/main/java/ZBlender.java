class ZBlender extends Rasterizer {
    /**
     * Copies a rectangular region of a texture directly onto the framebuffer,
     * with a per-pixel depth test.
     * <p>
     * A texel is written only if its highest alpha bit is set and the depth
     * buffer value at the same position is not below the current shade.
     * Written texels overwrite (not blend) the framebuffer colour; when
     * pixelBase is 2 the depth buffer is set to the shade as well.
     *
     * @param texture source       Bitmap whose pixel data will be copied onto the framebuffer.
     * @param x                    screen x of the top-left corner of the output region.
     * @param y                    screen y of the top-left corner of the output region.
     * @param srcX                 x offset into the texture at which to start sampling.
     * @param srcY                 y offset into the texture at which to start sampling.
     * @param width                number of pixels to draw horizontally.
     * @param height               number of pixels to draw vertically.
     */
    void drawTextured(Bitmap texture, int x, int y, int srcX, int srcY, int width, int height) {
        // No clipping is done here: every row from x to x + width must lie inside the framebuffer
        // and every sampled texel inside texture.pixels, or an index goes out of bounds.
        int pos = y * stride + x;        // framebuffer index
        int endPos = pos + stride * height;      // one-past-last row pointer
        int srcPos = srcX + srcY * texture.width;  // texture read index
        int[] texels = texture.pixels;
        // After a row, srcPos has moved width texels, so this skip lands on the same column of the
        // next texture row. A 64-wide texture drawn 16 wide skips 48.
        int srcSkip = texture.width - width;  // advance to next row in source texture

        if (pixelBase == 2) {
            // --- Depth test and depth write ---
            for (; pos < endPos; pos += stride) {
                for (int rowEnd = pos + width, i = pos; i < rowEnd; i++, srcPos++) {
                    // The sign bit survives the AND only when the texel's top bit is set and shade
                    // - 1 - depth is negative, that is depth >= shade. The arithmetic shift then
                    // turns it into -1 or 0.
                    int mask = (shade - shortPixels[i] - 1 & texels[srcPos]) >> 31;
                    // This is a select without branches. A mask of -1 adds texel - pixel and
                    // leaves the texel; a mask of 0 adds nothing.
                    pixels[i] += texels[srcPos] - pixels[i] & mask;
                    // Once depth holds this shade, a later draw here passes only if its shade is
                    // not above this one.
                    shortPixels[i] += shade - shortPixels[i] & mask;
                }
                srcPos += srcSkip;
            }
        } else {
            // --- Depth test only ---
            for (; pos < endPos; pos += stride) {
                for (int rowEnd = pos + width, i = pos; i < rowEnd; i++, srcPos++) {
                    int mask = (shade - shortPixels[i] - 1 & texels[srcPos]) >> 31;
                    pixels[i] += texels[srcPos] - pixels[i] & mask;
                }
                srcPos += srcSkip;
            }
        }
    }

    /**
     * Renders a scaled rectangular region of a texture onto
     * the framebuffer using fixed-point texture coordinate stepping.
     * <p>
     * This method uses 8.8 fixed-point values to walk
     * through the texture at a sub-pixel rate, enabling scaling
     * on top of the same per-pixel depth-testing used by {@link #drawTextured}.
     *
     * @param texture source           Bitmap to sample from.
     * @param x                        screen x of the top-left corner of the destination region.
     * @param y                        screen y of the top-left corner of the destination region.
     * @param width                    number of destination pixels to fill horizontally.
     * @param height                   number of destination rows to fill vertically.
     * @param stepX                    amount to advance the texture x coordinate per screen pixel, in 8.8
     *                                 fixed-point. Controls horizontal scale.
     * @param srcStart                 starting texture read position (in 8.8 fixed-point) for the first
     *                                 pixel of each row.
     * @param stepY                    amount to advance the texture y coordinate per screen row, in 8.8
     *                                 fixed-point. Controls vertical scale.
     */
    void drawTexturedScaled(Bitmap texture, int x, int y, int width, int height, int stepX, int srcStart, int stepY) {
        int pos = x + y * stride;        // framebuffer row origin
        int endPos = pos + height * stride;  // one-past-last row
        int skip = stride - width;        // framebuffer row wrap correction
        int v = 0;                   // texture v coordinate, stepped per row

        if (pixelBase == 2) {
            // --- Depth test and depth write ---
            while (pos < endPos) {
                // v keeps its 8.8 scaling, so dropping the fraction gives row * 256 * width in the
                // same units as srcStart. v = 0x280 (2.5) picks row 2.
                int srcIndex = srcStart + (v & ~0xff) * texture.width;  // row base
                for (int rowEnd = pos + width; pos < rowEnd; pos++, srcIndex += stepX) {
                    int texel = texture.pixels[srcIndex >> 8];
                    int mask = (shade - shortPixels[pos] - 1 & texel) >> 31;
                    pixels[pos] += texel - pixels[pos] & mask;
                    shortPixels[pos] += shade - shortPixels[pos] & mask;
                }
                pos += skip;
                v += stepY;
            }
        } else {
            // --- Depth test only ---
            while (pos < endPos) {
                int srcIndex = srcStart + (v & ~0xff) * texture.width;  // row base
                for (int rowEnd = pos + width; pos < rowEnd; pos++, srcIndex += stepX) {
                    int texel = texture.pixels[srcIndex >> 8];
                    int mask = (shade - shortPixels[pos] - 1 & texel) >> 31;
                    pixels[pos] += texel - pixels[pos] & mask;
                }
                pos += skip;
                v += stepY;
            }
        }
    }
}
