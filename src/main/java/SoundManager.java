import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds the game's sound pools, each built from one or more `.au` files found under
 * `Engine.codeBase`. `loadSounds` must run before these fields are passed to `play`, since they
 * start unset. Playing and muting go straight to `SoundPlayer`.
 */
public class SoundManager {
	static SoundPool click;
	static SoundPool pickup;
	static SoundPool chest;
	static SoundPool wood;
	static SoundPool boom;
	static SoundPool coins;
	static SoundPool spend;
	static SoundPool powerupOn;
	static SoundPool rainbow;
	static SoundPool smashGlass;
	static SoundPool thud;
	static SoundPool clockTick;
	static SoundPool[] powerups;
	static SoundPool endSuccess;

	public static void loadSounds() {
		try {
			// Each path is appended directly to the code base's string, so that string must end in
			// "/" for the file to sit under it.
			click = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/click.au") });
			pickup = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/pickup.au") });
			chest = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/chest.au") });
			// The wood and coins pools each hold three files.
			wood = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/wood1.au"),
					new URL(Engine.codeBase.toString() + "au/wood2.au"),
					new URL(Engine.codeBase.toString() + "au/wood3.au") });
			boom = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/boom.au") });
			coins = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/coins_1.au"),
					new URL(Engine.codeBase.toString() + "au/coins_2.au"),
					new URL(Engine.codeBase.toString() + "au/coins_3.au") });
			spend = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/spend.au") });
			powerupOn = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/powerup_on.au") });
			rainbow = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/rainbow.au") });
			smashGlass = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/smashglass.au") });
			thud = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/thud.au") });
			clockTick = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/clocktick.au") });
			// Pools 0 to 5 load `powerup1` to `powerup6`.
			powerups = new SoundPool[6];
			powerups[0] = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/powerup1.au") });
			powerups[1] = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/powerup2.au") });
			powerups[2] = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/powerup3.au") });
			powerups[3] = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/powerup4.au") });
			powerups[4] = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/powerup5.au") });
			powerups[5] = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/powerup6.au") });
			endSuccess = new SoundPool(new URL[] { new URL(Engine.codeBase.toString() + "au/End_SUCCESS.au") });
			// Sound is unmuted after a successful load and muted when a URL is malformed.
			SoundPlayer.setMuted(false);
		} catch (MalformedURLException e) {
			// A malformed URL stops loading at that point: pools not yet assigned stay as they
			// were, and sound is muted.
			SoundPlayer.setMuted(true);
		}

	}

	public static void play(SoundPool pool) {
		SoundPlayer.play(pool);
	}

	public static void setMuted(boolean muted) {
		SoundPlayer.setMuted(muted);
	}

	public static boolean isMuted() {
		return SoundPlayer.isMuted();
	}
}
