// Sets up and switches the game's UI scenes.
public class LevelManager {
    static BoostSprite[] stars = new BoostSprite[3];
    static GameOverScreen hud = null;
    static ClonedSprite leftPanel = null;
    static ClonedSprite rightPanel = null;
    static FlashEffect title = null;
    static boolean panelShown = false;
    static OrbitingSprite[] leftBalls = null;
    static OrbitingSprite[] rightBalls = null;
    static Effects2 effects;
    static int difficulty = 1;
    /**
     * Scene opened by openResults and finished by closeResults; null until openResults runs.
     */
    static EmptyNode activeScene = null;

    /**
     * Wraps nodes of the loaded sprite trees in effect objects; it needs the resource loader's
     * sprites in place, and it is what sets the hud that openResults uses.
     */
    static void initUi() {
        stars[0] = new BoostSprite(GameLoader2.resourceLoader.getSpriteSubVariant(59, 368, 370));
        stars[1] = new BoostSprite(GameLoader2.resourceLoader.getSpriteSubVariant(59, 368, 372));
        stars[2] = new BoostSprite(GameLoader2.resourceLoader.getSpriteSubVariant(59, 368, 374));
        hud = new GameOverScreen(GameLoader2.resourceLoader.getSprite(62));
        SceneNode temp = GameLoader2.resourceLoader.getSprite(36);
        // Swaps in the parent of the first TextElement found depth-first; if sprite 36 holds none,
        // ClonedSprite receives null.
        temp = findTextParent(temp);
        leftPanel = new ClonedSprite(temp);
        temp = GameLoader2.resourceLoader.getSprite(37);
        temp = findTextParent(temp);
        rightPanel = new ClonedSprite(temp);
        // The constructor appends the node under the given sprite, so it stays in the scene tree
        // though the reference is dropped; ShimmerNode below does the same.
        new EqualizerNode(GameLoader2.resourceLoader.getSpriteVariant(55, 352));
        new FlashEffect(GameLoader2.resourceLoader.getSpriteVariant(61, 378).firstChild, 1.0f, 1.125f, 0.0f, null);
        new FlashEffect(GameLoader2.resourceLoader.getSprite(258).firstChild, 1.0f, 1.125f, 0.0f, null);
        new FlashEffect(GameLoader2.resourceLoader.getSpriteVariant(56, 359), 1.0f, 1.125f, 0.0f, null);
        new FlashEffect(GameLoader2.resourceLoader.getSpriteVariant(56, 361), 1.0f, 1.125f, 0.0f, null);
        new FlashEffect(GameLoader2.resourceLoader.getSpriteVariant(56, 365), 1.0f, 1.125f, 0.0f, null);
        SceneNode container = GameLoader2.resourceLoader.getSprite(46);
        int count = 0;
        // countDescendants counts every node below the container, so the array is at least as long
        // as the number of qualifying children and spare slots stay null.
        leftBalls = new OrbitingSprite[container.countDescendants()];
        for (SceneNode child = container.firstChild; child != null; child = child.nextSibling) {
            // Only children that have children of their own get an OrbitingSprite.
            if (child.firstChild != null) {
                leftBalls[count++] = new OrbitingSprite(child, -10.0f, 10.0f);
            }
        }
        container = GameLoader2.resourceLoader.getSprite(47);
        count = 0;
        rightBalls = new OrbitingSprite[container.countDescendants()];
        for (SceneNode child = container.firstChild; child != null; child = child.nextSibling) {
            if (child.firstChild != null) {
                rightBalls[count++] = new OrbitingSprite(child, -10.0f, 10.0f);
            }
        }
        for (SceneNode child = GameLoader2.resourceLoader.getSprite(49).firstChild; child != null; child = child.nextSibling) {
            new ShimmerNode(child);
        }
        for (SceneNode child = GameLoader2.resourceLoader.getSprite(52).firstChild; child != null; child = child.nextSibling) {
            new ShimmerNode(child);
        }
        title = new FlashEffect(GameLoader2.resourceLoader.getSprite(43), 1.0f, 1.125f, 0.0f, null);
        new FlashEffect(GameLoader2.resourceLoader.getSprite(548), 1.0f, 1.125f, 0.0f, null);
        new FlashEffect(GameLoader2.resourceLoader.getSprite(550), 1.0f, 1.125f, 0.0f, null);

        // Slots 0 to 4 are used directly, so each container needs at least five children that have
        // children, or a null slot is hit.
        leftBalls[0].setOrbit(-50.0f, -50.0f, 0.21f);
        leftBalls[1].setOrbit(80.0f, 80.0f, 0.24f);
        leftBalls[2].setOrbit(-40.0f, -40.0f, 0.22f);
        leftBalls[3].setOrbit(-40.0f, -40.0f, 0.25f);
        leftBalls[4].setOrbit(70.0f, 70.0f, 0.23f);
        for (int i = 0; i < 5; i++) {
            // Moves the start back by 5 and fixes the range at 10, giving a band from 5 below to 5
            // above the start setOrbit left.
            leftBalls[i].startAngle = leftBalls[i].startAngle - 5.0f;
            leftBalls[i].angleRange = 10.0f;
        }
        rightBalls[0].setOrbit(-50.0f, -50.0f, 0.21f);
        rightBalls[1].setOrbit(80.0f, 80.0f, 0.24f);
        rightBalls[2].setOrbit(-40.0f, -40.0f, 0.22f);
        rightBalls[3].setOrbit(30.0f, 30.0f, 0.25f);
        rightBalls[4].setOrbit(70.0f, 70.0f, 0.23f);
        for (int i = 0; i < 5; i++) {
            rightBalls[i].startAngle = rightBalls[i].startAngle - 5.0f;
            rightBalls[i].angleRange = 10.0f;
        }
    }

