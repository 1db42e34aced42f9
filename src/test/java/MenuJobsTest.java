/*
 * Plays the menu features through the shared headless game in Game, pressing phone keys and
 * waiting on the game's static fields. Each check compares screen numbers, item slot texts against
 * readString/label results, and bytes of the save record. Most tests begin from Game.menu(), the
 * main menu of a fresh player. Some restart the MIDlet with Game.stop so the loading screen or the
 * save on disk is seen anew. Tests that swap ThiefMIDlet.players for recording proxies restore the
 * real players in a finally block, and share the static started list.
 */
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 1-9, 18 and 19 of jobs.md, played with the phone's keys from the menus. */
public class MenuJobsTest {
	static final int FIRE = Game.FIRE;

	/**
	 * Texts of item slots from..to inclusive; an empty slot gives null.
	 */
	static List<String> texts(int from, int to) {
		List<String> l = new ArrayList<>();
		for (int i = from; i <= to; i++)
			l.add(Game.text(i));
		return l;
	}

	/**
	 * Expected item texts for the given string ids, with key codes expanded.
	 */
	static List<String> labels(int... ids) {
		List<String> l = new ArrayList<>();
		for (int id : ids)
			l.add(Game.label(id));
		return l;
	}

	/**
	 * Reads a big-endian int from record bytes 5-8. Example: bytes 0,0,0,4 give 4.
	 */
	static int progressIn(byte[] r) {
		return (r[5] & 255) << 24 | (r[6] & 255) << 16 | (r[7] & 255) << 8 | r[8] & 255;
	}

	@Test
	public void job01_loadingSplashesThenMainMenu() {
		// Stopping first makes the next midlet() call start a fresh MIDlet, so the loading screen
		// is watched from its beginning.
		Game.stop();
		ThiefMIDlet m = Game.midlet();
		assertEquals("loading screen first", 0, ThiefMIDlet.screen);
		boolean labelShown = false;
		int bar = 0, moves = 0;
		long end = System.nanoTime() + 20_000_000_000L;
		// Polls every millisecond while loading, counting each rise of progress. The bar must rise
		// at least three times and end at 100.
		while (ThiefMIDlet.screen == 0 && System.nanoTime() < end) {
			labelShown |= m.readString(0).equals(Game.text(0));
			if (m.progress > bar) {
				bar = m.progress;
				moves++;
			}
			Game.sleep(1);
		}
		assertTrue("text 0 on the loading screen", labelShown);
		assertTrue("progress bar moved " + moves, moves >= 3);
		assertEquals(100, m.progress);
		assertEquals("splash 1", 1, ThiefMIDlet.screen);
		long t = System.nanoTime();
		Game.waitFor("splash 2 by itself", 6, () -> ThiefMIDlet.screen == 2);
		// Splash 1 must move on by itself after more than 2.5 s, while splashes 2 and 3 move on at
		// a key.
		assertTrue("splash 1 lasts about 3 s", System.nanoTime() - t > 2_500_000_000L);
		Game.press(FIRE);
		Game.waitFor("splash 3 on a key", 1, () -> ThiefMIDlet.screen == 3);
		Game.press('5');
		Game.waitFor("main menu on a key", 1, () -> ThiefMIDlet.screen == 4);
		Game.ready();
		assertEquals(labels(2, 3, 4, 5, 6), texts(2, 6));
	}

	@Test
	public void job02_menusMoveSlideChooseAndScroll() {
		Game.menu();
		Game.waitFor("Play selected", 2, () -> ThiefMIDlet.selectedItem == 0);
		Game.press(Game.DOWN);
		// DOWN and '8' both move the selection down, and '2' moves it up.
		Game.waitFor("down selects Options", 2, () -> ThiefMIDlet.selectedItem == 1);
		Game.press('2');
		Game.waitFor("2 selects Play again", 2, () -> ThiefMIDlet.selectedItem == 0);
		Game.keys(Game.DOWN, '8');
		Game.waitFor("Help selected", 2, () -> ThiefMIDlet.selectedItem == 2);
		Game.ticks(1);
		// The right soft key chooses the selected item like fire. Items slide out before the new
		// screen's items slide in.
		Game.press(Game.SOFT_R);
		Game.waitFor("items slide out", 1, () -> ThiefMIDlet.slideOut > 0);
		Game.waitFor("help menu", 2, () -> ThiefMIDlet.screen == 21);
		assertTrue("items slide in", ThiefMIDlet.slideIn > 0);
		Game.choose(2);
		Game.waitFor("item help", 2, () -> ThiefMIDlet.screen == 29);
		Game.ready();
		// A menu taller than 131 px scrolls, and slots 0 and 1 then hold the scroll track and
		// thumb.
		assertTrue(ThiefMIDlet.menuHeight > 131);
		assertEquals("scroll track", 7, ThiefMIDlet.items[0].style);
		assertEquals("scroll thumb", 8, ThiefMIDlet.items[1].style);
		Game.press(Game.DOWN);
		Game.waitFor("scrolls down", 2, () -> ThiefMIDlet.scrollPos > 0);
	}

