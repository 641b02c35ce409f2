/**
 * An interface with per-frame update, main and overlay paint passes, a blocking wait and disposal.
 */
public interface Renderable
{
   void waitUntilDone() throws InterruptedException;

   void update(int delta, boolean redraw);

   void paint(Graphics2 g);

   void paintOverlay(Graphics2 g);

   void dispose();
}
