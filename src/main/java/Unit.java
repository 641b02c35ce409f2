/**
 * Holds a named unit's position, size, scale, speed and status flags, along with the layout owner
 * that updateMode hands it to. The constructor sets maxHealth to 300 and zeroes the counters and
 * flags. owner starts null, so setOwner must run before updateMode.
 */
public class Unit extends EmptyHolder {


  TextLayout owner;
  int state;
  boolean selected;
  boolean dead;
  boolean attacking;
  boolean moving;
  float timer;
  int count;
  int currentMode;
  int defaultMode;
  boolean active;
  float maxHealth;
  int x;
  int y;
  int width;
  int height;
  int lives;
  float scaleX;
  float scaleY;
  String name;
  int speed;

  Unit(String pName, int pWidth, int pStartX, int pStartY, int pSpeed, int pHeight, float pScaleX, float pScaleY) {
    this.name = pName;
    this.width = pWidth;
    this.x = pStartX;
    this.y = pStartY;
    this.speed = pSpeed;
    this.height = pHeight;
    this.scaleX = pScaleX;
    this.scaleY = pScaleY;
    this.owner = null;
    this.maxHealth = 300.0f;
    this.state = 0;
    this.selected = false;
    this.count = 0;
    this.defaultMode = 0;
    this.currentMode = 0;
    this.lives = 0;
    this.dead = false;
    this.moving = false;
    this.attacking = false;
    this.timer = 0.0f;
  }



   void setOwner(TextLayout pOwner) {
      this.owner = pOwner;
  }



   TextLayout getOwner() {
      return owner;
  }



   /**
    * currentMode becomes 0 only when pFlag is set and state is 0, otherwise it takes defaultMode;
    * active records whether the result is 0, and the owner then lays out text for this unit.
    */
   void updateMode(boolean pFlag, int pValue) {
      if (pFlag && this.state == 0) {
          currentMode = 0;
      } else {
          currentMode = defaultMode;
      }
      active = (currentMode == 0);

      getOwner().layoutText(this, pValue);
  }
}
