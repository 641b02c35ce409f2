/*
 * Recolors pixels through a 3x3 matrix: each output channel is a weighted sum of the input red,
 * green and blue, clamped to 0-255, while the alpha byte is kept unchanged.
 */
import java.awt.image.RGBImageFilter;

class ColorMatrixFilter extends RGBImageFilter {
   float rr;
   float rg;
   float rb;
   float gr;
   float gg;
   float gb;
   float br;
   float bg;
   float bb;

  public ColorMatrixFilter() {

    // Lets RGBImageFilter apply the filter to an indexed image's palette entries rather than to
    // every pixel.
    this.canFilterIndexColorModel = true;
  }



  public int filterRGB(int pX, int pY, int pRgb) {
      int a = pRgb & -16777216;
      float r = (pRgb & 16711680) >> 16;
      float g = (pRgb & 65280) >> 8;
      float b = pRgb & 255;
      // Example: with rr 0.5 and rg, rb zero, red 200 becomes 100; fractions are dropped by the
      // int casts when the pixel is reassembled.
      float nr = r * this.rr + g * this.rg + b * this.rb;
      float ng = r * this.gr + g * this.gg + b * this.gb;
      float nb = r * this.br + g * this.bg + b * this.bb;
      if (nr > 255.0f) nr = 255.0f;
      if (ng > 255.0f) ng = 255.0f;
      if (nb > 255.0f) nb = 255.0f;
      if (nr < 0.0f) nr = 0.0f;
      if (ng < 0.0f) ng = 0.0f;
      if (nb < 0.0f) nb = 0.0f;
      return a + ((int)nr << 16) + ((int)ng << 8) + (int)nb;
  }
}
