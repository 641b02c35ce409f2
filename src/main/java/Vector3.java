/**
 * Plain holder of three float coordinates and an int index.
 */
class Vector3 {
    float x;
    float y;
    float z;
    int index;
}
