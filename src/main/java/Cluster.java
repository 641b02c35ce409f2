/**
 * Animates a group of beads as one unit that grows and fades over its life. Beads are added with
 * addMember, which sums their positions and keeps them in a list ordered by descending sortKey.
 * The first tick recomputes the centroid, makes members relative to it and records their bounds.
 * Each tick drains life, and draw renders every member around the centroid with the current scale,
 * rotation and alpha.
 */
public class Cluster
  {
	boolean visible;
	boolean started; 

    float life;
    float lifeMax;
    
    float startScale,endScale,scaleX,scaleY,currentScale;
   
    float alpha; 
    float angle;
    Vec2 pivot,centroid;
    Rect bounds = new Rect();
    
    int size;
    short kind; 
    Bead members;
    Cluster next;
	
	Cluster(short kind)
	{
		visible = true;
	    scaleX = scaleY = 1;
	
		life = 1;
		lifeMax = 1;
		startScale = 1;
		endScale = 2;
		angle = 0;
		pivot = new Vec2(0,0);
		centroid = new Vec2(0,0);
		size = 0;
		
		this.kind = kind;
		started = false;
		members = null;
		next = null;
	}
	

	 /**
	  * The successor is read before release, so the walk does not depend on the released bead;
	  * size and centroid are left as they were.
	  */
	 void clearMembers() {
	        while (this.members != null) {
	            Bead c = this.members.next;
	            this.members.release();
	            this.members = c;
	        }
	    }
	 
	 // Adds the bead to the sum for the centroid and inserts it sorted by descending sortKey.
	 void addMember(Bead bead) {
			
		 // centroid.y collects x and centroid.x collects y; tick and draw read them the same
		 // crossed way.
		 centroid.y += bead.x;
		 centroid.x += bead.y;
		 size ++;
		 
		 // Each unit of y weighs 800, so y dominates: a bead at x 10, y 2 gets 1610 and comes
		 // ahead of any bead with smaller y and x below 800.
		 bead.sortKey = bead.y * 800.0f + bead.x;
		 if(members != null){
			 Bead next,prev = null;
		
			 next = members;
			 
			 while(next != null) {
				 // The strict comparison places a new bead after existing beads with an equal key.
				 if (bead.sortKey > next.sortKey) {
	               	
	                    if (prev != null) {
	                        bead.next = next;
	                        next.prev = bead;
	                        prev.next = bead;
	                        bead.prev = prev;
	                   
	                    } else {
	                        bead.next = members;
	                        if (members != null) members.prev = bead;
	                        members = bead;
	                        
	                    }
	                    return;
	                }
				prev = next;
				next = next.next;
	            
	            }
			// No existing key was smaller, so the bead goes at the tail, where prev is the last
			// node.
			prev.next = bead;
			bead.prev = prev;
			return;
		 }else {
			 members = bead;
		 }
		
	}
	 
	 void reset(){
		}

        
	    
	 /**
	  * On the first tick the centroid is recomputed from members, shifted up by half a row
	  * height, and members become relative to it.
	  */
	 boolean tick(float dt) {
		    // The setup runs once, so beads added after the first tick stay in absolute
		    // coordinates.
		    if (!started) {
		        started = true;
		        if (size > 0) {
		            centroid.y = 0;
		            centroid.x = 0;
		            for (Bead cursor = members; cursor != null; cursor = cursor.next) {
		                centroid.y += cursor.x;
		                centroid.x += cursor.y - Bead.cellHeight * 0.5f;
		            }
		            centroid.y /= size;
		            centroid.x /= size;
		            // pivot becomes the same Vec2 object as centroid, not a copy.
		            pivot = centroid;  
		            // Bounds start inverted so the first member sets them; left and top take the
		            // minima, while width and height hold the maximum x and y rather than sizes.
		            bounds = new Rect(10000, 10000, -10000, -10000);
		            
		            // members become relative to the centroid
		            for (Bead cursor = members; cursor != null; cursor = cursor.next) {
		                cursor.x -= centroid.y;
		                cursor.y -= centroid.x;
		                if(cursor.x < bounds.left)bounds.left = (int)cursor.x;
		                if(cursor.x > bounds.width)bounds.width = (int)cursor.x;
		                if(cursor.y < bounds.top)bounds.top = (int)cursor.y;
		                if(cursor.y > bounds.height)bounds.height = (int)cursor.y;
		               
		            }
		        }
		    }
		    life -= dt;
		    if(life <= 0)life = 0;
		    // progress runs from 0 to 1 as life drains; with setScale(1, 2) endScale holds 1, so
		    // at half life the scale is 1.5 and alpha is 0.5.
		    float progress = 1 - (life/lifeMax);
		    
		    currentScale = startScale + (endScale * progress);
		    alpha = 1 - progress;
		   
		    // Returns false once life reaches zero.
		    return life > 0;
		    
	 }
	 
	 void draw(Graphics2 g) {
		 
		 float radians = MathUtil.toRadians(-angle);
		 float cos = MathUtil.cos(radians);
		 float sin = MathUtil.sin(radians); 
		 
		 Bead member = members;
		 
		 while(member != null){
			 float x = member.x;
			 float y = member.y;
			 
             // centroid.y and centroid.x are passed as the x and y of the origin, matching the
             // crossed storage.
             member.cell.drawQuad(g, x, y, centroid.y ,centroid.x, cos, sin, currentScale * scaleX, currentScale * scaleY, alpha);
			 member = member.next;
		 }
	    
		 
	 }
	 
	void setLife(float life) {
		lifeMax = life;
		this.life = life;
	}
	
	void setScale(float start, float end) {
	    this.startScale = start;
	    // endScale stores the span rather than the end value, because tick adds it, times
	    // progress, to startScale.
	    this.endScale = end - start;
	}
	 
	 
  }
