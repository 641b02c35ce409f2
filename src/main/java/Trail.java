/**
 * <p>Title: Trail</p>
 *
 * <p>Description: Rope with added sparks</p>
 */
public class Trail extends Rope
{
   float lastOffsetX = 0;
   float lastOffsetY = 0;

   Trail(float rate, float dist, float amp)
   {
      super(rate, dist, amp);
   }

   /**
    * Returns false whenever the base solve does, and true otherwise. Sparks appear only on calls
    * where offsetX or offsetY has changed since the last recorded values; those calls walk every
    * lane through childLane and every bead through next.
    */
   boolean solve(float delta)
   {
      if (super.solve(delta) == false)
         return false;

      if (offsetX != lastOffsetX || offsetY != lastOffsetY)
      {
         lastOffsetX = offsetX;
         lastOffsetY = offsetY;

         NoteLane lane = head;

         while (lane != null)
         {
            // Each visited lane has its scale reset to 1 before its beads are processed.
            lane.scale = 1.0f;

            Bead node = lane.headNode;

            while (node != null)
            {
               boolean spawn = false;

               // Each bead spawns a spark when r is at most 0.5, so about half the beads do, and
               // none do when the burst pool returns null.
               float r = Engine.nextFloat();

               if (r > 0.5f)
                  spawn = false;
               else
                  spawn = true;

               if (spawn == true)
               {
                  StateHolder p = ParticleEffects.bursts.getParticle(1);

                  if (p != null)
                  {
                     float offX = -16 + Engine.randomFloatUpTo(32);
                     float offY = -16 + Engine.randomFloatUpTo(32);

                     Vec2 sparkVel = new Vec2
                     (-32 + Engine.randomFloatUpTo(64) + offX, -32 + Engine.randomFloatUpTo(-32));

                     p.offsetX = 0.0f;
                     p.setMotion(node.x + offX, node.y + offY, sparkVel.x, sparkVel.y);

                     p.setDuration(1.0f);

                     p.gravity = 20.0f;

                     // Each spark starts within 16 pixels of its bead and lasts 1 unit, with
                     // gravity 20 and drag 3. Its size is 0 to 1, so its scale runs from 8 to 16
                     // times that size.
                     float size = Engine.randomFloatUpTo(1.0f);

                     p.setScaleRange(8.0f * size, 16.0f * size);
                     p.setDrag(3.0f);
                     p.setValues(1.0f, 0.0f);
                     p.setState(new Rect(0, 0, 32, 32));
                  }
               }

               node = node.next;
            }

            lane = lane.childLane;
         }

         return true;
      }

      return true;
   }
}
