/**
 * Software drawing into a shared int pixel buffer: static fields hold the buffer, its row stride
 * and height, a draw offset, clip limits and the current color, and the concrete methods write
 * into pixels using them. fillRect and drawThickLine shift coordinates by offsetX and offsetY and
 * write color, while drawTexturedPolygon takes fixed-point vertices with 10 fractional bits and
 * copies texels from a Bitmap. Subclasses supply the two textured blits.
 */
abstract class Rasterizer {
   static boolean enabled = false;
   static int pixelBase;
   static int[] pixels;
   static short[] shortPixels;
   static int stride;
   static int height;
   static int offsetX;
   static int offsetY;
   static int clipLeft;
   static int clipRight;
   static int clipTop;
   static int clipBottom;
   static int color;
   static short shade;

   abstract void drawTextured(Bitmap bitmap, int x, int y, int srcX, int srcY, int width, int height);

   abstract void drawTexturedScaled(Bitmap bitmap, int x, int y, int w, int h, int stepX, int srcStart, int stepY);

   /**
    * Fills a w by h rectangle at (x, y) plus the draw offset, trimmed at the buffer's left and top
    * edges, at the limits clipLeft + clipRight and clipTop + clipBottom, and at stride and height;
    * a start past those limits draws nothing.
    */
   void fillRect(int x, int y, int w, int h) {
      int x0 = x + offsetX;
      int y0 = y + offsetY;
      // An overhang past the left edge shortens the width: x0 = -5 with w = 20 leaves 15 columns
      // starting at column 0.
      if(x0 < 0) {
         w += x0;
         x0 = 0;
      }
      if(x0 > clipLeft + clipRight) {
         return;
      }

      // A negative offset is the overshoot past the right limit and is taken off w; rows get the
      // same treatment below.
      int offset = clipLeft + clipRight - (x0 + w);
      if(offset < 0) {
         w += offset;
      }

      if(y0 < 0) {
         h += y0;
         y0 = 0;
      }
      if(y0 > clipTop + clipBottom) {
         return;
      }

      offset = clipTop + clipBottom - (y0 + h);
      if(offset < 0) {
         h += offset;
      }

      // If trimming leaves w or h at zero or below, the loops below run no iterations.
      int endClipX = stride - (x0 + w);
      if(endClipX < 0) {
         w += endClipX;
      }

      int endClipY = height - (y0 + h);
      if(endClipY < 0) {
         h += endClipY;
      }

      int rowStart = x0 + y0 * stride;
      int rowEnd = rowStart + stride * h;

      // Alpha 220 and above overwrites, 17 to 219 mixes half and half, and 16 or below leaves the
      // buffer untouched.
      int alpha = color >> 24 & 255;
      if(alpha >= 220) {
         while(rowStart < rowEnd) {
            int colEnd = rowStart + w;

            for(int col = rowStart; col < colEnd; ++col) {
               pixels[col] = color;
            }

            rowStart += stride;
         }
      } else if(alpha > 16) {
         // Clearing each channel's lowest bit lets the summed channels carry into the next one
         // without corrupting it after the right shift, so each channel becomes the average of old
         // and fill: 200 and 100 give (200 + 100) >> 1 = 150.
         int mask = color & 16711422;

         while(rowStart < rowEnd) {
            int colEnd = rowStart + w;

            for(int col = rowStart; col < colEnd; ++col) {
               int pixel = pixels[col] & 16711422;
               pixels[col] = pixel + mask >> 1;
            }

            rowStart += stride;
         }
      }

   }

