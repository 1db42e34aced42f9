/*
 * Plays stage 0 and the climbing stage 1 through the shared headless game in Game, with phone
 * keys. Setup code on the game's timer thread may move the thief or change stats. Checks read the
 * packed Thief arrays: actors holds the thief's block from index 0 and a guard's from index 18,
 * flags holds per-stage values, and flags[11] holds the stage state. finishAndLeaveShop is also
 * used by MenuJobsTest to finish a practice stage. Its route runs from the exit cell through
 * results (state 4), score (5) and cash messages (6) to the shop, and out.
 */
import java.util.Arrays;
import java.util.TimerTask;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 10-17 of jobs.md: the stages, played with the phone's keys (setup may place the thief). */
public class PlayJobsTest {
	static final int FIRE = Game.FIRE;

	/**
	 * Lives sit in bits 4-7 of actors[15] and health in bits 0-3. Example: 0x1f is one life at
	 * health 15.
	 */
	static int lives() {
		return (Thief.actors[15] & 0xf0) >> 4;
	}

	static String lines(MenuItem it) {
		return String.join(" ", it.lines);
	}

	/** From the normal stage's exit through results, score and shop, out by the shop's exit cell. */
	static void finishAndLeaveShop() {
		// Column 37, row 3 is beside the stage exit; holding right three ticks walks into it.
		Game.teleport(37, 3);
		Game.hold('6', 3);
		Game.waitState(4);
		Game.press(FIRE);
		Game.waitState(5);
		Game.press(FIRE);
		Game.waitState(6);
		// Closes up to five cash messages while state 6 lasts.
		for (int n = 0; Game.state() == 6 && n < 5; n++) {
			Game.ticks(6);
			Game.press(FIRE);
		}
		// '2' moves the shop cursor to cell 6, the exit cell.
		Game.press('2');
		Game.waitFor("shop exit cell", 2, () -> Thief.cursor == 6);
		Game.press(FIRE);
	}

	@Test
	public void job10_briefingListsObjectivesAndFireCloses() {
		ThiefMIDlet m = Game.load(0);
		Game.ticks(1);
		// Briefing: item 0 is text 108 with flags[7], item 1 is text flags[4], and slots 2-5 hold
		// flags[5], two objectives and label 109.
		assertEquals(m.readString(108).replace("%N", "" + Thief.flags[7]), lines(Thief.menuItems[0]));
		assertEquals(m.readString(Thief.flags[4]), lines(Thief.menuItems[1]));
		assertEquals(Arrays.asList(Game.label(Thief.flags[5]), Game.label(Thief.objectives[1]),
			Game.label(Thief.objectives[3]), Game.label(109)), MenuJobsTest.texts(2, 5));
		Game.press(FIRE);
		Game.waitState(0);
		// the climbing stage opens with the stats intro, then the briefing
		Game.load(1);
		// The stats intro packs two ids in flags[9]: the high 16 bits are item 1's text and the
		// low 16 bits are slot 2's label.
		Game.ticks(1);
		assertEquals(8, Game.state());
		assertEquals(m.readString(155).replace("%N", "" + Thief.flags[8]), lines(Thief.menuItems[0]));
		assertEquals(m.readString(Thief.flags[9] >> 16), lines(Thief.menuItems[1]));
		assertEquals(Arrays.asList(Game.label(Thief.flags[9] & 0xffff), Game.label(109)), MenuJobsTest.texts(2, 3));
		Game.press(FIRE);
		Game.waitState(3);
	}

