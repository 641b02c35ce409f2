public interface Renderable
{
   /**
    * Blocks the calling thread and can be interrupted.
    */
   void waitUntilDone() throws InterruptedException;

   void setTransition(int direction, boolean ticks);

   void paint(Graphics2 g);

   void paintOverlay(Graphics2 g);

   void dispose();
}
