/**
 * Drives a pulsing grow-in scale on its parent, which must be a LayoutNode because update and
 * activate cast it. The constructor sizes the node to the parent's area and appends it.
 * activate(true) plays a sound, sets the parent's flag bit 1 and starts a one-second boost. Each
 * update then lowers boostTime toward zero and writes the resulting scale to the parent, and
 * activate(false) clears the bit and zeroes the scale.
 */
public class BoostSprite extends SceneNode
{
   boolean boosting = false;
   float pulse = 0.0f;
   float boostTime = 0.0f;
   
   BoostSprite(SceneNode parent)
   {
      super(new Rect(0, 0, parent.area.width, parent.area.height));

      parent.appendChild(this);
   }

   void update(int delta)
   {
      float dt = 0.001f * delta;

      if (boosting)
      {
         if (boostTime > 0.0f)
         {
            boostTime -= dt;
            if (boostTime < 0.0f) boostTime = 0.0f;

            pulse += dt;
            
            if (pulse > 2.0f)
            {
               pulse = 0.0f;
               boostTime = 0.0f;
            }
         }
         
         // Example: boostTime 0.75 and pulse 0.25 give sin(90°) = 1, so scale is 1.1875; mod is
         // then 0.5, which halves it to about 0.59. While boostTime is above 0.5, mod is below 1,
         // so the parent grows in from 0; once boostTime reaches 0 the scale stays at 1.
         float scale = 1.0f + boostTime * MathUtil.abs(MathUtil.sin(MathUtil.toRadians(pulse * 360.0f))) * 0.25f;
         float mod = (1.0f - boostTime) * 2.0f;
         if (mod < 1.0f)
            scale *= mod;

         ((LayoutNode)parent).scale = scale; 
      }      
      
      super.update(delta);
   }

   void activate(boolean start)
   {
      if (start)
      {
         if (!boosting)
         {
            SoundManager.play(SoundManager.powerupOn);
            
            // enable the parent
            parent.flags |= 1;
            
            boostTime = 1.0f;
            pulse = 0.0f;
            
            boosting = true;
         }
      }
      else
      {
         parent.flags &= ~1;
         
         boosting = false;
         
         boostTime = 0.0f;
         ((LayoutNode)parent).scale = 0.0f;
      }
   }
}
