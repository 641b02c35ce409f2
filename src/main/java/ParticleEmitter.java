// Pool of text particles drawn with a shared font.
public class ParticleEmitter extends Command {
    Font2 sheet;

    TextLabel particleAt(int index) {
        return (TextLabel) super.getItem(index);
    }

    // Creates the particle type held by this pool.
    Particle2 createParticle() {
        // Must return a TextLabel, because particleAt and render cast to it.
        return new TextLabel();
    }

    ParticleEmitter(int capacity, Font2 sheet) {
        super(capacity);
        this.sheet = sheet;
    }

    void updateParticles(float dt) {
        // Initialize particles if needed
        if (particles[0] == null) {
            for (int j = 0; j < capacity; j++) {
                particles[j] = createParticle();
            }
        }
        //  Update particle state
        for (int j = 0; j < count; j++) {
            Particle2 particle = particles[j];
            // offsetX holds the start delay here; it counts down by dt before the particle moves.
            if (particle.offsetX <= 0) { // delay expired, start animating
                float k = dt * particle.invDuration;
                particle.progress -= k;
                if (particle.progress >= 0) {
                    particle.lerpPosition(0.1f);
                    particle.integrate(dt);
                } else {
                    // removeAt is assumed to move another particle into slot j, so j is checked
                    // again.
                    removeAt(j);
                    j--; // reprocess new particle at j
                }
            } else {
                particle.offsetX -= dt;
            }
        }
    }

    void render(Graphics2 g) {
        for (int i = 0; i < count; i++) {
            TextLabel particle = (TextLabel) particles[i];
            if (particle.offsetX <= 0) {
                float scale = particle.getScale();
                float alpha = particle.getValueEaseOut();
                float textWidth = sheet.measure(particle.text, scale);
                g.setAlpha(alpha);
                // Text is centred on the target: half the measured width and half the scaled line
                // height are subtracted.
                sheet.draw(g, particle.text, (int) (particle.targetX - (textWidth * 0.5f)), (int) (particle.targetY - ((sheet.lineHeight * scale) * 0.5f)), scale);
                g.setAlpha(255);
            }
        }
    }
}
