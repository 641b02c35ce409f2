// Centralizes particle channels and reusable spawn patterns
public class ParticleEffects extends SlotManager {
    static ParticleSystem sparks;  // Small burst particles
    static ParticleEmitter2 smoke;
    static ParticleSystem bursts;
    static ParticleSystem rings;
    static ParticleSystem trails;  // Ring particles
    static ParticleEmitter glow;  // Floating text labels
    static ParticleSystem debris;
    static ParticleSystem fade;  // Tile fragment particles
    static ParticleSystem glints;

    // Creates every particle channel and registers it with its render slot
    static void initEffects() {
        // Slots 2, 4, 6 and 7 are the only ones bound below; sendToSlot indexes must stay below
        // this count.
        setSlotCount(8);  // Define the render channels

        // Build shared particle systems
        sparks = new ParticleSystem(256, GameLoader2.titleImage, new Rect(0, 0, 37, 34));
        sparks.offset = new Rect(0, 0, 32, 32);
        sparks.layer = 0;
        smoke = new ParticleEmitter2(256, GameLoader2.panelImage, new Rect(0, 0, 32, 32));
        smoke.layer = 0;
        bursts = new ParticleSystem(512, GameLoader2.bodyImage, new Rect(0, 0, 37, 34));
        bursts.offset = new Rect(0, 0, 32, 32);
        rings = new ParticleSystem(64, GameLoader2.bodyImage, new Rect(0, 0, 37, 34));
        rings.offset = new Rect(0, 0, 32, 32);
        debris = new ParticleSystem(256, GameLoader2.bodyImage, new Rect(0, 0, 37, 34));
        debris.offset = new Rect(0, 0, 32, 32);
        trails = new ParticleSystem(256, GameLoader2.bodyImage, new Rect(0, 0, 37, 34));
        trails.offset = new Rect(0, 0, 32, 32);
        glow = new ParticleEmitter(256, GameLoader2.resourceLoader.getFont(1));
        glow.layer = 0;
        // Tile fragments supply their own image and source rectangle per particle, so the channel
        // is built without either.
        fade = new ParticleSystem(512, null, null);
        fade.layer = 0;
        glints = new ParticleSystem(256, GameLoader2.titleImage, new Rect(0, 0, 37, 34));
        glints.offset = new Rect(0, 0, 32, 32);
        glints.layer = 3;

        // Bind each channel to the render slot that should draw it
        sendToSlot(2, sparks);
        sendToSlot(4, glow);
        sendToSlot(4, trails);
        sendToSlot(6, debris);
        sendToSlot(6, fade);
        sendToSlot(6, smoke);
        sendToSlot(7, glints);
        // The glints channel is registered but its slot starts disabled.
        getSlot(7).dirty = false;
        // A zero step runs one update so every channel is initialised before the first frame.
        updateAll(0f);
    }

    // Clears the slots and the particle channels
    static void tickAll() {
        SlotManager.tickAll();

        // fade and glints are not cleared here, so tile fragments and glints survive this call.
        sparks.clear();
        smoke.clear();
        debris.clear();
        bursts.clear();
        rings.clear();
        trails.clear();
        glow.clear();
    }

    static void updateAll(float dt) {
        // Advance every channel
        SlotManager.updateAll(dt);
        sparks.update(dt);
        smoke.update(dt);
        trails.update(dt);
        bursts.update(dt);
        rings.update(dt);
        debris.update(dt);
        glow.updateParticles(dt);
        fade.update(dt);
        glints.update(dt);
    }

