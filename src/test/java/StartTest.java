/*
 * Starts Main on target/site/ and polls every 50 ms, up to 400 times, for the title screen, then
 * requires no loading error. A rise in GameCanvas.frameCount over 300 ms shows the frame counter
 * still advancing before stop is called, and the default handler collects any uncaught exception
 * so the last check can require none.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Job 1: the applet's own life cycle, from init and start to the title screen. */
public class StartTest {
    @Test
    public void theLoadingScreenGivesWayToTheTitle() throws Exception {
        List<Throwable> thrown = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        Main main = GameHarness.host("target/site/");
        main.init();
        main.start();
        for (int i = 0; i < 400 && (GameLoader.currentScreen == null || GameLoader.currentScreen != GameLoader.titleScreen); i++) Thread.sleep(50);
        assertTrue(GameLoader.currentScreen != null && GameLoader.currentScreen == GameLoader.titleScreen);
        assertFalse(GameCanvas.loadingScreen.error);
        int frames = GameCanvas.frameCount;
        Thread.sleep(300);
        assertTrue(GameCanvas.frameCount > frames);
        main.stop();
        assertEquals(new ArrayList<Throwable>(), thrown);
    }
}
