/*
 * Pairs a Graphics2 frame with an AWT back-buffer image, both sized from GameCanvas's screen size
 * at construction; beginFrame resets the frame to that size, counts it and returns it, and
 * graphicsOf gives null unless canvas and surface both exist.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

public class DoubleBuffer {
    public Graphics2 frame = null;
    private Component canvas = null;
    private Image backBuffer = null;
    private int frameCount = 0;
    /**
     * Read once per instance, so later screen size changes are not picked up.
     */
    private int bufferWidth = GameCanvas.screenWidth;
    private int bufferHeight = GameCanvas.screenHeight;

    DoubleBuffer(GameCanvas canvas) {
        frame = new Graphics2(bufferWidth, bufferHeight);
        this.canvas = canvas;
        backBuffer = this.canvas.createImage(bufferWidth, bufferHeight);
    }

    Graphics2 beginFrame() {
        Graphics2 g = frame;
        if (g != null) {
            g.setSize(bufferWidth, bufferHeight);
        }
        frameCount++;
        return g;
    }

    public Graphics graphicsOf(GameCanvas gameCanvas) {
        if (gameCanvas == null) {
            return null;
        }
        if (gameCanvas.surface == null) {
            return null;
        }
        return gameCanvas.surface.getGraphics();
    }
}