	@Test
	public void job03_newGameAsksThenResetsSavesAndStartsStage1() {
		ThiefMIDlet m = Game.menu();
		// Saves a non-empty game, stage 4 with coins and items, so the new game has something to
		// reset.
		Game.tick(() -> {
			ThiefMIDlet.stage = 4;
			Thief.coins = 50;
			Thief.itemsHeld[2] = 3;
			m.saveGame();
		});
		Game.choose(0);
		Game.ready();
		// With a save present, the Continue item in slot 2 is selectable (style 5).
		assertEquals("Continue enabled", 5, ThiefMIDlet.items[2].style);
		Game.choose(1);
		Game.ready();
		assertEquals(23, ThiefMIDlet.screen);
		assertEquals(labels(35, 19, 20), texts(2, 4));
		Game.choose(1);
		Game.waitFor("stage 1 briefing", 10, () -> ThiefMIDlet.screen == 12 && Game.state() == 3);
		assertEquals(0, ThiefMIDlet.stage);
		assertEquals(0, Thief.coins);
		byte[] r = Game.record();
		// Record layout used here: byte 4 is the stage, bytes 26-27 the coins, byte 9+i the count
		// of item i.
		assertEquals("saved stage", 0, r[4]);
		assertEquals("saved coins", 0, r[26] | r[27]);
		assertEquals("saved item", 0, r[9 + 2]);
	}

	@Test
	public void job04_continueLoadsTheSaveAndStartsItsStage() {
		ThiefMIDlet m = Game.menu();
		Game.tick(() -> {
			ThiefMIDlet.stage = 3;
			Thief.coins = 77;
			m.saveGame();
			// Coins are cleared after saving, so 77 can only come back by loading the save.
			Thief.coins = 0;
		});
		Game.choose(0);
		Game.choose(0);
		Game.waitFor("stage 4 stats intro", 10, () -> ThiefMIDlet.screen == 12 && Game.state() == 8);
		assertEquals(3, ThiefMIDlet.stage);
		assertEquals(77, Thief.coins);
		assertTrue("odd stage: climbing", (Thief.flags[0] & 0x80) != 0);
	}

	@Test
	public void job05_practiceListsUnlockedPairsAndLeavesTheSave() {
		ThiefMIDlet m = Game.menu();
		Game.choose(0);
		Game.choose(2);
		Game.ready();
		assertEquals(labels(34, 18), texts(2, 3));
		Game.tick(() -> {
			// Two unlocked stages give two practice entries ahead of Back, and slot 5 stays empty.
			ThiefMIDlet.unlockedStages = 2;
			ThiefMIDlet.stage = 3;
			m.saveGame();
			m.setScreen(22);
		});
		// The record before practice, which must be byte-for-byte unchanged after the practice
		// stage and shop.
		byte[] saved = Game.record();
		Game.ready();
		assertEquals(labels(141, 142, 18), texts(2, 4));
		assertNull(Game.text(5));
		Game.choose(1);
		Game.waitFor("stage 3 briefing", 10, () -> ThiefMIDlet.screen == 12 && Game.state() == 3);
		assertEquals(2, ThiefMIDlet.stage);
		assertTrue(ThiefMIDlet.practiceMode);
		Game.press(FIRE);
		PlayJobsTest.finishAndLeaveShop();
		Game.waitFor("back to the menu", 10, () -> ThiefMIDlet.screen == 4);
		assertFalse(ThiefMIDlet.practiceMode);
		assertEquals("stage of the save", 3, ThiefMIDlet.stage);
		assertArrayEquals(saved, Game.record());
	}

