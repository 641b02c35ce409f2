import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The lock that the sound thread and the game share over the sound queues. */
public class SoundTest {
    @Test
    public void twoReleasesWakeTwoWaiters() throws Exception {
        Semaphore lock = new Semaphore(0);
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < 2; i++) {
            waiters[i] = new Thread(() -> {
                try {
                    lock.acquire();
                } catch (InterruptedException e) {
                    // ended by the test
                }
            });
            waiters[i].start();
        }
        // Both threads must be parked in acquire first, or a release could come before a waiter
        // exists.
        for (Thread waiter : waiters) {
            while (waiter.getState() != Thread.State.WAITING) Thread.sleep(1);
        }
        // Holding the lock's monitor, neither woken waiter runs before both releases are made.
        synchronized (lock) {
            lock.release();
            lock.release();
        }
        for (Thread waiter : waiters) {
            waiter.join(2000);
            boolean blocked = waiter.isAlive();
            // The interrupt comes before the assert, so a stuck waiter never outlives a failing
            // test.
            waiter.interrupt();
            assertFalse(blocked);
        }
    }
}
