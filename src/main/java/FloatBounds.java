/**
 * A cell's placement in cell units: left and top of the image, and right and bottom as the
 * overhang past the cell's size.
 */
class FloatBounds {
    float left;
    float top;
    float right;
    float bottom;

    /**
     * There are no checks. Bead reads the values once when built, so later changes leave existing
     * hit boxes as they are.
     */
    FloatBounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
