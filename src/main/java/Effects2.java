/**
 * The game-mode base class: the world that GameScene loads, ticks, draws and ends. Its static state
 * is the round's: the unit being played, pause, health (which is also the round's time and drains
 * by one a second), the intro countdown and the score multiplier. Subclasses supply start, reset,
 * update, render, selectAt and checkNext; finish and fail open the results panel. The piece-supply
 * hooks at the end serve the column puzzle mode, which this build does not run.
 */
abstract class Effects2 {
    static Unit current = null;
    static boolean paused = false;
    static boolean frozen = false;
    static boolean running = true;
    static boolean locked = false;
    static boolean noCollide = false;
    static boolean pendingFlag = false;
    static boolean hoverEnabled = true;
    static boolean skipRequested = false;
    static boolean finished = false;
    static float fadeTime = 0.0F;
    static float health = 0.0F;
    static float countdown = 0.0F;
    static float timeScale = 1.0F;
    static int scoreMultiplier = 1;
    SceneNode popup = null;
    Bead pending = null;
    boolean ended = false;

    static void init() {
        running = true;
        hoverEnabled = true;
        scoreMultiplier = 1;
    }

    static boolean isFinished() {
        return finished;
    }

    static boolean isStopped() {
        return paused || finished;
    }

    static boolean isEnabled() {
        return finished;
    }

    static boolean isLocked() {
        return locked;
    }

    static boolean isBusy() {
        return paused;
    }

    /** The end checks wait for the coins still flying to the counter. */
    static boolean canProceed() {
        return fadeTime <= 0.0F && Comet.liveCount == 0;
    }

    static void addScore(int points) {
        // Points are added as given; scoreMultiplier is not applied here.
        GameSettings.addCredits(points);
    }

    /** Draws the bursts channel, which no render slot holds: the sparks of the flying coins. */
    static void drawEffects(Graphics2 g) {
        ParticleEffects.bursts.render(g);
    }

    static void drawAll(Graphics2 g) {
        drawEffects(g);
    }

    /** A glint on the glints channel at (x, y), its size and brightness given by strength. */
    static void spawnGlint(float x, float y, float strength) {
        // When the glints pool has no free particle, the glint is dropped.
        StateHolder p = ParticleEffects.glints.getParticle(1);
        if (p != null) {
            p.offsetX = 0.0F;
            p.offsetY = 0.0F;
            p.gravity = 0.0F;
            p.setMotion(x, y, 0.0F, 0.0F);
            p.setDuration(0.1F);
            // Strength 1 gives size 16.
            p.setScaleRange(16.0F * strength, 16.0F * strength);
            p.setDrag(0.0F);
            p.setValues(strength, 0.0F);
        }
    }

    void clear() {
        // The subclass's reset runs first, while pending and popup are still set.
        reset();
        pending = null;
        popup = null;
    }

    /** Lays out the unit's block types before start reads them. */
    void load(Unit unit) {
        current = unit;
        unit.updateMode(true, unit.x);
        start(unit);
    }

    void start(Unit unit) {
        current = unit;
        paused = false;
        finished = false;
        skipRequested = false;
        fadeTime = 0.0F;
        // Health drains only after these 3 seconds. start leaves health as it is, so a subclass
        // must set it.
        countdown = 3.0F;
        ended = false;
    }

    void reset() {
    }

    void update(float dt) {
    }

    void step() {
        update(0.0F);
    }

    /** Runs the intro countdown, then drains health as the round's time and checks for the end. */
    void animate(float dt) {
        // During the countdown nothing else runs, not even the skip or checkNext. The part of dt
        // past zero is not carried over.
        if (countdown > 0.0F) {
            countdown -= dt;
            return;
        }
        if (!paused && !finished) {
            health -= dt;
            // Reaching 0 does not end the round by itself; checkNext decides.
            if (health < 0.0F) {
                health = 0.0F;
            }
        }
        // A skip is honoured only after the countdown. It ends the round without opening the
        // results panel.
        if (skipRequested) {
            skipRequested = false;
            finished = true;
        }
        // checkNext runs every frame until it first returns true, then not again until start
        // clears ended.
        if (!ended) {
            ended = checkNext();
        }
    }

    boolean checkNext() {
        return false;
    }

    void updateCursor() {
    }

    void selectAt(float x, float y) {
    }

    void handleEvent(int id) {
    }

    void render(Graphics2 g) {
    }

    void drawBackground(Graphics2 g) {
    }

    void drawUnits(Graphics2 g) {
        render(g);
    }

    void drawForeground(Graphics2 g) {
    }

    void drawOverlay(Graphics2 g) {
    }

    /** Ends the round: the results panel opens and timeline 8 shows its frame. */
    void finish() {
        finished = true;
        LevelManager.openResults(62, true);
        MathUtil.playFrontTimeline(8);
    }

    void fail() {
        finished = true;
        LevelManager.openResults(62, false);
        MathUtil.playFrontTimeline(8);
    }

    void flush() {
    }

    void refresh() {
    }

    void finishRun() {
    }

    Bead nextBead() {
        return null;
    }

    Bead pickBead(Cell below) {
        return null;
    }

    Bead nextNote() {
        return null;
    }

    void release(SpriteQueue queue) {
    }

    void onHit(int type, Bead bead) {
    }

    boolean canHit(int type, Bead bead) {
        return false;
    }

    void addCluster(NoteLane lane) {
    }
}
