/**
 * Game state built around the menu screen: enter stops play and resets effects, update advances
 * the fade, particle and effect systems by the frame's seconds, draw layers the background, menu
 * screen, effects, slot 7 and menu sprite, and onValue reacts to menu choices. The static exiting
 * flag, set to 0 by enter, freezes update and makes onValue ignore input while it is nonzero.
 */
public class GameStateHandler extends Component2 {
   static boolean running = false;
   static int exiting = 0;

   GameStateHandler() {
   }

   /**
    * Stops the game, plays front timeline 0 and clears the first eight effect entries.
    */
   public void enter(EmptyHolder holder) {
      running = false;
      exiting = 0;
      MathUtil.playFrontTimeline(0);
      Effects.reset();

      for (int i = 0; i < 8; ++i) {
         Effects.entries[i].awake = false;
      }

   }

   public void leave(EmptyHolder holder) {
   }

   public void update(int millis) {
      float delta = millis * 0.001F;
      if (exiting != 0) {
         return;
      }

      ParticleEffects.fade.update(delta);
      Effects.update(delta);
      ParticleEffects.updateAll(delta);
      EffectManager.update(delta);
   }

   public void draw(Graphics2 graphics) {
      SceneNode background = GameLoader2.resourceLoader.getSprite(44);
      background.update(0);
      background.render(graphics);
      SceneNode menuSprite = GameLoader2.resourceLoader.getSprite(73);
      // The menu sprite's low flag bit is clear while the other layers draw and set before its own
      // final render, which happens only if the sprite has a parent.
      menuSprite.flags &= -2;
      Engine.menuScreen.render(graphics);
      Effects2.drawAll(graphics);
      Effects.draw(graphics);
      SlotManager.sendInputToSlot(graphics, 7);
      ParticleEffects.fade.draw(graphics);
      ParticleEffects.sparks.draw(graphics);
      menuSprite.flags |= 1;
      if (menuSprite.parent != null) {
         menuSprite.render(graphics);
      }

   }

   public void onValue(int value) {
      if (exiting != 0) {
         return;
      }

      // 16 toggles mute and saves the setting; 17 and 18 pick difficulty 1 or 2 with their own
      // minigame timer and switch to stage 2. Other values do nothing.
      switch (value) {
         case 16:
            SoundManager.setMuted(!SoundManager.isMuted());
            GameSettings.muted = SoundManager.isMuted();
            GameSettings.saveMuteSetting();
            break;
         case 17:
            LevelManager.difficulty = 1;
            ParticleEffects.ignore(Engine.buffer.mousePos.x, Engine.buffer.mousePos.y);
            GameSettings.minigame.timer = 0.008333334F;
            GameLoader.setStage(2, GameSettings.minigame);
            break;
         case 18:
            LevelManager.difficulty = 2;
            ParticleEffects.ignore(Engine.buffer.mousePos.x, Engine.buffer.mousePos.y);
            GameSettings.minigame.timer = 0.41666666F;
            GameLoader.setStage(2, GameSettings.minigame);
      }

   }
}
