/**
 * A timeline keyframe: its frame time, event id, position, easing, flags, alpha and scale.
 */

class Particle
{
   /**
    * event is -1 when the key fires no event; next links keyframes into a singly linked list.
    */
   int event = -1;
   int alpha = 0xFF;
   float scale = 1.0f;
   short time = 0;
   short x = 0;
   short y = 0;
   byte easing = 0;
   byte flags = 1;
   Particle next = null;
}
