/**
 * Fallback whose lookup always returns -1 and which reports itself unsupported.
 */
public class PlatformStub {
    static int lookupIndex(int index, int j, String str) {
        return -1;
    }

    static boolean isSupported() {
        return false;
    }
}
