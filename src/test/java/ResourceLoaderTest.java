import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Test;

public class ResourceLoaderTest {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    void s(int... values) {
        for (int v : values) {
            out.write(v);
            out.write(v >> 8);
        }
    }

    /** One record in each of the seven tables. */
    byte[] blob() throws Exception {
        s(1, 2); out.write('h'); out.write('i');                        // strings: "hi"
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        s(1, -1, png.size(), 0); png.writeTo(out);                      // images: one 2x3 PNG
        s(1, 0, 0, 2, 3);                                               // regions: (0, 0, 2, 3)
        s(1, 3, 1); out.write('A'); s(0, 0); out.write(2); s(1, 0);     // fonts: one glyph, page 0
        s(1, 7, 0, 0, 10, 10); out.write(0xC0); s(1);                   // entries: node tagged 7
        s(0, 0, 0, 2, 3); out.write(0xC1); s(0, 0, 0);                  //   with an image child
        s(1, 1, 7); out.write(0); s(2, 0, -1, 1, 2); out.write(1); out.write(1);
        s(1, -1, 1, 2); out.write(1); out.write(1);                     // timelines: two keys on 7
        s(1, 1, 8192, 43);                                              // groups: send 43
        return out.toByteArray();
    }

    @Test
    public void readsAllSevenTables() throws Exception {
        Bitmap.resetPool();
        ResourceLoader r = new ResourceLoader();
        assertTrue(r.load(ByteReader.wrap(blob()), new Canvas()));
        assertEquals('i', r.getBytes(0)[1]);
        assertEquals(3, r.getBitmap(0).height);
        assertEquals(2, r.getRegion(0).width);
        assertEquals(r.getBitmap(0), r.getFont(0).glyphIds[0]);
        assertEquals(3, r.getFont(0).lineHeight);
        SceneNode node = r.getSprite(7);
        assertEquals(r.getRegion(0), ((ImageNode) node.firstChild).sourceRect);
        assertEquals(2, r.getTable(0).length);
        assertTrue(r.getLevel(0) != null);
    }

    @Test
    public void aTableCutShortFailsTheLoad() throws Exception {
        Bitmap.resetPool();
        byte[] whole = blob();
        assertFalse(new ResourceLoader().load(ByteReader.wrap(Arrays.copyOf(whole, whole.length - 1)), new Canvas()));
    }
}
