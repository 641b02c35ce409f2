/**
 * Keeps a lane of Bead nodes as a doubly linked list, ordered from the lowest row at headNode to
 * the highest at tailNode, and runs their per-frame falling physics. update takes chains spawned
 * by the feed onto the front of the list. It drops each node until it rests one row above its
 * predecessor, positions and sways it, then unlinks nodes whose own update or hit timer ends them
 * and reports them to owner.target. While the lane is full, stress builds, and at 10 every node is
 * removed with notifications and update returns false. insertNode, removeNode, hitNode, nodeAt and
 * resolveCollisions edit or query the same list and keep headNode, tailNode and nodeCount in step.
 */
class NoteLane {
    /**
     * Static and shared by every lane; a lane is full at this many nodes, and the load threshold
     * is capacity >> 2 (3 for 12).
     */
    static int capacity = 12;

    boolean visible;
    boolean running;
    float leftOffset = 0.0f;
    float topOffset = 0.0f;
    float bottomOffset = 0.0f;
    /**
     * Lowest row the head node may rest on; update resets it to 0 and may raise it to
     * feed.spawnTimer.
     */
    float pendingShift;
    float originX = 0.0f;
    float originY = 0.0f;

    float scale = 1.0f;
    /**
     * Added to each node's fall speed per unit of dt, so speed grows steadily while a node falls.
     */
    float damping = 0.5f;
    int nodeCount = 0;
    Bead headNode = null;
    Bead tailNode = null;
    Rope owner = null;
    NoteLane parentLane = null;
    NoteLane childLane = null;
    float laneWidth;
    float laneHeight;
    /**
     * Exponential average of the node count above capacity/4; it scales the sideways sway.
     */
    float smoothedLoad = 0.0f;
    float phase = 0.0f;
    float phaseStep = 0.0f;
    /**
     * Ranges from 0 to 10, rising while the lane is full; at 10 the lane explodes.
     */
    float stress = 0.0f;
    BlockState blockState = null;
    LaneListener listener = null;
    BeatLane feed = null;
    boolean muted = false;

    // ── static references ─────────────────────────────────────────
    static Bead picked = null;
    /**
     * Static pick state shared by every lane and reset together by clearPick.
     */
    static Bead pairFirst = null;
    static Bead pairSecond = null;
    static NoteLane pickedLane = null;
    static Rope pickedRope = null;

    void clearHook() {}

    // ── clearPick ────────────────────────────────────────────────
    // Resets every static reference.
    static void clearPick() {
        picked = pairFirst = pairSecond = null;
        pickedLane = null;
        pickedRope = null;
    }

    // ── constructor ───────────────────────────────────────────────
    NoteLane() {
        visible = true;
        running = true;
        laneWidth = 72.0f;
        laneHeight = 36.0f;
        // Each lane starts its sway at a random angle up to 2π.
        phase = Engine.randomFloatUpTo(6.2831855f);
    }

    // ── clearNodes ────────────────────────────────────────────────
    // Destroys every node of the list and releases the listener and feed.
    void clearNodes() {
        while (headNode != null) {
            // The successor is read before release so the walk does not go through the released
            // node's links.
            Bead next = headNode.next;
            headNode.release();
            headNode = next;
        }
        tailNode = null;
        nodeCount = 0;
        setListener(null);
        setFeed(null);
        blockState = null;
    }

