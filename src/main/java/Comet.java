/**
 * <p>Title: Comet</p>
 *
 * <p>Description: Entity that spins along a curve from its start to its end point
 * and is then collected.</p>
 */
public class Comet extends Entity
{
   Vec2 targetPoint;
   Vec2 endPoint;
   Vec2 spawnPoint;
   Vec2 startPoint;

   float scaleX;

   float spin;
   float spinAccel;

   float progress;

   float halfWidth;
   float halfHeight;
   float scale;

   static int liveCount = 0;

   /**
    * Evaluates a cubic Bezier in Bernstein form. mu 0 returns p0 and mu 1 returns p3, while p1 and
    * p2 pull the curve without being reached; for mu 0.5 the four weights are 0.125, 0.375, 0.375
    * and 0.125.
    */
   Vec2 bezier(Vec2 p0, Vec2 p1, Vec2 p2, Vec2 p3, float mu)
   {
      float mum1 = 1.0f - mu;
      float mum13 = mum1 * mum1 * mum1;
      float mu3 = mu * mu * mu;

      return new Vec2
      (mum13 * p0.x + 3.0f * (mum1 * mum1) * mu * p1.x + 3.0f * mum1 * (mu * mu) * p2.x + mu3 * p3.x,
       mum13 * p0.y + 3.0f * (mum1 * mum1) * mu * p1.y + 3.0f * mum1 * (mu * mu) * p2.y + mu3 * p3.y);
   }

   /**
    * The comet starts at (x1, y1) and ends at (x2, y2); width and height are halved once here so
    * draw can centre the sprite. Each instance raises liveCount, which update lowers on
    * collection.
    */
   Comet(float x1, float y1, float x2, float y2, float width, float height)
   {
      super(x1, y1);
      startPoint = new Vec2(x1, y1);
      endPoint = new Vec2(x2, y2);

      halfWidth = width * 0.5f;
      halfHeight = height * 0.5f;

      progress = 0.0f;
      spin = 0.0f;
      spinAccel = 0.0f;
      scaleX = 1.0f;
      scale = 1.0f;

      liveCount++;

      speed = 2;

      // -1 at the left edge, 1 at the right edge
      float zone = 2.0f * (posX / GameCanvas.screenWidth) - 1.0f;

      // Both offsets point away from the screen centre by the sign of zone, and their x parts are
      // 0 when zone is exactly 0. For a comet on the right half, the first control point lies 100
      // to 200 to the right of the start and 200 to 300 above it, and the last one lies 100 to the
      // right of the end.
      spawnPoint = new Vec2
      ((100 + Engine.randomFloatUpTo(100)) * MathUtil.signum(zone), -200 - Engine.randomFloatUpTo(100));
      targetPoint = new Vec2
      (100 * MathUtil.signum(zone), 0);

      // A negative spin grows more negative in update, so the frames chosen in draw cycle the
      // other way.
      if (zone > 0.0f)
         spin = -1.0f;
   }

