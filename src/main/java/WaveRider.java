/**
 * Moves an entity that starts with negative velocityY and random sideways speed and is pulled
 * toward positive y against drag. Its phase cycles through a 32-frame sheet, and it emits smoke
 * more often the faster it goes. update returns false once the entity leaves the bounds, and true
 * otherwise.
 */
public class WaveRider extends Entity
{
    float velocityX;
    float velocityY;
    float phase;
    float lastSpawnTime;

    WaveRider(float x, float y, float v, float a)
    {
        super(x, y, a);
        this.velocityX = (Engine.randomFloatUpTo(v) - v * 0.5f) * 2.0f;
        this.velocityY = -(Engine.randomFloatUpTo(v) + v);
        this.phase = Engine.randomFloatUpTo(32f);
        this.lastSpawnTime = 0.0f;
    }

    @Override
    boolean update(float t)
    {
        velocityX -= 0.05f * velocityX * t * 3.0f;
        // The constant term gives 600 units per second squared toward positive y, and drag of 0.15
        // per second caps velocityY near 4000, where the bracket becomes zero.
        velocityY -= (0.05f * velocityY - 200f) * t * 3.0f;
        posX += velocityX * t;
        posY += velocityY * t;
        if (posY > 700f || posX < -100f || posX > 900f)
        {
            return false;
        }
        timer += t;
        // Speed squared over 1000: a speed of 100 gives 10, so both the animation and the smoke
        // quicken with speed.
        float _t = (velocityX * velocityX + velocityY * velocityY) * 0.001f;
        phase += t * _t;
        if (phase > 32f)
        {
            phase = 0.0f;
        }
        if ((timer - lastSpawnTime) * _t > 0.25f + Engine.randomFloatUpTo(0.5f))
        {
            lastSpawnTime = timer;
            Particle2 p = ParticleEffects.smoke.getParticle(1);
            if (p != null)
            {
                Engine.randomFloatUpTo(3f);
                p.setMotion(posX, posY, 0f, -1f);
                p.setDuration(0.75f);
                p.gravity = -10f;
                p.setScaleRange(4f, 28f);
                p.setDrag(3f);
                p.progress = 0.7f;
                p.setValues(1f, 0.25f);
            }
        }
        return true;
    }

    @Override
    void draw(Graphics2 g)
    {
        // phase picks a 32-pixel frame from rows of eight: phase 10.7 gives frame 10, column 2 and
        // row 1, so sx is 64 and sy is 32.
        int sx = (int)phase % 8 * 32;
        int sy = (int)phase / 8 * 32;
        g.setMode(3, 0);
        g.drawImage(GameLoader2.buttonImage, (int)(posX - 10f), (int)(posY - 10f), (int)(posX + 10f), (int)(posY + 10f), sx, sy, sx + 32, sy + 32);
        g.setMode(0, 0);
    }
}
