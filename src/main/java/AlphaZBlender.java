class AlphaZBlender extends Rasterizer {
    @Override
    void drawTextured(Bitmap texture, int x, int y, int srcX, int srcY, int width, int height) {
        // The layout and bounds rules match ZBlender.drawTextured; only the depth test differs.
        int pos = y * stride + x;        // framebuffer index
        int endPos = pos + stride * height;      // one-past-last row pointer
        int srcPos = srcX + srcY * texture.width;  // texture read index
        int[] texels = texture.pixels;
        int srcSkip = texture.width - width;  // advance to next row in source texture

        if (pixelBase == 2) {
            // --- Depth test and depth write ---
            for (; pos < endPos; pos += stride) {
                for (int rowEnd = pos + width, i = pos; i < rowEnd; i++, srcPos++) {
                    int texel = texels[srcPos];
                    // the low six alpha bits raise the shade used for the depth test
                    int alphaShade = shade + ((texel >> 24) & 63);
                    // Bit 31 still decides the write, and bits 24-29 add 0 to 63 to the shade.
                    // Alpha byte 0x85 is tested at shade + 5; alpha byte 0x40 is never written.
                    int mask = (alphaShade - shortPixels[i] - 1 & texel) >> 31;
                    pixels[i] += (texel - pixels[i]) & mask;
                    // The raised shade, not plain shade, is what goes into the depth buffer.
                    shortPixels[i] += (alphaShade - shortPixels[i]) & mask;
                }
                srcPos += srcSkip;
            }
        } else {
            // --- Depth test only ---
            for (; pos < endPos; pos += stride) {
                for (int rowEnd = pos + width, i = pos; i < rowEnd; i++, srcPos++) {
                    int texel = texels[srcPos];
                    // This is the same test as the depth-writing loop, but nothing is stored.
                    int mask = (shade + ((texel >> 24) & 63) - shortPixels[i] - 1 & texel) >> 31;
                    pixels[i] += (texel - pixels[i]) & mask;
                }
                srcPos += srcSkip;
            }
        }
    }

    @Override
    void drawTexturedScaled(Bitmap texture, int x, int y, int width, int height, int stepX, int srcStart, int stepY) {
        int pos = x + y * stride;        // framebuffer row origin
        int endPos = pos + height * stride;  // one-past-last row
        int skip = stride - width;        // framebuffer row wrap correction
        int v = 0;                   // texture v coordinate, stepped per row

        if (pixelBase == 2) {
            // --- Depth test and depth write ---
            while (pos < endPos) {
                // The row base is in 8.8 units as in ZBlender.drawTexturedScaled, and the texel
                // index is srcIndex >> 8.
                int srcIndex = srcStart + (v & ~255) * texture.width;  // row base
                for (int rowEnd = pos + width; pos < rowEnd; pos++, srcIndex += stepX) {
                    int texel = texture.pixels[srcIndex >> 8];
                    int mask = (shade + ((texel >> 24) & 63) - shortPixels[pos] - 1 & texel) >> 31;
                    pixels[pos] += (texel - pixels[pos]) & mask;
                    shortPixels[pos] += (shade + ((texel >> 24) & 63) - shortPixels[pos]) & mask;
                }
                pos += skip;
                v += stepY;
            }
        } else {
            // --- Depth test only ---
            while (pos < endPos) {
                int srcIndex = srcStart + (v & ~255) * texture.width;  // row base
                for (int rowEnd = pos + width; pos < rowEnd; pos++, srcIndex += stepX) {
                    int texel = texture.pixels[srcIndex >> 8];
                    int mask = (shade + ((texel >> 24) & 63) - shortPixels[pos] - 1 & texel) >> 31;
                    pixels[pos] += (texel - pixels[pos]) & mask;
                }
                pos += skip;
                v += stepY;
            }
        }
    }
}
