/**
 * Each actor keeps animation clusters in three places: headSlot is the one being filled,
 * activeSlots is a stack of finished ones, and freeSlots holds those left to play out. Call
 * addSlot before attachSlot or recycleSlot, because both read headSlot without a null check.
 */
public abstract class Actor {
  Actor   nextActor    = null;

  Cluster headSlot     = null;

  Cluster activeSlots  = null;

  Cluster freeSlots    = null;

  Actor() {
  }

  abstract void drawSelf(Graphics2 g);
  abstract void drawOverlay(Graphics2 g);

  void releaseSlots() {
    if (headSlot != null) {
      headSlot.clearMembers();
      headSlot = null;
    }
    while (activeSlots != null) {
      Cluster s = activeSlots.next;
      activeSlots.clearMembers();
      activeSlots = s;
    }
    while (freeSlots != null) {
      Cluster s = freeSlots.next;
      freeSlots.clearMembers();
      freeSlots = s;
    }
  }

  Cluster addSlot(short kind) {
    // Replaces headSlot without clearing the cluster it held before.
    headSlot = new Cluster(kind);
    return headSlot;
  }

  void attachSlot(Bead sprite) {
    Bead copy = sprite.copy(true);
    headSlot.addMember(copy);
    sprite.twin = copy;
  }

  void recycleSlot() {
    headSlot.reset();
    // Pushes onto the front, so takeSlot and removeSlot find the most recent cluster of a kind
    // first.
    headSlot.next = activeSlots;
    activeSlots = headSlot;
    headSlot = null;
  }

  void removeSlot(short kind) {
    Cluster last = null;
    for (Cluster s = activeSlots; s != null; s = s.next) {
      if (s.kind == kind) {
        if (last != null) {
          last.next = s.next;
        } else {
          activeSlots = activeSlots.next;
        }
        // Only the first match moves to freeSlots, where updateSlots keeps ticking it until its
        // tick returns false.
        s.next = freeSlots;
        freeSlots = s;
        return;
      } else {
        last = s;
      }
    }
  }

  Cluster takeSlot(short kind) {
    Cluster last = null;
    for (Cluster s = activeSlots; s != null; s = s.next) {
      if (s.kind == kind) {
        if (last != null) {
          last.next = s.next;
        } else {
          activeSlots = activeSlots.next;
        }
        // The cluster is unlinked but not cleared; the caller now owns it.
        return s;
      } else {
        last = s;
      }
    }
    return null;
  }

  void updateSlots(float dt) {
    Cluster last = null;
    Cluster s = freeSlots;
    while (s != null) {
      boolean result = s.tick(dt);
      if (result) {
        last = s;
        s = s.next;
      } else {
        // A cluster whose tick returns false is cleared and dropped, and last stays put so the
        // next node is checked from the same predecessor.
        if (last == null) {
          freeSlots = s.next;
          s.clearMembers();
          s = freeSlots;
        } else {
          last.next = s.next;
          s.clearMembers();
          s = last.next;
        }
      }
    }
  }
}
