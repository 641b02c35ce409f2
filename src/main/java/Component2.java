/**
 * Base for input-driven widgets; onInput is optional while value, input, selection and drawing
 * must be supplied.
 */
public abstract class Component2 implements ValueCallback {
    public boolean focused;

    public abstract void onValue(int val);

    public abstract void handleInput(EmptyHolder event);

    public void onInput(EmptyHolder event) {
    }

    public abstract void select(int flags);

    public abstract void draw(Graphics2 g);
}
