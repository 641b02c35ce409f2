import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;

/**
 * Hosts Main as a page would: an AppletStub with the built site (target/site) as code base and
 * the page's parameters, and silent audio clips. boot() runs what GameCanvas's game thread runs up
 * to the frame loop; frame() is one pass of that loop, so a test drives the game frame by frame.
 */
class GameHarness {
    static Main main;
    static DoubleBuffer buffer;

    static Main host(String site) throws Exception {
        // Made absolute so the code base resolves against the working directory.
        URL base = new File(site).getAbsoluteFile().toURI().toURL();
        // Every method of the clip answers null, so playing a sound does nothing.
        AudioClip silent = (AudioClip) Proxy.newProxyInstance(GameHarness.class.getClassLoader(), new Class<?>[] {AudioClip.class}, (p, m, a) -> null);
        AppletContext context = (AppletContext) Proxy.newProxyInstance(GameHarness.class.getClassLoader(), new Class<?>[] {AppletContext.class},
            (p, m, a) -> m.getName().equals("getAudioClip") ? silent : null);
        Main applet = new Main();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            // Only id and buyURL are given; any other parameter reads as null, as on a page
            // without it.
            public String getParameter(String name) { return name.equals("id") ? "138" : name.equals("buyURL") ? "index.html" : null; }
            public AppletContext getAppletContext() { return context; }
            public void appletResize(int width, int height) { }
        });
        return applet;
    }

    /** Loads the built site and shows the title screen. */
    static Main boot() throws Exception {
        main = host("target/site/");
        main.init();
        // Set up as the game thread does before Engine.startGame.
        GameCanvas.loadingScreen = new LoadingScreen(main, "Totem bash", main.getLoadingMessage(), 800, 600, false);
        Engine.startGame(main);
        // A fixed seed in place of the clock's, so each run of a test plays the same round.
        Engine.seed = 12345;
        main.startGame();
        // Waits for loading to end so the first frames run on a loaded game.
        main.renderable.waitUntilDone();
        buffer = new DoubleBuffer(main);
        // Five frames so the title screen has updated and drawn before a test looks at it.
        frames(5);
        return main;
    }

    static void frame() {
        // Every frame is a fixed 50 ms, so 20 frames are one second of game time.
        main.renderable.update(50, true);
        Graphics2 g = buffer.beginFrame();
        main.renderable.paint(g);
        // The overlay is painted after the scene, as in the frame loop.
        main.renderable.paintOverlay(g);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) frame();
    }

    /** A left click at (x, y) as the mouse gives it: a move, a press and a release. */
    static void click(int x, int y) {
        // The move comes first so the game sees the pointer over the target before the press.
        move(x, y);
        Engine.buffer.mousePressed(new MouseEvent(main, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        // The press gets a frame of its own so the button is seen held before the release.
        frame();
        Engine.buffer.mouseReleased(new MouseEvent(main, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        frames(2);
    }

    static void move(int x, int y) {
        Engine.buffer.mouseMoved(new MouseEvent(main, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
        frame();
    }

    /** Clicks the centre of the node with this tag, wherever it is on screen. */
    static void click(SceneNode node) {
        // Integer halves: a node 11 wide at x 100 is clicked at 105.
        click(node.screenPos.x + node.area.width / 2, node.screenPos.y + node.area.height / 2);
    }

    /** Runs frames until the condition holds, at most max of them; says whether it held. */
    static boolean until(java.util.function.BooleanSupplier condition, int max) {
        // The condition is checked before each frame, so no frame runs if it already holds, and
        // once more after the last.
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) frame();
        return condition.getAsBoolean();
    }

    static SceneNode tag(int id, int tag) {
        return GameLoader2.resourceLoader.getSpriteVariant(id, tag);
    }
}
