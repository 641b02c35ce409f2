/*
 * Renders a button by choosing an image set and publishing it through the static
 * SceneNode.hoverNode, pressNode and lastArea fields while its children render, then restoring the
 * previous values. Nothing is drawn unless flag bit 1 is set. A cooldown on the button or its
 * parent selects the selected set. Otherwise, a clear flag bit 2 selects the disabled set. A mouse
 * inside the bounds whose menu-screen hit target lies within this button selects the pressed set
 * and sets SceneNode.hasTarget. In every other case the primary set is used.
 */
import java.awt.Rectangle;

public class Button extends SceneNode
{
   Bitmap primaryImage = null;
   Bitmap secondaryImage = null;
   Rect primaryRect = null;
   Bitmap pressedImage = null;
   Bitmap pressedAltImage = null;
   Rect pressedRect = null;
   Bitmap disabledImage = null;
   Bitmap disabledAltImage = null;
   Rect disabledRect = null;
   Bitmap selectedImage = null;
   Bitmap selectedAltImage = null;
   Rect selectedRect = null;
   
   Button(Rect rect)
   {
      super(rect);
   }

   void render(Graphics2 g)
   {
      // These are saved first and restored at the end, so a button rendered inside another button
      // leaves the outer button's set in place for the outer button's later children.
      Bitmap onImage = SceneNode.hoverNode;
      Bitmap pImage = SceneNode.pressNode;

      Rect cRect = SceneNode.lastArea;

      if ((flags & 1) != 0)
      {
         boolean pressed = false;

         if (cooldown > 0) 
            pressed = true;
         else if (parent != null && parent.cooldown > 0) 
            pressed = true;
      
         if (pressed)
         {
            SceneNode.hoverNode = selectedImage;
            SceneNode.pressNode = selectedAltImage;
            SceneNode.lastArea = selectedRect;
         }
         else
         {
            SceneNode.hoverNode = primaryImage;
            SceneNode.pressNode = secondaryImage;
            SceneNode.lastArea = primaryRect;

            if ((flags & 2) == 0)
            {
               SceneNode.hoverNode = disabledImage;
               SceneNode.pressNode = disabledAltImage;
               SceneNode.lastArea = disabledRect;
            }
            else
            {
               // This is a half-open bounds test in screen coordinates. The hit test below still
               // rejects the hover when the node that findHitTarget returns is not this button or
               // a descendant of it.
               if (Engine.buffer.mousePos.x >= screenPos.x &&
                   Engine.buffer.mousePos.x < screenPos.x + area.width && 
                   Engine.buffer.mousePos.y >= screenPos.y && 
                   Engine.buffer.mousePos.y < screenPos.y + area.height)
               {
                  SceneNode hSprite = Engine.menuScreen.findHitTarget(Engine.buffer.mousePos);

                  if (hSprite != null && hSprite.isDescendantOf(this))
                  {
                     SceneNode.hasTarget = true;

                     SceneNode.hoverNode = pressedImage;
                     SceneNode.pressNode = pressedAltImage;
                     SceneNode.lastArea = pressedRect;
                  }
               }
            }
         }
         
         Rectangle dRect = null;

         // The previous clip is kept only when clipArea is set, and it is restored after the
         // children draw.
         if (clipArea != null)
         {
            dRect = g.getClip();

            g.setClip(clipArea.left + screenPos.x, clipArea.top + screenPos.y, clipArea.width, clipArea.height);
         }

         SceneNode node = firstChild;

         while (node != null)
         {
            node.render(g);

            node = node.nextSibling;
         }

         if (dRect != null)
            g.setClip(dRect.x, dRect.y, dRect.width, dRect.height);
      }

      SceneNode.hoverNode = onImage;
      SceneNode.pressNode = pImage;
      SceneNode.lastArea = cRect;
   }
}
