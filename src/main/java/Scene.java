/**
 * The results panel's base: GameOverTimer's star reveal under the panel's own hooks. Opening the
 * scene (activate) runs populate, which reveals rank stars; each frame's update runs advance.
 * The labels are looked up by tag in the panel (sprite 62); the menu button is the HUD's (56/359).
 */
class Scene extends GameOverTimer {
    int[] scores = new int[2];
    int rank = 1;
    boolean finished = false;
    SceneNode titleLabel;
    SceneNode scoreNode;
    SceneNode targetNode;
    SceneNode bonusNode;
    SceneNode menuButton;

    Scene(SceneNode root) {
        super(root);
        titleLabel = GameLoader2.resourceLoader.getSpriteVariant(62, 380);
        scoreNode = GameLoader2.resourceLoader.getSpriteVariant(62, 395);
        targetNode = GameLoader2.resourceLoader.getSpriteVariant(62, 398);
        bonusNode = GameLoader2.resourceLoader.getSpriteVariant(62, 401);
        menuButton = GameLoader2.resourceLoader.getSpriteVariant(56, 359);
    }

    /**
     * The frame step goes through advance, so overriding advance changes every frame.
     */
    void update(int millis) {
        advance(millis);
    }

    void advance(int millis) {
        // The timer runs in seconds: a 50 ms frame adds 0.05 before the base update sees it.
        timer += millis * 0.001F;
        super.update(millis);
    }

    void activate(boolean enabled) {
        // Cleared on each opening, before populate, so a reopened panel starts unfinished.
        finished = false;
        populate(enabled);
    }

    /** Opens the panel: the score and bonus rows show the scores, rank stars are revealed. */
    void populate(boolean enabled) {
        ((TextElement) scoreNode.firstChild).setText(MathUtil.formatNumber(scores[0]));
        ((TextElement) bonusNode.firstChild).setText(MathUtil.formatNumber(scores[1]));
        super.activate(enabled);
        // Runs after super.activate, so whatever that left in stageCount is replaced by the rank.
        stageCount = rank;
    }
}
