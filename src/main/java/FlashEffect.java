/**
 * Wraps an existing node: the constructor moves all its children under this effect and inserts the
 * effect as the node's first child. Each update moves `progress` between 0 and 1 and sets the
 * target's scale from `startValue` to `endValue`. While active, render draws the subtree a second
 * time in mode 3, with alpha scaled by `progress * strength`. The target must be a `LayoutNode`,
 * because update casts to it.
 */
public class FlashEffect extends SceneNode {
	boolean looping;
	float direction;
	boolean active;
	float progress;
	float startValue;
	float endValue;
	float strength;
	SceneNode target;

	FlashEffect(SceneNode node, float startValue, float endValue, float strength, SceneNode target) {
		super(new Rect(0, 0, node.area.width, node.area.height));
		progress = 0.0F;
		this.active = false;
		this.startValue = startValue;
		this.endValue = endValue;
		this.strength = strength;
		this.target = target;
		looping = false;
		direction = 0.0F;

		// The loop tests `node.firstChild`, so it runs until the node has no children; `detach`
		// must remove each child from `node`.
		for (SceneNode child = node.firstChild; node.firstChild != null; child = node.firstChild) {
			child.detach();
			appendChild(child);
		}

		node.insertFirst(this);
		if (this.target == null) {
			this.target = node;
		}

	}

	void update(int millis) {
		super.update(millis);
		// `dt` is in seconds. At speed 8 a full ramp takes 0.125 s; looping uses speed 2, so a
		// ramp takes 0.5 s.
		float dt = millis * 0.001F;
		float animSpeed = 8.0F;
		boolean ignoreActive = false;
		boolean parentVisible = false;
		if (looping) {
			// Clamping makes `progress` land exactly on 0 or 1, which flips `direction`. With flag
			// bit 2 set, `progress` therefore rises to 1, falls to 0, and repeats.
			if (progress == 0.0F) {
				direction = 1.0F;
			} else if (progress == 1.0F) {
				direction = -1.0F;
			}

			ignoreActive = (flags & 2) != 0 && direction > 0.0F;
			animSpeed = 2.0F;
		}

		// The hover test runs only when the node or its parent has a non-negative `itemId` and
		// both flag bits 1 and 2 are set.
		if ((itemId >= 0 || parent != null && parent.itemId >= 0) && (flags & 3) == 3) {
			parentVisible = isNear(Engine.buffer.mousePos.x, Engine.buffer.mousePos.y);
		}

		if (ignoreActive || (flags & 2) != 0 && parentVisible) {
			// The sound plays only on the change from inactive to active caused by hovering, not
			// on each frame.
			if (!active && parentVisible) {
				SoundManager.play(SoundManager.powerupOn);
			}

			active = true;
			progress += animSpeed * dt;
			if (progress > 1.0F) {
				progress = 1.0F;
			}
		} else {
			active = false;
			progress -= animSpeed * dt;
			if (progress < 0.0F) {
				progress = 0.0F;
			}
		}

		((LayoutNode) target).scale = startValue + (endValue - startValue) * progress;
	}

	void render(Graphics2 g) {
		super.render(g);
		if (active && strength > 0.0F) {
			g.setMode(3, 0);
			int savedAlpha = SceneNode.globalAlpha;
			// The global alpha is restored after the second pass so the change does not leak into
			// later nodes.
			SceneNode.globalAlpha = (int) (SceneNode.globalAlpha * progress * strength);
			super.render(g);
			SceneNode.globalAlpha = savedAlpha;
			g.setMode(0, 0);
		}

	}
}