	@Test
	public void job11_walkPickUpTurnLightAndGuards() {
		ThiefMIDlet m = Game.play(0);
		int x = Thief.actors[1], stones = Thief.itemsHeld[1];
		Game.hold('6', 2);
		assertTrue("walks right", Thief.actors[1] > x);
		Game.walkRight("the stone", () -> (Thief.pickups[0] & 1) != 0 && Thief.activeMessage != null);
		// A pickup message is text 100 followed by the item name, string 78 plus the low byte of
		// pickups[3].
		assertEquals(m.readString(100) + " " + m.readString(78 + (Thief.pickups[3] & 0xff)), Game.message());
		assertEquals(stones + 1, Thief.itemsHeld[1]);
		Game.walkRight("the key", () -> (Thief.pickups[4] & 1) != 0 && Thief.activeMessage != null);
		assertEquals(m.readString(99) + " " + m.readString(73) + " " + m.readString(66), Game.message());
		assertEquals("keys of kind 3", 1, Thief.itemsHeld[10]);
		Game.dismiss();
		Game.walkRight("the guard shown", () -> Thief.activeCutscene != null);
		// Closes each cutscene message until bit 0x10000000 of activeCutscene[0] marks its wait
		// for a key.
		Game.waitFor("the cutscene's wait", 10, () -> { // its texts closed, one by one
			Game.dismiss();
			return (Thief.activeCutscene[0] & 0x10000000) != 0;
		});
		Game.press('0'); // ends the cutscene's wait
		assertEquals("no roll while a cutscene runs", 0, Thief.actors[0] & 0x400);
		Game.waitFor("cutscene over", 3, () -> Thief.activeCutscene == null);
		Game.waitFor("stands", 2, () -> (Thief.actors[4] & 255) == 0);
		Game.press('4');
		Game.waitFor("turned left", 2, () -> (Thief.actors[4] & 0x100) != 0);
		Game.teleport(14, 8);
		// The low byte of actors[14] reads 0xc0 in the lamp's light and 0 in the dark.
		Game.waitFor("seen in the lamp's light", 3, () -> (Thief.actors[14] & 0xff) == 0xc0);
		Game.teleport(3, 8);
		Game.waitFor("hidden in the dark", 3, () -> (Thief.actors[14] & 0xff) == 0);
		// the machine gun's aim marker stops at the wall left of the thief
		Game.tick(() -> {
			// Gives 9 of item 2 and sets cameraState 2 and 3 to 2, after which '5' starts aiming
			// (bit 0x800000 of actors[0]).
			Thief.itemsHeld[2] = 9;
			Thief.cameraState[2] = Thief.cameraState[3] = 2;
		});
		Game.press('5');
		Game.waitFor("aiming", 3, () -> (Thief.actors[0] & 0x800000) != 0);
		// Keeps the least cameraState[20] seen while aiming, which must never go below 0.
		int[] least = {0x7fff};
		Game.waitFor("aim ends", 5, () -> (least[0] = Math.min(least[0], Thief.cameraState[20])) < 0
			|| (Thief.actors[0] & 0x800000) == 0);
		assertTrue("marker in the room: " + least[0], least[0] >= 0);
		// isqrt rounds down: isqrt(3) is 1 and isqrt(8) is 2.
		assertEquals("distances round down", 1, Thief.isqrt(3));
		assertEquals(2, Thief.isqrt(8));
		int gx = Thief.actors[18 + 1];
		Game.waitFor("the guard patrols", 15, () -> Thief.actors[18 + 1] != gx);
		// a guard's attack takes the thief's health
		Game.tick(() -> {
			// The thief is put at column 14 facing right, and a guard block of eight ints is
			// written from actors[18] at column 15, next to him.
			Thief.actors[1] = 14 << 8 | 128;
			Thief.actors[4] &= ~0x100;
			System.arraycopy(new int[] {0x100, 15 << 8 | 32, 8 << 8 | 224, 1, 0x100 | 15, 0, -1, 2}, 0,
				Thief.actors, 18, 8);
		});
		Game.waitFor("the guard hits", 4, () -> (Thief.actors[15] & 15) < 15);
	}