    // ── update ────────────────────────────────────────────────────
    // Updates the position, physics and state of every node.
    // Returns false if stress >= 10 (lane destroyed).
    // Parameters:
    //   dt     — time delta
    //   forward — if false, neither feed nor listener is updated
    boolean update(float dt, boolean forward) {
        // While Effects2.frozen is set, the feed and listener are skipped, nodes do not move, and
        // update returns before stress changes.
        if (Effects2.frozen) forward = false;
        pendingShift = 0.0f;
        if (forward) {
            // ── feed: spawns new nodes ────────────────────────────
            if (feed != null) {
                feed.originX = originX;
                // The feed sits above this lane's origin, offset by its own gap.
                feed.originY = originY + feed.gap;

                // Kept from before tick so a switch from active to inactive during this tick can
                // be detected.
                boolean prevActive = feed.active;
                if (feed.tick(dt)) {
                    // tick returned true: the track's chain is added at the front
                    Bead n = feed.currentTrack.headNode;
                    Bead last = null;
                    while (n != null) {
                        n.lane = this;
                        last = n;
                        n = n.next;
                    }
                    // The chain is put in front of the existing nodes, becoming the new bottom of
                    // the lane.
                    last.next = headNode;
                    if (headNode != null) headNode.prev = last;
                    else tailNode = last;
                    headNode = feed.currentTrack.headNode;
                    nodeCount += feed.currentTrack.nodeCount;
                    // clear the track
                    NoteLane track = feed.currentTrack;
                    // The track is emptied so the spliced nodes belong to this lane alone.
                    feed.currentTrack.tailNode = null;
                    track.headNode = null;
                    feed.currentTrack.nodeCount = 0;
                } else if (feed.spawnTimer < feed.currentTrack.nodeCount) {
                    // Only on the tick where the feed becomes inactive does it get the owner's
                    // next note.
                    if (prevActive && !feed.active)
                        feed.attachNextNote(owner.target.nextNote());
                    // Raises the head's floor while the feed is still spawning; e.g. spawnTimer
                    // 1.5 keeps the head at row 1.5 or above.
                    pendingShift = feed.spawnTimer;
                }
            }
            if (listener != null) listener.update(dt);
        }

        // ── compute the current load ──────────────────────────────
        float load = 0.0f;
        if (nodeCount > (capacity >> 2))   // capacity/4 threshold
            load = (float)(nodeCount - (capacity >> 2)) * 1.0f;
        // Starting from 0 with load 4, smoothedLoad is 0.4 after one update and approaches 4 over
        // later ones.
        smoothedLoad = smoothedLoad * 0.9f + load * 0.1f;

        // ── sway speed ────────────────────────────────────────────
        float speedUp = capacity - nodeCount * 0.25f;
        if (speedUp < 0.0f) speedUp = 0.0f;
        phase += speedUp * 0.005f;
        float wave = MathUtil.cos(phase);

        // ── update the nodes ──────────────────────────────────────
        Bead prev = null;
        Bead node = headNode;
        Bead lastFired = null;
        while (node != null) {
            // The head rests on pendingShift, and every other node rests one row above its
            // predecessor.
            float limit = pendingShift;   // pendingShift if there is no prev
            float lowerSpeed = 0.0f;
            if (prev != null) {
                lowerSpeed = prev.speed;
                limit = prev.row + 1.0f; // limit = prev.row + 1
            }
            // ── detect a collision with the node below / the lower limit
            boolean clearedClimb = false;
            // A landing counts as an impact only if the node starts above its limit and its
            // predecessor is at rest (or it is the head).
            if (node.row > limit) {
                if (prev != null) {
                    if (prev.speed == 0.0f) clearedClimb = true;
                } else {
                    clearedClimb = true; // no prev: always
                }
            }
            // ── physics ───────────────────────────────────────────
            if (!Effects2.frozen) {
                node.speed += damping * dt;
                // E.g. damping 0.5 and dt 1/60 add about 0.0083 to speed, and the row then drops
                // by speed × 1, since dt × 60 is 1.
                node.row -= node.speed * dt * 60.0f;
            }
            // ── catch / clamp ─────────────────────────────────────
            if (node.row < limit) {
                node.row = limit;
                if (clearedClimb) {
                    SoundManager.play(SoundManager.wood);
                    // sparks only if the last node hit is not prev
                    if (!muted && (lastFired == null || lastFired != prev)) {
                        ParticleEffects.spawnSparks(
                                node.x + node.xOffset,
                                originY - limit * Bead.cellHeight + node.headOffset
                                        + node.cell.placement.bottom * Bead.cellHeight * 1.5f,
                                1.0f, 1.0f);
                    }
                    lastFired = node;
                }
                node.speed = lowerSpeed;
            }

            // ── propagate to the following linked nodes ───────────
            for (Bead p = node; p != null;) {
                // Nodes with flag bit 1 set and no linked node push their successor up to at least
                // one row above them and give it their speed; this dereferences p.next, so such a
                // flagged node must have a successor.
                if (p.linked != null || (p.flags & 1) == 0) break;
                if (p.next.row < p.row + 1.0f) {
                    p.next.row = p.row + 1.0f;
                    p.next.speed = p.speed;
                }
                p = p.next;
            }

            // ── recompute the position ────────────────────────────
            node.x = originX + scale * node.xOffset;
            node.y = originY - scale * (
                    node.row * Bead.cellHeight - node.headOffset);

            // ── sway lateral ──────────────────────────────────────
            float swayT = node.row / (float) capacity;
            if (swayT > 1.0f) swayT = 1.0f;
            node.x += scale * (swayT * swayT * wave * smoothedLoad);

            // ── shake when the lane is full ───────────────────────
            if (nodeCount >= capacity) {
                float shake = stress / 10.0f;
                if (shake > 0.0f) {
                    node.x += (-1.0f + Engine.randomFloatUpTo(2.0f)) * 5.0f * shake;
                    node.y += (-1.0f + Engine.randomFloatUpTo(2.0f)) * 5.0f * shake;
                }
            }

            // ── update the node's content ─────────────────────────
            boolean curAlive = node.update(dt);
            // ── hit timer ─────────────────────────────────────────
            if (curAlive && node.hitTimer > 0.0f) {
                node.hitTimer -= dt;
                if (node.hitTimer <= 0.0f) {
                    // The comet is spawned unless Effects2.current.x equals the constant tested
                    // here.
                    if (Effects2.current.x != 1073741825) {
                        Entity comet = new Comet(
                                node.x, node.y - 15.0f, 74.0f, 510.0f, 32.0f, 32.0f);
                        comet.speed = 0.25f;
                        SlotManager.routeToSlot(comet, 6, true);
                    }
                    node.cell.release();
                    LevelManager.effects.flush();
                    // The timer is set back to 1 here, so the hitTimer <= 0 test below skips onHit
                    // for nodes ended this way.
                    node.hitTimer = 1.0f;
                    node.setState(15);
                    node.setSpeed(0.0f);
                    curAlive = false; // the node is destroyed below
                }
            }
            // ── detect a hit and destroy ──────────────────────────
            if (!curAlive) {
                // Only active nodes whose cell is focused report to the owner's target.
                if (node.active != 0 && node.cell.isFocused()) {
                    if (node.active != 0 && node.hitTimer <= 0.0f) {
                        owner.target.onHit(node.cell.rank, node);
                    }
                    // The local flag is the inverse of target.canHit: when the target accepts the
                    // hit, the rope segment at the node's index is added as a cluster; otherwise,
                    // or with no owner or target, the rope tries to step.
                    boolean canHit = true;
                    if (owner != null && owner.target != null)
                        canHit = !owner.target.canHit(node.cell.rank, node);

                    if (canHit && node.rope != null)
                        node.rope.tryStep(node.ropeIndex);
                    else if (node.rope != null) {
                        NoteLane seg = node.rope.laneAt(node.ropeIndex);
                        owner.target.addCluster(seg);
                    }
                }
                // ── destroy the node ───────────────────────────────
                if (prev != null) {
                    prev.next = node.next;
                    if (node.next != null) node.next.prev = prev;
                    else tailNode = prev;
                    node.release();
                    node = prev.next;
                } else {
                    headNode = node.next;
                    if (headNode != null) headNode.prev = null;
                    else tailNode = null;
                    node.release();
                    node = headNode;
                }
                nodeCount--;
                continue; // do not advance prev
            }
            prev = node;
            node = node.next;
        }

        if (Effects2.frozen) return true;

        // ── stress ────────────────────────────────────────────────
        if (!muted) {
            // Below capacity, stress falls by 2 per unit of dt; when full, it rises by 1; both are
            // clamped to 0..10. So a full lane explodes after 10 units, and recovering from 10 to
            // 0 takes 5.
            if (nodeCount < capacity) {
                stress -= 2.0f * dt;
                if (stress < 0.0f) stress = 0.0f;
            } else {
                stress += dt;
                if (stress > 10.0f) stress = 10.0f;
            }
        } else {
            stress = 0.0f;
        }
        // Effects2.isLocked holds stress just under the limit, so the lane cannot explode while it
        // is set.
        if (stress >= 10.0f && Effects2.isLocked()) stress = 9.9f;

        // ── final explosion if stress >= 10 ───────────────────────
        if (stress >= 10.0f) {
            float spread = 1.0f;
            // nodeCount is read before any removal, so spread falls evenly from 1 toward 0; e.g. 4
            // nodes get spread 1, 0.75, 0.5, 0.25. With no nodes the division yields infinity, but
            // the loop does not run.
            float spreadStep = 1.0f / nodeCount;
            node = headNode;
            while (node != null) {
                node.setPosition(
                        spread * 0.5f,
                        wave * (1.0f - spread));
                // Each node is removed with neighbour notifications, then released, and headNode
                // is read again because removal moves it.
                removeNode(node, true);
                node.release();
                node = headNode;
                spread -= spreadStep;
            }
        }
        // Returns false only after the explosion above.
        return stress < 10.0f;
    }

