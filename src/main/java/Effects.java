/**
 * The title screen's ambient effects: eight wanderers that roam the screen, wake after a delay and
 * dodge the pointer.
 */
class Effects {
    static Wanderer[] entries = new Wanderer[8];

    /**
     * Must run before update or draw, which otherwise meet null entries. Each call replaces all
     * eight wanderers.
     */
    static void reset() {
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new Wanderer();
            entries[i].area = new Rect(0, 0, 665, 512);
            entries[i].reset(-32.0F, Engine.randomFloatUpTo(512.0F), Engine.randomFloatUpTo(665.0F), Engine.randomFloatUpTo(512.0F));
        }
    }

    static void update(float dt) {
        for (int i = 0; i < entries.length; i++) {
            entries[i].update(dt);
        }
    }

    static void draw(Graphics2 g) {
        for (int i = 0; i < entries.length; i++) {
            entries[i].render(g);
        }
    }
}
