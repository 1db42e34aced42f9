import java.io.File;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * The one game all tests share: MicroEmulator headless in this JVM, with a file record store
 * under target/ (so a restart keeps the save). Keys go to the canvas as a phone sends them.
 */
final class Game {
	/**
	 * Arrows, fire and soft keys use these codes; digits, '*' and '#' are sent as their
	 * characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
	static boolean homeSet;

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet() instanceof ThiefMIDlet;
	}

	/** The running MIDlet; starts one (again after it ended). */
	static ThiefMIDlet midlet() {
		if (!running()) {
			// Set once, before the first start: every test run begins with no save, and a restart
			// within the run keeps it.
			if (!homeSet) {
				File home = new File("target/test-home");
				delete(home);
				System.setProperty("user.home", home.getAbsolutePath());
				homeSet = true;
			}
			// The 176 px width matches the screen width MenuItem lays out for.
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "176",
				"208", "--propertiesjad", "target/test.jad", "ThiefMIDlet"});
		}
		return (ThiefMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	static void delete(File f) {
		// Null for a plain file or a missing path, which ends the recursion.
		File[] l = f.listFiles();
		if (l != null)
			for (File c : l)
				delete(c);
		f.delete();
	}

	/** Ends the MIDlet as MicroEmulator does. */
	static void stop() {
		if (running())
			Common.dispose();
	}

	/** The game past its splash screens, with the state of a new player (no save, default settings). */
	static ThiefMIDlet reset() {
		ThiefMIDlet m = midlet();
		waitFor("loaded", 20, () -> ThiefMIDlet.screen >= 1);
		// Splash screens 1 to 3, each left with fire.
		while (ThiefMIDlet.screen >= 1 && ThiefMIDlet.screen <= 3)
			press(FIRE);
		// On the game's thread, so no tick sees a half-reset state. No store to delete is not an
		// error.
		tick(() -> {
			try {
				RecordStore.deleteRecordStore("Thief1");
			} catch (Exception e) {
			}
			ThiefMIDlet.settings = 0;
			ThiefMIDlet.cheats = 0;
			ThiefMIDlet.unlockedStages = 0;
			ThiefMIDlet.stage = 0;
			ThiefMIDlet.practiceMode = false;
			m.resetProgress();
			if (ThiefMIDlet.language != 0) {
				ThiefMIDlet.language = 0;
				m.loadText(false, false);
				m.loadText(true, false);
			}
		});
		return m;
	}

	/** The main menu of a new player. */
	static ThiefMIDlet menu() {
		ThiefMIDlet m = reset();
		tick(() -> m.setScreen(4));
		ready();
		return m;
	}

	/** Stage s of a new player loaded (setup), briefing or stats intro shown. */
	static ThiefMIDlet load(int s) {
		ThiefMIDlet m = reset();
		tick(() -> {
			// Set in the same task as the screen change, so the stage load sees it.
			ThiefMIDlet.stage = (byte) s;
			m.setScreen(12);
		});
		// State 3 is the briefing, 8 the stats intro the climbing stages open with.
		waitFor("briefing", 10, () -> ThiefMIDlet.screen == 12 && (state() == 3 || state() == 8));
		return m;
	}

	/** Stage s loaded and its briefing closed with fire: the thief can move. */
	static ThiefMIDlet play(int s) {
		ThiefMIDlet m = load(s);
		if (state() == 8) {
			press(FIRE);
			waitFor("briefing", 2, () -> state() == 3);
		}
		press(FIRE);
		waitFor("playing", 2, () -> state() == 0);
		return m;
	}

	/** Walks right (6), closing pick-up messages (5), until done. */
	static void walkRight(String what, BooleanSupplier done) {
		// Each round closes one message or walks two ticks; 40 rounds is the limit.
		for (int n = 0; !done.getAsBoolean(); n++) {
			if (n == 40)
				fail("walking right never got: " + what);
			if (Thief.activeMessage != null) {
				ticks(6);
				press('5');
			} else {
				hold('6', 2);
			}
		}
	}

	/** Closes every message box with fire. */
	static void dismiss() {
		for (int n = 0; Thief.activeMessage != null; n++) {
			if (n == 5)
				fail("message stays: " + message());
			ticks(6);
			press(FIRE);
		}
	}

	/** The stage's game state flags[11] (0 play, 1 map, 2 objectives, 3 briefing, 4 results ...), or -1. */
	static int state() {
		int[] f = Thief.flags;
		return f == null ? -1 : f[11];
	}

	/** Waits for stage state s and one more tick (the state's items are built in the same tick). */
	static void waitState(int s) {
		waitFor("stage state " + s, 5, () -> state() == s);
		ticks(1);
	}

	/** Puts the thief on tile (col, row) of the floor (setup). */
	static void teleport(int col, int row) {
		tick(() -> {
			// Positions keep the tile in the high bits and 1/256 tile in the low byte: 128 is
			// mid-tile. Example: col 37 gives 0x2580.
			Thief.actors[1] = col << 8 | 128;
			Thief.actors[2] = row << 8 | 224;
		});
	}

	static void waitFor(String what, double seconds, BooleanSupplier cond) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (!cond.getAsBoolean()) {
			if (System.nanoTime() > end)
				fail("timed out waiting for: " + what + " (screen " + ThiefMIDlet.screen + ")");
			sleep(2);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for n more game ticks. */
	static void ticks(int n) {
		int end = ThiefMIDlet.frameCount + n;
		// Allows 0.3 s per tick plus 2 s.
		waitFor(n + " ticks", n * 0.3 + 2, () -> ThiefMIDlet.frameCount >= end);
	}

	/** Runs code on the game's timer thread between two ticks and returns its result. */
	static <T> T call(Callable<T> code) {
		FutureTask<T> f = new FutureTask<>(code);
		// A java.util.Timer runs its tasks one at a time on one thread, so code runs between two
		// ticks, never during one.
		ThiefMIDlet.timer.schedule(new TimerTask() {
			public void run() {
				f.run();
			}
		}, 0);
		try {
			return f.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs action on the game's thread right after the first tick that makes cond true. */
	static TimerTask when(BooleanSupplier cond, Runnable action) {
		TimerTask t = new TimerTask() {
			public void run() {
				if (cond.getAsBoolean()) {
					action.run();
					// Checked every 5 ms; cancelled after the first run that acts, so action runs
					// once.
					cancel();
				}
			}
		};
		ThiefMIDlet.timer.schedule(t, 0, 5);
		return t;
	}

	static void tick(Runnable code) {
		call(() -> {
			code.run();
			return null;
		});
	}

	/** The key slot handleKey gives a key code. */
	static int slot(int code) {
		// Must match handleKey's slots; any other code, fire included, goes to 16.
		if (code >= '0' && code <= '9')
			return code - '0';
		switch (code) {
		case '*': return 11;
		case '#': return 10;
		case SOFT_R: return 18;
		case SOFT_L: return 17;
		case UP: return 12;
		case DOWN: return 13;
		case LEFT: return 14;
		case RIGHT: return 15;
		default: return 16;
		}
	}

	/** A key press: down until the game's tick has taken it in, up before the next tick uses it. */
	static void press(int code) {
		hold(code, 0);
	}

	/** Holds a key for n ticks after the game has taken it in; a press the game dropped is repeated. */
	static void hold(int code, int n) {
		int a = slot(code);
		for (int tries = 0; !ThiefMIDlet.keyPressed[a]; tries++) {
			if (tries == 3)
				fail("key " + code + " not taken (screen " + ThiefMIDlet.screen + ")");
			ThiefMIDlet.thief.keyPressed(code);
			long end = System.nanoTime() + 600_000_000L;
			while (!ThiefMIDlet.keyPressed[a] && System.nanoTime() < end)
				sleep(2);
			// A dropped press is released before it is sent again, so each try is a fresh press.
			if (!ThiefMIDlet.keyPressed[a])
				ThiefMIDlet.thief.keyReleased(code);
		}
		if (n > 0)
			ticks(n);
		ThiefMIDlet.thief.keyReleased(code);
		// Waits until the game has cleared the slot, so the next press is not merged with this
		// one.
		waitFor("key " + code + " used", 2, () -> !ThiefMIDlet.keyPressed[a]);
	}

	/** Key a taken in by one tick, key b by the next, both released together. */
	static void pressThen(int a, int b) {
		ThiefMIDlet.thief.keyPressed(a);
		waitFor("key " + a + " taken", 1, () -> ThiefMIDlet.keyPressed[slot(a)]);
		// Sent only after a is taken, so each key is taken by its own tick.
		ThiefMIDlet.thief.keyPressed(b);
		waitFor("key " + b + " taken", 1, () -> ThiefMIDlet.keyPressed[slot(b)]);
		ThiefMIDlet.thief.keyReleased(a);
		ThiefMIDlet.thief.keyReleased(b);
		waitFor("keys used", 1, () -> !ThiefMIDlet.keyPressed[slot(a)] && !ThiefMIDlet.keyPressed[slot(b)]);
	}

	static void keys(int... codes) {
		for (int c : codes)
			press(c);
	}

	/** A menu screen that has finished sliding in. */
	static void ready() {
		waitFor("menu ready", 5, () -> ThiefMIDlet.slideIn == 0 && ThiefMIDlet.slideOut == 0
			&& ThiefMIDlet.items[2] != null);
		ticks(1);
	}

	/** Moves the menu selection to item i with down/up and chooses it with fire. */
	static void choose(int i) {
		ready();
		for (int n = 0, s; (s = selection()) != i; n++) {
			if (n == 12)
				fail("cannot select item " + i + " on screen " + ThiefMIDlet.screen);
			press(s < i ? DOWN : UP);
			// The selection is read again only after scrolling settles and one more tick.
			waitFor("scrolled", 3, () -> ThiefMIDlet.scrollPos == ThiefMIDlet.scrollTarget);
			ticks(1);
		}
		int s = ThiefMIDlet.screen;
		press(FIRE);
		// A slide-in counts too, for choices that rebuild the same screen.
		waitFor("chosen", 5, () -> ThiefMIDlet.screen != s || ThiefMIDlet.slideIn > 0);
	}

	/** The menu selection; read again while paint() has cleared it (-1) and not yet set it. */
	static int selection() {
		int[] s = new int[1];
		// A one-element array, since the lambda cannot assign a local.
		waitFor("a menu selection", 2, () -> (s[0] = ThiefMIDlet.selectedItem) != -1);
		return s[0];
	}

	/** The text a player sees in item slot i (lines joined by spaces), or null. */
	static String text(int i) {
		MenuItem it = ThiefMIDlet.items[i];
		return it == null || it.lines == null ? null : String.join(" ", it.lines);
	}

	/** Text id with %K codes expanded, as an item shows it. */
	static String label(int id) {
		ThiefMIDlet m = midlet();
		return new String(m.expandKeyCodes(m.readString(id).toCharArray()));
	}

	/** Text of the message box shown in the game, or null. */
	static String message() {
		MenuItem it = Thief.activeMessage;
		return it == null || it.lines == null ? null : String.join(" ", it.lines);
	}

	/** Record 1 of the store "Thief1", or null. */
	static byte[] record() {
		return call(() -> {
			try {
				RecordStore s = RecordStore.openRecordStore("Thief1", false);
				byte[] r = s.getRecord(1);
				s.closeRecordStore();
				return r;
			} catch (Exception e) {
				return null;
			}
		});
	}
}
