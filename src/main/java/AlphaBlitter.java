/**
 * Copies a w×h block of texels into the shared static Rasterizer.pixels buffer, either
 * texel-for-pixel or stepped through the texture in 8.8 fixed point. Each texel gets a depth of
 * Rasterizer.shade plus six bits taken from its top byte, and it is written only where that depth
 * is not greater than the value already in Rasterizer.shortPixels. Both methods read the static
 * stride, shade, pixelBase and buffers, and pixelBase == 2 chooses the branch that also stores the
 * new depth.
 */
class AlphaBlitter extends Rasterizer {
    // ── drawTextured ─────────────────────────────────────────────
    void drawTextured(Bitmap tex, int x, int y, int texX, int texY, int w, int h) {
        int p    = y * Rasterizer.stride + x;
        // endP lies h whole destination rows past the start, so the outer loop ends after exactly
        // h rows whatever w is.
        int endP = p + Rasterizer.stride * h;
        int t = texY * tex.width + texX;
        int[] pxs = tex.pixels;
        // Texel step from the end of one copied texture row to the start of the next, because each
        // row advances t by only w.
        int topDiff = tex.width - w;
        // pixelBase == 2 → shortPixels[] is written too
        if(Rasterizer.pixelBase == 2){
        while(p < endP){
            int rowEnd = p + w;
            int start  = p;
            while (p < rowEnd) {
                // Bits 24–29 of the texel, giving a depth offset of 0..63.
                int srcAlpha = (pxs[t] >> 24) & 0x3F;
                // Additive operators bind before >>, so mask is all ones when shade + srcAlpha <=
                // shortPixels[p] and zero otherwise; e.g. shade 10, srcAlpha 5, stored 20 gives -6
                // >> 31 = -1 and the texel is written, while stored 14 gives 0 and both buffers
                // stay unchanged.
                int mask  = Rasterizer.shade + srcAlpha - Rasterizer.shortPixels[p] - 1 >> 31;
                Rasterizer.pixels[p]    += (pxs[t] - Rasterizer.pixels[p])    & mask;
                Rasterizer.shortPixels[p] += (Rasterizer.shade + srcAlpha - Rasterizer.shortPixels[p]) & mask;
                p++; t++;
            }
            // After the inner loop p - start equals w, so this moves p to the same column on the
            // next destination row.
            p += Rasterizer.stride - (p - start);
            t += topDiff;
        }
    } else {
        while (p < endP) {
            int rowEnd = p + w;
            int start  = p;
            while (p < rowEnd) {
                int srcAlpha = (pxs[t] >> 24) & 0x3F;
                // Same depth test as the other branch, but the stored depth is only read, so later
                // draws are compared against the old values.
                int mask  = Rasterizer.shade + srcAlpha - Rasterizer.shortPixels[p] - 1 >> 31;
                Rasterizer.pixels[p] += (pxs[t] - Rasterizer.pixels[p]) & mask;
                // shortPixels is left untouched
                p++; t++;
            }
            p += Rasterizer.stride - (p - start);
            t += topDiff;
        }
    }
    }

    // ── drawTexturedScaled ──────────────────────────────────────
    void drawTexturedScaled(Bitmap tex, int x, int y, int w, int h, int stepU, int texBase, int stepV) {
        int i    = x + y * Rasterizer.stride;
        int jEnd = i + h * Rasterizer.stride;
        int destPad = Rasterizer.stride - w;
        // Row position of the source in 8.8 fixed point, advanced by stepV for each destination
        // row.
        int mapY = 0; // vertical accumulator in fixed point (8 fraction bits)
        if(Rasterizer.pixelBase == 2){
        while(i<jEnd){
            // Masking drops the fraction of mapY before multiplying by width, so rowSrc >> 8 lands
            // on a whole texture row; e.g. mapY 0x180 (1.5) uses row 1, and texBase plus stepU
            // carry the column fraction.
            int rowSrc = texBase + (mapY & 0xFFFFFF00) * tex.width;
            int rowEnd = i + w;
            while(i < rowEnd){
                int s       = tex.pixels[rowSrc >> 8];
                int mask = Rasterizer.shade + (s >> 24 & 0x3F) - Rasterizer.shortPixels[i] - 1 >> 31;
                Rasterizer.pixels[i]    += s - Rasterizer.pixels[i] & mask;
                // This path stores shade alone as the new depth, without the texel's six depth
                // bits that the test above adds.
                Rasterizer.shortPixels[i] += Rasterizer.shade - Rasterizer.shortPixels[i] & mask;
                i++;
                rowSrc += stepU;
            }
            i += destPad;
            mapY += stepV;
        }
    } else {
        while (i < jEnd) {
            int rowSrc = texBase + (mapY & 0xFFFFFF00) * tex.width;
            int rowEnd = i + w;
            while (i < rowEnd) {
                int s       = tex.pixels[rowSrc >> 8];
                int mask = Rasterizer.shade + (s >> 24 & 0x3F) - Rasterizer.shortPixels[i] - 1 >> 31;
                Rasterizer.pixels[i] += s - Rasterizer.pixels[i] & mask;
                i++;
                rowSrc += stepU;
            }
            i += destPad;
            mapY += stepV;
        }
    }
    }
}
