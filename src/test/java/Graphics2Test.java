/*
 * Checks Graphics2's drawing on an 8 by 8 surface whose pixels start at 0; at() reads (x, y) from
 * the row-major array with the alpha byte masked off.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import org.junit.Test;

public class Graphics2Test {
    Graphics2 g = new Graphics2(8, 8);

    static Bitmap bitmap(int w, int h, int... argb) {
        Bitmap b = new Bitmap(w, h);
        System.arraycopy(argb, 0, b.pixels, 0, argb.length);
        return b;
    }

    int at(int x, int y) {
        return g.pixels[y * 8 + x] & 0xFFFFFF;
    }

    @Test
    public void fillIsClippedToTheClipAndTranslated() {
        g.setClip(1, 0, 3, 4);
        g.translate(1, 1);
        g.setColorAlpha(new Color(0x123456), 255);
        // The clip covers x 1..3, y 0..3; the fill, shifted by (1, 1), covers x 0..5, y 2..6, so
        // only x 1..3 on rows 2 and 3 change.
        g.fillRect(-1, 1, 6, 5);
        assertEquals(0x123456, at(1, 2));
        assertEquals(0x123456, at(3, 3));
        assertEquals(0, at(0, 2));
        assertEquals(0, at(4, 3));
        assertEquals(0, at(1, 1));
    }

    @Test
    public void blitIsClippedAndScaled() {
        Bitmap b = bitmap(2, 2, 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004);
        g.setClip(0, 0, 3, 8);
        // Each source pixel becomes a 2 by 2 block; the clip ends before x 3, so pixel 2 reaches x
        // 2 but not x 3.
        g.drawImage(b, 0, 0, 4, 4, 0, 0, 2, 2);
        assertEquals(1, at(0, 0));
        assertEquals(2, at(2, 0));
        assertEquals(0, at(3, 0));
        assertEquals(3, at(1, 3));
    }

    @Test
    public void reversedSourceMirrors() {
        Bitmap b = bitmap(3, 2, 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006);
        // Source corners given as (3, 2) to (0, 0) flip both axes, so the top left takes the
        // source's last pixel, 6.
        g.drawImage(b, 0, 0, 3, 2, 3, 2, 0, 0);
        assertEquals(6, at(0, 0));
        assertEquals(4, at(2, 0));
        assertEquals(1, at(2, 1));
    }

    @Test
    public void opacityFadesAndModeThreeAdds() {
        Bitmap white = bitmap(1, 1, 0xFFFFFFFF);
        g.setAlpha(0.5F);
        g.drawImage(white, 0, 0, 1, 1, 0, 0, 1, 1);
        assertEquals(0x80, at(0, 0) & 0xFF, 2);
        assertEquals(at(0, 0) & 0xFF, at(0, 0) >> 16);
        g.setAlpha(255);
        g.pixels[1] = 0x101010;
        g.setMode(3, 0);
        g.drawImage(bitmap(1, 1, 0xFF404040), 1, 0, 2, 1, 0, 0, 1, 1);
        // Mode 3 adds: 0x40 drawn over 0x10 gives 0x50 in each channel.
        assertEquals(0x50, at(1, 0) & 0xFF, 1);
        assertEquals(0x50, at(1, 0) >> 16, 1);
    }
}
