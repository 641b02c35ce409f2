/*
 * read takes a short index, skips a second short, and resolves both the target sprite and a bitmap
 * from that same index; it returns false on an IOException. apply sets the bitmap only when the
 * target is an ImageNode.
 */
import java.io.IOException;

class SpriteRef extends BaseTrack
{
   Bitmap frameImage;

   boolean read(ByteReader bReader, ResourceLoader loader)
   {
      try
      {
         short trackRef = bReader.readShort();
         bReader.readShort(); // skipped

         target = loader.getSprite(trackRef);
         frameImage = loader.getBitmap(trackRef);

         return true;
      }
      catch (IOException ex)
      {
         return false;
      }
   }

   void apply(EventRouter router)
   {
      if (target instanceof ImageNode)
         ((ImageNode)target).image = frameImage;
   }
}
