/**
 * Per-column state for a falling block; savedY and startY always start equal so a restart can
 * reload the same delay.
 */
class BlockState {
  boolean enabled;
  boolean falling = false;
  float positionX = 0.0f;
  float velocity = 0.0f;
  float savedY = 0.0f;
  int stage;
  float targetY = -1.0f;
  float startY = -1.0f;
  int mask;
  boolean hasMask;

  BlockState() {

    this.stage = 1;
    this.enabled = true;
  }



   /**
    * Clears any column link mask, so the column falls without waiting on others.
    */
   void reset(float positionX, int stage, float startY, float targetY) {
      this.positionX = positionX;
      this.stage = stage;
      this.savedY = this.startY = startY;
      this.targetY = targetY;
      this.mask = 0;
      this.hasMask = false;
  }




   /**
    * The mask holds one bit per linked column; the column waits until those columns stop falling.
    */
   void reset(float positionX, int stage, float startY, float targetY, int mask) {
      this.positionX = positionX;
      this.stage = stage;
      this.savedY = this.startY = startY;
      this.targetY = targetY;
      this.mask = mask;
      this.hasMask = true;
  }
}
