/*
 * Plays rounds through the game's static state: GameHarness boots once, and each test starts from
 * a fixed seed on stage 2 with GameSettings.minigame, after the game screen settles with no panel
 * shown. Each test pairs await, which runs frames until a matching bead rests in a risen lane,
 * with hit, then compares counters on BattleScreen, Effects2.health or HUD text against values
 * read just before the hit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.Predicate;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a round, played through the game's own classes as GameScene joins them. */
public class RoundRulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.boot();
    }

    @Before
    public void newRound() {
        // Set before setStage so the stage is built from the same seed in every test.
        Engine.seed = 12345;
        GameLoader.setStage(2, GameSettings.minigame);
        assertTrue(GameHarness.until(() -> GameLoader.nextScreen == null && GameLoader.currentScreen == GameLoader.gameScreen && !LevelManager.panelShown, 200));
    }

    static BattleScreen world() {
        return (BattleScreen) GameScene.world;
    }

    /** A bead on a board, its column risen and still, that matches; waits for the waves. */
    static Bead await(Predicate<Bead> wanted) {
        // At most 2400 frames; each pass looks at the front board and then the back board and
        // returns the first match, otherwise one frame is run and the scan repeats.
        for (int i = 0; i < 2400; i++) {
            for (PuzzleBoard board : new PuzzleBoard[] {world().frontBoard, world().backBoard}) {
                for (NoteLane lane = board.head; lane != null; lane = lane.childLane) {
                    for (Bead bead = lane.headNode; bead != null; bead = bead.next) {
                        // A lane counts only when its offset is zero, its velocity is zero and its
                        // upTime is above 0.5, so a bead that is still moving is never returned.
                        if (wanted.test(bead) && lane.topOffset == 0.0F && lane.blockState.velocity == 0.0F && lane.blockState.upTime > 0.5F) return bead;
                    }
                }
            }
            GameHarness.frame();
        }
        throw new AssertionError("no such bead came up");
    }

    static boolean isItem(Bead bead, int rank) {
        return bead.attached == 1 && bead.cell.rank == rank;
    }

    static void hit(Bead bead) {
        // Clicks half a cell above the bead's y, scaled by its lane; with a cellHeight of 40 and a
        // scale of 0.5 the click lands 10 pixels above the bead.
        GameHarness.click((int) bead.x, (int) (bead.y - Bead.cellHeight * 0.5F * bead.lane.scale));
    }

    /** A head with nothing on it, in a column whose bonus sits on top. */
    static boolean plainHead(Bead bead) {
        // A rank below 20480 keeps out the ranks that the item beads in these tests use.
        return bead.attached == 0 && bead.lane.tailNode.attached == 1 && bead.lane.tailNode.attachment == null && bead.cell.rank < 20480;
    }

    @Test
    public void aCoinFliesToTheCounterAndAPlainHeadIsAMiss() {
        assertEquals(GameSettings.minigame, Effects2.current);
        int coins = BattleScreen.coins;
        hit(await(b -> isItem(b, 20480)));
        assertTrue(GameHarness.until(() -> BattleScreen.coins == coins + 1, 100));
        assertArrayEquals(Font2.encode("10"), ((TextElement) GameHarness.tag(55, 354)).textBytes);
        float health = Effects2.health;
        int misses = BattleScreen.failures;
        Bead head = await(RoundRulesTest::plainHead);
        NoteLane lane = head.lane;
        hit(head);
        assertEquals(misses + 1, BattleScreen.failures);
        // A miss takes 5 from health and leaves the lane with no pops left.
        assertEquals(health - 5.0F, Effects2.health, 0.5F);
        assertEquals(0, lane.blockState.popsLeft);
    }

    @Test
    public void targetsClocksAndMarkersScore() {
        int bonuses = BattleScreen.bonuses;
        hit(await(b -> isItem(b, 20481)));
        assertEquals(bonuses + 1, BattleScreen.bonuses);
        GameHarness.frame();
        assertArrayEquals(Font2.encode("5"), ((TextElement) GameHarness.tag(55, 356)).textBytes);
        Bead marked = await(b -> b.attachment != null && b.attachment.index == 2);
        hit(marked);
        assertEquals(bonuses + 2, BattleScreen.bonuses);
        assertEquals(null, marked.attachment);
        Bead clock = await(b -> isItem(b, 20482));
        Effects2.health = 110.0F;
        int repairs = BattleScreen.repairs;
        hit(clock);
        assertEquals(repairs + 1, BattleScreen.repairs);
        assertEquals(Effects2.current.maxHealth, Effects2.health, 0.5F);
    }

    @Test
    public void aMissCostsNoTimeBelowTen() {
        // At 8 health a miss must leave health within 0.3 of where it was, unlike the drop of 5 in
        // the first test.
        Effects2.health = 8.0F;
        Bead head = await(RoundRulesTest::plainHead);
        float health = Effects2.health;
        hit(head);
        assertEquals(health, Effects2.health, 0.3F);
    }

    @Test
    public void theRoundEndsWhenTheTimeIsUp() {
        Effects2.health = 0.5F;
        assertTrue(GameHarness.until(Effects2::isFinished, 40));
        assertSame(LevelManager.hud, LevelManager.activeScene);
        assertSame(GameHarness.tag(59, 367), GameLoader2.resourceLoader.getSprite(62).parent);
    }

    @Test
    public void starsFollowTheAccuracy() {
        // Rows are bonuses, escaped, failures and the expected rank; populate(true) must turn 3,
        // 1, 0 into rank 3 and 1, 2, 1 into rank 1.
        int[][] cases = {{3, 1, 0, 3}, {1, 0, 1, 2}, {1, 2, 1, 1}};
        for (int[] c : cases) {
            BattleScreen.bonuses = c[0];
            BattleScreen.escaped = c[1];
            BattleScreen.failures = c[2];
            LevelManager.hud.populate(true);
            assertEquals(c[3], LevelManager.hud.rank);
        }
    }
}
