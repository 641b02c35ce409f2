/**
 * Game-over results screen that reveals five counter buttons one after another. populate reads the
 * battle totals into per-button limits, counting rates and staggered negative fill timers, works
 * out scores and a rank, sets the labels and marks the scene finished. advance then moves each
 * fill forward with elapsed time. A button stays hidden while its fill is not positive, pops in
 * with a slight overshoot, and then counts its label up to its limit.
 */
public class GameOverScreen extends Scene {
	LayoutNode[] buttons = new LayoutNode[5];
	float[] fills = new float[5];
	float[] counts = new float[5];
	float[] limits = new float[5];
	float[] rates = new float[5];	
	
    GameOverScreen(SceneNode root) {
    	super(root);
    	buttons[0] = (LayoutNode)GameLoader2.resourceLoader.getSpriteVariant(62, 394);
    	buttons[1] = (LayoutNode)GameLoader2.resourceLoader.getSpriteVariant(62, 382);
    	buttons[2] = (LayoutNode)GameLoader2.resourceLoader.getSpriteVariant(62, 385);
    	buttons[3] = (LayoutNode)GameLoader2.resourceLoader.getSpriteVariant(62, 388);
    	buttons[4] = (LayoutNode)GameLoader2.resourceLoader.getSpriteVariant(62, 391);
    }

    void advance(int elapsed) {
    	// elapsed is in milliseconds; fills and counts advance in seconds.
    	float delta = elapsed * 0.001f;
        for (int i = 0; i < 5; i++) {
        	fills[i] += delta;
        	if(fills[i] > 1){
        		fills[i] = 1;	
        	}
        	if (fills[i] <= 0)
            {
	        	// Bit 0 of flags shows the button, so clearing it hides buttons whose delay has
	        	// not yet run out.
	        	buttons[i].flags &= ~(1 << 0);
            } else {
	            SceneNode child = buttons[i].firstChild;
	          
	            TextElement label = null;
	            if (child != null)
	            {
	            	// The label is taken to be the button's last child, and only when that child
	            	// is a TextElement.
	            	while(child.nextSibling != null) {
	            		child = child.nextSibling;
	            		}
	            	if(child instanceof TextElement)
	            		label = (TextElement)child;
	            }
	            buttons[i].flags |= (1 << 0);
	            if(fills[i] < 0.5f) {
	                // The first half of the fill drives a pop-in: fill 0.3 gives 0.6 and scale
	                // 0.88, and fill 0.45 gives 0.9 and scale 1.04, settling to 1.0 at fill 0.5.
	                float scale = fills[i] * 2;
	                if (scale > 0.75f)
	                    scale = 1.1f - (scale - 0.75f) / 0.25f * 0.1f;
	                else
	                    scale = scale / 0.75f * 1.1f;
	            	buttons[i].scale = scale;
	            	if(label != null) {
	 	        	   label.setText("");
	 	        	}	
	            }else {
	            	buttons[i].scale = 1;
	            	// Counting starts only after the pop-in and stops at the limit; the label
	            	// shows the truncated count.
	            	counts[i] +=(rates[i] * delta);
	            	if(counts[i] > limits[i]){
	            		counts[i] =  limits[i];	
	            	}
	            	if(label != null) {
		 	        	   label.setText("x"+Integer.toString((int)counts[i]));
		 	        }
                }
	            buttons[i].update(0);
  
            }
        }
        super.advance(elapsed);
        // Bit 0 of Engine.buffer.flags requests a skip. It is cleared before recursing so the
        // recursion runs once, and sixty seconds of elapsed time pushes every fill to 1 and every
        // non-negative limit's count to that limit.
        if ((Engine.buffer.flags & 1) != 0)
        {
            Engine.buffer.flags &= ~1;
            advance(60 * 1000);
        }
    }
    
    void populate(boolean enabled) {
        
        limits[0] = 0;
        limits[1] = BattleScreen.bonuses;
        limits[2] = BattleScreen.repairs;
        limits[3] = BattleScreen.coins;
        limits[4] = BattleScreen.failures;
        
        for(int i = 0; i < 5; i++) {
        	// A zero limit keeps the rate at zero; otherwise the rate is twice the limit, so the
        	// count reaches it after half a second of counting.
        	if(limits[i] == 0) 
        		rates[i] = 0;
        	else
        		rates[i] = limits[i] * 2;
        	counts[i] = 0;
        	// Fills start at -2, -2.25 and so on down to -3, so the buttons appear two seconds in,
        	// a quarter second apart.
        	fills[i] = -2 - i*0.25f;
        }
        
        scores[0] = BattleScreen.coins * Effects2.scoreMultiplier;
        float totalTasks = BattleScreen.bonuses + BattleScreen.escaped + BattleScreen.failures;
		if (totalTasks > 0) {
			scores[1] = (int)((BattleScreen.bonuses / totalTasks) * 100 * Effects2.scoreMultiplier);
		}
		else scores[1] = 0;
        
		// Coins score 10 each and bonuses 5 each, both multiplied by Effects2.scoreMultiplier.
		scores[0] = BattleScreen.coins * 10 * Effects2.scoreMultiplier;
		scores[1] = BattleScreen.bonuses * 5 * Effects2.scoreMultiplier;
		// Rank comes from the share of bonuses among all tasks: 6 of 8 is 0.75 and gives rank 3, 4
		// of 8 gives rank 2, and anything less gives rank 1.
		float totalCompletion = BattleScreen.bonuses / totalTasks;
		if (totalCompletion >= 0.75f) {
			rank = 3;
		} else if (totalCompletion >= 0.5f) {
			rank = 2;
		} else {
			rank = 1;
		}
		((TextElement)titleLabel).setText(GameLoader2.resourceLoader.getBytes(113));
	    ((TextElement)scoreNode.firstChild.nextSibling).setText(GameLoader2.resourceLoader.getBytes(117));
		 ((TextElement)targetNode.firstChild.nextSibling).setText("Targets:");
	    ((TextElement)bonusNode.firstChild.nextSibling).setText(GameLoader2.resourceLoader.getBytes(125));
	  
        
        super.populate(enabled);
        finished = true;
        ((TextElement)GameLoader2.resourceLoader.getSpriteVariant(60, 377)).setText("Game Over!");
        
    }
    

}