    // Spawns particles on an ellipse; all of them share one sprite region.
    static void spawnRing(int count, float x, float y, float radius, float radius2, float minSize, float maxSize, float value1, int color, float alpha) {
        // Interprets color as tile column from bits 0 and 3 and tile row from bits 1-2.
        // Ring sprite region
        Rect region = new Rect((((color & 8) >> 2) + (color & 1)) * 32, ((color & 7) >> 1) * 32, 32, 32);

        // Normalize the ellipse axes
        float dy = 0f;
        // A count of zero makes this step infinite, but the loop below then never runs.
        float angle = (float)Math.PI * 2f / count;
        float f = 0f;
        float xScale;
        float yScale;
        // The larger radius gets scale 1 and the other is scaled down relative to it; equal radii
        // take the else branch with both scales 1.
        if (radius > radius2) {  // Horizontal
            xScale = 1f;
            yScale = radius2 / radius;
        } else {
            yScale = 1f;
            xScale = radius / radius2;
        }

        // Place particles around the ellipse and push them outward and upward
        for (int i = 0; i < count; i++) {  // Spawn loop
            // Ring particles are drawn from the trails channel, not the rings channel.
            StateHolder p = trails.getParticle(1);

            if (p == null) {  // Break on capacity
                break;  // Stop spawning
            }

            // Project the ring loop
            float cos = (float)(Math.cos(f) * xScale);
            float sin = (float)(Math.sin(f) * yScale);
            f += angle;  // Advance angle
            Vec2 direction = new Vec2(cos, sin);
            direction.x *= Math.max(radius, radius2);  // Horizontal span
            direction.y *= Math.max(radius, radius2);  // Vertical span
            p.offsetX = 0f;
            // Every ring particle gets an extra 256 units of upward speed on top of its radial
            // direction.
            p.setMotion(x, y, direction.x, direction.y - 256f);
            p.setDuration(2f);
            p.gravity = 50f;
            p.setScaleRange(minSize, maxSize);
            p.setDrag(alpha);
            p.setValues(value1, dy);
            p.setState(region);
        }
    }

    static void spawnSparks(float x, float y, float scale, float spread) {
        // Launch two horizontally varied particles per spawn cycle
        // Spawn 24 small sparks
        Particle2 p;
        float dx;
        // Twelve passes of two give up to 24 sparks, one thrown right and one thrown left per
        // pass.
        for (int i = 0; i < 12; i++) {
            for (int lr = 0; lr < 2; lr++) {
                // Claim a spark
                p = sparks.getParticle(1);
                if (p == null) {  // Out of sparks
                    // This break only leaves the inner loop; the outer loop keeps asking the empty
                    // pool up to 12 times.
                    break;  // Stop spawning
                }

                float sign = 1f;  // Horizontal sign
                if ((lr & 1) != 0) {
                    // Alternate direction every particle
                    sign = -1f;
                }

                // Randomize spread and fall speed
                dx = sign * (0f + Engine.randomFloatUpTo(20f));

                p.offsetX = Engine.randomFloatUpTo(0.1f);
                // Throw the spark outward and upward
                p.setMotion(x + dx * spread, y, dx * 5f * scale, -Engine.randomFloatUpTo(4f * MathUtil.abs(dx)) * scale);
                // Keep farther sparks alive slightly longer than near sparks
                p.setDuration(1f * (0.3f + 0.7f * MathUtil.abs(dx * 0.05f)));  // Longer far sparks
                p.gravity = 1f;  // Keep sparks floaty
                p.setScaleRange(4f * scale, 16f * scale);  // Randomized size
                p.setDrag(3f);  // Settle after impact
                p.setValues(0.5f, 0f);
            }
        }
    }

