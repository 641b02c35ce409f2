// Intrusive queue of reusable nodes
class NodePool {
    // Created together with the pool; not used by it directly
    private static Allocator allocator = new Allocator();
    // Head of the queue of pushed nodes
    private static NodePool activeHead = null;  // Queue contents
    // Head of the list of nodes free for reuse
    private static NodePool freeHead = null;  // Nodes awaiting reuse

    // The next node in the pool
    private NodePool next;  // Next queued node
    // The horizontal position of the pooled node
    public volatile int x;  // Saved x-position
    // The vertical position of the pooled node
    public volatile int y;  // Saved y-position
    // The logical width of the pooled node
    public volatile int width;  // Saved width
    // The logical height of the pooled node
    public volatile int height;  // Saved height

    // Builds a pool node with the supplied metrics
    private NodePool(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // Reuses a free node, or builds one, and appends it to the pool queue
    public static void push(int x, int y, int width, int height) {
        // Reuse before allocating
        NodePool node;
        // A reused node keeps the x, y, width and height it had before; only freshly built nodes
        // take the arguments passed to push.
        if (freeHead != null) {  // Free nodes remain
            node = freeHead;  // Use one directly
            freeHead = freeHead.next;
        } else {
            node = new NodePool(x, y, width, height);  // Build fresh
        }

        // Detach from any previous list
        node.next = null;

        // Add to tail so the captured values keep their order
        if (activeHead != null) {  // Active nodes exist
            // Push walks the whole queue to find the tail, so each push costs time proportional to
            // the queue length.
            NodePool last = activeHead;  // Record current tail
            while (last.next != null) {  // Reach tail
                last = last.next;  // Move to tail
            }

            last.next = node;  // Add node
        } else {
            activeHead = node;  // Create queue
        }
    }

    // Removes the oldest queued node for deferred processing
    public static NodePool pop() {
        // Returns null when the queue is empty; popped nodes are not returned to the free list
        // here.
        NodePool node = null;

        if (activeHead != null) {  // Nodes exist
            node = activeHead;  // Expose the head
            activeHead = activeHead.next;  // Remove it
            // Clearing next keeps the caller from reaching the rest of the queue through the
            // popped node.
            node.next = null;  // Detached
        }

        return node;
    }
}
