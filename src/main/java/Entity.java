/**
 * Base for moving objects that chain into a singly linked list through nextEntity, each with a
 * position, timer and speed; subclasses supply the per-frame update and draw.
 */
public abstract class Entity {
	Entity nextEntity = null;
	float posX;
	float posY;
	float timer = 0.0F;
	float speed = 0.0F;

	Entity() {
	}

	Entity(float posX, float posY) {
		this.posX = posX;
		this.posY = posY;
	}

	Entity(float posX, float posY, float speed) {
		this.posX = posX;
		this.posY = posY;
		this.speed = speed;
	}

	abstract boolean update(float delta);

	abstract void draw(Graphics2 graphics);
}
