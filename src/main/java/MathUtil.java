/**
 * Collects static helpers: a screen fade driven by `startFade`, `tick` and `drawFade`, comma
 * formatting of numbers, bit counting, timeline scheduling and float math wrappers. Each fade
 * lasts 1000 ms. A fade requested while another runs is queued, and only the latest request is
 * kept; `tick` starts it once the current fade ends.
 */
public class MathUtil {
	static int fadeRemaining = 0;
	static int fadeDuration = 0;
	static boolean fadeIn = false;
	static boolean pending = false;
	static boolean pendingFadeIn = false;
	static byte[] zeroByte = new byte[] { 0 };

	public static void reset() {
		fadeRemaining = 0;
		fadeDuration = 0;
		fadeIn = false;
		pending = false;
		pendingFadeIn = false;
	}

	public static void startFade(boolean fadeIn) {
		if (isFinished()) {
			MathUtil.fadeIn = fadeIn;
			if (fadeRemaining <= 0) {
				fadeRemaining = 1000;
				fadeDuration = 1000;
			}
		} else {
			// A later call overwrites `pendingFadeIn`, so only the last queued request survives.
			pending = true;
			pendingFadeIn = fadeIn;
		}
	}

	public static void tick(int elapsed) {
		if (fadeRemaining > 0) {
			// `fadeRemaining` may go below zero; `isFinished` treats any value ≤ 0 as done.
			fadeRemaining -= elapsed;
		}

		if (pending && isFinished()) {
			fadeIn = pendingFadeIn;
			fadeRemaining = 1000;
			fadeDuration = 1000;
			pending = false;
		}

	}

	public static boolean isFinished() {
		return fadeRemaining <= 0;
	}

	public static void drawFade(Graphics2 g) {
		if (fadeRemaining > 0) {
			float progress = fadeRemaining / (float) fadeDuration;
			if (fadeIn) {
				progress = 1.0F - progress;
			}

			// When fading out, alpha grows from 0 to 255 and covers the screen. When fading in, it
			// falls from 255 to 0. Halfway (500 of 1000 ms) gives 127 either way.
			int alpha = (int) (255.0F * (1.0F - progress));
			g.setAlpha(alpha);
			// The 1×1 source pixel of `blankImage` is stretched over the whole screen.
			g.drawImage(GameLoader2.blankImage, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0, 1, 1);
			g.setAlpha(255);
		}

	}

	public static int bitCount(int x) {
		int count;
		// Masking after the shift clears the sign bit, so negative inputs still end; -1 gives 32.
		for (count = 0; x != 0; x = x >> 1 & Integer.MAX_VALUE) {
			if ((x & 1) != 0) {
				++count;
			}
		}

		return count;
	}

	public static String formatNumber(int n) {
		String result = "";
		int digitCount = 1;

		// Counts digits: 1234 passes through 1234, 123 and 12 (all > 9), giving 4.
		int rest = n;
		do {
			if (rest > 9) {
				++digitCount;
			}
			rest /= 10;
		} while (rest != 0);

		int digitsInGroup = 0;

		for (int remaining = digitCount - 1; remaining >= 0; --remaining) {
			result = Integer.toString(n % 10) + result;
			++digitsInGroup;
			// A comma follows every third digit from the right except before the leading digit, so
			// 1234567 becomes "1,234,567".
			if (digitsInGroup == 3 && remaining != 0) {
				result = ',' + result;
				digitsInGroup = 0;
			}

			n /= 10;
		}

		return result;
	}

	public static void playFrontTimeline(int id) {
		GameLoader.frontQueue.schedule(GameLoader2.resourceLoader.getTimeline(id));
	}

	public static void playBackTimeline(int id) {
		GameLoader.backQueue.schedule(GameLoader2.resourceLoader.getTimeline(id));
	}

	public static float toRadians(float degrees) {
		// The factor is π/180.
		return degrees * 0.017453292F;
	}

	public static float signum(float a) {
		// Zero returns 1, not 0.
		return a < 0.0F ? -1.0F : 1.0F;
	}

	public static float abs(float a) {
		return a >= 0.0F ? a : -a;
	}

	public static float cos(float a) {
		return (float) Math.cos(a);
	}

	public static float sin(float a) {
		return (float) Math.sin(a);
	}

	public static float sqrt(float a) {
		return (float) Math.sqrt(a);
	}
}