    static void spawnBurst(float x, float y, float alpha) {
        // Spawn 24 burst sparks
        Particle2 p;
        float dx;
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 2; j++) {
                // Acquire spark
                p = sparks.getParticle(1);
                if (p == null) {  // Out of sparks
                    break;  // Stop spawning
                }

                float sign = 1f;
                if ((j & 1) != 0) {
                    // Alternate horizontal direction
                    sign = -1f;
                }

                // Randomize horizontal speed
                dx = sign * (0f + Engine.randomFloatUpTo(20f));

                p.offsetX = Engine.randomFloatUpTo(0.1f);
                // Launch from burst center
                p.setMotion(x + dx, y, dx * 5f, -Engine.randomFloatUpTo(4f * MathUtil.abs(dx) + 16f * (20f - MathUtil.abs(dx))));
                // Keep farther sparks alive slightly longer than near sparks
                p.setDuration(1f * (0.3f + 0.7f * MathUtil.abs(dx * 0.05f)));  // Longer far sparks
                p.gravity = 1f;  // Keep sparks floaty
                p.setScaleRange(8f, 16f);  // Large burst
                p.setDrag(3f);  // Settle after impact
                p.setValues(1f, 0f);
            }
        }
    }

    static void spawnPuffs(float x, float y) {
        // Spawn 48 burst sparks
        Particle2 p;
        float dx;
        // Same spark shape as spawnBurst but with 24 passes, giving up to 48 sparks.
        for (int i = 0; i < 24; i++) {
            for (int j = 0; j < 2; j++) {
                // Acquire spark
                p = sparks.getParticle(1);
                if (p == null) {  // Out of sparks
                    break;  // Stop spawning
                }

                float sign = 1f;
                if ((j & 1) != 0) {
                    // Alternate horizontal direction
                    sign = -1f;
                }

                // Randomize horizontal speed
                dx = sign * (0f + Engine.randomFloatUpTo(20f));

                p.offsetX = Engine.randomFloatUpTo(0.1f);
                // Launch from burst center
                p.setMotion(x + dx, y, dx * 5f, -Engine.randomFloatUpTo(4f * MathUtil.abs(dx) + 16f * (20f - MathUtil.abs(dx))));
                // Keep farther sparks alive slightly longer than near sparks
                p.setDuration(1f * (0.3f + 0.7f * MathUtil.abs(dx * 0.05f)));  // Longer far sparks
                p.gravity = 1f;  // Keep sparks floaty
                p.setScaleRange(8f, 16f);  // Large burst
                p.setDrag(3f);  // Settle after impact
                p.setValues(1f, 0f);
            }
        }
    }

    static void spawnTiles(Bitmap image, float x, float y, Rect source, Rect tile, float outward, float fall) {
        // Scatters a tile sprite into a 3x2 grid of fragments
        // Top-left of the source cell
        float sx = x + source.left;
        float sy = y + source.top;

        // Fragment measurements
        final float pieceWidth = tile.width / 3f;  // Destination width
        final float pieceHeight = tile.height / 2f;  // Destination height
        final float sourcePieceWidth = source.width / 3f;
        final float sourcePieceHeight = source.height / 2f;

        for (int row = 0; row < 2; row++) {
            // Emit each broken tile piece
            for (int col = 0; col < 3; col++) {
                // Acquire fade particle
                StateHolder p = fade.getParticle(1);
                if (p == null) {  // No fragments
                    // Only the inner column loop stops; the next row tries the pool again.
                    break;  // Stop spawning
                }

                p.image = image;
                p.state.width = (int)pieceWidth;
                p.state.height = (int)pieceHeight;
                // Select this broken piece
                p.state.left = tile.left + col * p.state.width;
                p.state.top = tile.top + row * p.state.height;

                // Offset of the piece center from the cell center
                final float odx = -source.width * 0.5f + col * sourcePieceWidth
                        + sourcePieceWidth * 0.5f;
                final float ody = -source.height * 0.5f + row * sourcePieceHeight
                        + sourcePieceHeight * 0.5f;
                float dx = 0f;

                if (col == 0) {  // Left column
                    // The middle column keeps dx 0 and only gets the random spread of up to half a
                    // unit either way.
                    dx = -1f;  // Throw leftward
                } else if (col == 2) {  // Right column
                    dx = 1f;  // Throw rightward
                }
                // Throw the piece away from its source cell
                p.setMotion(sx + odx, sy + ody, (dx + (-0.5f + Engine.randomFloatUpTo(1f))) * 50f, -((1f - row) + 1f + (-0.5f + Engine.randomFloatUpTo(1f))) * 100f);
                p.setDuration(1f + Engine.randomFloatUpTo(0.5f));  // Randomized fall
                p.gravity = 100f;
                // Fragments shrink from half the source piece width down to zero over their life.
                p.setScaleRange(sourcePieceWidth * 0.5f, 0f);

                float sz = sourcePieceHeight / sourcePieceWidth;  // Height to width ratio
                p.scale = sz;

                p.setDrag(0f);  // No air resistance
                p.setValues(1f, 0f);
            }
        }
    }

    static void spawnTile(Bitmap image, float x, float y, Rect source, Rect dest, float dx, float dy) {
        StateHolder spawn = fade.getParticle(1);
        if (spawn != null) {
            spawn.offsetY = dx;
            spawn.image = image;
            // The particle keeps a copy of dest, so a later reuse of the particle leaves dest as it
            // is.
            spawn.setState(dest);
            spawn.setMotion(x + source.left, y + source.top, dy * 200f, 0f);
            spawn.setDuration(1f + Engine.randomFloatUpTo(0.5f));  // Randomized fall
            spawn.gravity = 100f;
            spawn.setScaleRange(source.width * 0.5f, source.width * 0.5f);

            float sz = (float)source.height / source.width;  // Height to width ratio
            spawn.scale = sz;
            spawn.setDrag(0f);  // No air resistance
            spawn.setValues(1f, 0f);
        }
    }

    static TextLabel addLabel(String text, float red, float x, float y, float startSize, float endSize, Font2 font) {
        // Returns null when the label pool is full; callers must check.
        TextLabel label = glow.particleAt(1);
        if (label != null) {
            float life = 2f;  // Finite label life
            float minSize = startSize;
            float maxSize = endSize;
            float dx = 0f;
            float dy = -75f;  // Float upward
            float drag = 2f;
            float alpha = 0f;
            // A null font falls back to font 1 from the resource loader.
            if (font == null) {
                font = GameLoader2.resourceLoader.getFont(1);
            }
            label.setMotion(x, y, dx, dy);
            label.setDuration(life);
            label.setScaleRange(minSize, maxSize);  // Shared size range
            label.setDrag(drag);  // Slow float
            label.setValues(red, alpha);
            label.setText(text, font);
            return label;
        }
        return null;
    }

    // Byte-array overload; decodes the text with the platform charset
    static TextLabel addLabelBytes(byte[] text, float red, float green, float x, float y, float width, float lifetime, Font2 font) {
        // The bytes are decoded with the platform default charset, so non-ASCII text may differ
        // between platforms.
        return addLabelAt(new String(text), red, green, x, y, width, lifetime, font);
    }

    // Places a label that does not move and is not pulled by gravity
    static TextLabel addLabelAt(String text, float red, float green, float x, float y, float width, float lifetime, Font2 font) {
        TextLabel label = glow.particleAt(1);
        if (label != null) {
            float life = 2f;  // Finite label life
            float minSize = width;
            // The width and lifetime arguments are used as the start and end size; life is always
            // 2 seconds.
            float maxSize = lifetime;
            float dx = 0f;  // X drift
            float dy = 0f;  // Y drift
            float drag = 0f;  // No drag
            if (font == null) {  // Fallback to the primary font
                font = GameLoader2.resourceLoader.getFont(1);
            }
            label.setMotion(x, y, dx, dy);
            label.setDuration(life);
            label.setScaleRange(minSize, maxSize);  // Shared size range
            label.setDrag(drag);
            label.setValues(red, green);
            label.setText(text, font);
            label.wrapped = true;
            label.gravity = 0f;
            return label;
        }

        return null;
    }

    // Does nothing
    static void ignore(float x, float y) {
    }
}