   /**
    * Draws a segment between two points, shifted by the draw offset, in the current color with no
    * blending, writing a run of thickness pixels across the main direction at each step. Ends are
    * clipped with 8-bit fixed-point interpolation against limits pulled in by half the thickness.
    */
   void drawThickLine(int x0, int y0, int x1, int y1, int thickness) {
      int ax0 = x0 + offsetX;
      int ax1 = x1 + offsetX;
      int ay0 = y0 + offsetY;
      int ay1 = y1 + offsetY;
      // Swapping ends so that ax0 <= ax1 lets the later steps assume x grows along the line.
      if(ax1 < ax0) {
         int tmp = ax0;
         ax0 = ax1;
         ax1 = tmp;
         tmp = ay0;
         ay0 = ay1;
         ay1 = tmp;
      }

      // Clip limits move inward by half the thickness since runs are centered on the line:
      // thickness 5 gives halfThick 2, so left becomes clipLeft + 2.
      int halfThick = thickness >> 1;
      int left = clipLeft + halfThick;
      int right = clipRight - halfThick;
      int top = clipTop + halfThick;
      int bottom = clipBottom - halfThick;
      if(ax0 < right && ax1 >= left) {
         if(ax0 < left) {
            // y at the left limit is interpolated in 8-bit fixed point: left 10, ax0 0, ax1 20,
            // ay0 0, ay1 40 give (10 << 8) / 20 = 128 and ay0 = 40 * 128 >> 8 = 20.
            ay0 += (ay1 - ay0) * ((left - ax0 << 8) / (ax1 - ax0)) >> 8;
            ax0 = left;
         }

         if(ax1 >= right) {
            // The right end stops at right - 1, so drawn columns stay below right.
            ay1 += (ay0 - ay1) * ((ax1 - right - 1 << 8) / (ax1 - ax0)) >> 8;
            ax1 = right - 1;
         }

         // ay1 < ay0 means y falls as x rises; this branch clips and draws that direction, and the
         // else branch handles ay1 >= ay0.
         if(ay1 < ay0) {
            if(ay0 >= top && ay1 < bottom) {
               if(ay1 < top) {
                  // shift is the clipped share of the height with 8 fractional bits, used to move
                  // the matching x end by the same share.
                  int shift = (top - ay1 << 8) / (ay0 - ay1);
                  ay1 = top;
                  ax1 += (ax0 - ax1) * shift >> 8;
               }

               if(ay0 >= bottom) {
                  int shift = (ay0 - bottom - 1 << 8) / (ay0 - ay1);
                  ay0 = bottom - 1;
                  ax0 += (ax1 - ax0) * shift >> 8;
               }

               int dy = ay0 - ay1;
               int dx = ax1 - ax0;
               // When the line is at least as wide as tall, one column is drawn per x with the run
               // going down from y minus halfThick; otherwise one row per y with the run going
               // right from x minus halfThick.
               if(dx >= dy) {
                  // A zero length after clipping draws nothing and avoids dividing by dx.
                  if(dx == 0) {
                     return;
                  }

                  ay0 -= halfThick;
                  ay1 -= halfThick;
                  // The slope is negative in 8-bit fixed point: dy 10 and dx 40 give -(2560) / 40
                  // = -64, a quarter pixel up per column.
                  int step = -(dy << 8) / dx;
                  int y = ay0 << 8;

                  for(int x = ax0; x < ax1; ++x) {
                     for(int t = 0; t < thickness; ++t) {
                        pixels[x + stride * ((y >> 8) + t)] = color;
                     }

                     y += step;
                  }
               } else {
                  if(dy == 0) {
                     return;
                  }

                  ax0 -= halfThick;
                  ax1 -= halfThick;
                  int step = (dx << 8) / dy;
                  int x = ax0 << 8;

                  // Here y counts down from ay0 to just above ay1 while x advances by step / 256
                  // of a pixel per row.
                  for(int y = ay0; y > ay1; --y) {
                     for(int t = 0; t < thickness; ++t) {
                        pixels[stride * y + (x >> 8) + t] = color;
                     }

                     x += step;
                  }
               }

            }
         } else if(ay1 >= top && ay0 < bottom) {
            if(ay0 < top) {
               int shift = (top - ay0 << 8) / (ay1 - ay0);
               ay0 = top;
               ax0 += (ax1 - ax0) * shift >> 8;
            }

            if(ay1 >= bottom) {
               int shift = (ay1 - bottom - 1 << 8) / (ay1 - ay0);
               ay1 = bottom - 1;
               ax1 += (ax0 - ax1) * shift >> 8;
            }

            int dy = ay1 - ay0;
            int dx = ax1 - ax0;
            if(dx >= dy) {
               if(dx == 0) {
                  return;
               }

               ay0 -= halfThick;
               ay1 -= halfThick;
               int step = (dy << 8) / dx;
               int y = ay0 << 8;

               for(int x = ax0; x < ax1; ++x) {
                  for(int t = 0; t < thickness; ++t) {
                     pixels[x + stride * ((y >> 8) + t)] = color;
                  }

                  y += step;
               }
            } else {
               if(dy == 0) {
                  return;
               }

               ax0 -= halfThick;
               ax1 -= halfThick;
               int step = (dx << 8) / dy;
               int x = ax0 << 8;

               for(int y = ay0; y < ay1; ++y) {
                  for(int t = 0; t < thickness; ++t) {
                     pixels[stride * y + (x >> 8) + t] = color;
                  }

                  x += step;
               }
            }

         }
      }
   }

