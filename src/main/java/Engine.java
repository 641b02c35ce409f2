/*
 * Static game state: an input buffer, the world rectangle with menu and game scene nodes, a frame
 * timer and a pseudo-random generator. init attaches an InputHandler built with 16 to the canvas,
 * setup reads the code base and id parameter and reseeds, and startGame clears the Bitmap pool and
 * SceneNode state before building the world and both screen nodes. Every random method advances
 * the one shared seed by one step.
 */
import java.net.URL;

public class Engine {
    static final String lineSeparator = System.getProperty("line.separator");
    static InputHandler buffer = null;
    static Rect world = null;
    static long frameStart = 0L;
    static long previousTick = 0L;
    static long elapsed = 0L;
    static boolean timerStarted = false;
    static URL codeBase = null;
    static String appId = null;
    static SceneNode menuScreen = null;
    static SceneNode gameScreen = null;
    static int seed = -1422596585;

    public static void init(GameCanvas canvas) {
        Engine.buffer = new InputHandler(16);
        canvas.attachInput(Engine.buffer);
    }

    public static void setup(GameCanvas canvas) {
        codeBase = canvas.getCodeBase();
        appId = canvas.getParameter("id");
        timerStarted = false;
        Engine.reseed();
    }

    public static void startGame(GameCanvas canvas) {
        Bitmap.resetPool();
        SceneNode.reset();
        Engine.reseed();
        world = new Rect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        SceneNode.rootArea = world;
        menuScreen = new SceneNode(world);
        menuScreen.clipArea = world;
        gameScreen = new SceneNode(world);
        gameScreen.clipArea = world;
    }

    /**
     * Only the first call sets the times; later calls do nothing until timerStarted is cleared, as
     * setup does.
     */
    public static void startTimer() {
        if (!timerStarted) {
            Engine.elapsed = 0L;
            Engine.frameStart = Engine.previousTick = System.currentTimeMillis();
            timerStarted = true;
        }
    }

    /**
     * elapsed is the milliseconds between this tick and the one before: ticks at 1000 and 1016
     * give 16. The first tick right after startTimer gives about 0.
     */
    public static void tick() {
        if (!timerStarted) {
            Engine.startTimer();
        }
        previousTick = frameStart;
        frameStart = System.currentTimeMillis();
        Engine.elapsed = frameStart - previousTick;
    }

    /**
     * Mixes the clock with a Math.random value scaled by Integer.MIN_VALUE, then discards three
     * outputs.
     */
    public static void reseed() {
        seed = (int) System.currentTimeMillis() ^ (int) (Math.random() * Integer.MIN_VALUE);
        nextInt();
        nextInt();
        nextInt();
    }

    public static int nextInt() {
        // A multiply-add, a shift left by 15 filling the low 15 bits from bits 16 to 30, a second
        // multiply-add and a shift by 7 filling the low 7 bits from bits 24 to 30; the sign bit is
        // then masked off.
        Engine.seed = Engine.seed * 26359621 + 188316845;
        Engine.seed = Engine.seed << 15 | Engine.seed >> 16 & 32767;
        Engine.seed = Engine.seed * 188316845 + 26359621;
        Engine.seed = Engine.seed << 7 | Engine.seed >> 24 & 127;
        return Engine.seed & 2147483647;
    }

    public static float nextFloat() {
        Engine.seed = Engine.seed * 26359621 + 188316845;
        Engine.seed = Engine.seed << 15 | Engine.seed >> 16 & 32767;
        Engine.seed = Engine.seed * 188316845 + 26359621;
        Engine.seed = Engine.seed << 7 | Engine.seed >> 24 & 127;
        // The low 30 bits divided by about 2^30 give a fraction from 0 to about 1.
        return (float) (Engine.seed & 1073741823) / 1.07374182E9F;
    }

    public static float randomFloatUpTo(float f) {
        Engine.seed = Engine.seed * 26359621 + 188316845;
        Engine.seed = Engine.seed << 15 | Engine.seed >> 16 & 32767;
        Engine.seed = Engine.seed * 188316845 + 26359621;
        Engine.seed = Engine.seed << 7 | Engine.seed >> 24 & 127;
        return (float) (Engine.seed & 1073741823) / 1.07374182E9F * f;
    }

    public static int randomIntUpTo(int i) {
        Engine.seed = Engine.seed * 26359621 + 188316845;
        Engine.seed = Engine.seed << 15 | Engine.seed >> 16 & 32767;
        Engine.seed = Engine.seed * 188316845 + 26359621;
        Engine.seed = Engine.seed << 7 | Engine.seed >> 24 & 127;
        // The fraction times i is truncated toward zero: 0.5 with i = 6 gives 3.
        return (int) ((float) (Engine.seed & 1073741823) / 1.07374182E9F * i);
    }
}
