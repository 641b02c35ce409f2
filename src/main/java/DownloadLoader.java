/*
 * Callers start the download with open, poll getState and getProgress from their own thread, and
 * once the state reads 0 they take getData and cut each entry out of it with getOffset and
 * getLength. The zip is held whole in memory, then unpacked entry by entry into one growing
 * buffer, so each entry's bytes sit at a recorded offset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a zip on its own thread, then unpacks all its entries into one buffer. Each entry is
 * found by the number in its name. The state is 1 while downloading, 2 while unpacking, 0 when
 * done and -1 on failure.
 */
class DownloadLoader implements Runnable {
    /**
     * Volatile so the polling thread sees the worker's writes; data and the tables are written
     * before state turns 0, so a reader that sees 0 also sees them.
     */
    private volatile int state = 1;
    private volatile float progress = 0.0f;
    private InputStream input = null;
    private int expectedLength = 0;
    private byte[] data = null;
    private int[] ids = new int[0];
    private int[] offsets = new int[0];
    private int[] lengths = new int[0];

    /** Opens the URL and starts the download; expectedLength is only used for progress. */
    boolean open(URL url, int expectedLength) {
        try {
            input = url.openStream();
        } catch (IOException e) {
            return false;
        }
        this.expectedLength = expectedLength;
        new Thread(this, "download").start();
        return true;
    }

    public void run() {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            for (int n = input.read(chunk); n >= 0; n = input.read(chunk)) {
                raw.write(chunk, 0, n);
                // Every read adds at least one byte, so an expectedLength of 0 gives an infinite
                // ratio that Math.min caps at 1.
                progress = Math.min(1.0f, (float) raw.size() / expectedLength);
            }
            input.close();
            progress = 0.0f;
            state = 2;
            ByteArrayInputStream zipped = new ByteArrayInputStream(raw.toByteArray());
            ZipInputStream zip = new ZipInputStream(zipped);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // All digits in the name are joined, so "set1/tile23.png" gives id 123.
                String number = entry.getName().replaceAll("[^0-9]", "");
                int start = all.size();
                for (int n = zip.read(chunk); n >= 0; n = zip.read(chunk)) {
                    all.write(chunk, 0, n);
                }
                // Progress while unpacking is the share of the compressed bytes read so far.
                progress = 1.0f - (float) zipped.available() / raw.size();
                // An entry without digits is still unpacked into the buffer but gets no id, so no
                // lookup can reach it.
                if (number.length() > 0) {
                    ids = append(ids, Integer.parseInt(number));
                    offsets = append(offsets, start);
                    lengths = append(lengths, all.size() - start);
                }
            }
            data = all.toByteArray();
            progress = 1.0f;
            state = 0;
        } catch (IOException | NumberFormatException e) {
            state = -1;
        }
    }

    static int[] append(int[] values, int value) {
        int[] longer = java.util.Arrays.copyOf(values, values.length + 1);
        longer[values.length] = value;
        return longer;
    }

    int getState() {
        return state;
    }

    float getProgress() {
        return progress;
    }

    byte[] getData() {
        return data;
    }

    /**
     * Linear scan: with duplicate ids the first entry wins, and -1 means no entry has this id.
     */
    int getOffset(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) return offsets[i];
        }
        return -1;
    }

    int getLength(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) return lengths[i];
        }
        return -1;
    }
}
