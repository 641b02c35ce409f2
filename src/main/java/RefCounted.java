/**
 * Counts references, and release calls onRefCountZero whenever a decrement leaves exactly zero.
 */
public abstract class RefCounted {

  int refCount = 0;

  abstract void onRefCountZero();

  int retain() {
    refCount++;
    return refCount;
  }

  int release() {
    refCount--;
    int count = refCount;
    if (count == 0) {
      onRefCountZero();
    }
    return count;
  }

  int getRefCount() {
    return refCount;
  }
}
