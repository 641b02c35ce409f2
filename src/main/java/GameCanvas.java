import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;

/**
 * The applet that runs the program. init wires input, the code base and the sound thread; start
 * runs the game thread: the loading screen, the subclass's startGame hook and its loader, then the
 * frame loop, which updates the loader, paints it into the software frame and copies that to the
 * applet's surface every frame period.
 */
public abstract class GameCanvas extends Applet implements Runnable {
    static int screenWidth = 800;
    static int screenHeight = 600;
    static boolean hosted = false;
    static int frameCount = 0;
    static LoadingScreen loadingScreen = null;
    static volatile boolean aborted = false;
    static Thread gameThread = null;
    Image surface = null;
    Renderable renderable = null;
    int framePeriod = 50;
    volatile boolean running = false;

    protected abstract void startGame();

    protected abstract String getLoadingMessage();

    public void init() {
        // hosted is true when the page supplies a ThirdPartyLogo parameter, whatever its value.
        hosted = getParameter("ThirdPartyLogo") != null;
        Engine.init(this);
        Engine.setup(this);
        SoundPlayer.reset();
    }

    public void start() {
        // Only one game thread runs at a time. run clears gameThread on the way out so a later
        // start can make a new one.
        if (gameThread == null) {
            aborted = false;
            running = true;
            gameThread = new Thread(this, "game");
            gameThread.start();
        }
    }

    public void stop() {
        running = false;
    }

    public void destroy() {
        stop();
        if (loadingScreen != null) {
            loadingScreen.stopLoading();
        }
    }

    /** Ends loading after a failure: the game thread stops and the error screen stays up. */
    static void abort() {
        aborted = true;
        if (gameThread != null) {
            // The interrupt ends a Thread.sleep at once; otherwise the loop's test of aborted
            // stops the thread.
            gameThread.interrupt();
        }
    }

    /** Hands the program its loader and the frame period in ms. */
    void startLoader(Renderable loader, int period) {
        renderable = loader;
        framePeriod = period;
    }

    String getStatusText() {
        return getLoadingMessage();
    }

    void attachInput(InputHandler input) {
        addKeyListener(input);
        addMouseListener(input);
        addMouseMotionListener(input);
        requestFocus();
    }

    /** The surface's graphics, or null while the applet can't make one yet. */
    Graphics beginPaint() {
        if (surface == null) {
            // createImage can return null before the applet is displayable; the next frame tries
            // again.
            surface = createImage(screenWidth, screenHeight);
        }
        return surface == null ? null : surface.getGraphics();
    }

    /** Puts the surface on the screen. */
    void endPaint() {
        Graphics g = getGraphics();
        if (g != null) {
            paint(g);
            g.dispose();
        }
    }

    /**
     * Skipping the default clear before paint avoids a flash of background each frame.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        if (surface != null) {
            g.drawImage(surface, 0, 0, null);
        }
    }

    public void run() {
        try {
            loadingScreen = new LoadingScreen(this, "Totem bash", getLoadingMessage(), screenWidth, screenHeight, false);
            Engine.startGame(this);
            startGame();
            renderable.waitUntilDone();
            DoubleBuffer doubleBuffer = new DoubleBuffer(this);
            Engine.startTimer();
            while (running && !aborted) {
                long start = System.currentTimeMillis();
                Engine.tick();
                // Capping the step at 100 ms keeps a long stall from jumping the game far ahead.
                renderable.update((int) Math.min(Engine.elapsed, 100L), true);
                Graphics2 frame = doubleBuffer.beginFrame();
                renderable.paint(frame);
                renderable.paintOverlay(frame);
                Graphics g = beginPaint();
                if (g != null) {
                    g.drawImage(frame.getImage(), 0, 0, null);
                    g.dispose();
                    endPaint();
                }
                frameCount++;
                // At a 50 ms period, a frame that took 30 ms sleeps 20; an overrun still sleeps 1
                // ms.
                Thread.sleep(Math.max(1L, framePeriod - (System.currentTimeMillis() - start)));
            }
            // Reached only when the loop ends, not on interrupt.
            renderable.dispose();
        } catch (InterruptedException e) {
            // aborted: the loading screen keeps showing its error
        }
        gameThread = null;
    }
}
