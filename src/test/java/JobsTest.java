/*
 * Drives the game as a player would, booting it once after deleting the cookie file and returning
 * to the title screen before each test. Tests click sprites and tagged nodes at their centres and
 * run 50 ms frames until conditions hold, covering the title, the sound toggle, round start, hard
 * speed, the in-game menu and pause, and the results panel. Since the boot is shared, each test
 * starts from the state the last one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs a player does, through Main under the page's stub, clicking as the mouse would. */
public class JobsTest {
    static SceneNode sprite(int id) {
        return GameLoader2.resourceLoader.getSprite(id);
    }

    /** The swinging heads of the title (sprite 46) as they draw now. */
    static int[] heads() {
        // Drawing sprite 46 alone on a fresh surface gives a snapshot to compare across frames.
        Graphics2 g = new Graphics2(800, 600);
        sprite(46).render(g);
        return g.pixels;
    }

    @BeforeClass
    public static void boot() throws Exception {
        new File(System.getProperty("cookie.file")).delete();
        GameHarness.boot();
    }

    @Before
    public void onTheTitle() {
        // setStage(0, null) is called only when an earlier test left another screen showing.
        if (GameLoader.currentScreen != GameLoader.titleScreen) {
            GameLoader.setStage(0, null);
        }
        // Waits up to 100 frames for the title to be current with no next screen pending.
        assertTrue(GameHarness.until(() -> GameLoader.nextScreen == null && GameLoader.currentScreen == GameLoader.titleScreen, 100));
        GameHarness.frames(3);
    }

    static void play(SceneNode button) {
        GameHarness.click(button);
        assertTrue(GameHarness.until(() -> GameLoader.nextScreen == null && GameLoader.currentScreen == GameLoader.gameScreen, 100));
    }

    @Test
    public void titleScreenShowsItsMenuAndDecorations() {
        assertSame(Engine.menuScreen, sprite(73).parent);
        assertSame(Engine.menuScreen, sprite(46).parent);
        int[] heads = heads();
        // The test expects (400, 330) to lie over the play button, sprite 548, whose scale grows
        // while hovered.
        GameHarness.move(400, 330);
        GameHarness.frames(5);
        assertTrue(((LayoutNode) sprite(548)).scale > 1.0F);
        assertFalse(Arrays.equals(heads, heads()));
    }

    @Test
    public void soundToggleFollowsAndIsSavedInTheCookie() {
        // The toggle starts from whatever state earlier tests left, and the second click restores
        // it.
        boolean muted = SoundManager.isMuted();
        GameHarness.click(sprite(72));
        assertEquals(!muted, SoundManager.isMuted());
        assertSame(GameLoader2.resourceLoader.getRegion(muted ? 42 : 43), ((ImageNode) GameHarness.tag(72, 547)).sourceRect);
        // A fresh CookieManager reads the saved cookie, so the click itself must have written it.
        assertEquals(muted ? "0" : "1", new CookieManager(GameHarness.main, "TS2tt").getValue("mute"));
        GameHarness.click(sprite(72));
        assertEquals(muted, SoundManager.isMuted());
    }

    @Test
    public void playShowsTheIntroThenTheRoundRuns() {
        play(sprite(548));
        assertTrue(LevelManager.panelShown && sprite(53).parent == sprite(31));
        assertTrue(GameHarness.until(() -> !LevelManager.panelShown, 100));
        assertEquals(1, LevelManager.difficulty);
        float health = Effects2.health;
        assertTrue(GameHarness.until(() -> ((BattleScreen) GameScene.world).frontBoard.head.blockState.active, 100));
        GameHarness.frames(20);
        // Twenty frames of 50 ms are one second of game time, in which health should fall by about
        // 1.
        assertEquals(health - 1.0F, Effects2.health, 0.2F);
        assertSame(GameLoader.viewport, sprite(55).parent);
    }

