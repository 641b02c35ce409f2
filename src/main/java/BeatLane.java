/**
 * Animates a column of note beads below originY, moving queued notes from nextTrack into
 * currentTrack and sliding both tracks through a fixed cycle. Each tick runs one phase in priority
 * order: a drop-in while delay is positive, then the spawning slide, then the advancing pulse, and
 * otherwise an idle settle. Setting active lets tick call advanceTrack once notes are present and
 * nothing is moving. Positions are counted in Bead.cellHeight rows, and each track is re-laid out
 * through update after its origin changes.
 */
public class BeatLane
{
    boolean active;
    int laneId;
    float originX;
    float originY;
    boolean advancing;
    boolean spawning;
    float pulse;
    NoteLane nextTrack;
    NoteLane currentTrack;
    NoteLane head;
    float spawnTimer;
    float delay;
    float speed;
    float gap;
    float spacing;

    BeatLane(int laneId)
    {
        this.laneId = laneId;
        this.head = null;
        this.advancing = false;
        this.spawning = false;
        this.pulse = 0.0f;
        this.spawnTimer = 0.0f;
        this.delay = 0.0f;
        this.speed = 1.0f;
        this.gap = 12f;
        this.spacing = 32f;
        this.active = false;

        currentTrack = new NoteLane();
        nextTrack = new NoteLane();
    }

    void attachNote(Bead node)
    {
        if (node != null)
        {
            currentTrack.insertNode(node, 0, 0.0001f, false);
            currentTrack.originX = this.originX;
            currentTrack.originY = originY + currentTrack.nodeCount * Bead.cellHeight;
            currentTrack.update(0f, false);
            // delay starts at the node count, so tick slides the track in from delay times
            // nodeCount extra rows; three nodes start nine rows below their resting place.
            delay = currentTrack.nodeCount;
        }

    }

    void attachNextNote(Bead node)
    {
        if (node != null)
        {
            nextTrack.insertNode(node, 0, 0.0001f, false);
            nextTrack.originX = this.originX;
            nextTrack.originY = originY + nextTrack.nodeCount * Bead.cellHeight;
            nextTrack.update(0f, false);
        }
        
    }

    void rebuildTrack()
    {
        attachNote(nextTrack.headNode);
        // Cancels the drop-in that attachNote has just started.
        delay = 0;
        currentTrack.originY = originY + (currentTrack.nodeCount + 0.5f) * Bead.cellHeight;
        currentTrack.update(0f, false);
        nextTrack.headNode = (nextTrack.tailNode = null);
        nextTrack.nodeCount = 0;
    }

    void advanceTrack()
    {
        if (nextTrack.headNode != null)
        {
            // Splices the queued chain in front of the current chain, so queued notes come first.
            nextTrack.tailNode.next = currentTrack.headNode;
            if (currentTrack.headNode != null)
            {
                currentTrack.headNode.prev = nextTrack.tailNode;
            }
            currentTrack.headNode = nextTrack.headNode;
            currentTrack.nodeCount += nextTrack.nodeCount;
            nextTrack.headNode = (nextTrack.tailNode = null);
            nextTrack.nodeCount = 0;
            currentTrack.update(0f, false);
        }
        if (currentTrack.headNode != null)
        {
            currentTrack.originX = originX;
            currentTrack.originY = originY;
            advancing = true;
            active = false;
        }
    }

    void stopAdvance()
    {
        advancing = false;
    }

    boolean isMoving()
    {
        // pulse decays in the idle branch, so the lane counts as moving until pulse reaches zero.
        return advancing || pulse > 0.0f;
    }

    boolean hasNotes()
    {
        return currentTrack.nodeCount > 0;
    }

