/**
 * A text element whose textAlpha is driven as a signed offset while flag bit 2 is set and the node
 * is either forced or the node that findHitTarget returns for the mouse. textFlags bit 0x100 marks
 * that the offset is active. Any other frame zeroes the offset and time, so each new wave starts
 * from zero. The hover test walks parent links to the root, so a parent is needed when the element
 * is not forced.
 */
public class Oscillator extends TextElement
{
   int period = 100;
   int amplitude = 2;
   int time = 0;
   boolean forced = false;

   Oscillator(Rect rect, Font2 fontData, byte[] fontMap)
   {
      super(rect, fontData, fontMap);
   }

   /**
    * While bit 2 is set and the node is under the mouse or forced, textAlpha follows a triangle wave
    * of amplitude pixels over 4 periods.
    */
   public void update(int delta)
   {
      super.update(delta);

      if ((flags & 2) == 0)
      {
         textAlpha = 0;
         time = 0;
         textFlags &= ~0x100;
      }
      else
      {
         boolean matched = forced;

         if (!matched)
         {
            SceneNode root = parent;

            while (root.parent != null)
               root = root.parent;

            if (root.findHitTarget(Engine.buffer.mousePos) == this)
               matched = true;
         }

         if (matched)
         {
            time += delta;

            if (time >= 4 * period) time -= 4 * period;

            // Example with period 100 and amplitude 2: time 150 gives fraction 0.5 and textAlpha
            // 1. Time 300 falls in the second half, so its fraction of 1.0 is negated and
            // textAlpha becomes -2.
            float fraction = (float)time / period;

            if (fraction < 2.0f)
            {
               if (fraction >= 1.0f) fraction = 2.0f - fraction;
            }
            else
            {
               fraction = fraction - 2.0f;
               if (fraction >= 1.0f) fraction = 2.0f - fraction;
               fraction = -fraction;
            }

            textAlpha = (int)(fraction * amplitude);
            textFlags |= 0x100;
         }
         else
         {
            textAlpha = 0;
            time = 0;
            textFlags &= ~0x100;
         }
      }
   }
}
