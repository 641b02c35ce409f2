/*
 * Tree of rectangular UI nodes linked through parent, firstChild and nextSibling, where each area
 * is relative to its parent. update walks the tree top-down turning those offsets into absolute
 * screenPos values, which render and isNear then read. render draws each node and its children
 * with alpha multiplied down the tree through the static globalAlpha. The hit tests descend with
 * the point shifted into each node's local space; flag 1 gates drawing and hits, flag 2 input,
 * flag 4 makes removal destroy the node, and flag 8 excludes it from hits.
 */
import java.awt.Point;
import java.awt.Rectangle;

public class SceneNode {
    static Bitmap hoverNode = null;
    static Bitmap pressNode = null;
    static Rect lastArea = null;
    static Rect rootArea = null;
    static boolean hasTarget = false;
    private static int poolCount = 0;
    private static int poolSize = 0;
    private static int[] pool = null;
    public static int globalAlpha = 256;
    Point hitRadius = null;
    Rect area = null;
    Point screenPos = null;
    Rect clipArea = null;
    SceneNode parent = null;
    SceneNode firstChild = null;
    SceneNode nextSibling = null;
    short itemId = -1;
    short consumable = 0;
    short flags = 0;
    short tag = 0;
    short cooldown = 0;
    int alpha = 256;

    /**
     * hasTarget and lastArea are left as they are; the pool restarts with 8 empty slots.
     */
    static void reset() {
        hoverNode = null;
        pressNode = null;
        rootArea = null;
        poolSize = 8;
        poolCount = 0;
        pool = new int[poolSize];
        globalAlpha = 256;
    }

    /**
     * The Rect is stored as passed, not copied, so changes to it move or resize the node; flags 3
     * makes a new node drawn and enabled, and hitRadius starts at the area's full size.
     */
    SceneNode(Rect area) {
        this.area = area;
        hitRadius = new Point(area.width, area.height);
        screenPos = new Point();
        clipArea = null;
        parent = null;
        firstChild = null;
        nextSibling = null;
        itemId = -1;
        flags = 3;
        tag = 0;
    }

    /**
     * Prepends in constant time; a child already under this node returns true without moving, and
     * one under another node returns false unchanged.
     */
    boolean insertFirst(SceneNode child) {
        if (child.parent != null) {
            return child.parent == this;
        }
        child.nextSibling = firstChild;
        firstChild = child;
        child.parent = this;
        return true;
    }

    /**
     * Walks to the end of the sibling list; a child already here is first removed, which runs
     * destroy on it when flag 4 is set, and is then re-added last.
     */
    boolean appendChild(SceneNode child) {
        if (child.parent != null) {
            if (child.parent != this) {
                return false;
            }
            removeChild(child);
        }
        child.nextSibling = null;
        if (firstChild != null) {
            SceneNode node = firstChild;
            while (node.nextSibling != null) {
                node = node.nextSibling;
            }
            node.nextSibling = child;
        } else {
            firstChild = child;
        }
        child.parent = this;
        return true;
    }

    /**
     * Returns false when the node is not a direct child; otherwise it is unlinked and its parent
     * and sibling links are cleared.
     */
    boolean removeChild(SceneNode child) {
        SceneNode node = firstChild;
        SceneNode prev = null;
        while (node != null) {
            if (node == child) {
                if (prev != null) {
                    prev.nextSibling = child.nextSibling;
                } else {
                    firstChild = child.nextSibling;
                }
                child.parent = null;
                child.nextSibling = null;
                if ((child.flags & 4) != 0) {
                    child.destroy();
                }
                return true;
            }
            prev = node;
            node = node.nextSibling;
        }
        return false;
    }

    /**
     * Only recurses through the subtree and leaves the links intact, which is why reading
     * nextSibling after each call still works.
     */
    void destroy() {
        SceneNode node = firstChild;
        while (node != null) {
            node.destroy();
            node = node.nextSibling;
        }
    }

    boolean detach() {
        if (parent != null) {
            return parent.removeChild(this);
        }
        return false;
    }

    /**
     * Each node refreshes its own screenPos before recursing, so every child reads a parent
     * position already updated this pass.
     */
    void update(int dt) {
        if (cooldown > 0) {
            cooldown -= dt;
        }
        // Only parentless nodes look up Engine.buffer.focusTag, and once an enabled match is found
        // the static hasTarget stays true; reset does not clear it.
        if (parent == null && !hasTarget) {
            SceneNode target = findByTag(Engine.buffer.focusTag);
            if (target != null && (target.flags & 2) != 0) {
                hasTarget = true;
            }
        }
        if (parent != null) {
            screenPos.x = parent.screenPos.x + area.left;
            screenPos.y = parent.screenPos.y + area.top;
        } else {
            screenPos.x = area.left;
            screenPos.y = area.top;
        }
        SceneNode child = firstChild;
        while (child != null) {
            child.update(dt);
            child = child.nextSibling;
        }
    }

    void renderSelf(Graphics2 g) {
    }