    boolean tick(float dt)
    {
        dt *= speed;
        for (Bead n = currentTrack.headNode; n != null; n = n.next)
        {
            n.jitter = -10f + Engine.randomFloatUpTo(2f);
        }

        if (delay > 0.0f)
        {
            int flag = delay > 0.0f ? 1 : 0;
            // delay drains by 4 per scaled second. With three nodes and dt 0.1 this takes 8 calls,
            // and the call that crosses zero flashes every node.
            delay -= dt * 4f;
            if (delay < 0.0f)
            {
                if (flag != 0)
                {
                    for (Bead n = currentTrack.headNode; n != null; n = n.next)
                    {
                        n.flash = 1f;
                    }
                }
                delay = 0.0f;
            }
            currentTrack.originY = originY + (currentTrack.nodeCount + 0.5f + delay * currentTrack.nodeCount) * Bead.cellHeight;
            currentTrack.update(dt, false);
            // Returning early keeps the other phases from running during the drop-in.
            return false;
        }
        if (spawning)
        {
            float s = spawnTimer;
            // The step is scaled by nodeCount, so reaching nodeCount always takes 0.5 scaled
            // seconds whatever the count.
            spawnTimer += dt * currentTrack.nodeCount * 2f;
            // True only on the call where spawnTimer first reaches nodeCount; this is the only
            // path in tick that returns true.
            final boolean isReleasing = s < currentTrack.nodeCount && spawnTimer >= currentTrack.nodeCount;
            if (spawnTimer > currentTrack.nodeCount)
            {
                spawnTimer = 0.0f;
                spawning = false;
                stopAdvance();
            }
            currentTrack.originX = originX;
            currentTrack.originY = originY + (currentTrack.nodeCount - spawnTimer) * Bead.cellHeight;
            currentTrack.originY -= gap;
            currentTrack.update(dt, false);
            nextTrack.originX = originX;
            nextTrack.originY = (currentTrack.originY + gap) + (nextTrack.nodeCount + 0.5f) * Bead.cellHeight;
            nextTrack.originY = originY + (nextTrack.nodeCount + 0.5f) * Bead.cellHeight;
            nextTrack.update(dt, false);
            return isReleasing;
        }
        if (advancing)
        {
            if (currentTrack.nodeCount > 0)
            {
                // pulse reaches 1 after 0.5 scaled seconds, which hands over to the spawning
                // phase.
                pulse += dt * 2.0f;
                if (pulse >= 1.0f)
                {
                    spawning = true;
                    spawnTimer = 0.0f;
                    pulse = 1.0f;
                }
                currentTrack.originY = originY + (currentTrack.nodeCount + (1.0f - pulse) * 0.5f) * Bead.cellHeight;
                nextTrack.originY = currentTrack.originY - pulse * spacing + (nextTrack.nodeCount + pulse * 0.5f) * Bead.cellHeight;
                currentTrack.originY -= pulse * gap;
                currentTrack.update(dt, false);
                nextTrack.update(dt, false);
            }
        } else
        {
            // In the idle phase pulse falls by 1 per scaled second, and as it drops through 0.25
            // any nodes queued in nextTrack flash.
            int wasHigh = pulse > 0.25f ? 1 : 0;
            pulse -= dt;
            if (wasHigh != 0 && pulse < 0.25f && nextTrack.headNode != null)
            {
                for (Bead n = nextTrack.headNode; n != null; n = n.next)
                {
                    n.flash = 1f;
                }
            }
            if (pulse < 0.0f)
            {
                pulse = 0.0f;
            }
            float savedPulse = pulse;
            // Queued notes move into currentTrack only once pulse has fully decayed and the
            // current track is empty.
            if (pulse == 0.0f && !hasNotes() && nextTrack.headNode != null)
            {
                rebuildTrack();
            }
            if (hasNotes())
            {
                currentTrack.originY = originY + (currentTrack.nodeCount + 0.5f) * Bead.cellHeight;
            } else
            {
                // An empty lane sits 2 times bob rows lower: pulse 0.25 gives bob 0.5, which is
                // one extra row, and any pulse above 0.5 gives none.
                float bob;
                if (savedPulse > 0.5f)
                {
                    bob = 0.0f;
                } else
                {
                    bob = 1.0f - savedPulse * 2.0f;
                }
                currentTrack.originY = originY + (currentTrack.nodeCount + 0.5f + 2.0f * bob) * Bead.cellHeight;
            }
            currentTrack.update(dt, false);
        }
        // tick reaches this point only from the advancing and idle phases, and the advancing phase
        // counts as moving, so in practice an active lane with notes starts its advance from idle.
        if (active && hasNotes() && !isMoving())
        {
            advanceTrack();
            active = false;
        }
        return false;
    }

    void draw(Graphics2 g)
    {
    }
}
