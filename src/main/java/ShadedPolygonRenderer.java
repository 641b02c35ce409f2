/**
 * Alpha-blends ARGB texels into the shared Rasterizer pixel buffer, scaling each texel's alpha by
 * the static brightness. drawTextured copies a rectangle one to one, drawTexturedScaled steps
 * through the source in 8-bit fixed point, and drawTexturedPolygon fills a triangle with affinely
 * mapped texture coordinates inside Rasterizer's clip box. All three move red, green and blue
 * toward the texel and leave each written pixel's top byte zero; the two rectangle routines draw
 * nothing while brightness is below 8.
 */
class ShadedPolygonRenderer extends Rasterizer {
    /**
     * Multiplies texel alpha before a shift by 8: alpha 255 at brightness 128 gives weight
     * (255*128>>8)+1 = 128 out of 256.
     */
    static int brightness;

    /**
     * Blends a w by h block from src at srcX, srcY onto the buffer at x, y; no clipping is done,
     * so both rectangles must lie inside their bitmaps.
     */
    void drawTextured(Bitmap src, int x, int y, int srcX, int srcY, int w, int h) {
        if (brightness < 8) return;
        int srcWidth = src.width;
        int dst = y * Rasterizer.stride + x;
        int dstEnd = dst + Rasterizer.stride * h;
        int srcPos = srcX + srcY * src.width;
        int[] srcPixels = src.pixels;
        // After a row srcPos has moved w pixels, so adding srcWidth - w puts it back at srcX on
        // the next source row.
        int skip = srcWidth - w;
        for (; dst < dstEnd; dst += Rasterizer.stride) {
            int rowEnd = dst + w;
            int d = dst;
            while (d < rowEnd) {
                int s = srcPixels[srcPos];
                // Weight runs 1 to 256 for brightness up to 256; 256 replaces the pixel fully,
                // since (s - p) * 256 >> 8 is s - p.
                int alpha = ((s >> 24 & 0xFF) * brightness >> 8) + 1;
                int sr = s & 0xFF0000;
                int sg = s & 0xFF00;
                int sb = s & 0xFF;
                int p = Rasterizer.pixels[d];
                int pr = p & 0xFF0000;
                int pg = p & 0xFF00;
                int pb = p & 0xFF;
                // Each channel stays in its own bit field, moves toward the source by weight/256
                // and is masked back; negative differences work through the arithmetic shift. The
                // red product can pass the int range, yet its wrapped low bits match, so the mask
                // still keeps the right value: 0xFF0000 * 129 >> 8 masks to 0x800000.
                Rasterizer.pixels[d] = (pr + ((sr - pr) * alpha >> 8) & 0xFF0000)
                                       + (pg + ((sg - pg) * alpha >> 8) & 0xFF00)
                                       + (pb + ((sb - pb) * alpha >> 8) & 0xFF);
                d++;
                srcPos++;
            }
            srcPos += skip;
        }
    }

    /**
     * Source positions carry 8 fractional bits: stepX moves along a source row per destination
     * pixel and stepY moves down per destination row, so 128 for both doubles the image. srcBase
     * is the start index times 256.
     */
    void drawTexturedScaled(Bitmap src, int x, int y, int w, int h,
                               int stepX, int srcBase, int stepY) {
        if (brightness < 8) return;
        int dst = x + y * Rasterizer.stride;
        int dstEnd = dst + h * Rasterizer.stride;
        // Moves dst from the end of one span to the start of the next row.
        int skip = Rasterizer.stride - w;
        int[] srcPixels = src.pixels;
        int srcFrac = 0;
        while (dst < dstEnd) {
            // Only srcFrac's whole-row part, still times 256, is used, so srcPos >> 8 lands on
            // srcBase's column of source row srcFrac >> 8; stepY 384 visits rows 0, 1, 3, 4, 6.
            int srcPos = srcBase + (srcFrac & ~0xFF) * src.width;
            int rowEnd = dst + w;
            while (dst < rowEnd) {
                int s = srcPixels[srcPos >> 8];
                int alpha = ((s >> 24 & 0xFF) * brightness >> 8) + 1;
                int sr = s & 0xFF0000;
                int sg = s & 0xFF00;
                int sb = s & 0xFF;
                int p = Rasterizer.pixels[dst];
                int pr = p & 0xFF0000;
                int pg = p & 0xFF00;
                int pb = p & 0xFF;
                Rasterizer.pixels[dst] = (pr + ((sr - pr) * alpha >> 8) & 0xFF0000)
                                          + (pg + ((sg - pg) * alpha >> 8) & 0xFF00)
                                          + (pb + ((sb - pb) * alpha >> 8) & 0xFF);
                dst++;
                srcPos += stepX;
            }
            dst += skip;
            srcFrac += stepY;
        }
    }

