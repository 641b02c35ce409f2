import java.io.IOException;

class DataLoader extends BaseTrack {


  DataLoader() {

  }



   /**
    * Reads one short sprite ID; an unknown ID leaves target null, and apply then does nothing.
    */
   boolean read(ByteReader pReader, ResourceLoader pResLoader) {
      int id;
      try {
        id = pReader.readShort();
        this.target = pResLoader.getSprite(id);
        return true;
      } catch (IOException ex) {
        return false;
      }
  }


  void apply(EventRouter router) {
      if (this.target != null) {
        EntityFactory.destroyTree(this.target);
      }
      return;
  }

}
