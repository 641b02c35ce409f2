/**
 * Keeps a fixed pool of particles from the Command base that wait out two delays, then move until
 * their progress drops below zero. getParticle gives a fetched slot the world bitmap and the
 * offset rect as state. update fills every slot on first use, and render draws particles from last
 * to first with per-particle alpha, then restores alpha to 255.
 */
public class ParticleSystem extends Command {
    Bitmap world;
    Rect offset = new Rect();

    StateHolder getParticle(int index) {
        StateHolder particle = (StateHolder) super.getItem(index);

        if (particle != null) {
            particle.image = this.world;
            particle.setState(this.offset);
            return particle;
        } else {
            return null;
        }
    }

    Particle2 createParticle() {
        return new StateHolder();
    }

    ParticleSystem(int size, Bitmap world, Rect startOffset) {
        super(size);
        this.world = world;
        if (startOffset != null) this.offset = startOffset.copy();
    }

    void update(float dt) {
        // A null slot 0 marks a pool that has not been filled yet.
        if (this.particles[0] == null) {
            for (int i = 0; i < this.capacity; i++) {
                this.particles[i] = createParticle();
            }
        }

        for (int i = 0; i < this.count; i++) {
            Particle2 p = this.particles[i];

            // offsetX is used up first, then offsetY; only then does progress fall by dt times
            // invDuration, so invDuration 2 ends a particle starting at progress 1 after dt
            // totalling 0.5.
            if (p.offsetX <= 0.0F) {
                if (p.offsetY <= 0.0F) {
                    float step = dt * p.invDuration;
                    p.progress -= step;

                    if (p.progress >= 0.0F) {
                        p.lerpPosition(0.1F);
                        p.integrate(dt);
                    } else {
                        // i is stepped back so slot i is checked again after removeAt.
                        removeAt(i);
                        i--;
                    }
                } else {
                    p.offsetY -= dt;
                }
            } else {
                p.offsetX -= dt;
            }
        }
    }

    void render(Graphics2 gfx) {

        for (int i = this.count - 1; i >= 0; i--) {
            StateHolder p = (StateHolder) this.particles[i];

            // Only offsetX gates drawing, so a particle still waiting on offsetY is drawn without
            // moving.
            if (p.offsetX <= 0.0F) {
                float scale = p.getScale();
                float alpha = p.getValueEaseIn();
                // The quad is 2*scale wide and 2*scale*p.scale high, centred on targetX and
                // targetY.
                float top = p.targetY - scale * p.scale;
                float size = 2.0F * scale;
                float height = 2.0F * scale * p.scale;
                float x = p.targetX - scale;

                gfx.setAlpha(alpha);
                gfx.drawImage(p.image, (int) x, (int) top, (int) (x + size), (int) (top + height),
                        p.state.left, p.state.top, p.state.left + p.state.width, p.state.top + p.state.height);
            }
        }

        gfx.setAlpha(255);
    }
}
