/**
 * Boots the game and then drives it each frame through static state. waitUntilDone polls a
 * background loader while mirroring its progress on the loading screen, then builds the event
 * router, two timer queues, the viewport, the cookie store and both screens, and queues the title
 * screen. update routes a pending click to the menu and then to the viewport and advances both
 * queues. Once the fade reports finished and a screen is queued, update flushes everything and
 * swaps screens before fading in. paint assumes update has already installed a current screen.
 */
public class GameLoader implements Renderable, ValueCallback {
    static GameCanvas applet = null;

    /**
     * Receives the router's events once waitUntilDone sets it as the router target.
     */
    static TimerQueue frontQueue = null;

    static TimerQueue backQueue = null;

    static SceneNode viewport = null;
    static EventRouter eventRouter = null;

    static CookieManager cookies = null;

    static String buyUrl = null;

    static GameStateHandler titleScreen = null;

    static GameScene gameScreen = null;

    /**
     * The screen left at the last swap. currentScreen is the one updated and drawn, and nextScreen
     * is the one waiting for the fade to finish.
     */
    static Component2 previousScreen = null;

    static Component2 currentScreen = null;

    static Component2 nextScreen = null;

    /**
     * Passed to the next screen's enter call when that screen is swapped in.
     */
    static EmptyHolder transition = null;

    private static int stage = 0;

    static boolean ready = true;

    public GameLoader(GameCanvas applet) {
        // Clears every static so that a new loader starts without the previous session's objects.
        cookies = null;
        buyUrl = null;
        titleScreen = null;
        gameScreen = null;
        previousScreen = null;
        currentScreen = null;
        nextScreen = null;
        transition = null;
        GameLoader.applet = applet;
        frontQueue = null;
        backQueue = null;
        eventRouter = null;
        GameLoader.resetState();
    }

    static void resetState() {
    }