	@Test
	public void job06_optionsToggleSoundAndHintsPickLanguageAndReset() throws IOException {
		ThiefMIDlet m = Game.menu();
		Game.choose(1);
		Game.ready();
		// Option items show their label with %N replaced by the on or off string.
		String on = m.readString(39), off = m.readString(40);
		assertEquals(Arrays.asList(m.readString(21).replace("%N", on), m.readString(23).replace("%N", on)),
			texts(2, 3));
		Game.choose(0);
		Game.ready();
		assertEquals(m.readString(21).replace("%N", off), Game.text(2));
		// Record byte 2 holds settings: bit 1 is sound off, bit 16 is hints off.
		assertEquals("sound off saved", 1, Game.record()[2] & 1);
		Game.choose(1);
		Game.ready();
		assertEquals(m.readString(23).replace("%N", off), Game.text(3));
		assertEquals("hints off saved", 16, Game.record()[2] & 16);
		Game.choose(2);
		Game.ready();
		assertEquals(labels(30, 31, 32, 33), texts(2, 5));
		Game.choose(2);
		Game.waitFor("options again", 3, () -> ThiefMIDlet.screen == 6);
		// Line i of the language file must equal string i once language 3 is chosen from the list.
		List<String> german = Files.readAllLines(Paths.get("src/gen/text/text3.txt"));
		assertEquals(3, ThiefMIDlet.language);
		assertEquals(german.get(10), m.readString(10));
		assertEquals(german.get(160), m.readString(160));
		assertEquals("language saved", 3, Game.record()[1]);
		Game.choose(3);
		Game.ready();
		assertEquals(labels(36, 19, 20), texts(2, 4));
		// Confirming the reset deletes the record and clears settings.
		Game.choose(1);
		Game.waitFor("options again", 3, () -> ThiefMIDlet.screen == 6);
		assertNull("save deleted", Game.record());
		assertEquals(0, ThiefMIDlet.settings);
	}

	@Test
	public void job07_helpPagesAndStoryFromTheMenus() {
		Game.menu();
		Game.choose(2);
		Game.ready();
		assertEquals(labels(26, 27, 28, 18), texts(2, 5));
		Game.choose(0);
		Game.waitFor("controls", 3, () -> ThiefMIDlet.screen == 9);
		Game.ready();
		assertEquals(Game.label(41), Game.text(2));
		Game.choose(2);
		Game.waitFor("Back to help", 3, () -> ThiefMIDlet.screen == 21);
		Game.choose(1);
		// Pairs of {screen, text id}. Each OK leads to the next page, and the last returns to the
		// main menu with settings bit 32 set.
		int[][] pages = {{28, 45}, {30, 46}, {31, 47}, {32, 48}, {35, 58}};
		for (int[] p : pages) {
			Game.waitFor("page " + p[0], 3, () -> ThiefMIDlet.screen == p[0]);
			Game.ready();
			assertEquals(Game.label(p[1]), Game.text(2));
			Game.choose(1);
		}
		Game.waitFor("OK: main menu", 3, () -> ThiefMIDlet.screen == 4);
		assertEquals("story seen", 32, ThiefMIDlet.settings & 32);
	}

	/**
	 * Track indices whose proxy player got start(), in call order.
	 */
	static List<Integer> started = new ArrayList<>();

	/** Players that only note which track was started. */
	static Player[] listeningPlayers() {
		Player[] p = new Player[10];
		for (int i = 0; i < 10; i++) {
			int track = i;
			// Proxy player: start() records its track, getState() reports PREFETCHED, and every
			// other call returns null.
			p[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
				(o, method, args) -> {
					if (method.getName().equals("start"))
						started.add(track);
					return method.getName().equals("getState") ? Player.PREFETCHED : null;
				});
		}
		return p;
	}

	@Test
	public void job08_aboutShowsJadAndTogglesCheatsByCode() {
		ThiefMIDlet m = Game.menu();
		Game.choose(3);
		Game.ready();
		assertEquals(m.readString(59).replace("%N", m.getAppProperty("MIDlet-Name")), Game.text(2));
		assertEquals(m.readString(60).replace("%N", m.getAppProperty("MIDlet-Vendor")), Game.text(3));
		assertTrue(Game.text(4), Game.text(4).contains(m.getAppProperty("MIDlet-Version")));
		Player[] real = ThiefMIDlet.players;
		ThiefMIDlet.players = listeningPlayers();
		started.clear();
		try {
			// Settings 1 mutes sound, yet the cheat code must still start track 3.
			Game.tick(() -> ThiefMIDlet.settings = 1);
			// The same key sequence on the About screen toggles cheat value 4 on, saves it, and a
			// second entry toggles it off.
			Game.keys('7', '8', '3', '8', '3', '2');
			Game.ticks(1);
			assertEquals(4, ThiefMIDlet.cheats);
			assertEquals("cheat saved", 4, progressIn(Game.record()));
			assertEquals("sound even when muted", Arrays.asList(3), started);
			Game.keys('7', '8', '3', '8', '3', '2');
			Game.ticks(1);
			assertEquals(0, ThiefMIDlet.cheats);
		} finally {
			ThiefMIDlet.players = real;
		}
	}

