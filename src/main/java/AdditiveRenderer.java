/**
 * Blits bitmap pixels into the shared Rasterizer.pixels buffer, where each source pixel either
 * replaces the destination or leaves it untouched depending on its sign bit. Both methods step the
 * destination one Rasterizer.stride per row and check no bounds, so the rectangle must lie inside
 * both buffers.
 */
class AdditiveRenderer extends Rasterizer {
    // Copies a source rectangle, keeping only source pixels whose top bit is set.
    void drawTextured(Bitmap bitmap, int x, int y, int srcX, int srcY, int sw, int sh) {
        int srcStride = bitmap.width;
        int ptr = x + (y * Rasterizer.stride);
        int end = ptr + sh * Rasterizer.stride;
        int ptr2 = srcX + (srcY * bitmap.width);
        int[] source = bitmap.pixels;
        int skip = srcStride - sw;
        while (ptr < end) {
            int rowEnd = ptr + sw;
            for (int pos = ptr; pos < rowEnd; pos++) {
                // The arithmetic shift spreads the sign bit into -1 or 0, so the next line yields
                // dst = src or dst unchanged without a branch.
                int mask = source[ptr2] >> 31;
                Rasterizer.pixels[pos] += source[ptr2] - Rasterizer.pixels[pos] & mask;
                ptr2++;
            }
            ptr2 += skip;
            ptr += Rasterizer.stride;
        }
    }

    // Scaled variant; source coordinates step in 8.8 fixed point.
    void drawTexturedScaled(Bitmap bitmap, int startX, int startY, int w, int h, int deltaX, int endX, int deltaY) {
        int x = startX + (startY * Rasterizer.stride);
        int end = x + (h * Rasterizer.stride);
        int skip = Rasterizer.stride - w;
        int v = 0;
        while (x < end) {
            int rowEnd = x + w;
            // v & -256 keeps whole rows of v, which stay scaled by 256 once multiplied by width,
            // so pos >> 8 is row * width + column; v = 0x180 lands on row 1.
            int pos = endX + ((v & -256) * bitmap.width);
            while (x < rowEnd) {
                int mask = bitmap.pixels[pos >> 8] >> 31;
                Rasterizer.pixels[x] += bitmap.pixels[pos >> 8] - Rasterizer.pixels[x] & mask;
                x++;
                pos += deltaX;
            }
            x += skip;
            v += deltaY;
        }
    }
}