	@Test
	public void job12_deathRespawnsAtCheckpointThenGameOver() {
		Game.play(0);
		Game.teleport(20, 8);
		Game.walkRight("the checkpoint", () -> Thief.flags[10] == 1);
		Game.dismiss();
		Game.tick(() -> { // the last hit: a life lost, dying
			// 0x1f sets one life at health 15 and state 9 dying. The respawn must put the thief at
			// checkpoints[6] with one life.
			Thief.actors[15] = 0x1f;
			Thief.actors[4] = 9;
			Thief.actors[5] = 0;
			Thief.actors[1] = 23 << 8 | 128;
		});
		Game.waitFor("respawned", 8, () -> (Thief.actors[0] & 0x8000000) == 0 && (Thief.actors[4] & 255) != 9);
		assertEquals("at the checkpoint", Thief.checkpoints[5 + 1], Thief.actors[1]);
		assertEquals(1, lives());
		Game.tick(() -> {
			// 0x0f has no lives left, so dying leads to game-over screen 36.
			Thief.actors[15] = 0x0f;
			Thief.actors[4] = 9;
			Thief.actors[5] = 0;
		});
		Game.waitFor("game over", 8, () -> ThiefMIDlet.screen == 36);
		Game.ready();
		assertEquals(Game.label(156), Game.text(2));
		boolean tryAgain = false, leave = false;
		for (int i = 0; i < ThiefMIDlet.menuData.length; i += 3)
			if ((ThiefMIDlet.menuData[i + 2] & 15) == 5) {
				tryAgain |= ThiefMIDlet.menuData[i + 1] == 19;
				leave |= ThiefMIDlet.menuData[i + 1] == 20 || ThiefMIDlet.menuData[i + 1] == 4;
			}
		assertTrue("try again offered", tryAgain);
		assertTrue("leaving offered on the game-over screen", leave);
		assertEquals(Game.label(63), Game.text(3));
		Game.choose(1);
		Game.waitFor("stage again", 10, () -> ThiefMIDlet.screen == 12 && Game.state() == 3);
		// Trying again restores lives to lifeCount.
		assertEquals("lives again", Thief.lifeCount, lives());
	}

	@Test
	public void job13_resultsScoreShopThenNextStageSaved() {
		ThiefMIDlet m = Game.play(0);
		Game.walkRight("the loot", () -> (Thief.pickups[8] & 1) != 0);
		Game.dismiss();
		int coins = Thief.coins;
		Game.teleport(37, 3);
		Game.hold('6', 3);
		Game.waitState(4);
		int cash = Thief.cashAmount;
		assertTrue("loot sold for cash", cash > 0);
		assertEquals(Game.label(Thief.flags[6]), Game.text(2));
		Game.press(FIRE);
		Game.waitState(5);
		assertTrue(Game.text(2).startsWith(m.readString(110)));
		// The score screen shows text 111 with stats[1] and a percent sign.
		assertEquals(m.readString(111) + " " + Thief.stats[1] + "%", Game.text(3));
		Game.press(FIRE);
		Game.waitState(6);
		// Fires until slot 5 holds the cash withdrawal message, at most five times.
		for (int n = 0; ThiefMIDlet.items[5] == null; n++) {
			assertTrue("cash withdrawal shown", n < 5);
			Game.ticks(6);
			Game.press(FIRE);
		}
		assertEquals(ThiefMIDlet.replaceAll(m.readString(136), "%N", "" + cash), Game.text(5));
		assertEquals(coins + cash, Thief.coins);
		Game.press(FIRE);
		Game.waitState(7);
		// With 20 coins a purchase shows message 138. With 100, two stones leave 40, so each costs
		// 30, and a third attempt shows 137.
		Game.tick(() -> Thief.coins = 20);
		Game.press(FIRE);
		assertEquals(Game.label(138), Game.message());
		Game.dismiss();
		Game.tick(() -> Thief.coins = 100);
		int stones = Thief.itemsHeld[1];
		for (int n = 0; n < 2; n++) {
			Game.press(FIRE);
			assertEquals(m.readString(101) + " " + m.readString(79), Game.message());
			Game.dismiss();
		}
		assertEquals(stones + 2, Thief.itemsHeld[1]);
		assertEquals(40, Thief.coins);
		Game.press(FIRE);
		assertEquals(Game.label(137), Game.message());
		Game.dismiss();
		Game.press('2');
		Game.waitFor("exit cell", 2, () -> Thief.cursor == 6);
		Game.press(FIRE);
		Game.waitFor("stage 2 stats intro", 10, () -> ThiefMIDlet.screen == 12 && Game.state() == 8);
		assertEquals(1, ThiefMIDlet.stage);
		assertEquals(1, ThiefMIDlet.unlockedStages);
		byte[] r = Game.record();
		assertEquals("saved stage", 1, r[4]);
		// Record byte 3 holds the unlocked stage pairs and byte 4 the stage.
		assertEquals("saved unlocked pairs", 1, r[3]);
	}

