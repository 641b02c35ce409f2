import static org.junit.Assert.assertEquals;

import java.applet.Applet;
import java.io.File;
import org.junit.Test;

public class CookieTest {
    @Test
    public void muteIsSavedInTheBrowserCookieAndReadBackOnANewStart() {
        new File(System.getProperty("cookie.file")).delete();
        CookieManager first = new CookieManager(new Applet(), "TS2tt");
        assertEquals(null, first.getValue("mute"));
        first.putValue("mute", "1");
        first.putValue("level", "3");
        first.writeCookie();
        CookieManager second = new CookieManager(new Applet(), "TS2tt");
        assertEquals("1", second.getValue("mute"));
        assertEquals("3", second.getValue("level"));
        second.putValue("mute", "0");
        second.writeCookie();
        assertEquals("0", new CookieManager(new Applet(), "TS2tt").getValue("mute"));
    }
}
