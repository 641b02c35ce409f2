/*
 * Loads the game's assets on a background thread and publishes its stage through static fields
 * that other code polls. start resets the state and launches run, which waits for the logo and
 * flag images, loads the sound effects, downloads the data archive, parses it into a
 * ResourceLoader and registers the block types. loadState moves through 4 for sounds, 1 and 2 for
 * the download and 3 for parsing, then ends at 0 on success or -2 on failure. progress holds the
 * current stage's fraction from 0 to 1, and ready turns true once the logo images are in.
 */
import java.applet.Applet;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;

public class GameLoader2 implements Runnable {

  /**
   * Counters behind progress: advanceProgress counts finished steps against the total that
   * resetProgress sets.
   */
  private static int progressTotal = 0;
  private static int progressDone = 0;


  /**
   * Volatile because the loader thread writes it while other threads read it through getState;
   * start sets it to -1 before the thread runs.
   */
  private static volatile int loadState = -1;
  private static volatile float progress = 0.0f;
  static Thread loaderThread = null;
  static ResourceLoader resourceLoader = null;

  static volatile Image logoImage = null;
  static volatile Image flagImage = null;
  static volatile Image thirdPartyLogo = null;
  static volatile boolean ready = false;

  static Bitmap titleImage;
  static Bitmap bodyImage;
  static Bitmap panelImage;
  static Bitmap buttonImage;
  static Bitmap blankImage;

  /**
   * Starting values only: run overwrites both before it uses either.
   */
  private static String resourcePath = "csres.php?id=138";
  private static String thirdPartyPath = "csres.php?id=-1";
  static Applet applet = null;

  GameLoader2() {

  }



  /**
   * Returns true without waiting; callers poll getState and getProgress for the outcome.
   */
  static boolean start(Applet host) {
      loadState = -1;
      ready = false;
      applet = host;
      resetProgress(0);
      loaderThread = new Thread(new GameLoader2());
      loaderThread.setPriority(6);
      loaderThread.setName("loader");
      loaderThread.start();
      return true;
  }



  public static void clearThirdPartyLogo() {
      thirdPartyLogo = null;
  }



  public static int getState() {
      return loadState;
  }



  public static float getProgress() {
      return progress;
  }



   private static void resetProgress(int pTotal) {
      progress = 0.0f;
      progressDone = 0;
      progressTotal = pTotal;
  }



   /**
    * With a total of 0 progress stays 0, and a count past the total caps at 1. Example: total 19,
    * after 5 steps progress is 5/19, about 0.26.
    */
   private static void advanceProgress() {
      float frac = 0.0f;
      progressDone++;
      if (progressTotal > 0) {
        frac = (float)progressDone / progressTotal;
        if (frac > 1.0f) frac = 1.0f;
      }
      progress = frac;
  }



