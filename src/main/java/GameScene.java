/**
 * Static state shared by every instance; the constructor and enter both reset it, so a new
 * scene or a fresh load starts with no shake, no pause request and no game over.
 */
public class GameScene extends Component2
{
    static boolean sceneStarted = false;
    static boolean wasFlagSet = true;
    static boolean transitionDone = false;
    static float shakeTime = 0.0f;
    static float shakeAmount = 0.0f;
    static boolean gameOver = false;
    static Effects2 world = null;
    static BattleScreen sceneState = null;
    static boolean pendingExit = false;

    GameScene()
    {
        // Builds the BattleScreen that loadWorld installs as world on every later load.
        GridCache.renderAll();
        sceneStarted = false;
        wasFlagSet = true;
        transitionDone = false;
        shakeTime = 0.0f;
        shakeAmount = 0.0f;
        gameOver = false;
        LevelManager.panelShown = false;
        sceneState = new BattleScreen();
    }

    void loadWorld(Unit unit, boolean flag)
    {
        EffectManager.clearPending();
        ParticleEffects.tickAll();
        // The unit's scale is copied into Bead's static cell size before world.load, so code that
        // reads Bead.cellWidth and cellHeight while loading sees this unit's values.
        Bead.cellWidth = unit.scaleX;
        Bead.cellHeight = unit.scaleY;
        // world always refers to the single BattleScreen made in the constructor, so a reload
        // reuses it; flag decides whether it is cleared first.
        world = sceneState;
        if (flag)
        {
            world.clear();
        }
        LevelManager.panelShown = false;
        world.load(unit);
        // Set after load, so the unit's maxHealth is the value in place once loading ends.
        Effects2.health = unit.maxHealth;
    }

    public void enter(EmptyHolder h)
    {
        gameOver = false;
        Comet.liveCount = 0;
        ((FilledRect)GameLoader2.resourceLoader.getSprite(57)).fillAlpha = 0;
        Effects.reset();
        pendingExit = false;
        sceneStarted = false;
        focused = false;
        Engine.buffer.offset.x = 0;
        Engine.buffer.offset.y = 0;
        loadWorld((Unit)h, true);
        transitionDone = false;
        shakeTime = 0.0f;
        shakeAmount = 0.0f;
    }

    public void leave(EmptyHolder h)
    {
    }

    /**
     * millis is in milliseconds; for example, 16 ms gives a step of 0.016 seconds. Nothing advances
     * while focused is set, which also holds after a game over.
     */
    public void update(int millis)
    {
        float f = millis * 0.001f;
        if (focused)
        {
            return;
        }
        if (shakeTime > 0.0f)
        {
            shakeTime -= f;
            // Decay is per call, not per second: an amount of 6 falls to about 2.09 after 10 calls
            // whatever millis is.
            shakeAmount *= 0.9f;
        }
        if (!sceneStarted)
        {
            Effects.update(f);
        }
        // While the results panel is shown, the world still updates and animates, but with a zero
        // step, so nothing moves.
        if (!LevelManager.panelShown)
        {
            world.update(f);
            if (Effects2.current.moving)
            {
                world.step();
            }
            world.animate(f);
        } else
        {
            world.update(0.0f);
            world.animate(0.0f);
        }
        // While Effects2 is busy, the cursor is not updated and any open popup is closed.
        if (!Effects2.isBusy())
        {
            world.updateCursor();
        } else
        if (world.popup != null)
        {
            world.popup.detach();
            world.popup = null;
        }
        if (!Effects2.paused)
        {
            EffectManager.update(f);
            ParticleEffects.updateAll(f);
        } else
        {
            // While paused, only slot 7 keeps advancing.
            SlotManager.updateSlot(f, 7);
        }
    }

