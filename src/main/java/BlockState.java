/**
 * Per-column state for a popping block; upTime and upTimeStart always start equal so a restart can
 * reload the same up-time.
 */
class BlockState {
  boolean thudPending;
  boolean active = false;
  float delay = 0.0f;
  float velocity = 0.0f;
  float upTime = 0.0f;
  int popsLeft;
  float nextDelay = -1.0f;
  float upTimeStart = -1.0f;
  int mask;
  boolean hasMask;

  BlockState() {

    this.popsLeft = 1;
    this.thudPending = true;
  }



   /**
    * Clears any column link mask, so the column falls without waiting on others.
    */
   void reset(float delay, int popsLeft, float upTimeStart, float nextDelay) {
      this.delay = delay;
      this.popsLeft = popsLeft;
      this.upTime = this.upTimeStart = upTimeStart;
      this.nextDelay = nextDelay;
      this.mask = 0;
      this.hasMask = false;
  }




   /**
    * The mask holds one bit per linked column; the column waits until those columns stop active.
    */
   void reset(float delay, int popsLeft, float upTimeStart, float nextDelay, int mask) {
      this.delay = delay;
      this.popsLeft = popsLeft;
      this.upTime = this.upTimeStart = upTimeStart;
      this.nextDelay = nextDelay;
      this.mask = mask;
      this.hasMask = true;
  }
}
