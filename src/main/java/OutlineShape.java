/*
 * Scene node that strokes an outline over its area in its colour and stroke width: shape 0 is one
 * diagonal, 2 a rectangle of four lines, 1 an ellipse built from short segments, and any other
 * value draws nothing.
 */
import java.awt.Color;

public class OutlineShape extends SceneNode {
    byte shape;
    byte shapeFlags;
    byte strokeWidth;
    Color color;

    OutlineShape(Rect rect, byte type, byte lineWidth, byte flags, Color color) {
        super(rect);
        this.shape = type;
        this.shapeFlags = flags;
        this.strokeWidth = lineWidth;
        this.color = color;
    }

    void renderSelf(Graphics2 graphics) {
        graphics.setColor(this.color);
        if (this.shape == 0) {
            int y = this.screenPos.y;
            int y2 = this.screenPos.y + this.area.height;
            int x1;
            int x2;
            // Flag bit 2 draws top-left to bottom-right; without it the line runs top-right to
            // bottom-left.
            if ((this.shapeFlags & 2) != 0) {
                x1 = this.screenPos.x;
                x2 = this.screenPos.x + this.area.width;
            } else {
                x1 = this.screenPos.x + this.area.width;
                x2 = this.screenPos.x;
            }
            graphics.drawLine(x1, y, x2, y2, this.strokeWidth);
        } else if (this.shape == 2) {
            int x = this.screenPos.x;
            int y = this.screenPos.y;
            int x2 = x + this.area.width;
            int y2 = y + this.area.height;
            graphics.drawLine(x, y, x2, y, this.strokeWidth);
            graphics.drawLine(x2, y, x2, y2, this.strokeWidth);
            graphics.drawLine(x2, y2, x, y2, this.strokeWidth);
            graphics.drawLine(x, y2, x, y, this.strokeWidth);
        } else if (this.shape == 1) {
            float radius;
            float scaleX;
            float scaleY;
            // Half the shorter side is the radius and the longer axis is stretched: 100 by 50
            // gives radius 25 and scaleX 2.
            if (this.area.width > this.area.height) {
                radius = this.area.height * 0.5F;
                scaleX = (float) this.area.width / this.area.height;
                scaleY = 1.0F;
            } else {
                radius = this.area.width * 0.5F;
                scaleX = 1.0F;
                scaleY = (float) this.area.height / this.area.width;
            }
            int centerX = this.screenPos.x + (this.area.width >> 1);
            int centerY = this.screenPos.y + (this.area.height >> 1);
            float px = radius;
            float py = 0.0F;
            int segments = 32;
            // A radius of 25 or more uses 48 segments, a smaller one 32.
            if (radius >= 25.0F) {
                segments = 48;
            }
            // A step of 2π/segments radians; each pass rotates the point by it with a rotation
            // matrix, ending near the start after all segments, and each end is scaled and cut to
            // an int before drawing.
            float angle = 3.1415927F * (360.0F / segments) / 180.0F;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);
            float rotCos = cosA;
            float rotNegSin = -sinA;
            float rotSin = sinA;
            float rotCos2 = cosA;
            for (int i = 0; i < segments; ++i) {
                float nx = px * rotCos + py * rotNegSin;
                float ny = px * rotSin + py * rotCos2;
                graphics.drawLine((int) (px * scaleX) + centerX, (int) (py * scaleY) + centerY, (int) (nx * scaleX) + centerX, (int) (ny * scaleY) + centerY, this.strokeWidth);
                px = nx;
                py = ny;
            }
        }
    }
}
