/*
 * Builds a three-entry zip in memory, serves it from a temporary file through a file URL and waits
 * until DownloadLoader's state drops to zero or below. The tests check that entries are found by
 * the number in their names as slices of one data array, and that a truncated archive ends in
 * state -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

public class DownloadLoaderTest {
    static byte[] zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entry 290 has its number inside a path, and "readme" has no number at all.
            for (String[] entry : new String[][] {{"7", "seven"}, {"readme", "none"}, {"data/290.bin", "the tables"}}) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes("ISO-8859-1"));
            }
        }
        return bytes.toByteArray();
    }

    static DownloadLoader download(byte[] content) throws Exception {
        File file = File.createTempFile("download", ".zip");
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        DownloadLoader loader = new DownloadLoader();
        assertTrue(loader.open(file.toURI().toURL(), content.length));
        while (loader.getState() > 0) Thread.sleep(5);
        return loader;
    }

    @Test
    public void unpacksEveryEntryAndFindsItByTheNumberInItsName() throws Exception {
        DownloadLoader loader = download(zip());
        assertEquals(0, loader.getState());
        assertEquals("the tables", new String(loader.getData(), loader.getOffset(290), loader.getLength(290), "ISO-8859-1"));
        assertEquals("seven", new String(loader.getData(), loader.getOffset(7), loader.getLength(7), "ISO-8859-1"));
        // No entry is numbered 5, so both lookups give negative values.
        assertTrue(loader.getOffset(5) < 0 && loader.getLength(5) < 0);
    }

    @Test
    public void aBrokenDownloadFails() throws Exception {
        byte[] whole = zip();
        // Only the first 50 bytes of the archive are served, too few to hold its three entries and
        // directory.
        assertEquals(-1, download(Arrays.copyOf(whole, 50)).getState());
    }
}
