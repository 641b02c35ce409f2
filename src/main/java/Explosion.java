/**
 * Blast effect chained through next: update spawns a smoke burst on its first step and advances
 * progress, returning true while running and false once progress passes 1, after handing WaveRider
 * objects to SlotManager slot 6. render draws a sprite that swells then shrinks while fading out
 * with progress.
 */
class Explosion {
    float posX;
    float posY;
    float size;
    float speed;
    float progress;
    Explosion next = null;

    Explosion() {
        progress = 0.0f;
        speed = 0.0f;
    }
    
    // Advances the blast; emits smoke on the first step and spawns wave objects when it ends.
    boolean update(float dt) {
        // progress is 0 only until an update adds to it, so the burst fires once; a dt of 0 leaves
        // it at 0 and repeats the burst.
        if (progress == 0) {
            float s = 8 * 3 * size + 1;
            float hs = s * .5f;
            // Asks for about size + 1 particles, so size 1 asks for 2, and stops early when
            // getParticle returns null.
            for (int i = 0; i < size + 1; i++) {
                Particle2 p = ParticleEffects.smoke.getParticle(1);
                if (p == null) {
                    break;
                }
            Engine.randomFloatUpTo(3.0f);
            p.setMotion(posX + Engine.randomFloatUpTo(s) - hs, posY + Engine.randomFloatUpTo(s) - hs, 0.0f, 0.0f);
            p.setDuration(0.75f);
            p.gravity = -10.0f;
            p.setScaleRange(hs, s);
            p.setDrag(3.0f);
            p.setValues(1, 0.5f);
        }
        }
        // Grows by 4 per unit of dt, so the blast lasts 0.25 dt units in all.
        progress = progress + (dt * 4.0f);
        if (progress > 1.0f) {
            SlotManager.routeToSlot(new WaveRider(posX, posY, 200.0f, 0.0f), 6, true);
            SlotManager.routeToSlot(new WaveRider(posX, posY, 150.0f, 0.0f), 6, true);
            // Adds one rider per whole step below size, so size 1.5 loops twice for four riders in
            // total.
            for (int i = 0; i < size; i++) {
                SlotManager.routeToSlot(new WaveRider(posX, posY, 150.0f, 0.0f), 6, true);
            }
            return false;
        }
        return true;
    }

    void render(Graphics2 g) {
        Bitmap bitmap = GameLoader2.resourceLoader.getBitmap(27);
        float f = progress;
        // f peaks at 0.5 mid-blast, so the scale factor a runs from 1 up to 2 and back to 1.
        if (f > 0.5f) {
            f = 1.0f - f;
        }
        float a = 1.0f + (f * 2.0f);
        float halfW = bitmap.width * 0.5f * a * (0.5f + (size * 0.5f));
        float halfH = bitmap.height * 0.5f * a * (0.5f + (size * 0.5f));
        g.setMode(3,0);
        g.setAlpha(1 - progress);
        g.drawImage(bitmap, (int) (posX - halfW), (int)(posY - halfH), (int)(posX + halfW), (int) (posY + halfH), 0, 0, bitmap.width, bitmap.height);
        g.setAlpha(255);
        g.setMode(0, 0);
    }
}