    // Vertex coordinates are fixed-point with 10 fractional bits.
    void drawTexturedPolygon(int x0, int y0, int x1, int y1, int x2, int y2,
                               int u0, int v0, int u1, int v1,
                               int u2, int v2, Bitmap tex) {
        int texWidth = tex.width;
        int[] texPixels = tex.pixels;
        int texMax = tex.width * tex.height;  // one past the last texel

        int xi0 = x0 >> 10;
        int xi1 = x1 >> 10;
        int xi2 = x2 >> 10;

        // The AND keeps the sign bit only when all three differences are negative, so this returns
        // when every vertex is left of clipLeft.
        if ((xi0 - Rasterizer.clipLeft & xi1 - Rasterizer.clipLeft & xi2 - Rasterizer.clipLeft & 0x80000000) != 0) return;
        // Same test on the right: return when every vertex column is past clipRight.
        if ((Rasterizer.clipRight - xi0 & Rasterizer.clipRight - xi1 & Rasterizer.clipRight - xi2 & 0x80000000) != 0) return;

        // Sorts the vertices so y0 <= y1 <= y2, carrying x, the pixel column, u and v with each y.
        if (y2 < y0) {
            int tmpY = y0; y0 = y2; y2 = tmpY;
            int tmpX = x0; x0 = x2; x2 = tmpX;
            int tmpXi = xi0; xi0 = xi2; xi2 = tmpXi;
            int tmpU = u0; u0 = u2; u2 = tmpU;
            int tmpV = v0; v0 = v2; v2 = tmpV;
        }
        if (y1 < y0) {
            int tmpY = y0; y0 = y1; y1 = tmpY;
            int tmpX = x0; x0 = x1; x1 = tmpX;
            int tmpXi0 = xi0; xi0 = xi1; xi1 = tmpXi0;
            int tmpU = u0; u0 = u1; u1 = tmpU;
            int tmpV = v0; v0 = v1; v1 = tmpV;
        } else if (y1 > y2) {
            int tmpY = y1; y1 = y2; y2 = tmpY;
            int tmpX = x1; x1 = x2; x2 = tmpX;
            int tmpXi0 = xi1; xi1 = xi2; xi2 = tmpXi0;
            int tmpU = u1; u1 = u2; u2 = tmpU;
            int tmpV = v1; v1 = v2; v2 = tmpV;
        }

        // Rows are y >> 10. A triangle wholly below clipBottom or above clipTop is dropped, and
        // one starting and ending on the same row draws nothing; that return also keeps y2 - y0
        // non-zero for the division below.
        int rowStart = y0 >> 10;
        if (rowStart > Rasterizer.clipBottom) return;
        int rowLast = y2 >> 10;
        if (rowLast < Rasterizer.clipTop) return;
        if (rowStart == rowLast) return;

        // topGap counts rows cut above clipTop and is used later to advance the edges; both row
        // bounds are clamped to the clip rows.
        int topGap = Rasterizer.clipTop - rowStart;
        if (topGap > 0) rowStart = Rasterizer.clipTop;
        if (rowLast - Rasterizer.clipBottom > 0) rowLast = Rasterizer.clipBottom;

        // 33554432 is 2^25, so shifting dx right by 5, multiplying by 2^25/dy and shifting right
        // by 10 gives dx * 1024 / dy: x change per whole row along the long edge, vertex 0 to 2,
        // in 10-bit fixed point. Example: dx 10240 and dy 5120 give invDy 6553 and 320 * 6553 >>
        // 10 = 2047, about 2 pixels per row.
        int invDy = 33554432 / (y2 - y0);
        int dxLeft = (x2 - x0 >> 5) * invDy >> 10;
        int midRow = y1 >> 10;
        int dyUpper = y1 - y0;
        // The long edge's x at the middle vertex's height; continuing the example, dyUpper 2048
        // gives xMid = x0 + 4094.
        int xMid = x0 + (dxLeft * dyUpper >> 10);
        // When xMid equals x1 the division is skipped and 2^25 is kept, which avoids dividing by
        // zero.
        int invDxMid = 33554432;
        if (xMid != x1) invDxMid /= xMid - x1;
        // u and v follow the same scheme along the long edge; duSpan and dvSpan, the texture
        // change per pixel across a row, come from the gap between the long edge and the middle
        // vertex and serve every row of both halves.
        int duLeft = (u2 - u0 >> 5) * invDy >> 10;
        int dvLeft = (v2 - v0 >> 5) * invDy >> 10;
        int uMid = u0 + (duLeft * dyUpper >> 10);
        int vMid = v0 + (dvLeft * dyUpper >> 10);
        int duSpan = (uMid - u1 >> 5) * invDxMid >> 10;
        int dvSpan = (vMid - v1 >> 5) * invDxMid >> 10;

        // When xMid < x1 the long edge is the left edge in both halves, and the right edge runs
        // vertex 0 to 1, then 1 to 2; the else branch mirrors this.
        if (xMid < x1) {
            if (midRow > rowStart) {
                // frac is 1024 minus y0's fraction: y0 = 5376, row 5.25, gives 768, and a y0 on a
                // row line gives a full 1024.
                int frac = 1024 - (y0 & 0x3ff);
                int leftStep = dxLeft;
                int edgeX = x0 + (frac * dxLeft >> 10);
                // dyUpper is positive because midRow > rowStart means y1 > y0.
                int rightDx = (x1 - x0 >> 5) * (33554432 / dyUpper) >> 10;
                int rightStep = rightDx;
                int rightX = x0 + (frac * rightDx >> 10);
                int duL = duLeft;
                int uL = u0 + (frac * duLeft >> 10);
                int duR = duSpan;
                int dvL = dvLeft;
                int vL = v0 + (frac * dvLeft >> 10);
                int dvR = dvSpan;

                // Top clipping moves the edges and left texture values down by the rows cut off.
                if (topGap > 0) {
                    edgeX += leftStep * topGap;
                    rightX += rightStep * topGap;
                    uL += duL * topGap;
                    vL += dvL * topGap;
                }

                int rowPos = rowStart * Rasterizer.stride;
                int rowLimit;
                // The upper half stops at the middle row, or at the clipped last row if that comes
                // first.
                if (midRow < rowLast)
                    rowLimit = midRow * Rasterizer.stride;
                else
                    rowLimit = rowLast * Rasterizer.stride;

                for (; rowPos < rowLimit; rowPos += Rasterizer.stride) {
                    int xs = edgeX >> 10;
                    int xe = rightX >> 10;
                    // Spans wholly outside the clip columns or empty are skipped, but the edges
                    // still step below.
                    if (xe > Rasterizer.clipLeft && xs < Rasterizer.clipRight && xs != xe) {
                        int uCur = uL;
                        int vCur = vL;
                        // Cutting pixels off the left moves the texture start by the same number
                        // of per-pixel steps.
                        if (xs < Rasterizer.clipLeft) {
                            int clip = Rasterizer.clipLeft - xs;
                            uCur += duR * clip;
                            vCur += dvR * clip;
                            xs = Rasterizer.clipLeft;
                        }
                        if (xe > Rasterizer.clipRight) xe = Rasterizer.clipRight;
                        for (; xs < xe; xs++) {
                            // u and v carry 12 fractional bits, so u = 3 * 4096 samples column 3.
                            // Below, ~(texIdx >> 31) is all ones when texIdx is not negative and
                            // (texIdx - texMax) >> 31 is all ones when it is below texMax, so the
                            // index survives only when both hold.
                            int texIdx = (uCur >> 12) + (vCur >> 12) * texWidth;
                            // Indices outside 0..texMax-1 fall back to texel 0.
                            int texel = texPixels[texIdx & (~(texIdx >> 31) & texIdx - texMax >> 31)];
                            int alpha = ((texel >> 24 & 0xFF) * brightness >> 8) + 1;
                            int tr = texel & 0xFF0000;
                            int tg = texel & 0xFF00;
                            int tb = texel & 0xFF;
                            int dst = Rasterizer.pixels[rowPos + xs];
                            int dr = dst & 0xFF0000;
                            int dg = dst & 0xFF00;
                            int db = dst & 0xFF;
                            Rasterizer.pixels[rowPos + xs] = (dr + ((tr - dr) * alpha >> 8) & 0xFF000F)
                                                             + (dg + ((tg - dg) * alpha >> 8) & 0xFF00)
                                                             + (db + ((tb - db) * alpha >> 8) & 0xFF);
                            uCur += duR;
                            vCur += dvR;
                        }
                    }
                    // Edges step once per row whether or not the span was drawn, keeping later
                    // rows aligned.
                    edgeX += leftStep;
                    rightX += rightStep;
                    uL += duL;
                    vL += dvL;
                }
                if (midRow >= rowLast) return;
            }

            // Lower half: the left edge continues from xMid at the same slope, and the right edge
            // runs vertex 1 to 2.
            if (midRow < rowLast) {
                int frac = 1024 - (y1 & 0x3ff);
                int leftStep = dxLeft;
                int edgeX = xMid + (frac * dxLeft >> 10);
                // y2 - y1 is positive because midRow < rowLast.
                int rightDx = (x2 - x1 >> 5) * (33554432 / (y2 - y1)) >> 10;
                int rightStep = rightDx;
                int rightX = x1 + (frac * rightDx >> 10);
                int duL = duLeft;
                int uL = uMid + (frac * duLeft >> 10);
                int duR = duSpan;
                int dvL = dvLeft;
                int vL = vMid + (frac * dvLeft >> 10);
                int dvR = dvSpan;

                // These values start from the middle vertex, so rows above clipTop are skipped
                // here separately from topGap.
                int skip = Rasterizer.clipTop - midRow;
                if (skip > 0) {
                    edgeX += leftStep * skip;
                    rightX += rightStep * skip;
                    uL += duL * skip;
                    vL += dvL * skip;
                    midRow = Rasterizer.clipTop;
                }

                int rowPos = midRow * Rasterizer.stride;
                int rowLimit = rowLast * Rasterizer.stride;
                for (; rowPos < rowLimit; rowPos += Rasterizer.stride) {
                    int xs = edgeX >> 10;
                    int xe = rightX >> 10;
                    if (xe > Rasterizer.clipLeft && xs < Rasterizer.clipRight && xs != xe) {
                        int uCur = uL;
                        int vCur = vL;
                        if (xs < Rasterizer.clipLeft) {
                            int clip = Rasterizer.clipLeft - xs;
                            uCur += duR * clip;
                            vCur += dvR * clip;
                            xs = Rasterizer.clipLeft;
                        }
                        if (xe > Rasterizer.clipRight) xe = Rasterizer.clipRight;
                        for (; xs < xe; xs++) {
                            int texIdx = (uCur >> 12) + (vCur >> 12) * texWidth;
                            int texel = texPixels[texIdx & (~(texIdx >> 31) & texIdx - texMax >> 31)];
                            int alpha = ((texel >> 24 & 0xFF) * brightness >> 8) + 1;
                            int tr = texel & 0xFF0000;
                            int tg = texel & 0xFF00;
                            int tb = texel & 0xFF;
                            int dst = Rasterizer.pixels[rowPos + xs];
                            int dr = dst & 0xFF0000;
                            int dg = dst & 0xFF00;
                            int db = dst & 0xFF;
                            Rasterizer.pixels[rowPos + xs] = (dr + ((tr - dr) * alpha >> 8) & 0xFF000F)
                                                             + (dg + ((tg - dg) * alpha >> 8) & 0xFF00)
                                                             + (db + ((tb - db) * alpha >> 8) & 0xFF);
                            uCur += duR;
                            vCur += dvR;
                        }
                    }
                    edgeX += leftStep;
                    rightX += rightStep;
                    uL += duL;
                    vL += dvL;
                }
            }
        } else {
            // Long edge on the right: the left edge and the texture values follow vertex 0 to 1,
            // then 1 to 2, so u and v step along the short edges.
            if (midRow > rowStart) {
                // y1 - y0 is positive since midRow > rowStart.
                int invDyUpper = 33554432 / (y1 - y0);
                int frac = 1024 - (y0 & 0x3ff);
                int leftDx = (x1 - x0 >> 5) * invDyUpper >> 10;
                int leftStep = leftDx;
                int edgeX = x0 + (frac * leftDx >> 10);
                int rightStep = dxLeft;
                int rightX = x0 + (frac * dxLeft >> 10);
                int duDx = (u1 - u0 >> 5) * invDyUpper >> 10;
                int duStep = duDx;
                int uL = u0 + (frac * duDx >> 10);
                int duR = duSpan;
                int dvDx = (v1 - v0 >> 5) * invDyUpper >> 10;
                int dvStep = dvDx;
                int vL = v0 + (frac * dvDx >> 10);
                int dvR = dvSpan;

                if (topGap > 0) {
                    edgeX += leftStep * topGap;
                    rightX += rightStep * topGap;
                    uL += duStep * topGap;
                    vL += dvStep * topGap;
                }

                int rowPos = rowStart * Rasterizer.stride;
                int rowLimit;
                if (midRow < rowLast)
                    rowLimit = midRow * Rasterizer.stride;
                else
                    rowLimit = rowLast * Rasterizer.stride;

                for (; rowPos < rowLimit; rowPos += Rasterizer.stride) {
                    int xs = edgeX >> 10;
                    int xe = rightX >> 10;
                    if (xe > Rasterizer.clipLeft && xs < Rasterizer.clipRight && xs != xe) {
                        int uCur = uL;
                        int vCur = vL;
                        if (xs < Rasterizer.clipLeft) {
                            int clip = Rasterizer.clipLeft - xs;
                            uCur += duR * clip;
                            vCur += dvR * clip;
                            xs = Rasterizer.clipLeft;
                        }
                        if (xe > Rasterizer.clipRight) xe = Rasterizer.clipRight;
                        for (; xs < xe; xs++) {
                            int texIdx = (uCur >> 12) + (vCur >> 12) * texWidth;
                            int texel = texPixels[texIdx & (~(texIdx >> 31) & texIdx - texMax >> 31)];
                            int alpha = ((texel >> 24 & 0xFF) * brightness >> 8) + 1;
                            int tr = texel & 0xFF0000;
                            int tg = texel & 0xFF00;
                            int tb = texel & 0xFF;
                            int dst = Rasterizer.pixels[rowPos + xs];
                            int dr = dst & 0xFF0000;
                            int dg = dst & 0xFF00;
                            int db = dst & 0xFF;
                            Rasterizer.pixels[rowPos + xs] = (dr + ((tr - dr) * alpha >> 8) & 0xFF000F)
                                                             + (dg + ((tg - dg) * alpha >> 8) & 0xFF00)
                                                             + (db + ((tb - db) * alpha >> 8) & 0xFF);
                            uCur += duR;
                            vCur += dvR;
                        }
                    }
                    edgeX += leftStep;
                    rightX += rightStep;
                    uL += duStep;
                    vL += dvStep;
                }
                if (midRow >= rowLast) return;
            }

            if (midRow < rowLast) {
                int invDyLower = 33554432 / (y2 - y1);
                int frac = 1024 - (y1 & 0x3ff);
                int lowerDx = (x2 - x1 >> 5) * invDyLower >> 10;
                int lowerStep = lowerDx;
                int edgeX = x1 + (frac * lowerDx >> 10);
                int rightStep = dxLeft;
                // The right edge picks up the long edge at xMid, its x at the middle height.
                int rightX = xMid + (frac * dxLeft >> 10);
                int duDx = (u2 - u1 >> 5) * invDyLower >> 10;
                int duStep = duDx;
                int uL = u1 + (frac * duDx >> 10);
                int duR = duSpan;
                int dvDx = (v2 - v1 >> 5) * invDyLower >> 10;
                int dvStep = dvDx;
                int vL = v1 + (frac * dvDx >> 10);
                int dvR = dvSpan;

                int skip = Rasterizer.clipTop - midRow;
                if (skip > 0) {
                    edgeX += lowerStep * skip;
                    rightX += rightStep * skip;
                    uL += duStep * skip;
                    vL += dvStep * skip;
                    midRow = Rasterizer.clipTop;
                }

                int rowPos = midRow * Rasterizer.stride;
                int rowLimit = rowLast * Rasterizer.stride;
                for (; rowPos < rowLimit; rowPos += Rasterizer.stride) {
                    int xs = edgeX >> 10;
                    int xe = rightX >> 10;
                    if (xe > Rasterizer.clipLeft && xs < Rasterizer.clipRight && xs != xe) {
                        int uCur = uL;
                        int vCur = vL;
                        if (xs < Rasterizer.clipLeft) {
                            int clip = Rasterizer.clipLeft - xs;
                            uCur += duR * clip;
                            vCur += dvR * clip;
                            xs = Rasterizer.clipLeft;
                        }
                        if (xe > Rasterizer.clipRight) xe = Rasterizer.clipRight;
                        for (; xs < xe; xs++) {
                            int texIdx = (uCur >> 12) + (vCur >> 12) * texWidth;
                            int texel = texPixels[texIdx & (~(texIdx >> 31) & texIdx - texMax >> 31)];
                            int alpha = ((texel >> 24 & 0xFF) * brightness >> 8) + 1;
                            int tr = texel & 0xFF0000;
                            int tg = texel & 0xFF00;
                            int tb = texel & 0xFF;
                            int dst = Rasterizer.pixels[rowPos + xs];
                            int dr = dst & 0xFF0000;
                            int dg = dst & 0xFF00;
                            int db = dst & 0xFF;
                            Rasterizer.pixels[rowPos + xs] = (dr + ((tr - dr) * alpha >> 8) & 0xFF000F)
                                                             + (dg + ((tg - dg) * alpha >> 8) & 0xFF00)
                                                             + (db + ((tb - db) * alpha >> 8) & 0xFF);
                            uCur += duR;
                            vCur += dvR;
                        }
                    }
                    edgeX += lowerStep;
                    rightX += rightStep;
                    uL += duStep;
                    vL += dvStep;
                }
            }
        }
    }
}
