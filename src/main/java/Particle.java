/**
 * <p>Title: Particle</p>
 * <p>Description: Class to hold a particle's data</p>
 */

class Particle
{
   /**
    * Starts at -1 until a slot is assigned; next links particles into a singly linked list.
    */
   int index = -1;
   int alpha = 0xFF;
   float scale = 1.0f;
   short originX = 0;
   short originY = 0;
   short frame = 0;
   byte layer = 0;
   byte speed = 1;
   Particle next = null;
}
