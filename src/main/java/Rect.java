/**
 * Mutable integer rectangle. copy returns a separate Rect with the same four values, and sameAs
 * compares all four. Some callers, such as Cell, store right and bottom edges in width and height.
 */
public class Rect {
    int left;
    int top;
    int width;
    int height;

    public Rect() {
    }

    public Rect(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public boolean sameAs(Rect other) {
        return this.left == other.left && this.top == other.top && this.width == other.width && this.height == other.height;
    }

    public Rect copy() {
        return new Rect(this.left, this.top, this.width, this.height);
    }

    public String toString() {
        return new StringBuffer().append("(").append(Integer.toString(this.left)).append(", ").append(Integer.toString(this.top)).append(", ").append(Integer.toString(this.width)).append(", ").append(Integer.toString(this.height)).append(")").toString();
    }
}
