public class Semaphore {
    private int permits;

    public Semaphore() {
        this(0);
    }

    /**
     * Rejects negative permit counts.
     */
    public Semaphore(int i) {
        if (i < 0) {
            throw new IllegalArgumentException(new StringBuffer().append(i).append(" < 0").toString());
        }
        permits = i;
    }

    public synchronized void release() {
        // Every release wakes one waiter, so two releases in a row wake two.
        notify();
        permits++;
    }

    public synchronized void acquire() throws InterruptedException {
        // Loops so a waiter rechecks after a wakeup that left no permit.
        while (permits == 0) {
            wait();
        }
        permits--;
    }
}