    // ── hitNode ───────────────────────────────────────────────────
    // Finds the node at screen coordinates, walking from the last one.
    Bead hitNode(float x, float y) {
        // Walks from the highest node, so where bounds overlap the top-most node wins; the bounds
        // are scaled about the node's position.
        Bead node = tailNode; // last node
        while(node != null){
            float left   = node.x + node.bounds.left   * scale;
            float top    = node.y + node.bounds.top    * scale;
            float right  = node.x + node.bounds.right  * scale;
            float bottom = node.y + node.bounds.bottom * scale;
            // A negative x turns the horizontal test off, so only the vertical band is matched.
            if (y >= top && y <= bottom) {
                // X check if x >= 0
                if (x >= 0.0f) {
                    if (x >= left && x <= right) return node;
                } else {
                    // x < 0: no X filter, by Y only
                    return node;
                }
            }
            node = node.prev;
        }
        return null;
    }
    // ── nodeAt ────────────────────────────────────────────────────
    // Finds the node at row coordinates (no screen coordinates).
    // Walks from the last one: looks for row <= targetRow < row+1
    Bead nodeAt(float row) {
        Bead node = tailNode; // last node
        while (node != null) {
            // Rows are half-open: row 2.5 matches a node at 2.0, because 2.0 <= 2.5 < 3.0.
            if (row >= node.row && row < node.row + 1.0f)
                return node;
            node = node.prev;
        }
        return null;
    }

