/**
 * Base for input-driven widgets; leave is optional while value, enter, update and drawing
 * must be supplied.
 */
public abstract class Component2 implements ValueCallback {
    public boolean focused;

    public abstract void onValue(int val);

    public abstract void enter(EmptyHolder event);

    public void leave(EmptyHolder event) {
    }

    public abstract void update(int millis);

    public abstract void draw(Graphics2 g);
}
