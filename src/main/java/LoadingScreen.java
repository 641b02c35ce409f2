/*
 * Draws an animated loading screen from its own thread. run repaints every 50 ms through
 * game.beginPaint and endPaint until stopLoading sets the shared static stopped flag. Each paint
 * advances slide-in counters from Engine.elapsed, first t1 and then t2 through the state field. It
 * draws the grey background, eight perspective rings, the title, the status message with arrows
 * and an optional progress bar. logo, promo, thumb and progress are volatile so that values
 * written elsewhere reach the painting thread, and each image slides in with its own counter from
 * the frame it first appears. showError switches to an error layout.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

class LoadingScreen implements Runnable
{
   /**
    * 0 before the first paint, 1 while t1 slides in, 2 while t2 slides in, and 3 once both have
    * finished.
    */
   public int state = 0;

   int elapsed = 0;

   /**
    * These are slide-in offsets, each clamped at 250 except t3, which stops at 300. t1 and t2
    * advance through state, while t3, t4 and t5 start only once their image is present.
    */
   int t1 = 0;
   int t2 = 0;
   int t3 = 0;
   int t4 = 0;
   int t5 = 0;

   char[] title;
   int titlePosX = 0;
   int titleLength = 0;

   char[] message;
   int messagePosX = 0;
   int messageWidth = 0;
   int messageLength = 0;

   int width;
   int originX;
   int height;
   Font smallFont;
   Font mediumFont;
   Font largeFont;
   Font codeFont;

   boolean error = false;

   boolean drawBar = false;
   public volatile float progress = 0.0f;

   public volatile Image logo = null;
   public volatile Image promo = null;
   public volatile Image thumb = null;

   public boolean hosted = false;

   /**
    * Because it is static, stopLoading ends the loop of every instance's thread; the constructor
    * clears it again before starting a new one.
    */
   private static volatile boolean stopped = false;

   GameCanvas game;

   private Thread thread = null;

   /**
    * Zeroing messagePosX makes the next paint measure and centre the new text, and progress
    * restarts at 0.
    */
   void setStatus(String text, boolean strip)
   {
      progress = 0.0f;

      messageLength = text.length();

      message = new char[messageLength];

      for (int i = 0; i < messageLength; i++)
         message[i] = text.charAt(i);

      messagePosX = 0;

      drawBar = strip;
   }

   LoadingScreen(GameCanvas game, String title, String message, int displayW, int displayH, boolean strip)
   {
      stopped = false;
      this.game = game;

      state = 0;
      elapsed = 0;
      t1 = 0;
      t2 = 0;
      logo = null;
      t4 = 0;
      t3 = 0;
      t5 = 0;
      error = false;
      width = displayW;
      originX = width >> 1;
      height = displayH;
      drawBar = false;
      hosted = GameCanvas.hosted;

      titleLength = title.length();

      this.title = new char[titleLength];

      for (int i = 0; i < titleLength; i++)
         this.title[i] = title.charAt(i);

      titlePosX = 0;

      setStatus(message, strip);

      smallFont  = new Font("Arial", Font.BOLD, 12);
      mediumFont = new Font("Arial", Font.BOLD, 18);
      largeFont  = new Font("Arial", Font.BOLD, 24);
      codeFont   = new Font("Courier", Font.BOLD, 16);

      // Called last so that every field above is set before the painting thread first runs.
      startThread();
   }

   public void startThread()
   {
      // A second call does nothing while thread is set; run clears the field only when it is
      // interrupted.
      if (thread == null)
      {
         thread = new Thread(this);
         thread.setPriority(Thread.NORM_PRIORITY + 1);
         thread.setName("ls");
         thread.start();
      }
   }

   public void stopLoading()
   {
      stopped = true;
   }

   public void run()
   {
      try
      {
         while (!stopped)
         {
            Thread.sleep(50);
            // Draw
            Graphics g = game.beginPaint();
            if (g != null)
            {
               // Paints the static GameCanvas.loadingScreen instance, which need not be this one.
               // A frame is skipped when beginPaint returns null.
               GameCanvas.loadingScreen.paint(g);
               game.endPaint();
            }
         }
      }
      catch (InterruptedException ex)
      {
         thread = null;
      }
   }

   /**
    * Only the first call changes the message, so repeated errors do not reset progress or
    * remeasure the text.
    */
   void showError()
   {
      if (error == false)
      {
         error = true;
         setStatus("Loading ERROR", false);
      }
   }

   /**
    * Draws a chevron of three 4-pixel squares. dir 0 puts the middle square on the right so the
    * chevron points right, and any other dir makes it point left.
    */
   void drawArrows(Graphics g, int x, int y, int dir)
   {
      int x1;
      int x2;

      if (dir == 0)
      {
         x1 = x;
         x2 = x + 4;
      }
      else
      {
         x1 = x + 4;
         x2 = x;
      }

      g.setColor(new Color(0xFF, 0xA7, 0x35));

      g.fillRect(x1, y, 4, 4);
      g.fillRect(x2, y + 4, 4, 4);
      g.fillRect(x1, y + 8, 4, 4);
   }

   void drawRing(Graphics g, double degrees)
   {
      double degToRad = 0.01745329052209854;

      float radius = 300;
      float aspect = 100;
      float thickness = 50;
      float y = 200;
      // Perspective divisor. At 0 degrees, scale is 175 / 300, about 0.58, so the first oval sits
      // 58 right of originX and 117 below the vertical centre; at 180 degrees, scale is 1.75.
      float scale = 175.0f / (y + aspect * (float)Math.cos(degToRad * degrees));
      float x = 100 + radius * (float)Math.sin(degToRad * degrees);

      x = originX + x * scale;
      y = (height >> 1) + y * scale;

      g.fillOval((int)x, (int)y, (int)(200 * scale), (int)(thickness * scale));
      // The second oval is placed at originX minus the projected x and height minus the projected
      // y.
      g.fillOval((int)(originX - x), (int)(height - y), (int)(200 * scale), (int)(thickness * scale));
   }

   void drawBracket(Graphics g, int x, int y, int sizeX, int sizeY, int direction)
   {
      //width and height of bracket lines
      int w = 2;
      int h = 2;

      g.setColor(new Color(0x35, 0xA7, 0xFF));

      // A nonzero direction draws an opening bracket with its left edge at x, plus a line to it
      // from the screen's left edge. Zero draws a closing bracket with its right edge at x, plus a
      // line from it to width.
      if (direction != 0)
      {
         g.fillRect(x, y, sizeX, w);
         g.fillRect(x, y, h, sizeY);
         g.fillRect(x, y + sizeY - 1, sizeX, w);

         if (x > 0)
            g.fillRect(0, y + (sizeY >> 1) - 1, x, w);
      }
      else
      {
         g.fillRect(x - sizeX, y, sizeX, w);
         g.fillRect(x - 1, y, h, sizeY);
         g.fillRect(x - sizeX, y + sizeY - 1, sizeX, w);

         if (x < width)
            g.fillRect(x, y + (sizeY >> 1) - 1, width - x, w);
      }
   }

   void paint(Graphics g)
   {
      //Calculate title/message x offset if not already done so
      if (titlePosX == 0)
      {
         g.setFont(largeFont);
         // Measured lazily because font metrics need a Graphics. A centred position of exactly 0
         // is measured again on the next paint.
         titlePosX = originX - (g.getFontMetrics().charsWidth(title, 0, titleLength) >> 1);
      }

      if (messagePosX == 0)
      {
         g.setFont(mediumFont);
         messageWidth = g.getFontMetrics().charsWidth(message, 0, messageLength);
         messagePosX = originX - (messageWidth >> 1);
      }

      // Runs before Engine.elapsed and Engine.frameStart are read below.
      Engine.tick();

      //Update timers
      if (state == 0)
      {
         state = 1;
      }

      switch (state)
      {
         case 1:
            // (elapsed * 200) >> 9 is about 0.39 per unit, computed in long. For elapsed 50 it
            // adds 19, so t1 reaches 250 on the fourteenth such frame.
            t1 += (Engine.elapsed * 200L) >> 9;
            if (t1 > 250)
            {
               t1 = 250;
               state = 2;
            }
            break;

         case 2:
            t2 += (Engine.elapsed * 200L) >> 9;
            if (t2 > 250)
            {
               t2 = 250;
               state = 3;
            }
            break;

         default:
            break;
      }

      //Background
      g.setColor(new Color(0xC0, 0xC0, 0xC0));
      g.fillRect(0, 0, width, height);

      //Spinning rings (Background)
      g.setColor(new Color(0xC5, 0xC5, 0xC5));


      // Masks frameStart to 0..2047 and maps it to 0..89 degrees, so 1024 gives 45. Because the
      // eight rings are spaced 45 degrees apart, the rotation repeats each time the mask wraps.
      double degs = (float)((Engine.frameStart & 2047) * 360 >> 13);

      g.setColor(new Color(0xBA, 0xBA, 0xBA));

      drawRing(g, degs);
      drawRing(g, degs + 45);
      drawRing(g, degs + 90);
      drawRing(g, degs + 135);
      drawRing(g, degs + 180);
      drawRing(g, degs + 225);
      drawRing(g, degs + 270);
      drawRing(g, degs + 315);

      // Text colour fades from 0xC0, the background grey, to black as t1 runs to 250; t1 125 gives
      // 96.
      int col = 0xC0 - (0xC0 * t1 / 250);

      if (col < 0)
         col = 0;
      else if (col > 0xFF)
         col = 0xFF;

      // Loading Screen up and running
      if (error == false)
      {
         //Title
         g.setColor(new Color(col, col, col));
         g.setFont(largeFont);
         // The title slides down from y -50 to 200 as t1 grows, and the message below rises from
         // 513 to 263.
         g.drawChars(title, 0, titleLength, titlePosX, t1 - 50);

         //Progress bar
         if (drawBar)
         {
            g.setColor(new Color(col, col, col));
            g.drawRect(originX - 106, 222, 208, 16);
            g.setColor(new Color(0xFF, 0xA7, 0x35));
            // The fill width is progress times 207, so progress is expected in 0 to 1; 0.5 fills
            // 103 pixels and prints 50%.
            g.fillRect(originX - 105, 223, (int)(progress * 207), 15);
            g.setColor(new Color(col, col, col));
            g.setFont(smallFont);
            String s = new String((int)(progress * 100) + "%");
            g.drawString(s, originX - (g.getFontMetrics().stringWidth(s) >> 1), 236);
         }

         //Loading Text and ticks
         g.setColor(new Color(col, col, col));
         g.setFont(mediumFont);
         g.drawChars(message, 0, messageLength, messagePosX, 513 - t1);

         // Bit 9 of frameStart flips every 512 units, switching the direction both chevrons point.
         int dir = (int)((Engine.frameStart >> 9) & 1);

         // The arrows start 250 pixels outside the message and close in as t1 rises.
         drawArrows(g, messagePosX - 16 - 250 + t1, 250, dir);
         drawArrows(g, messagePosX + messageWidth + 8 + 250 - t1, 250, 1 - dir);

         if (logo != null)
         {
            // t4 starts only once logo is set, so the logo slides down from y -200 to 50 whenever
            // it arrives.
            if (t4 < 250)
               t4 += (Engine.elapsed * 200L) >> 9;

            if (t4 >= 250)
               t4 = 250;

            g.drawImage(logo, originX - 93, -200 + t4, null);
         }

         if (promo != null)
         {
            // Three quarters of the width plus 13, so originX 400 gives 613. The promo then slides
            // in from 250 pixels to the right of that point.
            int destX = ((3 * originX) + 26) >> 1;

            if (t5 < 250)
               t5 += (Engine.elapsed * 200L) >> 9;

            if (t5 >= 250)
               t5 = 250;

            g.drawImage(promo, destX + 250 - t5, 90, null);
         }
      }
      //Loading Error
      else
      {
         g.setColor(new Color(col, col, col));
         g.setFont(largeFont);
         // The error layout uses the same slide-ins, with the title 50 pixels higher and the
         // message 75 pixels higher to make room for the four fixed lines below.
         g.drawChars(title, 0, titleLength, titlePosX, t1 - 100);

         g.setColor(new Color(col, col, col));
         g.setFont(mediumFont);
         g.drawChars(message, 0, messageLength, messagePosX, 438 - t1);

         drawArrows(g, messagePosX - 16 - 250 + t1, 175, 0);
         drawArrows(g, messagePosX + messageWidth + 8 + 250 - t1, 175, 1);

         g.setColor(new Color(col, col, col));
         g.setFont(smallFont);
         g.drawString("There has been an error connecting to the server.", originX - 140, 220);
         g.drawString("Either you have lost your Internet connection,", originX - 130, 245);
         g.drawString("or our server is down for maintenance.", originX - 110, 260);
         g.drawString("Please try again later.", originX - 60, 285);
      }

      //Not hosted: show the website link
      if (!hosted)
      {
         //Website link
         g.setColor(new Color(col, col, col));
         g.setFont(smallFont);
         // Shown only when not hosted. The text and left bracket slide in from the left, and the
         // right bracket from the right.
         g.drawString("For more great games visit:", t1 - 10 - 320 + originX, 350);

         g.setFont(codeFont);
         g.drawString("www.examplegames.example", t1 - 30 - 320 + originX, 370);

         drawBracket(g, t2 - 50 - 320 + originX, 335, 14, 40, 1);
         drawBracket(g, originX + 118 + 250 - t2, 335, 14, 40, 0);
      }
      //Hosted: show the thumbnail instead
      else if (thumb != null)
      {
         //Thumbnail
         int w = thumb.getWidth(null);
         int h = thumb.getHeight(null);
         int x = originX - (w >> 1);
         int y = 368 - h;

         if (t3 < 300)
            t3 += (Engine.elapsed * 200L) >> 9;

         if (t3 >= 300)
            t3 = 300;

         // tt counts down from 300 to 0, so the thumbnail rises from 150 pixels low while its
         // brackets close in from 300 pixels out.
         int tt = 300 - t3;

         g.drawImage(thumb, x, y + (tt >> 1), null);

         drawBracket(g, x - 6 - tt, y - 6, 12, h + 12, 1);
         drawBracket(g, x + w + 6 + tt, y - 6, 12, h + 12, 0);
      }

      //Copyright
      g.setColor(new Color(0xFF, 0xFF, 0xFF));
      g.setFont(smallFont);
      g.drawString("Copyright(c) 2006-2008, Example Games Inc", t2 - 230, 16);

      drawBracket(g, t2 - 237, 2, 8, 20, 1);
      // Moves at twice the rate of t2, so it closes in from the right while the left bracket
      // enters from the left.
      drawBracket(g, 826 - (t2 * 2) - 320 + originX, 2, 8, 20, 0);
   }
}