   /**
    * Returns true while the comet is alive and false once it is collected. speed works as a
    * countdown: while it is positive the comet stays put and progress rises at twice delta,
    * reaching 1 after 0.5 units. From then on, spin grows in magnitude by 1.5 per unit.
    */
   boolean update(float delta)
   {
      if (speed > 0.0f)
      {
         speed -= delta;

         progress += 2.0f * delta;

         if (progress > 1)
            progress = 1.0f;
      }

      if (progress == 1)
      {
         spinAccel = 1.5f;

         if (spin >= 0)
            spin += spinAccel * delta;
         else
            spin -= spinAccel * delta;
      }

      if (speed > 0.0f)
         return true;

      timer += delta * 1.0f;

      if (timer > 1.0f)
         timer = 1.0f;

      Vec2[] cp = new Vec2[4];

      cp[0] = new Vec2();
      cp[1] = new Vec2();
      cp[2] = new Vec2();
      cp[3] = new Vec2();

      cp[1].x = startPoint.x;
      cp[1].y = startPoint.y;

      cp[2].x = endPoint.x;
      cp[2].y = endPoint.y;

      cp[0].x = spawnPoint.x;
      cp[0].y = spawnPoint.y;

      cp[3].x = targetPoint.x;
      cp[3].y = targetPoint.y;

      cp[0].x = cp[1].x + cp[0].x;
      cp[0].y = cp[1].y + cp[0].y;

      cp[3].x = cp[2].x + cp[3].x;
      cp[3].y = cp[2].y + cp[3].y;

      // Squaring timer eases the motion in; for example, timer 0.5 places the comet at curve
      // parameter 0.25.
      float accel = timer * timer;

      // The control order is start, start plus spawn offset, end plus target offset, end. The path
      // leaves the start bending outward and lands exactly on the end point when timer reaches 1.
      Vec2 newPos = bezier(cp[1], cp[0], cp[3], cp[2], accel);

      posX = newPos.x;
      posY = newPos.y;

      // Spawns a spark with probability delta times 20 per update, for example 0.32 when delta is
      // 0.016. Nothing is spawned when the burst pool returns null.
      if (Engine.nextFloat() < delta * 20)
      {
         StateHolder p = ParticleEffects.bursts.getParticle(1);

         if (p != null)
         {
            float offX = -8 + Engine.randomFloatUpTo(16);
            float offY = -8 + Engine.randomFloatUpTo(16);

            Vec2 sparkVel = new Vec2
            (-32 + Engine.randomFloatUpTo(64) + offX, -32 + Engine.randomFloatUpTo(-32));

            p.offsetX = 0.0f;
            p.setMotion(posX + offX, posY + offY, sparkVel.x, sparkVel.y);

            p.setDuration(2.0f);

            p.gravity = 20.0f;

            float size = 0.5f + Engine.randomFloatUpTo(0.5f);

            p.setScaleRange(8.0f * size, 16.0f * size);
            p.setDrag(3.0f);
            p.setValues(size, 0.0f);
            p.setState(new Rect(0, 0, 32, 32));
         }
      }

      // The comet keeps flying until timer reaches 1. The lines after this give the reward only
      // once, because returning false ends the comet's life.
      if (timer < 1.0f)
         return true;

      // Collected the item
      if (Effects2.current.x == 1073741825)
         BattleScreen.coins++;
      else
         Effects2.addScore(1 * Effects2.scoreMultiplier);

      ParticleEffects.spawnPuffs(posX, posY);

      SoundManager.play(SoundManager.coins);

      // Clamped so that liveCount never goes below zero.
      liveCount--;

      if (liveCount < 0)
         liveCount = 0;

      return false;
   }

   void draw(Graphics2 g)
   {
      // progScale rises linearly from 0 to 1.5 as progress reaches 0.75, then falls to 1.0 at
      // progress 1. With the 0.8 factor and scaleX 1, the drawn size peaks at 1.2 times width and
      // ends at 0.8 times width.
      float progScale;

      if (progress < 0.75f)
         progScale = (progress / 0.75f) * 1.5f;
      else
         progScale = 1.5f - ((progress - 0.75f) * 2.0f);

      progScale *= scaleX * 0.8f;

      // Picks one of 8 frames, offset by 3. For example, spin -0.5 gives -1, which the next step
      // maps to 7.
      int spinStep = (int)(spin * 8.0f + 3) % 8;

      if (spinStep < 0)
         spinStep = (8 + spinStep) % 8;

      Bitmap image = GameLoader2.resourceLoader.getBitmap(9);

      Rect rect = new Rect();

      // Frames sit on a 4-column grid of 51.2-pixel cells, truncated; frame 5 reads the 51 by 51
      // cell at (51, 51).
      rect.left = (int)((spinStep % 4) * 64.0f * 0.8f);
      rect.top = (int)((spinStep / 4) * 64.0f * 0.8f);
      rect.width = 51;
      rect.height = 51;

      //Draw stretched billboard
      g.drawImage(image,

            (int)(posX - (halfWidth * progScale)), (int)(posY - (halfHeight * progScale)),
            (int)(posX + (halfWidth * progScale)), (int)(posY + (halfHeight * progScale)),

            rect.left, rect.top, (rect.left + rect.width), (rect.top + rect.height));
   }
}