    public void draw(Graphics2 g)
    {
        if (Effects2.current.selected)
        {
            SceneNode node1 = GameLoader2.resourceLoader.getSprite(54);
            node1.update(0);
            node1.render(g);
        }
        EffectManager.renderUnder(g, 261f);
        // Engine.menuScreen points at the viewport for the length of its render and is restored
        // afterwards, so code that reads menuScreen during that render sees the viewport.
        SceneNode node = Engine.menuScreen;
        Engine.menuScreen = GameLoader.viewport;
        GameLoader.viewport.render(g);
        Engine.menuScreen = node;
        Cell.cacheFlushed = false;
        world.drawBackground(g);
        EffectManager.render(g);
        world.drawUnits(g);
        Effects2.drawEffects(g);
        SceneNode cursorNode = GameLoader2.resourceLoader.getSprite(42);
        SceneNode node3 = GameLoader2.resourceLoader.getSprite(43);
        SceneNode node4 = GameLoader2.resourceLoader.getSprite(31);
        SceneNode node5 = GameLoader2.resourceLoader.getSprite(56);
        SceneNode node6 = GameLoader2.resourceLoader.getSprite(59);
        SceneNode node7 = GameLoader2.resourceLoader.getSprite(60);
        SceneNode node8 = GameLoader2.resourceLoader.getSprite(61);
        SceneNode node9 = GameLoader2.resourceLoader.getSprite(65);
        // Each attached overlay sprite has bit 0 of its flags cleared before the main menuScreen
        // render. The bit is set again just before the sprite's own render further down, after the
        // foreground and slots 2, 4 and 6. Sprites without a parent are left untouched.
        if (cursorNode.parent != null)
        {
            cursorNode.flags &= -2;
        }
        if (node3.parent != null)
        {
            node3.flags &= -2;
        }
        if (node4.parent != null)
        {
            node4.flags &= -2;
        }
        if (node5.parent != null)
        {
            node5.flags &= -2;
        }
        if (node6.parent != null)
        {
            node6.flags &= -2;
        }
        if (node7.parent != null)
        {
            node7.flags &= -2;
        }
        if (node8.parent != null)
        {
            node8.flags &= -2;
        }
        if (node9.parent != null)
        {
            node9.flags &= -2;
        }
        if (shakeTime > 0.0f)
        {
            float shakeX = -shakeAmount + Engine.randomFloatUpTo(shakeAmount * 2.0f);
            float shakeY = -shakeAmount + Engine.randomFloatUpTo(shakeAmount * 2.0f);
            // The offsets are cast to int, truncating toward zero, and the translate back uses the
            // same ints, so the origin is restored exactly.
            g.translate((int)shakeX, (int)shakeY);
            Engine.menuScreen.render(g);
            g.translate((int)-shakeX, (int)-shakeY);
        } else
        {
            Engine.menuScreen.render(g);
        }
        SlotManager.sendInputToSlot(g, 2);
        world.drawForeground(g);
        SlotManager.sendInputToSlot(g, 4);
        SlotManager.sendInputToSlot(g, 6);
        if (node4.parent != null)
        {
            node4.flags |= 1;
            node4.render(g);
        }
        if (cursorNode.parent != null)
        {
            cursorNode.flags |= 1;
            cursorNode.render(g);
        }
        if (node3.parent != null)
        {
            node3.flags |= 1;
            node3.render(g);
        }
        if (node5.parent != null)
        {
            node5.flags |= 1;
            node5.render(g);
        }
        if (node6.parent != null)
        {
            node6.flags |= 1;
            node6.render(g);
        }
        if (node7.parent != null)
        {
            node7.flags |= 1;
            node7.render(g);
        }
        if (node8.parent != null)
        {
            node8.flags |= 1;
            node8.render(g);
        }
        if (node9.parent != null)
        {
            node9.flags |= 1;
            node9.render(g);
        }
        SlotManager.sendInputToSlot(g, 7);
        world.drawOverlay(g);
    }

    public void onValue(int i)
    {
        // A game over sets focused, after which every value is ignored until enter clears it.
        if (focused)
        {
            return;
        }
        switch (i)
        {
        case 0: // '\0'
            LevelManager.closeResults();
            GameLoader.setStage(0, null);
            return;

        case 16: // '\020'
            // Toggles the sound, then copies the resulting state into GameSettings before saving
            // it.
            SoundManager.setMuted(!SoundManager.isMuted());
            GameSettings.muted = SoundManager.isMuted();
            GameSettings.saveMuteSetting();
            return;

        case 22: // '\026'
            GameLoader2.resourceLoader.getSprite(39).setEnabled(false);
            // Case 23 undoes this step: it re-enables sprite 39 and unpauses both queues, unless
            // pendingExit is set.
            LevelManager.hud.menuButton.itemId = 23;
            GameLoader.backQueue.paused = true;
            GameLoader.frontQueue.paused = true;
            return;

        case 23: // '\027'
            GameLoader2.resourceLoader.getSprite(39).setEnabled(true);
            if (pendingExit)
            {
                world.handleEvent(i);
                return;
            } else
            {
                Effects2.paused = false;
                GameLoader.backQueue.paused = false;
                GameLoader.frontQueue.paused = false;
                return;
            }

        case 24: // '\030'
            LevelManager.hud.menuButton.itemId = 23;
            return;

        case 27: // '\033'
            MathUtil.playFrontTimeline(11);
            sceneStarted = false;
            // Restores the paused value saved by case 31, so a game that was already paused before
            // the menu opened stays paused.
            Effects2.paused = wasFlagSet;
            return;

        case 28: // '\034'
            world.finish();
            GameLoader.setStage(0, null);
            gameOver = true;
            // focused also stops update, so the scene freezes until enter runs again.
            focused = true;
            return;

        case 41: // ')'
            return;

        default:
            // Any value without its own case goes to world.handleEvent, while 41 is swallowed.
            world.handleEvent(i);
            return;

        case 31: // '\037'
            // Opening is refused while either queue or Effects2 is paused or locked, or while
            // timeline 2 or 3 is queued in frontQueue.
            if (!GameLoader.backQueue.paused && !sceneStarted && !Effects2.paused && !Effects2.isLocked() && !GameLoader.frontQueue.contains(GameLoader2.resourceLoader.getTimeline(2)) && !GameLoader.frontQueue.contains(GameLoader2.resourceLoader.getTimeline(3)))
            {
                wasFlagSet = Effects2.paused;
                sceneStarted = true;
                Effects2.paused = true;
                MathUtil.playFrontTimeline(10);
            }
            return;

        case 35: // '#'
            Effects2.skipRequested = true;
            return;

        case 38: // '&'
            SoundManager.play(SoundManager.thud);
            addShake(6F, 0.5F);
            return;

        case 43: // '+'
            LevelManager.panelShown = false;
            // Only a running countdown is touched, and it is cut to 0.01 rather than zero.
            if (Effects2.countdown > 0.0f)
            {
                Effects2.countdown = 0.01f;
            }
            return;
        }
    }

    static void addShake(float intensity, float duration)
    {
        // Each value keeps the larger of old and new on its own. With a shake of 3 for 0.2 s,
        // addShake(6, 0.5) gives 6 for 0.5 s, and a later addShake(2, 1) keeps the amount at 6 but
        // extends the time to 1 s.
        if (duration > shakeTime)
        {
            shakeTime = duration;
        }
        if (intensity > shakeAmount)
        {
            shakeAmount = intensity;
        }
    }
}