	@Test
	public void job14_pauseMenuResumeRestartsQuitAndSkip() {
		Game.play(0);
		Game.press('*');
		Game.waitFor("pause menu", 2, () -> ThiefMIDlet.screen == 14);
		Game.ready();
		// Pause items in order: resume, checkpoint, restart (asks on screen 39), skip, quit (asks
		// on screen 40).
		assertEquals(MenuJobsTest.labels(12, 14, 13, 15, 16), MenuJobsTest.texts(2, 6));
		Game.choose(0);
		Game.waitFor("resumed", 2, () -> ThiefMIDlet.screen == 12 && Game.state() == 0);
		Game.walkRight("the stone", () -> (Thief.pickups[0] & 1) != 0);
		Game.dismiss();
		Game.press('*');
		Game.choose(1);
		Game.waitFor("back at the checkpoint", 3, () -> ThiefMIDlet.screen == 12
			&& Thief.actors[1] == Thief.checkpoints[1]);
		Game.press('*');
		Game.choose(2);
		Game.waitFor("asks first", 3, () -> ThiefMIDlet.screen == 39);
		Game.ready();
		assertEquals(MenuJobsTest.labels(17, 19, 20), MenuJobsTest.texts(2, 4));
		Game.choose(1);
		Game.waitFor("stage restarted", 10, () -> ThiefMIDlet.screen == 12 && Game.state() == 3);
		assertEquals("stone back in place", 0, Thief.pickups[0] & 1);
		Game.press(FIRE);
		Game.press('*');
		Game.choose(4);
		Game.waitFor("asks first", 3, () -> ThiefMIDlet.screen == 40);
		Game.choose(1);
		Game.waitFor("main menu", 3, () -> ThiefMIDlet.screen == 4);
		Game.play(0);
		Game.press('*');
		Game.choose(3);
		Game.waitFor("stage skipped", 3, () -> ThiefMIDlet.screen == 12 && Game.state() == 4);
	}

	/**
	 * Counts map cells with bit 7 set over the flags[1] by flags[2] cells.
	 */
	static int revealed() {
		int n = 0;
		for (int i = 0; i < Thief.flags[1] * Thief.flags[2]; i++)
			n += ThiefMIDlet.thief.mapCells[i] >>> 7 & 1;
		return n;
	}

	@Test
	public void job15_mapAndObjectivesOpenAndClose() {
		Game.play(0);
		// On stage 0, '#' opens the map (state 1) and a second '#' the objectives (state 2); fire
		// returns to play.
		Game.press('#');
		Game.waitState(1);
		Game.press(FIRE);
		Game.waitState(0);
		Game.press('#');
		Game.waitState(1);
		Game.press('#');
		Game.waitState(2);
		assertEquals(Arrays.asList(Game.label(Thief.objectives[1]), Game.label(Thief.objectives[3]), Game.label(109)),
			MenuJobsTest.texts(2, 4));
		Game.press(FIRE);
		Game.waitState(0);
		assertEquals(0, revealed());
		Game.teleport(35, 3);
		Game.ticks(2);
		Game.press('5');
		// The map piece at column 35 must reveal 25 times flags[2] cells.
		Game.waitFor("map piece reveals its region", 3, () -> revealed() == 25 * Thief.flags[2]);
		Game.play(1);
		// On the climbing stage a single '#' opens the objectives directly.
		Game.press('#');
		Game.waitState(2);
	}

