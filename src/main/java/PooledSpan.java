/**
 * Span record recycled through a static free list: obtain pops the head of pool, or allocates a
 * new one when the list is empty.
 */
class PooledSpan {
	Bitmap image;
	int startX;
	int startY;
	int endX;
	int endY;
	int stepX;
	int stepY;
	int color;
	int alpha;
	short flags;
	PooledSpan next = null;
	static PooledSpan pool = null;

	static PooledSpan obtain() {
		PooledSpan returnVal;
		if(pool != null) {
			returnVal = pool;
			pool = pool.next;
		} else {
			returnVal = new PooledSpan();
		}

		return returnVal;
	}
}
