// Holds small persisted preferences and shared gameplay counters.
class GameSettings {
    static boolean muted = false;
    static int credits;
    static Unit minigame;
    static int level;

    static String defaultName() {
        return "Guest";
    }

    // Resets the settings and builds the minigame unit.
    static void startMinigame() {
        // Goes through loadMuteSetting, so starting the minigame also resets credits to 500 and
        // level to 1.
        loadMuteSetting();
        minigame = new Unit("Minigame 1", 150994944, 1073741825, 65536, 6, 6, 57.600002f, 38.4f);
        TextLayout textAnimator = new TextLayout();
        textAnimator.lineLimit = 5;
        textAnimator.setGlyphCount(1);
        textAnimator.setText(10, "mgpsobvref", "");
        minigame.selected = true;
        minigame.speed = 10;
        minigame.maxHealth = 120.0f;
        minigame.dead = true;
        minigame.timer = 0.008333334f;
        minigame.setOwner(textAnimator);
    }

    // Adds credits, clamped to 0..999999.
    static void addCredits(int amount) {
        // 999990 plus 20 is held at 999999, and a deduction below zero leaves 0.
        credits += amount;
        if (credits < 0) {
            credits = 0;
        } else if (credits > 999999) {
            credits = 999999;
        }
    }

    /**
     * Besides reading the mute cookie, resets credits and level to their starting values.
     */
    static boolean loadMuteSetting() {
        credits = 500;
        level = 1;
        muted = false;
        if (GameLoader.cookies != null) {
            String value = GameLoader.cookies.getValue("mute");
            if (value != null) {
                try {
                    // Any integer other than 0 mutes; a value that does not parse is ignored and
                    // leaves muted false.
                    if (Integer.valueOf(value).intValue() == 0) {
                        muted = false;
                    } else {
                        muted = true;
                    }
                } catch (Exception e) {
                }
            }
        }
        // Runs whether or not cookies exist, so the sound manager ends up matching the muted flag.
        SoundManager.setMuted(muted);
        return true;
    }

    static boolean saveMuteSetting() {
        if (GameLoader.cookies != null) {
            if (muted) {
                GameLoader.cookies.putValue("mute", "1");
            } else {
                GameLoader.cookies.putValue("mute", "0");
            }
            // Called after putValue so the stored cookie carries the new value; without cookies
            // nothing is saved yet true is still returned.
            GameLoader.cookies.writeCookie();
        }
        return true;
    }
}