	@Test
	public void job16_climbingLeapsTricksAndTimeScore() {
		ThiefMIDlet m = Game.play(1);
		assertTrue((Thief.flags[0] & 0x80) != 0);
		// 5 pressed half a tile before the ledge: the tick that reaches the ledge sees it
		TimerTask leap = Game.when(() -> (Thief.actors[4] & 255) == 3 && Thief.actors[1] >= 0x580,
			() -> ThiefMIDlet.thief.keyPressed('5'));
		// The task presses '5' on the timer thread at the first tick in state 3 at x 0x580 or
		// more. The finally block stops it and releases the key whatever happens.
		try {
			Game.press('6');
			Game.waitFor("leaps", 3, () -> (Thief.actors[4] & 255) == 11);
		} finally {
			leap.cancel();
			ThiefMIDlet.thief.keyReleased('5');
		}
		// stats[1] counts running leaps and stats[2] tricks; both feed the results texts.
		assertEquals("running leap over the ledge", 1, Thief.stats[1]);
		Game.waitFor("landed", 2, () -> (Thief.actors[4] & 255) == 0 || (Thief.actors[4] & 255) == 3);
		Game.press('6');
		Game.waitFor("trick on the spot", 5, () -> Thief.stats[2] == 1);
		Game.waitFor("stands", 2, () -> (Thief.actors[4] & 255) == 0);
		Game.teleport(43, 3);
		Game.press('6');
		Game.waitState(5);
		assertEquals("fastest time tier", 0, Thief.stats[3]);
		assertTrue(Game.text(2).startsWith(m.readString(110)));
		assertEquals(Arrays.asList(m.readString(121) + " 33%", m.readString(122) + " 1"), MenuJobsTest.texts(3, 4));
		Game.press(FIRE);
		Game.waitFor("next stage", 10, () -> ThiefMIDlet.stage == 2 && Game.state() == 3);
	}

	@Test
	public void job17_cheatsFromAboutWorkInPlay() {
		ThiefMIDlet m = Game.reset();
		Game.tick(() -> {
			ThiefMIDlet.cheats = 0x1b8; // as entered on the About screen (job 8)
			m.setScreen(22);
		});
		Game.ready();
		// Cheat value 0x1b8 lists all stages, so slot 9 shows label 148.
		assertEquals("all stages unlocked", Game.label(148), Game.text(9));
		Game.choose(0);
		Game.waitFor("briefing", 10, () -> ThiefMIDlet.screen == 12 && Game.state() == 3);
		Game.press(FIRE);
		assertTrue("global alert", (Thief.flags[0] & 0x200) != 0);
		Game.press('#');
		Game.waitFor("camera follows the guard", 2, () -> Thief.cameraActor == 18);
		// Runs on the timer thread: moves the guard near the left wall, presets the camera far
		// left, recomputes the camera and restores the guard. A result of 0 means the view stops
		// at the wall.
		int near = Game.call(() -> { // the guard three tiles from the room's left wall
			int gx = Thief.actors[18 + 1];
			Thief.actors[18 + 1] = 3 << 8 | 128;
			Thief.cameraState[9] = -10000;
			ThiefMIDlet.thief.updateCamera();
			Thief.actors[18 + 1] = gx;
			return Thief.cameraState[9];
		});
		assertEquals("view reaches the wall", 0, near);
		assertEquals(0, Thief.flags[11]);
		Game.keys('#', '#');
		Game.waitFor("back to the thief", 2, () -> Thief.cameraActor == 0);
		Game.press(Game.SOFT_R);
		// The right soft key flips cheats negative for free look. The directions then move the
		// camera, not the thief, until a second press.
		assertTrue("free look", ThiefMIDlet.cheats < 0);
		int x = Thief.actors[1], cam = Thief.cameraState[9];
		Game.hold('6', 3);
		assertTrue("camera moved", Thief.cameraState[9] > cam);
		assertEquals("thief stays", x, Thief.actors[1]);
		Game.press(Game.SOFT_R);
		assertTrue(ThiefMIDlet.cheats > 0);
		// The left soft key goes straight to results (state 4).
		Game.press(Game.SOFT_L);
		Game.waitState(4);
	}
}
