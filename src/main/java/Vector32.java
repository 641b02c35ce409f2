/**
 * Plain holder for three float coordinates, declared in z, y, x order.
 */
class Vector32 {
	float z;
	float y;
	float x;
}