    /**
     * The round's progress ten frames after the intro, and the least time a front column ran in one
     * of those frames: a column runs one frame's step, or three while its bounce ends early.
     */
    static float[] tenFramesIn(SceneNode button) {
        play(button);
        assertTrue(GameHarness.until(() -> !LevelManager.panelShown, 100));
        PuzzleBoard board = ((BattleScreen) GameScene.world).frontBoard;
        float step = Float.MAX_VALUE;
        float[] left = new float[board.count];
        for (int frame = 0; frame < 10; frame++) {
            // Each column's delay plus upTime before the frame, minus the same sum after it, is
            // the time it ran; 2.00 down to 1.95 is 0.05.
            for (int i = 0; i < board.count; i++) left[i] = board.laneAt(i).blockState.delay + board.laneAt(i).blockState.upTime;
            GameHarness.frame();
            for (int i = 0; i < board.count; i++) {
                float ran = left[i] - board.laneAt(i).blockState.delay - board.laneAt(i).blockState.upTime;
                // Columns that did not move are skipped, so the least step comes only from columns
                // that ran.
                if (ran > 0.001F) step = Math.min(step, ran);
            }
        }
        return new float[] {BattleScreen.progress, step};
    }

    @Test
    public void hardRunsFurtherThanPlay() {
        float[] play = tenFramesIn(sprite(548));
        // The title is restored by hand, since @Before runs only once per test.
        onTheTitle();
        float[] hard = tenFramesIn(sprite(550));
        // Hard must get further and have a least step more than 1.5 times play's.
        assertTrue(hard[0] > play[0] && hard[1] > play[1] * 1.5F);
    }

    @Test
    public void menuOpensClosesAndQuitsAndPausePausesTheRound() {
        play(sprite(548));
        assertTrue(GameHarness.until(() -> !LevelManager.panelShown, 100));
        GameHarness.frames(5);
        GameHarness.click(GameHarness.tag(56, 359));
        // Opening the menu clears bit 2 of sprite 39's flags; choosing tag 379 sets it again.
        assertFalse((sprite(39).flags & 2) != 0);
        assertEquals(23, LevelManager.hud.menuButton.itemId);
        assertTrue((GameHarness.tag(61, 378).flags & 2) != 0);
        GameHarness.click(GameHarness.tag(61, 379));
        assertTrue((sprite(39).flags & 2) != 0 && !GameLoader.backQueue.paused);
        GameHarness.click(GameHarness.tag(39, 600));
        assertTrue(Effects2.paused && sprite(58).parent == Engine.menuScreen);
        float health = Effects2.health;
        GameHarness.frames(20);
        // The delta of zero demands that health not change at all while paused.
        assertEquals(health, Effects2.health, 0.0F);
        GameHarness.click(GameHarness.tag(58, 601));
        assertFalse(Effects2.paused);
        assertTrue(GameHarness.until(() -> sprite(58).parent == null, 10));
        GameHarness.click(GameHarness.tag(56, 359));
        GameHarness.click(GameHarness.tag(61, 381));
        assertTrue(GameHarness.until(() -> GameLoader.currentScreen == GameLoader.titleScreen, 100));
    }

    @Test
    public void theRoundEndsInTheResultsAndClickingThereGoesBackToTheTitle() {
        play(sprite(548));
        assertTrue(GameHarness.until(() -> !LevelManager.panelShown, 100));
        // Clicking tag 361 of the HUD ends the round within the click's frames.
        GameHarness.click(GameHarness.tag(56, 361));
        assertTrue(Effects2.isFinished());
        assertSame(GameHarness.tag(59, 367), sprite(62).parent);
        assertSame(Engine.menuScreen, sprite(59).parent);
        // Only the first 10 bytes are compared, the length of "Game Over!".
        assertEquals("Game Over!", new String(((TextElement) GameHarness.tag(60, 377)).textBytes, 0, 10));
        int stars = LevelManager.hud.rank;
        // The HUD's stage must reach the rank read at the end of the round within 200 frames.
        assertTrue(GameHarness.until(() -> LevelManager.hud.stage == stars, 200));
        GameHarness.click(sprite(64));
        assertTrue(GameHarness.until(() -> GameLoader.nextScreen == null && GameLoader.currentScreen == GameLoader.titleScreen, 100));
        play(sprite(548));
        assertFalse(Effects2.isFinished());
        // Playing again must start afresh: not finished, and health within 1 of the maximum.
        assertEquals(Effects2.current.maxHealth, Effects2.health, 1.0F);
    }
}