   /**
    * Texture-maps a triangle whose screen coordinates carry 10 fractional bits, copying texels at
    * sCur >> 12 and tCur >> 12 from bitmap, with no draw offset applied. Vertices are sorted by y
    * and the triangle is split at the middle vertex into an upper and a lower half; each half
    * walks a left and a right edge row by row, and u and v step by one per-pixel gradient across
    * every row.
    */
   void drawTexturedPolygon(int x0, int y0, int x1, int y1, int x2, int y2, int u0, int v0, int u1, int v1, int u2, int v2, Bitmap bitmap) {
      int texWidth = bitmap.width;
      int[] texPixels = bitmap.pixels;
      int lastIndex = bitmap.width * bitmap.height;  // one past the last texel
      int px0 = x0 >> 10;
      int px1 = x1 >> 10;
      int px2 = x2 >> 10;
      // The AND of the three differences has its sign bit set only when all three are negative, so
      // a triangle wholly left of clipLeft is dropped; the next test does the same for clipRight.
      if((px0 - clipLeft & px1 - clipLeft & px2 - clipLeft) >>> 31 == 0) {
         if((clipRight - px0 & clipRight - px1 & clipRight - px2) >>> 31 == 0) {
            if(y2 < y0) {
               int tmpY = y0;
               y0 = y2;
               y2 = tmpY;
               int tmpX = x0;
               x0 = x2;
               x2 = tmpX;
               int tmpPx = px0;
               px0 = px2;
               px2 = tmpPx;
               int tmpU = u0;
               u0 = u2;
               u2 = tmpU;
               int tmpV = v0;
               v0 = v2;
               v2 = tmpV;
            }

            // After these two swaps y0 <= y1 <= y2, with x, u and v moved alongside.
            if(y1 < y0) {
               int tmpY = y0;
               y0 = y1;
               y1 = tmpY;
               int tmpX = x0;
               x0 = x1;
               x1 = tmpX;
               int tmpPx = px0;
               px0 = px1;
               px1 = tmpPx;
               int tmpU = u0;
               u0 = u1;
               u1 = tmpU;
               int tmpV = v0;
               v0 = v1;
               v1 = tmpV;
            } else if(y1 > y2) {
               int tmpY = y2;
               y2 = y1;
               y1 = tmpY;
               int tmpX = x1;
               x1 = x2;
               x2 = tmpX;
               int tmpPx = px1;
               px1 = px2;
               px2 = tmpPx;
               int tmpU = u1;
               u1 = u2;
               u2 = tmpU;
               int tmpV = v1;
               v1 = v2;
               v2 = tmpV;
            }

            int sy0 = y0 >> 10;
            if(sy0 <= clipBottom) {
               int sy2 = y2 >> 10;
               if(sy2 >= clipTop) {
                  // A triangle inside one pixel row draws nothing, which also keeps y2 - y0 from
                  // being zero in the division below.
                  if(sy0 != sy2) {
                     int segTop = clipTop - sy0;
                     if(segTop > 0) {
                        sy0 = clipTop;
                     }

                     int segBottom = sy2 - clipBottom;
                     if(segBottom > 0) {
                        sy2 = clipBottom;
                     }

                     // 33554432 is 2 to the 25; with deltas pre-shifted by 5 and the product by 10
                     // this gives a per-row step in 1/1024 pixel: x2 - x0 = 2048 over y2 - y0 =
                     // 4096 gives recip 8192, then 64 * 8192 >> 10 = 512, half a pixel per row.
                     int recipFull = 33554432 / (y2 - y0);
                     int dxFullX = (x2 - x0 >> 5) * recipFull >> 10;
                     int sy1 = y1 >> 10;
                     int dy = y1 - y0;
                     // xMid is the long edge's x at the middle vertex's height, so xMid - x1 is
                     // the width of the triangle's widest row.
                     int xMid = x0 + (dxFullX * dy >> 10);
                     // The reciprocal is left unchanged when that width is zero, which avoids
                     // dividing by zero.
                     int recipY1ToY2 = 33554432;
                     if(xMid != x1) {
                        recipY1ToY2 /= xMid - x1;
                     }

                     int dudyFull = (u2 - u0 >> 5) * recipFull >> 10;
                     int dvdyFull = (v2 - v0 >> 5) * recipFull >> 10;
                     int uMid = u0 + (dudyFull * dy >> 10);
                     int vMid = v0 + (dvdyFull * dy >> 10);
                     // Texture change per screen pixel across a row, taken from the width at the
                     // middle row; all four span loops below reuse it.
                     int dudyMid = (uMid - u1 >> 5) * recipY1ToY2 >> 10;
                     int dvdyMid = (vMid - v1 >> 5) * recipY1ToY2 >> 10;
                     if(xMid < x1) {
                        // long edge on the left
                        if(sy1 > sy0) {
                           // frac is the distance to the next whole row: y0 = 5000 gives 5000 &
                           // 1023 = 904 and frac 120, so edges start where they cross the first
                           // full row.
                           int frac = 1024 - (y0 & 1023);
                           int xStart = x0 + (frac * dxFullX >> 10);
                           int xEndStep = (x1 - x0 >> 5) * (33554432 / dy) >> 10;
                           int xEnd = x0 + (frac * xEndStep >> 10);
                           int s = u0 + (frac * dudyFull >> 10);
                           int t = v0 + (frac * dvdyFull >> 10);
                           // Edges and texture coordinates jump ahead by the rows cut off at the
                           // top.
                           if(segTop > 0) {
                              xStart += dxFullX * segTop;
                              xEnd += xEndStep * segTop;
                              s += dudyFull * segTop;
                              t += dvdyFull * segTop;
                           }

                           int row = sy0 * stride;
                           // The upper half stops at the middle row, or earlier at the clipped
                           // bottom.
                           int rowEnd = sy1 < sy2 ? sy1 * stride : sy2 * stride;

                           for(; row < rowEnd; row += stride) {
                              int sx = xStart >> 10;
                              int ex = xEnd >> 10;
                              // Spans wholly outside the clip or of zero width are skipped, but
                              // the edges still advance.
                              if(ex > clipLeft && sx < clipRight && sx != ex) {
                                 int sCur = s;
                                 int tCur = t;
                                 // Clipping the span's left end moves s and t forward by the
                                 // skipped pixels.
                                 if(sx < clipLeft) {
                                    int dx = clipLeft - sx;
                                    sCur += dudyMid * dx;
                                    tCur += dvdyMid * dx;
                                    sx = clipLeft;
                                 }

                                 if(ex > clipRight) {
                                    ex = clipRight;
                                 }

                                 for(; sx < ex; ++sx) {
                                    // indices outside the texture read texel 0
                                    int index = (sCur >> 12) + (tCur >> 12) * texWidth;
                                    int tex = texPixels[index & (~(index >> 31) & index - lastIndex >> 31)];
                                    // only texels with the top bit set are drawn
                                    pixels[row + sx] += tex - pixels[row + sx] & tex >> 31;
                                    sCur += dudyMid;
                                    tCur += dvdyMid;
                                 }
                              }

                              xStart += dxFullX;
                              xEnd += xEndStep;
                              s += dudyFull;
                              t += dvdyFull;
                           }

                           // When the middle row is at or below the clipped bottom there is no
                           // lower half.
                           if(sy1 >= sy2) {
                              return;
                           }
                        }

                        if(sy1 < sy2) {
                           int frac = 1024 - (y1 & 1023);
                           // The lower half continues the long edge from xMid while the short edge
                           // runs from vertex 1 to vertex 2.
                           int xStart = xMid + (frac * dxFullX >> 10);
                           int xEndStep = (x2 - x1 >> 5) * (33554432 / (y2 - y1)) >> 10;
                           int xEnd = x1 + (frac * xEndStep >> 10);
                           int s = uMid + (frac * dudyFull >> 10);
                           int t = vMid + (frac * dvdyFull >> 10);
                           int skipped = clipTop - sy1;
                           if(skipped > 0) {
                              xStart += dxFullX * skipped;
                              xEnd += xEndStep * skipped;
                              s += dudyFull * skipped;
                              t += dvdyFull * skipped;
                              sy1 = clipTop;
                           }

                           int row = sy1 * stride;
                           int rowEnd = sy2 * stride;

                           for(; row < rowEnd; row += stride) {
                              int sx = xStart >> 10;
                              int ex = xEnd >> 10;
                              if(ex > clipLeft && sx < clipRight && sx != ex) {
                                 int sCur = s;
                                 int tCur = t;
                                 if(sx < clipLeft) {
                                    int dx = clipLeft - sx;
                                    sCur += dudyMid * dx;
                                    tCur += dvdyMid * dx;
                                    sx = clipLeft;
                                 }

                                 if(ex > clipRight) {
                                    ex = clipRight;
                                 }

                                 for(; sx < ex; ++sx) {
                                    int index = (sCur >> 12) + (tCur >> 12) * texWidth;
                                    int tex = texPixels[index & (~(index >> 31) & index - lastIndex >> 31)];
                                    pixels[row + sx] += tex - pixels[row + sx] & tex >> 31;
                                    sCur += dudyMid;
                                    tCur += dvdyMid;
                                 }
                              }

                              xStart += dxFullX;
                              xEnd += xEndStep;
                              s += dudyFull;
                              t += dvdyFull;
                           }

                           return;
                        }
                     } else {
                        // long edge on the right
                        if(sy1 > sy0) {
                           // With the long edge on the right, the left edge is the short one, so s
                           // and t follow it with their own steps sStep and tStep.
                           int recip = 33554432 / dy;
                           int frac = 1024 - (y0 & 1023);
                           int xStartStep = (x1 - x0 >> 5) * recip >> 10;
                           int xStart = x0 + (frac * xStartStep >> 10);
                           int xEnd = x0 + (frac * dxFullX >> 10);
                           int sStep = (u1 - u0 >> 5) * recip >> 10;
                           int s = u0 + (frac * sStep >> 10);
                           int tStep = (v1 - v0 >> 5) * recip >> 10;
                           int t = v0 + (frac * tStep >> 10);
                           if(segTop > 0) {
                              xStart += xStartStep * segTop;
                              xEnd += dxFullX * segTop;
                              s += sStep * segTop;
                              t += tStep * segTop;
                           }

                           int row = sy0 * stride;
                           int rowEnd = sy1 < sy2 ? sy1 * stride : sy2 * stride;

                           for(; row < rowEnd; row += stride) {
                              int sx = xStart >> 10;
                              int ex = xEnd >> 10;
                              if(ex > clipLeft && sx < clipRight && sx != ex) {
                                 int sCur = s;
                                 int tCur = t;
                                 if(sx < clipLeft) {
                                    int dx = clipLeft - sx;
                                    sCur += dudyMid * dx;
                                    tCur += dvdyMid * dx;
                                    sx = clipLeft;
                                 }

                                 if(ex > clipRight) {
                                    ex = clipRight;
                                 }

                                 for(; sx < ex; ++sx) {
                                    int index = (sCur >> 12) + (tCur >> 12) * texWidth;
                                    int tex = texPixels[index & (~(index >> 31) & index - lastIndex >> 31)];
                                    pixels[row + sx] += tex - pixels[row + sx] & tex >> 31;
                                    sCur += dudyMid;
                                    tCur += dvdyMid;
                                 }
                              }

                              xStart += xStartStep;
                              xEnd += dxFullX;
                              s += sStep;
                              t += tStep;
                           }

                           if(sy1 >= sy2) {
                              return;
                           }
                        }

                        if(sy1 < sy2) {
                           // The lower left edge runs from vertex 1 to vertex 2, with texture
                           // steps from u1, v1 toward u2, v2.
                           int recip = 33554432 / (y2 - y1);
                           int frac = 1024 - (y1 & 1023);
                           int xStartStep = (x2 - x1 >> 5) * recip >> 10;
                           int xStart = x1 + (frac * xStartStep >> 10);
                           int xEnd = xMid + (frac * dxFullX >> 10);
                           int sStep = (u2 - u1 >> 5) * recip >> 10;
                           int s = u1 + (frac * sStep >> 10);
                           int tStep = (v2 - v1 >> 5) * recip >> 10;
                           int t = v1 + (frac * tStep >> 10);
                           int skipped = clipTop - sy1;
                           if(skipped > 0) {
                              xStart += xStartStep * skipped;
                              xEnd += dxFullX * skipped;
                              s += sStep * skipped;
                              t += tStep * skipped;
                              sy1 = clipTop;
                           }

                           int row = sy1 * stride;
                           int rowEnd = sy2 * stride;

                           for(; row < rowEnd; row += stride) {
                              int sx = xStart >> 10;
                              int ex = xEnd >> 10;
                              if(ex > clipLeft && sx < clipRight && sx != ex) {
                                 int sCur = s;
                                 int tCur = t;
                                 if(sx < clipLeft) {
                                    int dx = clipLeft - sx;
                                    sCur += dudyMid * dx;
                                    tCur += dvdyMid * dx;
                                    sx = clipLeft;
                                 }

                                 if(ex > clipRight) {
                                    ex = clipRight;
                                 }

                                 for(; sx < ex; ++sx) {
                                    int index = (sCur >> 12) + (tCur >> 12) * texWidth;
                                    int tex = texPixels[index & (~(index >> 31) & index - lastIndex >> 31)];
                                    pixels[row + sx] += tex - pixels[row + sx] & tex >> 31;
                                    sCur += dudyMid;
                                    tCur += dvdyMid;
                                 }
                              }

                              xStart += xStartStep;
                              xEnd += dxFullX;
                              s += sStep;
                              t += tStep;
                           }

                           return;
                        }
                     }
                  }
               }
            }
         }
      }
   }
}