    // ── insertNode ────────────────────────────────────────────────
    // Inserts a chain in consecutive rows starting at row.
    // Looks for a free gap in the list; if there is none, it places it
    // after the last node that blocks it.
    void insertNode(Bead node, float row, float speed, boolean relative) {
        // Counts the chain by its next links and finds its last node; the chain is measured from
        // node onward.
        int count = 1; // count of the chain
        Bead last = node;
        while (last.next != null) {
            count++;
            last = last.next;
        }
        // ── look for a free slot ──────────────────────────────────
        float needed = count;
        float prevRow = 0.0f;
        Bead after    = null;
        if (headNode != null) {
            Bead ahead = headNode;
            while (ahead != null) {
                float aheadRow = ahead.row;
                // Stops when the requested row lies above the previous node's top and the whole
                // chain fits below the node ahead.
                if (row > prevRow && row + needed <= aheadRow) break;
                // gap between nodes
                if (row + needed <= aheadRow) {
                    // If the chain fits under ahead but starts at or below the previous top, it is
                    // moved up to that top when the gap is wide enough. E.g. nodes at rows 0 and 4
                    // with a 2-node chain at 0.5 give row 1, after the row-0 node.
                    if (aheadRow - prevRow >= needed) { row = prevRow; break; }
                }
                // prevRow is the top of the last node passed, which is where a chain could rest on
                // it.
                prevRow = ahead.row + 1.0f;
                after   = ahead;
                ahead   = ahead.next;
            }
        }
        // If the search ran past every node without finding room, the chain goes on top of the
        // last one at half its speed; e.g. a single node at row 0 and a request at row 0 give row
        // 1.
        if (prevRow > row) {
            row = prevRow;
            if (after != null) speed = after.speed * 0.5f;
        }

        // ── insert the chain ──────────────────────────────────────
        Bead n = node;
        while(n !=null){
            n.lane = this;
            // Non-relative chains take consecutive rows from row; relative ones keep their own
            // spacing, offset by row.
            if (!relative) { n.row = row; row += 1.0f; }
            else           { n.row += row; }
            n.speed = speed;
            n = n.next;
        }
        // ── fit into the list ─────────────────────────────────────
        if (after != null) {
            if (after.next != null) {
                Bead afterNext = after.next;
                node.prev  = after;
                after.next = node;
                last.next  = afterNext;
                afterNext.prev = last;
            } else {
                after.next = node;
                node.prev  = after;
                tailNode   = last;
            }
        } else if (headNode != null) {
            last.next      = headNode;
            headNode.prev  = last;
            headNode       = node;
        } else {
            headNode = node;
            tailNode = last;
        }
        nodeCount += count;
    }
    // ── removeNode ────────────────────────────────────────────────
    // Takes a node out of the doubly linked list.
    // If notify=true, notifies prev/next/parent/child with setState.
    boolean removeNode(Bead node, boolean notify) {
        // The list is searched first, so a node that is not in this lane is left untouched and
        // false is returned.
        Bead n = headNode;
        while (n != null) {
            if (n == node) {
                if (node.prev != null) {
                    // Notification codes: the previous node gets 1, the next 2, the parent 8 and
                    // the child 4. The removed node is unlinked but not released; the caller does
                    // that.
                    if (notify) node.prev.setState(1);
                    node.prev.next = node.next;
                } else {
                    headNode = node.next;
                }
                if (node.next != null) {
                    if (notify) node.next.setState(2);
                    node.next.prev = node.prev;
                } else {
                    tailNode = node.prev;
                }
                if (notify) {
                    if (node.parent != null) node.parent.setState(8);
                    if (node.child  != null) node.child.setState(4);
                }
                node.prev = null;
                node.next = null;
                nodeCount--;
                return true;
            }
            n = n.next;
        }
        return false;
    }