    // Shows the given scene centred in layout 31, replacing its current children.
    static void showPanel(int id) {
        // A null sprite leaves the layout emptied with no panel in it.
        SceneNode sceneNode = GameLoader2.resourceLoader.getSprite(id);
        LayoutNode layout = (LayoutNode) GameLoader2.resourceLoader.getSprite(31);
        layout.scale = 1.0f;
        layout.update(0);
        layout.initialized = 0;
        // detach goes through removeChild, which unlinks the first child on each pass and destroys
        // any child with flag 4 set.
        while (layout.firstChild != null) {
            layout.firstChild.detach();
        }
        if (sceneNode != null) {
            // Centres the panel in the layout, so layout width 640 and panel width 400 give left
            // 120.
            sceneNode.area.left = (int) ((layout.area.width - sceneNode.area.width) * 0.5f);
            sceneNode.area.top = (int) ((layout.area.height - sceneNode.area.height) * 0.5f);
            // A panel whose parent is some other node is not moved, because insertFirst returns
            // false for it.
            layout.insertFirst(sceneNode);
        }
        // Left at scale 0 with a fresh update, ready to animate in; panelShown is true for any
        // non-negative id.
        layout.scale = 0.0f;
        layout.update(0);
        panelShown = id >= 0;
    }

    /**
     * Searches depth-first, a node before its children, and returns the parent of the first
     * TextElement; a parentless TextElement root gives null, as does a tree without one.
     */
    static SceneNode findTextParent(SceneNode root) {
        if (root instanceof TextElement) {
            return root.parent;
        }
        SceneNode node = root.firstChild;
        while (node != null) {
            SceneNode found = findTextParent(node);
            if (found != null) {
                return found;
            }
            node = node.nextSibling;
        }
        return null;
    }

    static void openResults(int sceneId, boolean enabled) {
        // These detaches come first because appendChild returns false, moving nothing, for a node
        // that still has a different parent.
        GameLoader2.resourceLoader.getSprite(64).detach();
        GameLoader2.resourceLoader.getSprite(62).detach();
        GameLoader2.resourceLoader.getSprite(65).detach();
        activeScene = null;
        sceneId = 62;
        // hud is set only by initUi; before that activeScene stays null and nothing below runs.
        activeScene = hud;
        GameLoader2.resourceLoader.getSprite(65).detach();
        if (activeScene != null) {
            // Sprite 62 goes under sub-variant 367 of sprite 59, then sprite 64 is appended to the
            // results scene before it is activated.
            GameLoader2.resourceLoader.getSpriteVariant(59, 367).appendChild(GameLoader2.resourceLoader.getSprite(sceneId));
            SceneNode node = GameLoader2.resourceLoader.getSprite(64);
            activeScene.appendChild(node);
            activeScene.activate(enabled);
        }
    }

    static void closeResults() {
        // Does nothing unless openResults has set a scene.
        if (activeScene != null) {
            // Passes a fixed step of 60000 so animations jump to their end state before deactivate.
            activeScene.update(60000);
            activeScene.deactivate();
        }
    }
}
