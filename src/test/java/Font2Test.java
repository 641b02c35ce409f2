import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class Font2Test {
    /** A font of cell height 2 with 'A' 2 wide at (0,0) and 'B' 3 wide at (2,0), on one page. */
    static Font2 font() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 0, 2, 0, 'A', 0, 0, 0, 0, 2, 'B', 2, 0, 0, 0, 3, 1, 0});
        Font2 font = new Font2();
        font.load(ByteReader.wrap(out.toByteArray()));
        // The page is set by hand to white throughout, so every drawn glyph pixel reads as white.
        font.pages[0] = new Bitmap(5, 2);
        java.util.Arrays.fill(font.pages[0].pixels, 0xFFFFFFFF);
        return font;
    }

    @Test
    public void measuresAndDrawsAString() throws Exception {
        Font2 font = font();
        assertEquals(1, font.pageCount);
        // The width is the sum of the glyph widths: 2 for 'A' plus 3 for 'B'.
        assertEquals(5, font.measure(Font2.encode("AB")));
        Graphics2 g = new Graphics2(8, 4);
        // At (1, 1), 'B' covers x 1..3 and 'A' x 4..5 on rows 1 and 2; row 1 starts at index 8, so
        // x 0 and x 6 stay black.
        font.drawText(g, Font2.encode("BA"), 1, 1);
        assertEquals(0, g.pixels[8] & 0xFFFFFF);
        assertEquals(0xFFFFFF, g.pixels[8 + 1] & 0xFFFFFF);
        assertEquals(0xFFFFFF, g.pixels[16 + 5] & 0xFFFFFF);
        assertEquals(0, g.pixels[8 + 6] & 0xFFFFFF);
    }

    @Test
    public void boxedTextWrapsAtSpacesToFitTheBox() throws Exception {
        Font2 font = font();
        byte[] text = Font2.encode("AB AB AB");
        assertEquals(3, font.wrap(text, 8.0F).length / 2);
        // Three lines are too tall for 4 pixels; at 0.77 the box holds two lines of 10.
        assertEquals(0.774F, font.fitScale(text, 1.0F, new Rect(0, 0, 8, 4)), 0.001F);
    }
}
