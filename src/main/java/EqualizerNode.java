/**
 * A 30-bar health meter laid over its parent node: update eases each bar's alpha toward 1 for lit
 * bars and toward 0 for the rest, and render draws the bars as stacked slices of one bitmap region
 * at those alphas.
 */
public class EqualizerNode extends SceneNode {
    float[] bars = new float[30];

    EqualizerNode(SceneNode node) {
        super(new Rect(0, 0, node.area.width, node.area.height));
        node.appendChild(this);
        for (int i = 0; i < 30; i++) {
            bars[i] = 0.0f;
        }
    }

    void update(int dt) {
        float time = 0.001f * dt;
        super.update(dt);
        // Health is offset by 1 before scaling, so health 59 of maxHealth 120 gives 60 / 120 * 30
        // = 15 lit bars.
        int litBars = (int) ((Effects2.health + 1.0f) / Effects2.current.maxHealth * 30.0f);
        if (litBars > 30) {
            litBars = 30;
        }
        // Keeps one bar lit while any health remains, even when the ratio rounds down to 0.
        if (litBars == 0 && Effects2.health > 0.0f) {
            litBars = 1;
        }
        int i = 0;
        while (i < litBars) {
            // Bars move by 2 per 1000 dt units, so a full fade in or out takes 500 dt units.
            bars[i] = bars[i] + (time * 2.0f);
            if (bars[i] > 1.0f) {
                bars[i] = 1.0f;
            }
            i++;
        }
        while (i < 30) {
            bars[i] = bars[i] - (time * 2.0f);
            if (bars[i] < 0) {
                bars[i] = 0;
            }
            i++;
        }
    }

    void render(Graphics2 g) {
        Bitmap equalizer = GameLoader2.resourceLoader.getBitmap(12);
        Rect region = GameLoader2.resourceLoader.getRegion(45);
        float dstHeightStep = region.height / 30.0f;
        float dstBottom = screenPos.y + area.height;
        float srcEdge = region.top + region.height;
        float dstHeight = area.height / 30.0f;
        // Bar 0 is drawn lowest; each pass moves both the source and destination slices up by one
        // thirtieth of their heights.
        for (int i = 0; i < 30; i++) {
            g.setAlpha(bars[i]);
            g.drawImage(equalizer, screenPos.x, (int) (dstBottom - dstHeight), screenPos.x + region.width, (int) dstBottom, region.left, (int) (srcEdge - dstHeightStep), region.left + region.width, (int) srcEdge);
            srcEdge = srcEdge - dstHeightStep;
            dstBottom = dstBottom - dstHeight;
        }
        g.setAlpha(255);
    }
}
