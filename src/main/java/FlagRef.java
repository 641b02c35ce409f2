/*
 * read parses a short timeline index and a byte flag, where any nonzero byte means true, and
 * resolves the timeline through the loader; it returns false on an IOException. apply passes the
 * stored timeline and flag to the router.
 */
import java.io.IOException;

class FlagRef extends EntityFactory
{
   Timeline targetRef;

   boolean flag;

   boolean read(ByteReader bReader, ResourceLoader loader)
   {
      try
      {
         short modelRef = bReader.readShort();
         int flagValue = bReader.readByte();

         if (flagValue == 0)
            flag = false;
         else
            flag = true;

         targetRef = loader.getTimeline(modelRef);

         return true;
      }
      catch (IOException ex)
      {
         return false;
      }
   }

   void apply(EventRouter router)
   {
      router.relay(targetRef, flag);
   }
}
