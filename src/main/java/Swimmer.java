/**
 * Moves one swimmer across a strip between x -100 and base 660 while it bobs between minY and
 * maxY. After each reset it waits timer milliseconds. It then swims horizontally at range pixels
 * per second, sped up by boost, while phase eases between -1 and 1 to set its height. Reaching the
 * far side resets it. chase is called separately; it pushes the swimmer away from the mouse and
 * raises boost.
 */
class Swimmer
{
   Vec2 startPos = new Vec2();
   
   float base = 0;
   float range = 0;
   float minY = 0;
   float maxY = 0;
   
   float phase = 0.0f;
   float rate = 0.0f;

   /**
    * dir 0 swims left from base and any other value swims right from -100; a nonzero up means
    * phase is rising.
    */
   int dir = 0;
   int up = 0;
   int timer = 0;

   float boost = 0.0f;
   
   int image = 0;
   float rotation = 0;

   Swimmer(float minY, float maxY)
   {
      this.minY = minY;
      this.maxY = maxY;
      
      base = 660; // starting x when swimming left
      
      reset(true);
   }

   void reset(boolean rest)
   {
      boost = 0;

      image = 0;  
      rotation = 0;

      // The first wait is 4000 plus up to 5000 ms; later waits are 2000 plus up to 5000 ms.
      if (rest)
         timer = 4000 + Engine.randomIntUpTo(5000);
      else
         timer = 2000 + Engine.randomIntUpTo(5000);

      dir = Engine.randomIntUpTo(2);
      up = Engine.randomIntUpTo(2);
         
      if (dir != 0)
         startPos.x = -100;
      else
         startPos.x = base;

      // phase starts anywhere in -1 to 1, range sets a horizontal speed of 32 to 64 pixels per
      // second, and rate sets 0.5 to 1 phase units per second.
      phase = -1 + Engine.randomFloatUpTo(2);
      range = 32 + Engine.randomFloatUpTo(32);
      rate  = 0.5f + Engine.randomFloatUpTo(0.5f);
   }

   void update(int delta)
   {
      float dt = delta * 0.001f;

      // While timer is not negative, the swimmer is waiting and nothing else updates; chase is
      // gated the same way.
      if (timer >= 0)
      {
         timer -= delta;
         return;
      }
      
      if (dir == 0)
      {
         rotation += dt;
         
         while (rotation >= 1.0f) rotation -= 1.0f;
      }
      else
      {
         rotation -= dt;
         
         while (rotation < 0.0f) rotation += 1.0f;
      }
      
      image = (int)(rotation * 8.0f);      
      // The frame follows x in 4-pixel steps. For x -10, (int)(-2.5) % 8 is -2, which wraps to 6
      // and is flipped to frame 1.
      image = (int)(startPos.x / 4) % 8;
      
      while (image < 0) image += 8;
      
      image = 7 - image;
      
      if (dir != 0)
      {
         // For example, range 48, boost 1 and dt 0.016 move the swimmer 1.536 pixels.
         startPos.x += range * (1.0f + boost) * dt;
         if (startPos.x >= base)
         {
            reset(false);
            return;
         }
      }
      else
      {
         startPos.x -= range * (1.0f + boost) * dt;
         if (startPos.x <= -100.0f)
         {
            reset(false);
            return;
         }
      }
      
      // Boost decays by 1 per second and stops at zero.
      boost -= dt;
      if (boost < 0) boost = 0;

      if (up != 0)
      {
         // phase bounces between -1 and 1, clamping at each end and reversing up.
         phase += rate * dt;
         if (phase >= 1)
         {
            phase = 1;
            up = 1 - up;
         }
      }
      else
      {
         phase -= rate * dt;
         if (phase <= -1)
         {
            phase = -1;
            up = 1 - up;
         }
      }
      
      float value = 0.0f;
      // An ease-out curve on each side of zero: phase 0.5 gives 0.75, and phase -0.5 gives -0.75.
      if (phase < 0)
         value = -(1.0f - (1.0f + phase) * (1.0f + phase));
      else
         value = 1.0f - (1.0f - phase) * (1.0f - phase);

      // This local range is half the vertical span and hides the speed field of the same name.
      // With minY 100, maxY 300 and value 0.75, y becomes 275.
      float range = (maxY - minY) * 0.5f;
      startPos.y = minY + range + range * value;
   }

   /**
    * Tests the mouse against a point offset (40, 20) from startPos. Within 32 pixels, boost rises
    * by 0.5 up to 3, and the swimmer is nudged away from the mouse with dir and up turned to
    * match. The vertical nudge is only rate / 20, at most 0.05 pixels.
    */
   void chase()
   {
      if (timer < 0)
      {
         float screenPosX = startPos.x + 40;
         float screenPosY = startPos.y + 20;       
         float dist2 = (screenPosX - Engine.buffer.mousePos.x) * (screenPosX - Engine.buffer.mousePos.x) + 
            (screenPosY - Engine.buffer.mousePos.y) * (screenPosY - Engine.buffer.mousePos.y);
         // The square root is skipped at zero distance.
         float dist = dist2;
         if (dist > 0) dist = MathUtil.sqrt(dist2);
         if (dist < 32) 
         {
            boost += 0.5f;
            if (boost > 3) boost = 3;
            if (Engine.buffer.mousePos.x < screenPosX)
            {
               startPos.x += range / 20.0f;
               dir = 1;
            }
            else
            {
               startPos.x -= range / 20.0f;
               dir = 0;
            }
            if (Engine.buffer.mousePos.y < screenPosY)
            {
               startPos.y += rate / 20.0f;
               up = 1;
            }
            else
            {
               startPos.y -= rate / 20.0f;
               up = 0;
            }
         }
      }
   }
}