	@Test
	public void job09_exitEndsTheMidlet() {
		Game.menu();
		Game.choose(4);
		Game.waitFor("MIDlet ended", 5, () -> !Game.running());
		// An unchanged frameCount over 300 ms shows the timer no longer ticks.
		int ticks = ThiefMIDlet.frameCount;
		Game.sleep(300);
		assertEquals("game stopped", ticks, ThiefMIDlet.frameCount);
	}

	@Test
	public void job18_settingsAndProgressSurviveARestart() throws IOException {
		ThiefMIDlet m = Game.menu();
		Game.tick(() -> {
			ThiefMIDlet.language = 2;
			ThiefMIDlet.unlockedStages = 3;
			ThiefMIDlet.stage = 5;
			ThiefMIDlet.cheats = 0x90;
			Thief.itemsHeld[3] = 4;
			Thief.cashAmount = 12;
			Thief.coins = 345;
			Thief.lifeCount = 2;
		});
		Game.choose(1);
		Game.choose(0);
		Game.waitFor("sound off", 3, () -> ThiefMIDlet.settings == 3);
		Game.stop();
		// Statics are cleared while the MIDlet is stopped, so after the restart each value can
		// only come from the record.
		ThiefMIDlet.language = ThiefMIDlet.settings = ThiefMIDlet.unlockedStages = ThiefMIDlet.stage = 0;
		ThiefMIDlet.cheats = Thief.cashAmount = Thief.coins = Thief.lifeCount = 0;
		Thief.itemsHeld[3] = 0;
		m = Game.midlet();
		Game.waitFor("loaded", 20, () -> ThiefMIDlet.screen == 1);
		assertEquals(2, ThiefMIDlet.language);
		assertEquals(3, ThiefMIDlet.settings);
		assertEquals(3, ThiefMIDlet.unlockedStages);
		assertEquals(5, ThiefMIDlet.stage);
		assertEquals(0x90, ThiefMIDlet.cheats);
		assertEquals(4, Thief.itemsHeld[3]);
		assertEquals(12, Thief.cashAmount);
		assertEquals(345, Thief.coins);
		assertEquals("lives", 2, Thief.lifeCount);
		assertEquals("texts in Italian", Files.readAllLines(Paths.get("src/gen/text/text2.txt")).get(2), m.readString(2));
	}

	@Test
	public void job19_tracksPlayOnlyWithSoundOn() {
		Player[] real = ThiefMIDlet.players;
		ThiefMIDlet.players = listeningPlayers();
		try {
			for (int sound = 1; sound >= 0; sound--) {
				ThiefMIDlet m = Game.menu();
				// Sound 1 gives settings 0 and sound 0 gives settings 1, the mute bit.
				byte muted = (byte) (1 - sound);
				Game.tick(() -> ThiefMIDlet.settings = muted);
				started.clear();
				Game.press(Game.DOWN);
				Game.choose(1);
				Game.tick(() -> m.setScreen(12));
				Game.waitFor("briefing", 10, () -> ThiefMIDlet.screen == 12 && Game.state() == 3);
				Game.press(FIRE);
				// Started track indices are compared in first-start order with repeats removed:
				// with sound on, tracks 8, 9 and 3; muted, none.
				Game.walkRight("the stone", () -> (Thief.pickups[0] & 1) != 0);
				// the menu move (8) plays once or more, as the selection slides
				assertEquals(sound == 1 ? Arrays.asList(8, 9, 3) : Arrays.asList(), new ArrayList<>(new LinkedHashSet<>(started)));
			}
		} finally {
			ThiefMIDlet.players = real;
		}
	}

	/** Job 14, second way in: the MIDlet hidden while playing pauses the game. */
	@Test
	public void job14_hiddenWhilePlayingShowsThePauseMenu() {
		Game.play(0);
		// Making another Displayable current hides the canvas, which must open pause screen 14 and
		// set appPaused.
		Game.tick(() -> ThiefMIDlet.display.setCurrent(new Form("call")));
		Game.waitFor("pause menu", 3, () -> ThiefMIDlet.screen == 14 && ThiefMIDlet.appPaused);
		Game.tick(() -> ThiefMIDlet.display.setCurrent(ThiefMIDlet.thief));
		Game.waitFor("shown again", 3, () -> !ThiefMIDlet.appPaused);
		Game.choose(0);
		Game.waitFor("resumed", 2, () -> ThiefMIDlet.screen == 12);
	}
}
