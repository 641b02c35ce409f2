/**
 * Plays queued SoundPool objects on one background thread: play adds to a 10-slot ring buffer of
 * samples, and a 5-slot effect ring buffer is drained the same way. reset empties both queues and
 * starts the thread if none is running. The thread then takes at most one item from each queue per
 * pass and calls playNext on it. In the poll and push methods, each queue's slots and indices
 * change only between acquire and release on its own Semaphore.
 */
public class SoundPlayer implements Runnable {

	/**
	 * Starts true, so play drops every sound until setMuted(false); setMuted leaves samples
	 * already queued in place.
	 */
	static boolean muted = true;

	public static void reset() {
		// drop anything still queued
		SoundPool sound;
		sound = pollSample();
		while (sound != null) {
			sound = pollSample();
		}
		sound = pollEffect();
		while (sound != null) {
			sound = pollEffect();
		}
		// reset the queues
		sampleHead = 0;
		// With the queues drained, zeroing head, tail and count makes the next push land in slot
		// 0.
		sampleTail = 0;
		sampleCount = 0;
		effectHead = 0;
		effectTail = 0;
		effectCount = 0;
		// start the thread if needed
		if (thread == null) {
			thread = new Thread(new SoundPlayer());
			thread.setPriority(Thread.NORM_PRIORITY + 1);
			thread.setName("sound");
			thread.start();
		}
	}

	public static void play(SoundPool sound) {
		// Samples are queued only while not muted, and a null sound is never queued.
		if (!muted && sound != null) {
			pushSample(sound);
		}
	}

	public void run() {
		try {
			while (true) {
				// At most one sample and one effect play per pass, so with the 50 ms sleep each
				// queue drains at up to 20 sounds a second.
				SoundPool sound = pollSample();
				if (sound != null) {
					sound.playNext();
				}
				sound = pollEffect();
				if (sound != null) {
					sound.playNext();
				}
				Thread.sleep(50);
			}
		} catch (InterruptedException ex) {
			// ignore
		}
		// Only an interrupt ends the loop; clearing thread lets a later reset start a new one.
		thread = null;
	}

	static Thread thread = null;

	static Semaphore sampleLock = new Semaphore(1);
	static SoundPool sampleQueue[] = new SoundPool[10];
	static int sampleHead = 0;
	static int sampleTail = 0;
	static int sampleCount = 0;

	static Semaphore effectLock = new Semaphore(1);
	static SoundPool effectQueue[] = new SoundPool[5];
	static int effectHead = 0;
	static int effectTail = 0;
	static int effectCount = 0;

	static SoundPool pollSample() {
		try {
			SoundPool sound = null;
			sampleLock.acquire();
			// Emptiness is judged by a null slot at head, not by sampleCount.
			if (sampleQueue[sampleHead] != null) {
				sound = sampleQueue[sampleHead];
				sampleQueue[sampleHead] = null;
				sampleHead++;
				if (sampleHead >= 10) {
					sampleHead = 0;
				}
				sampleCount--;
			}
			sampleLock.release();
			return sound;
		} catch (InterruptedException ex) {
			return null;
		}
	}

	static void pushSample(SoundPool sound) {
		// The capacity of 10 is checked before the lock is taken; only the sound thread lowers
		// sampleCount meanwhile, and it is raised under the lock.
		if ((sound != null) && (sampleCount < 10)) {
			try {
				sampleLock.acquire();
				// Ten pushes with no polls wrap tail from 9 back to 0 and bring sampleCount to 10,
				// after which pushes are dropped until a poll frees a slot.
				sampleQueue[sampleTail] = sound;
				sampleTail++;
				if (sampleTail >= 10) {
					sampleTail = 0;
				}
				sampleCount++;
				sampleLock.release();
			} catch (InterruptedException ex) {
				// ignore
			}
		}
	}

	static SoundPool pollEffect() {
		try {
			SoundPool sound = null;
			effectLock.acquire();
			if (effectQueue[effectHead] != null) {
				sound = effectQueue[effectHead];
				effectQueue[effectHead] = null;
				effectHead++;
				if (effectHead >= 5) {
					effectHead = 0;
				}
				effectCount--;
			}
			effectLock.release();
			return sound;
		} catch (InterruptedException ex) {
			return null;
		}
	}

	public static void setMuted(boolean muted) {
		SoundPlayer.muted = muted;
	}

	public static boolean isMuted() {
		return (muted);
	}
}