    // ── setListener ───────────────────────────────────────────────
    void setListener(LaneListener listener) {
            this.listener = listener;
            // Sets the back-link so the listener refers to this lane; passing null only clears
            // this lane's field.
            if (this.listener != null) this.listener.lane = this;
    }

    // ── setFeed ───────────────────────────────────────────────────
    void setFeed(BeatLane feed) {
        this.feed = feed;
        if (this.feed != null) this.feed.head = this;
    }

    /**
     * Lines up vertical parent–child chains on their root's row, for nodes with flag bit 2 or 3
     * set. The top of each chain is found through parent links, then every child down the chain is
     * set to the root's row and speed and its y is recomputed. Following nodes that then overlap
     * are pushed up one row at a time. Returns true only if a chain member's row changed; the
     * predecessor correction below does not count.
     */
    boolean resolveCollisions() {
        boolean collided = false;
        Bead node = headNode;
        while (node != null) {
            if ((node.flags & 0xC) != 0) {
                Bead root = node.root();
                float rootRow = root.row;

                Bead cur = node;
                // go up to the root of the vertical chain
                while (cur.parent != null) cur = cur.parent;

                // go down correcting rows
                while (cur != null) {
                    if (rootRow != cur.row) {
                        collided = true;
                        cur.row = rootRow;
                        cur.y = originY - scale * (
                                cur.row * Bead.cellHeight - cur.headOffset);
                        cur.speed = root.speed;
                        // push the following nodes that were left overlapping
                        Bead nb = cur.next;
                        float expectedRow = rootRow + 1.0f;
                        // E.g. rootRow 3 moves a next node at 3.5 to 4 and one at 4.2 to 5, and
                        // stops at a node already at 6.
                        while (nb != null && nb.row < expectedRow) {
                            nb.row = expectedRow;
                            nb.speed = cur.speed;
                            expectedRow += 1.0f;
                            nb.y = originY - scale * (
                                    nb.row * Bead.cellHeight - nb.headOffset);
                            nb = nb.next;
                        }
                    }
                    cur = cur.child;
                }

                // ── prev must not be more than one row below ──────────
                if ((node.flags & 2) != 0) {
                    Bead prev = node.prev;
                    if (prev.row < node.row - 1.0f) {
                        prev.row = node.row - 1.0f;
                        prev.speed = node.speed;
                        prev.y = originY - scale * (
                                prev.row * Bead.cellHeight - prev.headOffset);
                    }
                }
            }
            node = node.next;
        }
        return collided;
    }

}