    void render(Graphics2 g) {
        if ((flags & 1) != 0) {
            int savedAlpha = globalAlpha;
            // 256 is opaque: a node at 128 under the full root draws at 256 * 128 >> 8 = 128, and
            // a child of it at 128 draws at 64.
            globalAlpha = (globalAlpha * alpha) >> 8;
            g.setAlpha(globalAlpha);
            Rectangle clipRect = null;
            if (clipArea != null) {
                // The previous clip is kept so it can be restored after the children, leaving
                // siblings unclipped by this node.
                clipRect = g.getClip();
                g.setClip(clipArea.left + screenPos.x, clipArea.top + screenPos.y, clipArea.width, clipArea.height);
            }
            // A fully transparent node skips its own drawing but still visits its children, which
            // also end up at 0.
            if (globalAlpha > 0) {
                renderSelf(g);
            }
            SceneNode child = firstChild;
            while (child != null) {
                child.render(g);
                child = child.nextSibling;
            }
            if (clipRect != null) {
                g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
            }
            // Restored so the next sibling starts again from the parent's alpha.
            globalAlpha = savedAlpha;
            g.setAlpha(globalAlpha);
        }
    }

    /**
     * Ids from 28672 up go to notifyCallback and lower ones to dispatchEvent; a node with
     * consumable 0 loses its id so it yields once, and -1 means nothing was collected.
     */
    short tryCollect(Point point, EventRouter router) {
        short itemId;
        SceneNode target = findHitChild(point);
        if (target != null && target.itemId >= 0 && target.isVisible()) {
            itemId = target.itemId;
            if (target.consumable == 0) {
                target.itemId = -1;
            }
            target.cooldown = 250;
            if (itemId >= 28672) {
                router.notifyCallback(itemId);
            } else {
                router.dispatchEvent(itemId);
            }
            return itemId;
        }
        return -1;
    }

    boolean isDescendantOf(SceneNode parentCandidate) {
        if (parentCandidate == this) {
            return true;
        }
        SceneNode node = this;
        while (node.parent != null) {
            if (node.parent == parentCandidate) {
                return true;
            }
            node = node.parent;
        }
        return false;
    }

    /**
     * point is in the parent's coordinates; a node needs flags 1 and 2 set and 8 clear, and the
     * last child whose subtree holds an item wins, falling back to this node when it has an item
     * id.
     */
    SceneNode findHitChild(Point point) {
        if ((flags & 8) != 0) {
            return null;
        }
        if ((flags & 3) != 3) {
            return null;
        }
        if (point.x < area.left || point.x >= area.left + area.width || point.y < area.top || point.y >= area.top + area.height) {
            return null;
        }
        Point localPoint = new Point();
        SceneNode candidate = null;
        SceneNode child = firstChild;
        while (child != null) {
            localPoint.x = point.x - area.left;
            localPoint.y = point.y - area.top;
            SceneNode result = child.findHitChild(localPoint);
            if (result != null && result.itemId >= 0) {
                candidate = result;
            }
            child = child.nextSibling;
        }
        if (candidate != null) {
            return candidate;
        }
        if (itemId >= 0) {
            return this;
        }
        return null;
    }

    /**
     * Like findHitChild but returns the deepest hit node whether or not it has an item id, with
     * later siblings taking precedence.
     */
    SceneNode findHitTarget(Point point) {
        if ((flags & 8) != 0) {
            return null;
        }
        if ((flags & 1) == 0) {
            return null;
        }
        if ((flags & 2) == 0) {
            return null;
        }
        if (point.x < area.left || point.x >= area.left + area.width || point.y < area.top || point.y >= area.top + area.height) {
            return null;
        }
        Point localPoint = new Point();
        SceneNode candidate = null;
        localPoint.x = point.x - area.left;
        localPoint.y = point.y - area.top;
        SceneNode child = firstChild;
        while (child != null) {
            SceneNode result = child.findHitTarget(localPoint);
            if (result != null) {
                candidate = result;
            }
            child = child.nextSibling;
        }
        if (candidate != null) {
            return candidate;
        }
        return this;
    }

    /**
     * Checks a node before its children; since new nodes have tag 0, searching for 0 from an
     * untagged node returns that node itself.
     */
    SceneNode findByTag(int targetTag) {
        if (targetTag == tag) {
            return this;
        }
        SceneNode child = firstChild;
        while (child != null) {
            SceneNode result = child.findByTag(targetTag);
            if (result != null) {
                return result;
            }
            child = child.nextSibling;
        }
        return null;
    }

    /**
     * Sets or clears flag 2 across the whole subtree, which hit tests and the focus check in
     * update require.
     */
    void setEnabled(boolean enabled) {
        if (enabled) {
            flags |= 2;
        } else {
            flags &= ~2;
        }
        SceneNode child = firstChild;
        while (child != null) {
            child.setEnabled(enabled);
            child = child.nextSibling;
        }
    }

    /**
     * Excludes this node: two children, one with three children of its own, give 2 + 3 = 5.
     */
    int countDescendants() {
        int count = 0;
        SceneNode child = firstChild;
        while (child != null) {
            count += child.countDescendants() + 1;
            child = child.nextSibling;
        }
        return count;
    }

    boolean isVisible() {
        return true;
    }

    static float absValue(float value) {
        if (value >= 0.0f) {
            return value;
        }
        return -value;
    }

    /**
     * Doubling the distance from the centre lets it be compared against full sizes: width 40
     * centred at 120 accepts x = 135, as 15 * 2 = 30 < 40.
     */
    boolean isNear(float x, float y) {
        float dx = absValue(((screenPos.x + (area.width * 0.5f)) - x) * 2.0f);
        float dy = absValue(((screenPos.y + (area.height * 0.5f)) - y) * 2.0f);
        return dx < hitRadius.x && dy < hitRadius.y;
    }
}