    public void waitUntilDone() throws InterruptedException {
        MathUtil.reset();

        buyUrl = applet.getParameter("buyURL");
        SoundManager.loadSounds();
        GameLoader2.start(applet);
        int currentStatus = GameLoader2.getState();
        // Poll the loader until it reports state 250 or stops with state 0.
        while (currentStatus != 250) {
            GameCanvas.frameCount++;
            Thread.sleep(50L);
            // Once the loader reports ready, its images are copied to the loading screen on every
            // tick.
            if (GameLoader2.ready) {
                GameCanvas.loadingScreen.logo = GameLoader2.logoImage;
                GameCanvas.loadingScreen.promo = GameLoader2.flagImage;
                GameCanvas.loadingScreen.thumb = GameLoader2.thirdPartyLogo;
            }
            int status = GameLoader2.getState();
            // State 0 leaves the loop at once, skipping further progress updates.
            if (status == 0) {
                break;
            }
            GameCanvas.loadingScreen.progress = GameLoader2.getProgress();
            // Status text is set only when the state changes, not on every 50 ms tick.
            if (status != currentStatus) {
                currentStatus = status;
                if (currentStatus == 4) {
                    GameCanvas.loadingScreen.setStatus("Loading Sounds...", true);
                } else if (currentStatus == 1) {
                    GameCanvas.loadingScreen.setStatus(applet.getStatusText(), true);
                } else if (currentStatus == 2) {
                    GameCanvas.loadingScreen.setStatus("Decompressing...", true);
                } else if (currentStatus == 3) {
                    GameCanvas.loadingScreen.setStatus("Unpacking...", true);
                } else if (currentStatus == -2) {
                    // State -2 shows the error and aborts, while the loop goes on polling.
                    GameCanvas.loadingScreen.showError();
                    GameCanvas.abort();
                    System.err.flush();
                }
            }
        }
        GameCanvas.loadingScreen.stopLoading();
        // Built first because both queues are given it.
        eventRouter = new EventRouter(GameLoader2.resourceLoader);
        eventRouter.setCallback(this);
        frontQueue = new TimerQueue(eventRouter);
        backQueue = new TimerQueue(eventRouter);
        viewport = new SceneNode(new Rect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight));
        backQueue.clock = viewport;
        eventRouter.setTarget(frontQueue);
        // Cookie store named "TS2tt", read once at startup.
        cookies = new CookieManager(applet, "TS2tt");
        cookies.readCookie();
        previousScreen = null;
        LevelManager.initUi();
        GameSettings.startMinigame();
        Effects2.init();
        GridCache.reset();
        EffectManager.reset();
        Cell.flush();
        titleScreen = new GameStateHandler();
        gameScreen = new GameScene();
        ParticleEffects.initEffects();
        PlatformStub.isSupported();
        // Queues the title screen. With no current screen no fade-out starts, so update swaps it
        // in as soon as MathUtil.isFinished is true.
        setStage(0, null);
    }

    public void update(int delta, boolean redraw) {
        Engine.nextInt();
        Engine.buffer.poll();
        // Bit 0 of the flags marks a pending click. The menu tests it first, and clearing the bit
        // with &= -2 keeps the viewport from handling the same click.
        if ((Engine.buffer.flags & 1) != 0) {
            int hit = Engine.menuScreen.tryCollect(Engine.buffer.mousePos, eventRouter);
            if (hit >= 0) {
                SoundManager.play(SoundManager.click);
                Engine.buffer.flags &= -2;
            }
        }
        if ((Engine.buffer.flags & 1) != 0) {
            int hit = viewport.tryCollect(Engine.buffer.mousePos, eventRouter);
            if (hit >= 0) {
                SoundManager.play(SoundManager.click);
                Engine.buffer.flags &= -2;
            }
        }
        frontQueue.advance(delta);
        backQueue.advance(delta);
        MathUtil.tick(delta);
        // The swap needs both a finished fade and a queued screen. Old tasks and nodes are
        // flushed, the old screen is left, the router callback is pointed at the new screen, and
        // the new screen is entered before the fade-in starts.
        if (MathUtil.isFinished() && nextScreen != null) {
            flushScreens();
            if (currentScreen != null) {
                currentScreen.leave(null);
            }
            previousScreen = currentScreen;
            currentScreen = nextScreen;
            nextScreen = null;
            eventRouter.setCallback(currentScreen);
            System.gc();
            currentScreen.enter(transition);
            MathUtil.startFade(true);
        }

        ImageNode soundIcon = (ImageNode) GameLoader2.resourceLoader.getSpriteVariant(72, 547);
        TextElement soundLabel = (TextElement) GameLoader2.resourceLoader.getSpriteSubVariant(56, 365, 366);
        // Refreshed every frame so that the sound control follows GameSettings.muted.
        if (GameSettings.muted) {
            soundIcon.sourceRect = GameLoader2.resourceLoader.getRegion(43);
            soundLabel.setText(GameLoader2.resourceLoader.getBytes(162));
        }
        else {
            soundIcon.sourceRect = GameLoader2.resourceLoader.getRegion(42);
            soundLabel.setText(GameLoader2.resourceLoader.getBytes(161));
        }

        // When the icon is attached, sprite 72 is detached and appended again under the menu
        // screen.
        if (soundIcon.parent != null) {
            SceneNode sceneNode = GameLoader2.resourceLoader.getSprite(72);
            sceneNode.detach();
            Engine.menuScreen.appendChild(sceneNode);
        }
        Engine.menuScreen.update(delta);
        viewport.update(delta);
        if (currentScreen != null) {
            currentScreen.update(delta);
        }
    }

    public void paint(Graphics2 graphics) {
        // The screen draws on layer 0 and the fade draws over it on layer 2.
        graphics.setMode(0, 0);
        graphics.setLayer(0);
        currentScreen.draw(graphics);
        graphics.setLayer(2);
        MathUtil.drawFade(graphics);
    }

    public void paintOverlay(Graphics2 graphics) {
    }

    public void dispose() {
        GameLoader2.clearThirdPartyLogo();
        frontQueue = null;
        eventRouter = null;
    }

    @Override
    public void onValue(int value) {
    }

    public static void setStage(int value, EmptyHolder transition) {
        // Stage 0 queues the title screen and stage 2 the game screen; any other value clears
        // nextScreen, so no swap happens.
        stage = value;
        switch (stage) {
            case 0:
                nextScreen = titleScreen;
                break;
            case 2:
                nextScreen = gameScreen;
                break;
            default:
                nextScreen = null;
        }
        GameLoader.transition = transition;
        // A fade-out starts only when a screen is already showing.
        if (currentScreen != null) {
            MathUtil.startFade(false);
        }
    }

    public static void flushScreens() {
        if (frontQueue != null) {
            // Cancels tasks until both lists are empty, advances the queue by 0 so that no time
            // passes, then detaches every node under its root.
            while (frontQueue.firstTask != null) {
                frontQueue.cancel(frontQueue.firstTask.item);
            }
            while (frontQueue.secondTask != null) {
                frontQueue.cancel(frontQueue.secondTask.item);
            }
            frontQueue.advance(0);
            while (Engine.menuScreen.firstChild != null) {
                Engine.menuScreen.firstChild.detach();
            }
        }
        if (backQueue != null) {
            while (backQueue.firstTask != null) {
                backQueue.cancel(backQueue.firstTask.item);
            }
            while (backQueue.secondTask != null) {
                backQueue.cancel(backQueue.secondTask.item);
            }
            backQueue.advance(0);
            while (viewport.firstChild != null) {
                viewport.firstChild.detach();
            }
        }
        frontQueue.paused = false;
        backQueue.paused = false;
    }
}
