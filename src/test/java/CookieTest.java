/*
 * Checks that values CookieManager writes under the name "TS2tt" into the file named by the
 * cookie.file system property come back, both when a later boot reads the mute setting and when a
 * second manager reads the raw values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.io.File;
import org.junit.Test;

/** Job 3: the mute saved in the browser cookie is kept across starts. */
public class CookieTest {
    @Test
    public void aNewStartReadsTheMuteBackFromTheCookie() throws Exception {
        // Deleting the file first means only what this test writes can be read back.
        new File(System.getProperty("cookie.file")).delete();
        CookieManager cookie = new CookieManager(new Applet(), "TS2tt");
        cookie.putValue("mute", "1");
        cookie.writeCookie();
        GameHarness.boot();
        assertTrue(SoundManager.isMuted());
        // Region 43 on tag 547 of the toggle is the muted picture, as JobsTest also expects after
        // muting.
        assertSame(GameLoader2.resourceLoader.getRegion(43), ((ImageNode) GameHarness.tag(72, 547)).sourceRect);
    }

    @Test
    public void aValueHoldingEqualsAndSemicolonsComesBackWhole() {
        new File(System.getProperty("cookie.file")).delete();
        CookieManager cookie = new CookieManager(new Applet(), "TS2tt");
        // The '=' and ';' are the characters that separate names and values in cookie text, so the
        // value must survive them whole.
        cookie.putValue("name", "a=b;c");
        cookie.putValue("mute", "1");
        cookie.writeCookie();
        CookieManager again = new CookieManager(new Applet(), "TS2tt");
        assertEquals("a=b;c", again.getValue("name"));
        assertEquals("1", again.getValue("mute"));
    }
}
