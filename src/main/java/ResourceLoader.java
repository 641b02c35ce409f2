/*
 * Holds the game's resource tables and hands out their entries by id. load builds seven tables in
 * a fixed order from one shared reader and stops at the first one that fails; five of them also
 * receive this loader. run reads a stream into a growing buffer, unzips the first zip entry if
 * there is one, then calls load. It reports its stage through loadState (1 reading, 2 unzipping, 3
 * parsing, 0 done, -1 failed) and progress.
 */
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceLoader implements Runnable {
  StringTable texts;
  SpriteLoader images;
  RegionTable regions;
  AnimationSet fonts;
  EntryTable sprites;
  ItemTable timelines;
  SpriteSet groups;
  /**
   * Buffer sizing for run: the buffer starts at initialBufferSize and grows by growthSize whenever
   * the next readSize read would not fit.
   */
  private int initialBufferSize;
  private int growthSize;
  private int chunkSize;
  private int readSize;
  private Thread loadThread;
  private int expectedLength;
  /**
   * Volatile so another thread polling the loader sees the values run writes.
   */
  private volatile int loadState;
  private volatile float progress;
  private BufferedInputStream input;
  private byte[] data;
  private int dataLength;
  private Component component;


  ResourceLoader() {
    this.texts = null;
    this.images = null;
    this.regions = null;
    this.fonts = null;
    this.sprites = null;
    this.timelines = null;
    this.groups = null;
    this.initialBufferSize = 16384;
    this.growthSize = 65536;
    this.chunkSize = 16384;
    this.readSize = 16384;
    this.loadThread = null;
    this.expectedLength = 0;
    this.input = null;
    this.data = null;
    this.dataLength = 0;
    this.component = null;
  }



   byte[] getBytes(int pId) {
      return texts.getString(pId);
  }



   Bitmap getBitmap(int pId) {
      return images.get(pId);
  }



   Rect getRegion(int pId) {
      return regions.get(pId);
  }



   Font2 getFont(int pId) {
      return fonts.get(pId);
  }



   SceneNode getSprite(int pId) {
      return sprites.getEntry(pId);
  }



   /**
    * Looks up a child of a sprite by tag; a missing sprite gives null rather than a failed call on
    * null.
    */
   SceneNode getSpriteVariant(int pId, int pSub) {
      SceneNode s = getSprite(pId);
      if (s != null) return s.findByTag((short)pSub);
      else return null;
  }



   /**
    * Goes two tag levels deep and gives null if either lookup misses.
    */
   SceneNode getSpriteSubVariant(int pId, int pSub, int pSubSub) {
      SceneNode s = getSpriteVariant(pId, pSub);
      if (s != null) return s.findByTag((short)pSubSub);
      else return null;
  }



   Timeline getTimeline(int pId) {
      return timelines.getItem(pId);
  }



   ElementGroup getGroup(int pId) {
      return groups.getSprite(pId);
  }



   boolean load(ByteReader pReader, Component pComponent) {
      this.texts = new StringTable();
      this.images = new SpriteLoader();
      this.regions = new RegionTable();
      this.fonts = new AnimationSet();
      this.sprites = new EntryTable();
      this.timelines = new ItemTable();
      this.groups = new SpriteSet();
      // The tables must load in this order; each reads from where the previous one stopped in the
      // shared reader.
      if (!texts.load(pReader)) return false;
      if (!images.loadFrames(pReader, pComponent)) return false;
      if (!regions.load(pReader)) return false;
      if (!fonts.load(pReader, this)) return false;
      if (!sprites.readEntries(pReader, this)) return false;
      if (!timelines.load(pReader, this)) return false;
      if (!groups.load(pReader, this)) return false;

      return true;
  }



  public void run() {
      try {
        this.progress = 0.0f;
        this.loadState = 1;
        // Without a stream to read there is nothing to download: that fails as a read does.
        if (this.input == null) throw new IOException();
        // Example: with a 16384 start, 65536 growth and 16384 reads, the first read fits exactly,
        // then 32768 exceeds 16384 and the buffer grows to 81920.
        this.dataLength = this.initialBufferSize;
        this.data = new byte[this.initialBufferSize];
        int totalRead = 0;
        int bytesRead = 0;
        while (bytesRead >= 0) {
          float frac = (float)totalRead / this.expectedLength;
          if (frac > 1.0f) frac = 1.0f;
          this.progress = frac;
          if (totalRead + this.readSize > this.dataLength) {
            int newLen = this.dataLength + this.growthSize;
            byte[] newData = new byte[newLen];
            for (int i = 0; i < this.dataLength; i++) newData[i] = this.data[i];
            this.data = newData;
            this.dataLength = newLen;
            System.gc();
          }
          // Short reads and reads of 0 simply loop again; the loop ends only when read returns -1.
          bytesRead = this.input.read(this.data, totalRead, this.readSize);
          if (bytesRead > 0) totalRead += bytesRead;
        }
        this.progress = 1.0f;
        // Only the totalRead bytes actually received are unzipped; with no entry, load parses the
        // downloaded buffer as it is.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(this.data, 0, totalRead);
        BufferedInputStream bufIn = new BufferedInputStream(byteIn);
        ZipInputStream zis = new ZipInputStream(bufIn);
        ZipEntry entry = zis.getNextEntry();
        if (entry != null) {
          this.loadState = 2;
          this.progress = 0.0f;
          // getSize is -1 when the zip header gives no size; such an entry is read to its end,
          // and the loop below, with nothing remaining, is skipped.
          int entryLen = (int)entry.getSize();
          byte[] entryData = entryLen < 0 ? zis.readAllBytes() : new byte[entryLen];
          int remaining = entryLen;
          int pos = 0;
          int result = 0;
          // The loop keeps going while read returns 0; an entry that ends short fails the load.
          while (remaining > 0) {
            // progress here is the fraction of the entry copied so far.
            this.progress = (float)pos / entryLen;
            result = zis.read(entryData, pos, remaining);
            if (result < 0) throw new IOException();
            if (result > 0) {
              remaining -= result;
              pos += result;
            }
          }
          this.data = null;
          this.data = entryData;
          this.dataLength = entryData.length;
          entryData = null;
        }
        zis.close();
        this.loadState = 3;
        if (this.load(ByteReader.wrap(this.data), this.component)) {
          this.loadState = 0;
        } else throw new IOException();
      } catch (IOException ex) {
        this.data = null;
        this.dataLength = 0;
        this.loadState = -1;
      }
      this.component = null;
      try {
        this.data = null;
        this.dataLength = 0;
        if (this.input != null) this.input.close();
        this.input = null;
      } catch (IOException ex) {}
      // Clearing the thread reference and the buffers leaves only the parsed tables.
      this.loadThread = null;
      System.gc();
  }
}
