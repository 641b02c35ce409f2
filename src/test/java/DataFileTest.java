import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.io.File;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** The built ts2tt.zip, read as GameLoader2 reads it. */
public class DataFileTest {
    static byte[] entry;
    static ResourceLoader r;

    @BeforeClass
    public static void load() throws Exception {
        DownloadLoader download = new DownloadLoader();
        assertTrue(download.open(new File("target/site/ts2tt.zip").toURI().toURL(), 1));
        while (download.getState() > 0) Thread.sleep(5);
        entry = Arrays.copyOfRange(download.getData(), download.getOffset(290), download.getOffset(290) + download.getLength(290));
        Bitmap.resetPool();
        r = new ResourceLoader();
        assertTrue(r.load(ByteReader.wrap(entry), new Canvas()));
    }

    @Test
    public void holdsWhatTheLoaderAndTheScreensNeed() {
        int[][] sizes = {{9, 204, 102}, {28, 256, 160}, {29, 128, 128}, {30, 37, 34}, {31, 37, 34}};
        for (int[] size : sizes) {
            assertTrue(r.getBitmap(size[0]).width >= size[1] && r.getBitmap(size[0]).height >= size[2]);
        }
        assertTrue(r.getFont(0).glyphCount > 0 && r.getFont(1) != null);
        assertTrue(r.getBytes(161).length > 1 && r.getBytes(162).length > 1 && r.getBytes(113).length > 1);
        for (int id : new int[] {42, 43, 45, 137}) assertTrue(r.getRegion(id) != null);
        for (int id = 0; id < 12; id++) assertTrue(r.getTable(id) != null);
        assertTrue(r.getSprite(31) instanceof LayoutNode && r.getSprite(548) instanceof LayoutNode);
        assertTrue(r.getSpriteVariant(55, 354) instanceof TextElement && r.getSpriteSubVariant(56, 365, 366) instanceof TextElement);
        assertTrue(r.getSpriteVariant(72, 547) instanceof ImageNode && r.getSprite(57) instanceof FilledRect);
        assertFalse(r.getSprite(62) instanceof LayoutNode);
        for (int tag : new int[] {382, 385, 388, 391, 394}) assertTrue(r.getSpriteVariant(62, tag) instanceof LayoutNode);
        for (int tag : new int[] {370, 372, 374}) assertTrue(r.getSpriteSubVariant(59, 368, tag) instanceof LayoutNode);
        for (int id : new int[] {46, 47}) assertTrue(r.getSprite(id).firstChild.nextSibling.nextSibling.nextSibling.nextSibling.firstChild instanceof ImageNode);
    }

    @Test
    public void theBlockTemplatesHaveTheirRowsAndCells() {
        int[][] shapes = {{15, 1, 1}, {19, 1, 4}, {20, 1, 2}, {26, 2, 2}, {27, 1, 3}, {29, 1, 2}};
        for (int[] shape : shapes) {
            SceneNode row = r.getSprite(shape[0]).firstChild;
            for (int i = 0; i < shape[1]; i++, row = row.nextSibling) {
                SceneNode cell = row.firstChild;
                for (int j = 0; j < shape[2]; j++, cell = cell.nextSibling) {
                    assertTrue(((ImageNode) cell.firstChild).sourceRect != null && cell.area.width > 0);
                }
                assertEquals(null, cell);
            }
            assertEquals(null, row);
        }
    }

    @Test
    public void anEntryCutShortFailsTheLoad() {
        Bitmap.resetPool();
        assertFalse(new ResourceLoader().load(ByteReader.wrap(Arrays.copyOf(entry, entry.length - 3)), new Canvas()));
    }
}
