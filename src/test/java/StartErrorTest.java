/*
 * Starts Main on an empty temporary directory and polls every 50 ms, up to 400 times, until a
 * loading screen exists and the game thread is gone. It then requires the loading screen's error
 * flag, GameCanvas.aborted, no current screen and no uncaught exception on any thread, which the
 * default handler collects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Job 1: without its data file the loading screen turns into the error screen. */
public class StartErrorTest {
    @Test
    public void aMissingDataFileShowsTheLoadingErrorScreen() throws Exception {
        List<Throwable> thrown = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        File empty = Files.createTempDirectory("site").toFile();
        Main main = GameHarness.host(empty.getPath());
        main.init();
        main.start();
        for (int i = 0; i < 400 && (GameCanvas.loadingScreen == null || GameCanvas.gameThread != null); i++) Thread.sleep(50);
        assertTrue(GameCanvas.loadingScreen.error && GameCanvas.aborted);
        assertEquals(null, GameLoader.currentScreen);
        assertEquals(new ArrayList<Throwable>(), thrown);
    }
}
