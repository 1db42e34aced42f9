/*
 * Runs ThiefMIDlet's save and stage-progress code on the game's thread through Game, then checks
 * the static fields and the stored record. One test saves one state, overwrites it and expects
 * loadGame to restore it. The other enters screen 16 after setting a stage and checks unlocking,
 * the ending and practice mode.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

/** The save record and the progress a finished stage brings, on the running game. */
public class ProgressRulesTest {

	/**
	 * Derives each saved field from v so that two values of v leave mostly different states. For v
	 * = 7: language 2, unlockedStages and stage 7, cash 307, lifeCount 0. Settings comes out 0x01
	 * for both 7 and 3.
	 */
	static void setAll(int v) {
		ThiefMIDlet.language = (byte) (v % 5);
		ThiefMIDlet.settings = (byte) (v & 0x11);
		ThiefMIDlet.unlockedStages = (byte) (v % 9);
		ThiefMIDlet.stage = (byte) (v % 15);
		ThiefMIDlet.cheats = v * 0x01010101;
		for (int i = 0; i < Thief.itemsHeld.length; i++)
			Thief.itemsHeld[i] = (byte) (v + i);
		Thief.cashAmount = 300 + v;
		Thief.coins = 70000 + v;
		Thief.lifeCount = v % 7;
	}

	@Test
	public void saveThenLoadRestoresEverySavedValue() {
		ThiefMIDlet m = Game.menu();
		Object[] r = Game.call(() -> {
			setAll(7);
			m.saveGame();
			byte[] itemsHeld = Thief.itemsHeld.clone();
			setAll(3);
			boolean loaded = m.loadGame();
			Object[] o = {loaded, ThiefMIDlet.language, ThiefMIDlet.settings, ThiefMIDlet.unlockedStages,
				ThiefMIDlet.stage, ThiefMIDlet.cheats, itemsHeld, Thief.itemsHeld.clone(), Thief.cashAmount,
				Thief.coins, Thief.lifeCount};
			RecordStore rs = RecordStore.openRecordStore("Thief1", true);
			// Record 1 now holds five bytes the game must reject, so the second loadGame has to
			// return false and leave stage at the 3 set by setAll(3).
			rs.setRecord(1, new byte[] {2, 4, 4, 4, 4}, 0, 5); // another version
			rs.closeRecordStore();
			setAll(3);
			o[0] = (Boolean) o[0] && !m.loadGame() && ThiefMIDlet.stage == 3;
			ThiefMIDlet.language = 0;
			return o;
		});
		assertEquals("loaded; another version is refused", true, r[0]);
		assertEquals((byte) 2, r[1]);
		assertEquals((byte) 0x01, r[2]);
		assertEquals((byte) 7, r[3]);
		assertEquals((byte) 7, r[4]);
		assertEquals(0x07070707, r[5]);
		assertArrayEquals((byte[]) r[6], (byte[]) r[7]);
		assertEquals(307, r[8]);
		// 70007 does not fit in 16 bits: 70007 - 65536 leaves 4471, the value that is loaded back.
		assertEquals("coins kept in 16 bits", (70007) & 0xffff, r[9]);
		assertEquals(0, r[10]);
	}

	@Test
	public void finishedStageUnlocksSavesAndEnds() {
		ThiefMIDlet m = Game.menu();
		Game.tick(() -> {
			ThiefMIDlet.stage = 4;
			ThiefMIDlet.unlockedStages = 2;
			m.setScreen(16);
		});
		// Stage 4 becomes 5 and unlockedStages rises from 2 to 3; bytes 3 and 4 of the saved
		// record hold unlockedStages and stage.
		Game.waitFor("next stage", 10, () -> ThiefMIDlet.screen == 12 && Game.state() == 8);
		assertEquals(5, ThiefMIDlet.stage);
		assertEquals("pair of stage 4 unlocked", 3, ThiefMIDlet.unlockedStages);
		assertEquals("hints off from stage 3 on", 16, ThiefMIDlet.settings & 16);
		byte[] r = Game.record();
		assertEquals(5, r[4]);
		assertEquals(3, r[3]);

		Game.tick(() -> {
			ThiefMIDlet.unlockedStages = 7;
			ThiefMIDlet.stage = 2;
			m.setScreen(16);
		});
		Game.waitFor("next stage", 10, () -> ThiefMIDlet.screen == 12 && ThiefMIDlet.stage == 3);
		assertEquals("never goes down", 7, ThiefMIDlet.unlockedStages);

		// Finishing stage 14 shows the ending, zeroes stage and coins, and stores unlockedStages
		// 8.
		Game.tick(() -> {
			ThiefMIDlet.stage = 14;
			Thief.coins = 99;
			m.setScreen(16);
		});
		assertEquals("ending", 25, ThiefMIDlet.screen);
		assertEquals(0, ThiefMIDlet.stage);
		assertEquals(8, ThiefMIDlet.unlockedStages);
		assertEquals("progress reset", 0, Thief.coins);
		r = Game.record();
		assertEquals(0, r[4]);
		assertEquals(8, r[3]);

		// Practice mode saves nothing: the fields fall back to the saved state, stage 0, and the
		// record still equals the one read after the ending.
		Game.tick(() -> {
			ThiefMIDlet.stage = 6;
			ThiefMIDlet.practiceMode = true;
			Thief.coins = 5;
			m.setScreen(16);
		});
		assertEquals("practice: back to the menu", 4, ThiefMIDlet.screen);
		assertFalse(ThiefMIDlet.practiceMode);
		assertEquals("state of the save", 0, ThiefMIDlet.stage);
		assertEquals(0, Thief.coins);
		assertArrayEquals("save left alone", r, Game.record());
	}
}
