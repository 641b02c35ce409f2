/*
 * Reads the built ts2tt.zip once through DownloadLoader, slices out the entry numbered 290 and
 * loads it into one shared ResourceLoader. The tests then walk the block templates' rows and
 * cells, and check that a shortened entry or a negative text length makes loading return false.
 */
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
    public void theBlockTemplatesHaveTheirRowsAndCells() {
        // Each triple is a sprite id, its row count and the cells in every row; {26, 2, 2} is two
        // rows of two cells.
        int[][] shapes = {{15, 1, 1}, {19, 1, 4}, {20, 1, 2}, {26, 2, 2}, {27, 1, 3}, {29, 1, 2}};
        for (int[] shape : shapes) {
            SceneNode row = r.getSprite(shape[0]).firstChild;
            for (int i = 0; i < shape[1]; i++, row = row.nextSibling) {
                SceneNode cell = row.firstChild;
                for (int j = 0; j < shape[2]; j++, cell = cell.nextSibling) {
                    assertTrue(((ImageNode) cell.firstChild).sourceRect != null && cell.area.width > 0);
                }
                // Reaching null right after the expected cells proves the row holds no extra ones;
                // the same check on rows follows the loop.
                assertEquals(null, cell);
            }
            assertEquals(null, row);
        }
    }

    @Test
    public void anEntryCutShortFailsTheLoad() {
        Bitmap.resetPool();
        // Only 3 bytes are dropped, so the loader must notice even a slight shortfall.
        assertFalse(new ResourceLoader().load(ByteReader.wrap(Arrays.copyOf(entry, entry.length - 3)), new Canvas()));
    }

    @Test
    public void aNegativeTextLengthFailsTheLoad() {
        // one node: tag 0, area 0 0 1 1, kind 9 (text), then a text length of -1
        byte[] node = {1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 9, -1, -1};
        // The last two bytes, 0xFF 0xFF, read as a signed 16-bit number give the -1.
        assertFalse(new EntryTable().readEntries(ByteReader.wrap(node), r));
    }
}
