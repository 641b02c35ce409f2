/**
 * Holds one particle's state. `integrate` applies gravity and drag to the velocity and moves the
 * target point, and `lerpPosition` eases the drawn `x`/`y` toward that target. `setDuration` sets
 * `progress` to 1; scale and the A/B values are read as interpolations over `progress`.
 */
public class Particle2 {
	float offsetX;
	float offsetY;
	float targetX;
	float targetY;
	float x;
	float y;
	float progress;
	float duration;
	float invDuration;
	float velX;
	float velY;
	float gravity = 1.0F;
	float drag;
	float startScale;
	float endScale;
	float scale = 1.0F;
	float valueA;
	float valueB;
	boolean mirrored;
	Bitmap image;

	Particle2() {
	}

	void setDuration(float duration) {
		this.progress = 1.0F;
		this.duration = duration;
		// The reciprocal is stored once; a duration of 0 makes it infinite.
		this.invDuration = 1.0F / duration;
	}

	void setMotion(float x, float y, float velX, float velY) {
		this.x = x;
		// The target starts at the position, so the first `lerpPosition` does not jump.
		this.targetX = x;
		this.y = y;
		this.targetY = y;
		this.velX = velX;
		this.velY = velY;
	}

	void setScaleRange(float start, float end) {
		this.startScale = start;
		this.endScale = end;
	}

	void setDrag(float drag) {
		this.drag = drag;
	}

	void setValues(float a, float b) {
		this.valueA = a;
		this.valueB = b;
	}

	void lerpPosition(float t) {
		// `t` 0 keeps the position, 1 snaps to the target, and 0.5 moves halfway.
		this.x = this.x * (1.0F - t) + this.targetX * t;
		this.y = this.y * (1.0F - t) + this.targetY * t;
	}

	void integrate(float dt) {
		// Gravity adds 10·`gravity` per second. Drag removes `drag`·`dt` of the velocity each
		// step; `drag` 2 with `dt` 0.1 loses 20%.
		this.velY += this.gravity * 10.0F * dt;
		this.velX -= this.velX * this.drag * dt;
		this.velY -= this.velY * this.drag * dt;
		this.targetX += this.velX * dt;
		this.targetY += this.velY * dt;
	}

	float getScale() {
		// `progress` 1 gives `startScale`, 0 gives `endScale`, and 0.5 the midpoint.
		return this.endScale - (this.endScale - this.startScale) * this.progress;
	}

	float getValueEaseIn() {
		float sq = this.progress * this.progress;
		if (!this.mirrored) {
			return this.valueA * sq + this.valueB * (1.0F - sq);
		} else if (sq < 0.5F) {
			return this.valueA * sq + this.valueB * (1.0F - sq);
		} else {
			return this.valueB * sq + this.valueA * (1.0F - sq);
		}
	}

	float getValueEaseOut() {
		// This is an ease-out curve: progress 0.5 gives `t` 0.75.
		float t = 1.0F - (1.0F - this.progress) * (1.0F - this.progress);
		if (!this.mirrored) {
			return this.valueA * t + this.valueB * (1.0F - t);
		} else if (t < 0.5F) {
			return this.valueB * t + this.valueA * (1.0F - t);
		} else {
			return this.valueA * t + this.valueB * (1.0F - t);
		}
	}
}