  public void run() {
      resourcePath = "ts2tt.zip";
      thirdPartyPath = null;
      try {
        URL logoUrl = applet.getClass().getResource("res/cslogo.gif");
        logoImage = Toolkit.getDefaultToolkit().getImage(logoUrl);
        MediaTracker tracker = new MediaTracker(applet);
        tracker.addImage(logoImage, 1);
        URL flagUrl = applet.getClass().getResource("res/jp.gif");
        flagImage = Toolkit.getDefaultToolkit().getImage(flagUrl);
        tracker.addImage(flagImage, 2);
        // Blocks until both images finish loading, so they are available before ready is set.
        tracker.waitForID(1);
        tracker.waitForID(2);
        // An optional applet parameter names a further logo relative to the code base; a malformed
        // URL clears only that logo and the load carries on.
        String logoParam = applet.getParameter("ThirdPartyLogo");
        if (logoParam != null) {
          try {
            URL thirdPartyUrl = new URL(Engine.codeBase.toString() + logoParam);
            thirdPartyLogo = Toolkit.getDefaultToolkit().getImage(thirdPartyUrl);
            MediaTracker thirdPartyTracker = new MediaTracker(applet);
            thirdPartyTracker.addImage(thirdPartyLogo, 1);
            thirdPartyTracker.waitForID(1);
          } catch (IOException ex) {
            thirdPartyLogo = null;
          }
        }
        ready = true;
        loadState = 4;
        // Nineteen steps, one for each sound loaded below, so progress reaches 1 after the last.
        resetProgress(19);
        SoundManager.click.load();
        advanceProgress();
        SoundManager.pickup.load();
        advanceProgress();
        SoundManager.chest.load();
        advanceProgress();
        SoundManager.wood.load();
        advanceProgress();
        SoundManager.boom.load();
        advanceProgress();
        SoundManager.coins.load();
        advanceProgress();
        SoundManager.spend.load();
        advanceProgress();
        SoundManager.powerupOn.load();
        advanceProgress();
        SoundManager.rainbow.load();
        advanceProgress();
        SoundManager.smashGlass.load();
        advanceProgress();
        SoundManager.thud.load();
        advanceProgress();
        SoundManager.clockTick.load();
        advanceProgress();
        SoundManager.powerups[0].load();
        advanceProgress();
        SoundManager.powerups[1].load();
        advanceProgress();
        SoundManager.powerups[2].load();
        advanceProgress();
        SoundManager.powerups[3].load();
        advanceProgress();
        SoundManager.powerups[4].load();
        advanceProgress();
        SoundManager.powerups[5].load();
        advanceProgress();
        SoundManager.endSuccess.load();
        advanceProgress();
        loadState = 1;
        resetProgress(0);
        URL dataUrl = new URL(Engine.codeBase.toString() + resourcePath);
        DownloadLoader downloader = new DownloadLoader();
        // A false return from open fails the whole load.
        if (!downloader.open(dataUrl, 265374)) {
          throw new IOException();
        }
        int state = downloader.getState();
        // Polls the downloader until its state is 0: states 1 and 2 are copied into loadState
        // together with the downloader's progress, -1 aborts the load, and an interrupt ends it as
        // an IO failure.
        while (state != 0) {
          try {
            boolean started = false;
            Thread.sleep(0L);
            state = downloader.getState();
            if (state == -1) {
              throw new IOException();
            }
            if (state == 1) {
              loadState = 1;
              progress = downloader.getProgress();
            } else if (state == 2) {
              if (!started) {
                started = true;
                advanceProgress();
              }
              loadState = 2;
              progress = downloader.getProgress();
            }
          } catch (InterruptedException ex) {
            System.err.println("load thread terminated");
            throw new IOException();
          }
        }
        progress = 1.0f;
        Thread.sleep(100L);
        loadState = 3;
        resetProgress(19);
        // Looks up entry 290 in the downloaded data; a negative offset or length fails the load.
        int entryOffset = downloader.getOffset(290);
        int entryLength = downloader.getLength(290);
        if (entryOffset < 0 || entryLength < 0) {
          throw new IOException();
        }
        // The reader covers only that entry's byte range, which ResourceLoader.load then parses
        // table by table.
        ByteReader reader = ByteReader.wrapRange(downloader.getData(), entryOffset, entryLength);
        resourceLoader = new ResourceLoader();
        if (!resourceLoader.load(reader, applet)) {
          throw new IOException();
        }
        advanceProgress();
        // Four bitmaps are required; if any lookup returns null, the load fails.
        titleImage = resourceLoader.getBitmap(31);
        if (null == titleImage) throw new IOException();
        bodyImage = resourceLoader.getBitmap(30);
        if (null == bodyImage) throw new IOException();
        panelImage = resourceLoader.getBitmap(29);
        if (null == panelImage) throw new IOException();
        buttonImage = resourceLoader.getBitmap(28);
        if (null == buttonImage) throw new IOException();
        blankImage = new Bitmap(1, 1);
        blankImage.pixels[0] = -16777216;
        Bitmap bodyBitmap = resourceLoader.getBitmap(30);
        bodyBitmap.alphaMode = 4;
        Font2 font = resourceLoader.getFont(0);
        font.setSize(14);
        // Registers each block type by id with two size values, a name and a sprite; PuzzleBoard
        // later finds them by id, drawing its random blocks from 12288 to 12297 and its bonuses
        // from 20480 to 20482.
        GridCache.build(20480, 1, 1, "Bash Coin", null, resourceLoader.getSprite(15), null);
        GridCache.build(20481, 1, 1, "Bash Target", null, resourceLoader.getSprite(16), null);
        GridCache.build(20482, 1, 1, "Bash Clock", null, resourceLoader.getSprite(17), null);
        GridCache.build(20483, 1, 1, "Bash Target Blue", null, resourceLoader.getSprite(18), null);
        GridCache.build(12294, 1, 4, "Blue Tiki", null, resourceLoader.getSprite(19), null);
        GridCache.build(12290, 1, 2, "Parrot Tiki", null, resourceLoader.getSprite(20), null);
        GridCache.build(12288, 1, 2, "Monkey Tiki", null, resourceLoader.getSprite(21), null);
        GridCache.build(12289, 1, 2, "Green Tiki", null, resourceLoader.getSprite(22), null);
        GridCache.build(12292, 1, 2, "Orange Tiki", null, resourceLoader.getSprite(23), null);
        GridCache.build(12295, 1, 2, "Violet Tiki", null, resourceLoader.getSprite(24), null);
        GridCache.build(12298, 1, 2, "Cyan Tiki", null, resourceLoader.getSprite(25), null);
        GridCache.build(12291, 1, 3, "E. Island Tiki", null, resourceLoader.getSprite(27), null);
        GridCache.build(12296, 2, 2, "Big RedTiki", null, resourceLoader.getSprite(26), null);
        GridCache.build(12297, 1, 2, "Volcano Tiki", null, resourceLoader.getSprite(28), null);
        GridCache.build(12293, 1, 2, "Bomb Tiki", null, resourceLoader.getSprite(29), null);
        GridCache.findById(12297).lifetimeLimit = 1;
        GridCache.findById(12293).lifetimeLimit = 1;
        // Bitmap's pool is released and a collection requested before the final pause and log
        // line.
        Bitmap.releasePool();
        progress = 1.0f;
        System.gc();
        Thread.sleep(100L);
        System.err.println("Loaded resources!");
      } catch (IOException ex) {
        loadState = -2;
        loaderThread = null;
        return;
      } catch (InterruptedException ex) {
        loadState = -2;
        loaderThread = null;
        return;
      } catch (NullPointerException ex) {
        loadState = -2;
        loaderThread = null;
        return;
      }
      // Opening and closing the stream only checks that the resource can be reached; failure sets
      // state -2.
      if (thirdPartyPath != null) {
        try {
          URL thirdPartyUrl = new URL(Engine.codeBase.toString() + thirdPartyPath);
          if (thirdPartyUrl == null) {
            throw new IOException();
          }
          BufferedInputStream bufStream = new BufferedInputStream(thirdPartyUrl.openStream(), 8192);
          bufStream.close();
        } catch (IOException ex) {
          loadState = -2;
          loaderThread = null;
          return;
        }
      }
      // Success: state 0 and the thread reference cleared.
      loadState = 0;
      loaderThread = null;
  }
}
