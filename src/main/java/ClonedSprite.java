/**
 * A scene node sized like its source's area, appended as that source's child, starting at slot
 * zero.
 */
public class ClonedSprite extends SceneNode {
  int slot = 0;


  public ClonedSprite(SceneNode pSource) {
      super(new Rect(0, 0, pSource.area.width, pSource.area.height));
      pSource.appendChild(this);
      this.setSlot(0);
  }



   void setSlot(int pSlot) {
      this.slot = pSlot;
  }
}
