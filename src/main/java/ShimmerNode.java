/**
 * Overlay on its parent that idles until a randomised timer runs out, then advances phase from 0
 * to 1 while render spawns a glint at its centre peaking mid-cycle, then draws a new timer. Timer
 * and phase move by dt / 1000.
 */
public class ShimmerNode extends SceneNode {
    float phase;
    float timer = 2.0f + Engine.randomFloatUpTo(5.0f);

    ShimmerNode(SceneNode parentNode) {
        super(new Rect(0, 0, parentNode.area.width, parentNode.area.height));
        phase = 0.0f;
        parentNode.appendChild(this);
    }

    void update(int dt) {
        super.update(dt);
        float f = dt * 0.001f;
        if (timer > 0) {
            timer -= f;
        } else {
            phase += f;
            if (phase > 1.0f) { // full cycle
                phase = 0.0f;
                timer = 2.0f + Engine.randomFloatUpTo(5.0f); // wait a bit
            }
        }
    }

    void render(Graphics2 g) {
        float p = phase;
        if (timer > 0) {
            return;
        }
        if (p > 0.5f) {
            p = 1.0f - p;
        }
        Effects2.spawnGlint(screenPos.x + (area.width * 0.5f), screenPos.y + (area.height * 0.5f), p * 2.0f);
    }
}
