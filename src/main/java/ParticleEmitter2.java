// Particles animate back and forth over a 4x4 sheet of 32x32 frames.
public class ParticleEmitter2 extends ParticleSystem {
	ParticleEmitter2(int count, Bitmap bitmap, Rect rect) {
		super(count, bitmap, new Rect(0, 0, 32, 32));
	}

	/**
	 * The rect argument is replaced by one 32x32 frame.
	 */
	void update(float dt) {
		// particles are created on the first update
		if (particles[0] == null) {
			for (int i = 0; i < capacity; i++) particles[i] = createParticle();
		}
		for (int i = 0; i < count; i++) {
			StateHolder particle = (StateHolder) particles[i];
			if (particle.offsetX <= 0.0f) {
				if (particle.offsetY <= 0.0f) {
					float step = dt * particle.invDuration;
					particle.progress -= step;
					if (particle.progress >= 0) {
						// Progress runs from 1 to 0 over invDuration; frame goes 24 down to 0,
						// giving index 8,…,0 then 0,…,15 back through the sheet.
						int frame = (int) (particle.progress * 24.0f);
						// frames past 16 run forward, earlier ones run backward
						int index;
						if (frame >= 16) index = frame - 16; else index = 15 - frame;
						int col = index & 3;
						int row = index / 4;
						particle.state.left = col * 32;
						particle.state.top = row * 32;
						particle.state.width = 32;
						particle.state.height = 32;
						particle.lerpPosition(0.1f);
						particle.integrate(dt);
					} else {
						// Recycling moves another particle into slot i, so the index is revisited.
						this.removeAt(i);
						i--;
					}
				} else {
					particle.offsetY -= dt;
				}
			} else {
				particle.offsetX -= dt;
			}
		}
	}
}
