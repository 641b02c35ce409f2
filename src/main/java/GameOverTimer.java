/**
 * Scene node that plays the "Game Over!" result sequence after activate has reset it. Once timer
 * passes duration, update fades in an overlay sprite over one unit of timer overshoot, plays a
 * sound on the first faded frame, and then advances one stage per second of elapsed time. Each
 * stage step can fill a shared result image and label chosen by stageCount and hardMode, turns on
 * a LevelManager star and marks an overlay child. Its sprites and text come from the shared
 * GameLoader2 resource loader.
 */
public class GameOverTimer extends EmptyNode {
   boolean hardMode;
   SceneNode overlay;
   float timer;
   float duration = 0.0F;
   float elapsed;
   int stage;
   int stageCount;

   GameOverTimer(SceneNode node) {
      super(node);
      this.timer = 0.0F;
      this.overlay = GameLoader2.resourceLoader.getSpriteVariant(59, 368);
   }

   /**
    * timer is compared here but never advanced in this class. activate starts it at -2.
    */
   void update(int millis) {
      float delta = millis * 0.001F;
      if (this.timer > this.duration) {
         // The fade amount is the timer's overshoot past duration, capped at 1: timer 4.5 with
         // duration 4 gives alpha 0.5 and overlay alpha 127.
         float alpha = this.timer - this.duration;
         if (alpha > 1.0F) {
            alpha = 1.0F;
         }

         // The sound plays only while the low flag bit is still clear, so it fires on the first
         // faded frame; activate clears the bit so the next sequence plays it once more.
         if ((this.overlay.flags & 1) == 0) {
            SoundManager.play(SoundManager.powerups[4]);
         }

         this.overlay.flags |= 1;
         this.overlay.alpha = (int) (255.0F * alpha);
         this.elapsed += delta;
         // One stage step happens per second after the fade starts; elapsed resets to zero rather
         // than subtracting one, so any overshoot past one second is dropped.
         if (this.elapsed > 1.0F) {
            this.elapsed = 0.0F;
            if (this.stage < this.stageCount) {
               // The result image and label are set only while sprite 65 has no parent; activate
               // detaches it to allow this.
               if (GameLoader2.resourceLoader.getSprite(65).parent == null) {
                  ImageNode imageNode = (ImageNode) GameLoader2.resourceLoader.getSpriteVariant(65, 416);
                  TextElement label = (TextElement) GameLoader2.resourceLoader.getSpriteVariant(65, 417);
                  // One stage shows region 37, or region 38 in hard mode, where the text also
                  // depends on whether Effects2.current is dead; two stages use region 39 and any
                  // other count uses region 40.
                  if (this.stageCount == 1) {
                     imageNode.image = GameLoader2.resourceLoader.getBitmap(10);
                     if (this.hardMode) {
                        imageNode.sourceRect = GameLoader2.resourceLoader.getRegion(38);
                        if (!Effects2.current.dead) {
                           label.setText(GameLoader2.resourceLoader.getBytes(136));
                        } else {
                           label.setText(GameLoader2.resourceLoader.getBytes(153));
                        }

                        label.font = GameLoader2.resourceLoader.getFont(1);
                     } else {
                        imageNode.sourceRect = GameLoader2.resourceLoader.getRegion(37);
                        label.setText(GameLoader2.resourceLoader.getBytes(135));
                        label.font = GameLoader2.resourceLoader.getFont(1);
                     }
                  } else if (this.stageCount == 2) {
                     imageNode.image = GameLoader2.resourceLoader.getBitmap(10);
                     imageNode.sourceRect = GameLoader2.resourceLoader.getRegion(39);
                     label.setText(GameLoader2.resourceLoader.getBytes(137));
                     label.font = GameLoader2.resourceLoader.getFont(1);
                  } else {
                     imageNode.image = GameLoader2.resourceLoader.getBitmap(10);
                     imageNode.sourceRect = GameLoader2.resourceLoader.getRegion(40);
                     label.setText(GameLoader2.resourceLoader.getBytes(138));
                     label.font = GameLoader2.resourceLoader.getFont(1);
                  }
               }

               ++this.stage;
               // When the last stage is reached, front timeline 7 is played.
               if (this.stage == this.stageCount) {
                  MathUtil.playFrontTimeline(7);
               }

               // Stages 1 to 3 each activate the matching star and mark the overlay's second,
               // third or fourth child; later stages change neither.
               if (this.stage == 1) {
                  LevelManager.stars[0].activate(true);
                  this.overlay.firstChild.nextSibling.flags |= 1;
               } else if (this.stage == 2) {
                  LevelManager.stars[1].activate(true);
                  this.overlay.firstChild.nextSibling.nextSibling.flags |= 1;
               } else if (this.stage == 3) {
                  LevelManager.stars[2].activate(true);
                  this.overlay.firstChild.nextSibling.nextSibling.nextSibling.flags |= 1;
               }
            }
         }
      }

      super.update(millis);
   }

   void activate(boolean hard) {
      // Starts a fresh sequence: the fade begins once timer exceeds 4, all three stars start
      // inactive, and sprite 65 is detached so update configures it again.
      this.duration = 4.0F;
      this.hardMode = hard;
      ((TextElement) GameLoader2.resourceLoader.getSpriteVariant(60, 377)).setText("Game Over!");
      this.timer = -2.0F;
      this.elapsed = 0.0F;
      this.stage = 0;
      this.overlay.flags &= -2;
      LevelManager.stars[0].activate(false);
      LevelManager.stars[1].activate(false);
      LevelManager.stars[2].activate(false);
      GameLoader2.resourceLoader.getSprite(65).detach();
   }
}
