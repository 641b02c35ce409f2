/**
 * Holds an index, a random angle from 0 to 6.28 and a speed from -1 to 1; advance turns the angle
 * by 2·dt and moves speed 1.5·dt further from zero.
 */
public class Spark {
    int index;
    float angle;
    float speed;

    Spark(int index) {
        this.index = index;
        this.angle = Engine.randomFloatUpTo(6.28F);
        this.speed = -1.0F + Engine.randomFloatUpTo(2.0F);
    }

    Spark(Spark other) {
        this.index = other.index;
        this.angle = other.angle;
    }

    void advance(float dt) {
        this.angle += 2.0F * dt;
        if (this.speed >= 0.0F) {
            this.speed += 1.5F * dt;
        } else {
            this.speed -= 1.5F * dt;
        }
    }

    void draw(Graphics2 graphics, Bead bead, float dt) {
    }
}
