/**
 * A tile in a column: a tiki head or a bonus item, drawn through its Cell. It is linked into its
 * lane's list (prev, next) and, in pieces that span lanes, to its partners. row is its row in the
 * lane and speed its fall speed in rows; x and y are the screen position of its bottom centre.
 * flags: 1 chained to next, 2 chained to prev, 4 linked partner, 8 other partner, 0x400 and 0x800
 * highlighted, 0x8000 settled.
 */
class Bead {
    /**
     * Only beads whose flags share a bit with mask spread a burst to their partners; with the
     * default 0, propagate highlights nothing and stops at the first bead.
     */
    static float cellWidth = 57.6F;    // column width, set per unit
    static float cellHeight = 38.4F;  // row height, set per unit
    static int mask = 0;

    Bead next = null;
    Bead prev = null;
    Bead parent = null;
    Bead child = null;
    Bead linked = null;
    Bead other = null;
    Bead twin = null;
    NoteLane lane = null;
    Rope rope = null;
    int ropeIndex = -1;
    Cell cell;
    Spark attachment = null;
    int attached = 0;
    int active = 0;
    int flags = 0;
    /**
     * Holds the number of the last pass that reached the bead; place and propagate skip a bead
     * already marked with the current pass, so each new pass needs a fresh number.
     */
    int visitedMark = 0;
    int burst = 0;
    float x;
    float y;
    float savedX;
    float row;
    float speed;
    float headOffset;
    float xOffset;
    float hitTimer = 0.0F;
    float life = 0.0F;
    float time = 0.0F;
    float jitter = 0.0F;
    float flash = 0.0F;
    float sortKey;
    float alpha = 1.0F;
    float fadeTo = 1.0F;
    FloatBounds bounds;

    /** A bead showing cell; settled marks it placed (flag 0x8000). */
    Bead(Cell cell, boolean settled) {
        this.cell = cell;
        if (settled) {
            this.flags |= 0x8000;
        }
        // With an all-zero placement the box spans -28.8 to 28.8 across and -38.4 to 0 up: one
        // cell standing on the bottom centre.
        FloatBounds p = cell.placement;
        // The hit box is the tile as Cell draws it at zoom 1, relative to the bottom centre.
        this.bounds = new FloatBounds((p.left - 0.5F) * cellWidth, (p.top - 1.0F) * cellHeight, (p.right + 0.5F) * cellWidth, p.bottom * cellHeight);
    }

    /** A copy of other without its links. */
    Bead(Bead other, boolean settled) {
        this(other.cell, settled);
        // The settled bit comes only from the argument; the other flags are copied. Links, lane
        // and rope stay unset.
        this.flags |= other.flags & ~0x8000;
        this.x = other.x;
        this.y = other.y;
        this.row = other.row;
        this.speed = other.speed;
        this.headOffset = other.headOffset;
        this.xOffset = other.xOffset;
        this.attached = other.attached;
        this.time = other.time;
        // The copy gets a Spark of its own, so advancing one bead's attachment leaves the other's
        // alone.
        this.attachment = other.attachment == null ? null : new Spark(other.attachment);
    }

    Bead copy(boolean settled) {
        return new Bead(this, settled);
    }

    /** Advances the bead's clocks; false once its life has run out. */
    boolean update(float dt) {
        this.time += dt;
        if (this.flash > 0.0F) {
            this.flash = Math.max(0.0F, this.flash - dt);
        }
        if (this.alpha != this.fadeTo) {
            // Moves 4 a second toward fadeTo without overshooting: a fade from 1 to 0 takes 0.25
            // s.
            this.alpha = this.alpha > this.fadeTo ? Math.max(this.fadeTo, this.alpha - 4.0F * dt) : Math.min(this.fadeTo, this.alpha + 4.0F * dt);
        }
        if (this.attachment != null) {
            this.attachment.advance(dt);
        }
        // A life of 0 or less means no limit. A positive life counts down and ends the bead once
        // it reaches 0.
        if (this.life > 0.0F) {
            this.life -= dt;
            return this.life > 0.0F;
        }
        return true;
    }

    /** Unlinks the bead once it has left its lane. */
    void release() {
        this.next = null;
        this.prev = null;
        this.parent = null;
        this.child = null;
        this.linked = null;
        this.other = null;
        this.lane = null;
        this.attachment = null;
    }

    void fade(float target) {
        this.fadeTo = target;
    }

    /** A neighbour is gone: 1 next, 2 prev, 4 linked, 8 other; the matching link flags clear. */
    void setState(int gone) {
        this.flags &= ~gone;
    }

    void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Pushes the bead off its place by fractions of a column and a row. */
    void setPosition(float dx, float dy) {
        this.xOffset += dx * cellWidth;
        this.headOffset += dy * cellHeight;
    }

    Bead root() {
        Bead bead = this;
        // The parent links must not form a cycle, or this loop never ends.
        while (bead.parent != null) {
            bead = bead.parent;
        }
        return bead;
    }

    boolean isResolved() {
        return (this.flags & 0x8000) != 0;
    }

    int length() {
        int count = 0;
        for (Bead bead = this; bead != null; bead = bead.next) {
            count++;
        }
        return count;
    }

    /** Settles the bead unless this pass has visited it already. */
    static boolean place(Bead bead, int pass, short serial, boolean force, boolean detached, boolean settle) {
        // force places a bead again within the same pass. A skipped bead gives false; otherwise
        // only detached gives false.
        if (bead.visitedMark == pass && !force) {
            return false;
        }
        bead.visitedMark = pass;
        if (settle) {
            bead.flags |= 0x8000;
        }
        return !detached;
    }

    /** Spends one of the bead's bursts on the beads linked to it, within Bead.mask. */
    static void propagate(Bead bead, int pass) {
        if (bead == null || bead.visitedMark == pass) {
            return;
        }
        // Marking before recursing stops the walk on cycles through linked and other. A burst is
        // spent even when the mask blocks the spread.
        bead.visitedMark = pass;
        bead.burst--;
        if ((bead.flags & mask) != 0) {
            bead.flags |= 0x400;
            propagate(bead.linked, pass);
            propagate(bead.other, pass);
        }
    }

    void drawBack(Graphics2 g, float x, float y, float scale) {
        this.cell.drawTinted(g, x + this.x, y + this.y, scale, this.cell.fill);
    }

    void drawFront(Graphics2 g, float x, float y, float scale) {
        drawBase(g, x, y, scale);
        drawSparkle(g, x, y, scale);
    }

    void drawBase(Graphics2 g, float x, float y, float scale) {
        this.cell.drawImage(g, x + this.x, y + this.y, scale, this.alpha);
    }

    /** The highlight: an additive pass over the tile while flag 0x400 or 0x800 is set. */
    void drawSparkle(Graphics2 g, float x, float y, float scale) {
        if ((this.flags & 0xC00) != 0) {
            this.cell.drawStretched(g, x + this.x, y + this.y, scale, 0.5F);
        }
    }
}
