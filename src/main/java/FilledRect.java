/*
 * Scene node that fills its area at its screen position with one colour at opacity fillAlpha, 255
 * by default.
 */
import java.awt.Color;

public class FilledRect extends SceneNode {
    Color color = null;
    int fillAlpha = 255;

    FilledRect(Rect rect, Color color) {
        super(rect);
        this.color = color;
    }

    void renderSelf(Graphics2 graphics) {
        graphics.setColorAlpha(this.color, this.fillAlpha);
        graphics.fillRect(this.screenPos.x, this.screenPos.y, this.area.width, this.area.height);
    }
}
