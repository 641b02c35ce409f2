/**
 * Draws the image of an anchor's first child as a quad rotated about a pivot inside that child's
 * own first child, swinging between two angles. The constructor takes the host and target from the
 * anchor, clears the host's lowest flag bit and inserts itself as the anchor's first child. update
 * advances a phase kept at or below 1, and render turns it into an angle and four rotated corners
 * for drawQuad.
 */
public class OrbitingSprite extends SceneNode {
    ImageNode host = null;
    SceneNode target = null;
    float startAngle;
    float angleRange;
    float phase = 0.0F;
    float spinSpeed = 0.0F;

    OrbitingSprite(SceneNode anchor, float startAngle, float endAngle) {
        super(new Rect(0, 0, anchor.area.width, anchor.area.height));
        this.startAngle = startAngle;
        this.angleRange = endAngle - startAngle;
        this.phase = Engine.nextFloat();
        // The anchor must have a first child that is an ImageNode with a first child of its own,
        // or these lines throw.
        this.host = (ImageNode) anchor.firstChild;
        this.target = anchor.firstChild.firstChild;
        this.host.flags &= ~1;
        anchor.insertFirst(this);
    }

    void setOrbit(float startAngle, float endAngle, float spinSpeed) {
        this.startAngle = startAngle;
        this.angleRange = endAngle - startAngle;
        this.spinSpeed = spinSpeed;
    }

    void update(int ms) {
        super.update(ms);
        // ms times 0.001 gives seconds, so spinSpeed is phase cycles per second: 500 ms at
        // spinSpeed 0.5 adds 0.25.
        this.phase += ms * 0.001F * this.spinSpeed;
        while (this.phase > 1.0F) this.phase -= 1.0F;
    }

    void render(Graphics2 gfx) {
        // Map the phase to an eased 0..1 swing that goes back and forth.
        float swing = this.phase;
        int secondHalf = 0;

        // Phase 0.25 ends at swing 0, which is startAngle; phase 0.75 ends at 1, endAngle; phases
        // 0 and 0.5 give the midpoint 0.5.
        if (swing > 0.5F) {
            swing = 1.0F - swing;
        } else secondHalf = 1;

        swing *= 2.0F;

        if (swing > 0.5F) {
            swing = 1.0F - swing;
        }

        swing *= 2.0F;
        // Ease-out curve 1-(1-t)^2: t of 0.5 becomes 0.75, so the swing slows near each end of the
        // arc.
        swing = 1.0F - (1.0F - swing) * (1.0F - swing);

        if (secondHalf != 0) swing = -swing;

        swing = (swing + 1.0F) * 0.5F;

        Vec2 pivot = new Vec2();
        pivot.x = this.target.area.left + this.target.area.width * 0.375F;
        pivot.y = this.target.area.top + this.target.area.height * 0.375F;
        float angle = MathUtil.toRadians(this.startAngle + this.angleRange * swing);
        float cosA = (float) Math.cos(angle);
        float sinA = (float) Math.sin(angle);

        float halfW = this.host.area.width * 0.5F;
        float halfH = this.host.area.height * 0.5F;
        // Corners are shifted by the centre's offset from the pivot before rotating, and the
        // pivot's screen position is added back after, so the quad turns about the pivot.
        float offX = this.host.area.left + this.host.area.width * 0.5F - pivot.x;
        float offY = this.host.area.top + this.host.area.height * 0.5F - pivot.y;
        Vec2[] corners = new Vec2[4];
        corners[0] = new Vec2(-halfW, -halfH);
        corners[1] = new Vec2(halfW, -halfH);
        corners[2] = new Vec2(-halfW, halfH);
        corners[3] = new Vec2(halfW, halfH);

        for (int i = 0; i < 4; i++) {
            corners[i].x += offX;
            corners[i].y += offY;
            Vec2 rot = new Vec2();
            rot.x = cosA * corners[i].x + sinA * corners[i].y;
            rot.y = -sinA * corners[i].x + cosA * corners[i].y;
            corners[i].x = rot.x + this.host.screenPos.x + halfW - offX;
            corners[i].y = rot.y + this.host.screenPos.y + halfH - offY;
        }

        Rect rect = this.host.sourceRect.copy();
        // Flag bit 2 mirrors the image horizontally by starting the source rectangle at its right
        // edge and making the width negative.
        if ((this.host.tileFlags & 2) != 0) {
            rect.left += rect.width;
            rect.width = -rect.width;
        }

        gfx.drawQuad(this.host.image, corners[0], corners[1], corners[2], corners[3], rect);
    }
}
