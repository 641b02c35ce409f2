/**
 * Cluster layer whose slots live half a second, growing from scale 1 to 2, and are drawn only in
 * the overlay pass.
 */
public class ClusterLayer extends Actor
  {
	ClusterLayer()
	{

	}
	
	Cluster addSlot(short kind) {
		Cluster c = super.addSlot(kind);
		c.setLife(0.5f); 
		c.setScale(1, 2);
		return c;
	}
	
	
    void drawSelf(Graphics2 g) {
    	
    }
    
    void drawOverlay(Graphics2 g) {
    	
    	Cluster c = freeSlots;
    	while (c != null)
        {
            c.draw(g);
            c = c.next;
        }
    	
    }
}
