// Particle that keeps its own copy of a rectangle.
public class StateHolder extends Particle2 {
    Rect state = new Rect();

    StateHolder() {
    }

    void setState(Rect value) {
        // Stores a copy, so later edits to the caller's rectangle do not reach this particle.
        state = value.copy();
    }
}
