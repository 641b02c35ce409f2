/**
 * Drives a sprite that sleeps until its delay passes zero, then drifts under steering toward
 * random targets inside area, and is drawn with a bob, a tilt and a cycling animation frame.
 * update advances either the wake delay or the motion; render reads the state that update leaves
 * and draws nothing while asleep. The constructor and reset randomize phase, so separate wanderers
 * move out of step.
 */
class Wanderer {

	Vec2 position = new Vec2();
	boolean awake;
	float delay;
	boolean done;
	float timer;
	float phase;
	Vec2 target = new Vec2();
	Vec2 velocity = new Vec2();
	Rect area = new Rect();
	int variant;
	float speed = 1.0f;
	boolean flipped = true;
	float wobble;
	float tilt = 0.0f;

	Wanderer() {
		this.phase = Engine.randomFloatUpTo(10);
		this.wobble = -1.0f + Engine.randomFloatUpTo(2);
	}

	void reset(float inX, float inY, float inTargetX, float inTargetY) {
		this.phase = Engine.randomFloatUpTo(10);
		this.awake = Engine.nextFloat() < 0.5f;
		this.delay = Engine.randomFloatUpTo(5);
		this.position = new Vec2(inX, inY);
		this.target = new Vec2(inTargetX, inTargetY);
		this.velocity = new Vec2(MathUtil.signum(inTargetX) * 1.0f, 0.0f);
		this.done = false;
		this.timer = 2 + Engine.randomFloatUpTo(2);
		this.variant = Engine.randomIntUpTo(6);
	}

	void update(float inDeltaTime) {
		float mouseX = Engine.buffer.mousePos.x;
		float mouseY = Engine.buffer.mousePos.y;
		float dx = mouseX - position.x;
		float dy = mouseY - position.y;
		float distance = dx * dx + dy * dy;
		// Within 16 pixels of the mouse (squared distance under 256), timer is zeroed, so the next
		// awake update picks a new target at once.
		if (distance < 16 * 16) {
			timer = 0.0f;
		}
		if (awake) {
			timer -= inDeltaTime;
			if (timer < 0.0f) {
				// Only a wanderer past these screen limits goes back to sleep, with a new variant
				// and a delay of -2 minus a random amount, which update then counts up toward
				// zero.
				if (position.x < -32 || position.x > 665.60004f || position.y > 512) {
					variant = Engine.randomIntUpTo(6);
					awake = false;
					delay = (-2) - Engine.randomFloatUpTo(5);
				}
				timer = 4 + Engine.randomFloatUpTo(2);
				target.x = area.left + Engine.randomFloatUpTo(area.width);
				target.y = area.top + Engine.randomFloatUpTo(area.height);
			}

			phase += inDeltaTime;
			// dimmer is a triangle wave of phase: 0 at phase 0, 1 at phase 10 and 0 again at 20;
			// it scales both movement terms.
			float dimmer = phase * 0.05f;
			dimmer -= (int) dimmer;
			if (dimmer > 0.5f) {
				dimmer = 1.0f - dimmer;
			}
			dimmer *= 2.0f;

			dimmer *= 1.0f;


			final float kSpeedCurve = 100.0f;

			final float kVelocityCurve = 1000.0f;
			Vec2 thisTarget = new Vec2(target.x - position.x, target.y - position.y);
			thisTarget.normalize();

			float xTopBottomCurve = 0.005f;
			float yTopBottomCurve = 0.050f;

			float oldXPosition = position.x;
			position.x += kVelocityCurve * velocity.x * dimmer * inDeltaTime * speed;
			position.y += kVelocityCurve * velocity.y * dimmer * inDeltaTime * speed;
			position.x -= kSpeedCurve * thisTarget.x * dimmer * inDeltaTime;
			position.y -= kSpeedCurve * thisTarget.y * dimmer * inDeltaTime;
			// Per call, velocity keeps 99.5% of x and 95% of y and gains a small push along the
			// unit direction to the target.
			velocity.x = 0.995f * velocity.x + xTopBottomCurve * thisTarget.x;
			velocity.y = 0.95f * velocity.y + yTopBottomCurve * thisTarget.y;

			wobble += inDeltaTime * 5.0f;
			// Moving left by 4 pixels in one call gives newTilt 1; the value is clamped and then
			// blended in at 10% per call.
			float newTilt = (oldXPosition - position.x) / 4.0f;
			if (newTilt < -1) {
				newTilt = -1;
			} else if (newTilt > 1) {
				newTilt = 1;
			}
			tilt = tilt * 0.90f + newTilt * 0.10f;
		} else {
			delay += inDeltaTime;
			if (delay > 0.0f) {
				awake = true;
			}
		}
	}

	void render(Graphics2 graphics) {
		if (!awake) {
			return;
		}
		float dim = (delay > 1.0f) ? 1.0f : delay;
		if (!awake) {
			dim = 1.0f - dim;
		}
		if (dim == 0.0f) {
			return;
		}
		float thisFrame = phase * 0.05f;
		thisFrame -= (int) thisFrame;
		if (thisFrame > 0.5f) {
			thisFrame = 1.0f - thisFrame;
		}
		thisFrame *= 2.0f;
		thisFrame *= 0.5f;
		// thisFrame runs from 0 to 0.5 over the same 20-unit phase cycle, so scale runs from 0.5
		// to 1 times speed; at phase 5 it is 0.25, giving a scale of 0.75.
		float scale = (thisFrame + 0.5f) * speed;

		float drawY = position.y;
		float temp = 5.0f * wobble;
		drawY += MathUtil.cos(temp) * 16.0f * (thisFrame + 0.25f);

		temp = phase * 5.0f;
		float animOffset = temp - (int) temp;
		if (animOffset > 0.5f) {
			animOffset = 1.0f - animOffset;
		}
		animOffset *= 2.0f;
		int spriteIndex = 17;
		Bitmap image = GameLoader2.resourceLoader.getBitmap(spriteIndex);
		int cell = variant;

		// By quarter of animOffset the cell is variant, then +6, +12 and +6, so the frames cycle
		// as animOffset rises and falls.
		if (animOffset >= 0.25f) {
			if (animOffset < 0.5f) {
				cell += 6;
			} else if (animOffset < 0.75f) {
				cell += 12;
			} else {
				cell += 6;
			}
		}

		int resourceIndex = 78;
		Rect size = GameLoader2.resourceLoader.getRegion(resourceIndex + cell);
		float offX = size.width * 0.5f * scale;
		float offY = size.height * 0.5f * scale;

		float degrees = 60.0f;
		degrees *= tilt;

		// The sprite is drawn at the region size times scale and rotated 180 degrees minus 60
		// times tilt, so full tilt spans 120 to 240 degrees.
		graphics.drawSprite(image, (int) position.x, (int) drawY, (int) (offX * 2), (int) (offY * 2),
				MathUtil.toRadians(-degrees + 180.0f), size);
	}
}
