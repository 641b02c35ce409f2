/**
 * Schedules Timeline objects and drives them from advance, which moves the queue's clock and
 * passes each timeline its elapsed time as whole ticks of 100 units plus a fraction. Entries live
 * in ItemNode lists: firstTask holds entries whose start is not in the future and is the list
 * advance walks, and secondTask holds later starts. freeTasks recycles nodes removed by advance or
 * cancel. While paused, advance leaves the clock and every entry alone.
 */
public class TimerQueue
{
    ItemNode firstTask;
    EventRouter owner;
    ItemNode freeTasks;
    ItemNode secondTask;
    int time;
    boolean paused;
    SceneNode clock;

    TimerQueue(EventRouter owner)
    {
        time = 0;
        this.owner = owner;
        firstTask = null;
        secondTask = null;
        freeTasks = null;
        time = 0;
        paused = false;
        clock = Engine.menuScreen;
    }

    int getTime()
    {
        return time;
    }

    void schedule(Timeline timeline)
    {
        insert(timeline, 0);
    }

    void scheduleRelative(Timeline timeline)
    {
        int d = getTime() - time;
        if (d < 0)
        {
            d += 0x7fffffff;
        }
        insert(timeline, d);
    }

    void insert(Timeline timeline, int delay)
    {
        timeline.tickAll();
        ItemNode t;
        if (freeTasks != null)
        {
            t = freeTasks;
            freeTasks = freeTasks.next;
        } else
        {
            t = new ItemNode();
        }
        // value is the start time. A delay of 0 makes it equal time and places the entry in
        // firstTask, while any positive delay sends it to the tail of secondTask.
        t.value = time + delay;
        t.item = timeline;
        if (t.value > time)
        {
            t.next = null;
            if (secondTask != null)
            {
                ItemNode n = secondTask;
                // Both lists are appended at the tail by walking them, so entries keep insertion
                // order and advance handles them in that order.
                for (; n.next != null; n = n.next) { }
                n.next = t;
            } else
            {
                secondTask = t;
            }
        } else
        {
            t.next = null;
            if (firstTask != null)
            {
                ItemNode n = firstTask;
                for (; n.next != null; n = n.next) { }
                n.next = t;
            } else
            {
                firstTask = t;
            }
        }
    }

    void advance(int duration)
    {
        if (paused)
        {
            return;
        }
        time += duration;
        ItemNode node = firstTask;
        for (ItemNode last = null; node != null;)
        {
            if (node.item.active)
            {
                // When a timeline's active flag is set, its start moves with the clock, so its
                // elapsed time stays the same and it is not advanced.
                node.value += duration;
                last = node;
                node = node.next;
            } else
            {
                int i = time - node.value;
                if (i < 0)
                {
                    i += 0x7fffffff;
                }
                // Elapsed time splits into whole ticks and a fraction: 1250 units give tick 12 and
                // progress 0.5, and a timeline scheduled at 1000 then advanced by 16 gets tick 0
                // and progress 0.16.
                int tick = i / 100;
                float progress = (i % 100) / 100f;
                node.item.host = this;
                // host points at this queue during the call. A false return ends the entry, which
                // is unlinked and its node pushed onto freeTasks.
                boolean more = node.item.advance(tick, progress, owner);
                if (more)
                {
                    last = node;
                    node = node.next;
                    continue;
                }
                if (last == null)
                {
                    firstTask = node.next;
                    node.next = freeTasks;
                    freeTasks = node;
                    node = firstTask;
                } else
                {
                    last.next = node.next;
                    node.next = freeTasks;
                    freeTasks = node;
                    node = last.next;
                }
            }
        }

    }

    public void cancel(Timeline timeline)
    {
        // Removes only the first entry for the timeline, searching firstTask before secondTask,
        // and clears its host; a timeline that is not queued is ignored.
        ItemNode last = null;
        for (ItemNode n = firstTask; n != null; n = n.next)
        {
            if (n.item == timeline)
            {
                if (last != null)
                {
                    last.next = n.next;
                } else
                {
                    firstTask = n.next;
                }
                n.item.host = null;
                n.next = freeTasks;
                freeTasks = n;
                return;
            }
            last = n;
        }
        last = null;
        for (ItemNode n = secondTask; n != null; n = n.next)
        {
            if (n.item == timeline)
            {
                if (last != null)
                {
                    last.next = n.next;
                } else
                {
                    secondTask = n.next;
                }
                n.item.host = null;
                n.next = freeTasks;
                freeTasks = n;
                return;
            }
            last = n;
        }
    }

    boolean contains(Timeline timeline)
    {
        for (ItemNode n = firstTask; n != null; n = n.next)
        {
            if (n.item == timeline)
            {
                return true;
            }
        }

        // Entries waiting in secondTask count as contained too.
        for (ItemNode n = secondTask; n != null; n = n.next)
        {
            if (n.item == timeline)
            {
                return true;
            }
        }

        return false;
    }
}
