/*
 * Builds a stage script by hand, with condition records in code and action lists in actionCode. It
 * points Thief's static tables at small arrays and runs runScript twice to see which actions
 * fired. recordTables is indexed by kind: 0 is flags, 2 is actors (18 ints per record) and 10 is a
 * sink where rule n sets field n to 1. The other tests call the frame-counter steppers directly,
 * and hitActor on a guard record placed at actor offset 18.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

/** Thief's stage script (runScript), animation steps and hits, run on the game's own thread. */
public class ScriptRulesTest {
	/**
	 * Each condition record stores, as its jump, the offset in actionCode where its action list
	 * starts.
	 */
	ByteArrayOutputStream code = new ByteArrayOutputStream(), actionCode = new ByteArrayOutputStream();

	/**
	 * A Short writes 2 bytes, a Byte 1 byte and anything else a 4-byte int, all big-endian.
	 */
	static byte[] bytes(Object... parts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (Object p : parts)
			if (p instanceof Short)
				d.writeShort((Short) p);
			else if (p instanceof Byte)
				d.writeByte((Byte) p);
			else
				d.writeInt((Integer) p);
		return b.toByteArray();
	}

	static byte b(int v) {
		return (byte) v;
	}

	static short s(int v) {
		return (short) v;
	}

	/** Term: field op v on record rec of table kind (op 2..7). */
	static byte[] cmp(int op, int kind, int rec, int field, int v) throws IOException {
		return bytes(b(op), b(kind), b(rec), b(field), v);
	}

	/** Action type 2: one field of a record set to v. */
	static byte[] set(int kind, int rec, int field, int v) throws IOException {
		return bytes(b(2), b(kind), b(rec), b(1), b(field), v);
	}

	/** A condition record (header, jump, n items) and its action list. */
	void rule(int header, byte[][] items, byte[]... actions) throws IOException {
		// Header, jump and item count are 4-byte ints; the action list starts with a one-byte
		// count.
		code.write(bytes(header, actionCode.size(), items.length));
		for (byte[] i : items)
			code.write(i);
		actionCode.write(actions.length);
		for (byte[] a : actions)
			actionCode.write(a);
	}

	/**
	 * Postfix operators on the two results before them.
	 */
	static final byte[] AND = {b(0x80)}, OR = {b(0x81)};

	@Test
	public void runScriptConditionsActionsAndOnceRecords() throws IOException {
		Game.menu();
		// Both compare field 7 of actor record 1, which is set to 5 below.
		byte[] yes = cmp(2, 2, 1, 7, 5), no = cmp(3, 2, 1, 7, 5);
		// Header 2 runs once. After the first pass, code[3] (the header's low byte) reads 3, so
		// the second pass skips this rule. Its actions write flags[0], actor record 0's fields 1
		// and 2 from two shorts, and a light zone.
		rule(2, new byte[][] {bytes(b(0), b(0), b(0), 0x20, 0xf0)}, set(10, 0, 0, 1),
			bytes(b(0), b(0), b(0), 0x100, 0x0f), bytes(b(1), b(2), b(0), s(0x0700), s(0xc000)),
			bytes(b(0), b(5), b(0), 1, 0), bytes(b(99)));
		rule(0, new byte[][] {bytes(b(1), b(2), b(1), s(0x05ff), s(0x0210))}, set(10, 0, 1, 1));
		rule(0, new byte[][] {yes}, set(10, 0, 2, 1));
		rule(0, new byte[][] {no}, set(10, 0, 3, 1));
		rule(0, new byte[][] {cmp(4, 2, 1, 7, 6)}, set(10, 0, 4, 1));
		rule(0, new byte[][] {cmp(5, 2, 1, 7, 5)}, set(10, 0, 5, 1));
		rule(0, new byte[][] {cmp(6, 2, 1, 7, 4)}, set(10, 0, 6, 1));
		rule(0, new byte[][] {yes, no, AND}, set(10, 0, 7, 1));
		rule(0, new byte[][] {yes, no, OR}, set(10, 0, 8, 1));
		rule(0, new byte[][] {yes, yes, AND, no, OR}, set(10, 0, 9, 1));
		rule(0, new byte[][] {cmp(7, 2, 1, 7, 5)}, set(10, 0, 10, 1));
		// A header of 1 already carries that done bit, so this rule never fires, even though its
		// condition holds.
		rule(1, new byte[][] {yes}, set(10, 0, 11, 1));
		// The cutscene action's int and first short land in activeCutscene[0] and [2].
		rule(2, new byte[][] {yes}, bytes(b(3), b(0), 1 << 26, s(0x0200), s(0), s(0)));
		int[] flags = new int[18], actors = new int[36], sink = new int[13];
		int[][] lightZones = {new int[4]};
		flags[0] = 0x2f;
		// Record 1 starts at 18. Fields 1 and 2 feed the second rule's type-1 term; field 7 feeds
		// every cmp.
		actors[18 + 1] = 0x0580;
		actors[18 + 2] = 0x0280;
		actors[18 + 7] = 5;
		int[][] runs = Game.call(() -> {
			Thief.flags = flags;
			Thief.code = code.toByteArray();
			Thief.actionCode = actionCode.toByteArray();
			Thief.lightZones = lightZones;
			Thief.recordTables = new int[][] {flags, null, actors, null, null, null, null, null, null, null, sink};
			ThiefMIDlet.thief.runScript();
			int[] first = sink.clone();
			Arrays.fill(sink, 0);
			ThiefMIDlet.thief.runScript();
			return new int[][] {first, sink.clone()};
		});
		// Index n holds rule n's result. Index 12 stays 0 because the last rule writes no sink
		// field.
		assertArrayEquals(new int[] {1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0}, runs[0]);
		assertArrayEquals("once records done", new int[] {0, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0}, runs[1]);
		assertEquals("done bit written back", 3, Thief.code[3]);
		assertEquals("masked set, cutscene flag", 0x128, flags[0]);
		assertEquals(0x0700, actors[1]);
		// 0xc000 read as a signed short is -16384.
		assertEquals("0xc000 reads negative", -0x4000, actors[2]);
		assertEquals("lamp zone", 1, lightZones[0][0]);
		assertEquals(0x10000000 | 1 << 26, Thief.activeCutscene[0]);
		assertEquals(0x0200, Thief.activeCutscene[2]);
		assertEquals("camera snaps", -10000, Thief.cameraState[9]);
	}

	@Test
	public void frameCountersStepBothNibbles() {
		Thief t = Game.midlet().thief;
		byte[][] lists = {{1}, {1}, {1, 2, 3}, {1, 2}};
		// Index 1 selects lists 2 and 3. Their last indices, 2 and 1, go into the high and low
		// nibble.
		assertEquals(0x21, t.frameCount(lists, 1));
		int f = 0;
		int[] forward = new int[4];
		for (int i = 0; i < 4; i++)
			forward[i] = f = t.stepFrame(lists, 0x101, f);
		assertArrayEquals("index byte only, both to the end, then wrap", new int[] {0x11, 0x21, 0x00, 0x11}, forward);
		assertEquals("the larger counter back first", 0x11, t.stepFrameBack(lists, 1, 0x21));
		assertEquals(0x11, t.stepFrameBack(lists, 1, 0x12));
		assertEquals("equal: both back", 0x00, t.stepFrameBack(lists, 1, 0x11));
		assertEquals("0,0 wraps to the last frames", 0x21, t.stepFrameBack(lists, 1, 0x00));
	}

	@Test
	public void hitsWoundAlertAndDefeat() {
		Game.menu();
		int[][] after = Game.call(() -> {
			int[][] r = new int[4][];
			// Field 15 holds 4 hit points in the high half and 5 in the low half.
			int[] guardRecord = {0x10000, 0, 0, 1, 0x100, 0x11, -1, 0, 0, 0, 0, 0, 0, 0, 0, 4 << 16 | 5, -1, -1};
			Thief.actors = new int[36];
			System.arraycopy(guardRecord, 0, Thief.actors, 18, 18);
			// This 2-point hit leaves 2 hit points, so hitActor returns false.
			r[0] = new int[] {ThiefMIDlet.thief.hitActor(18, 2) ? 1 : 0};
			r[1] = Arrays.copyOfRange(Thief.actors, 18, 36);
			// With field 3 at 2 and field 4 cleared, a 1-point hit counts four, which is more than
			// the 2 points left.
			Thief.actors[18 + 3] = 2;
			Thief.actors[18 + 4] = 0;
			r[2] = new int[] {ThiefMIDlet.thief.hitActor(18, 1) ? 1 : 0, ThiefMIDlet.thief.hitActor(18, 1) ? 1 : 0};
			r[3] = Arrays.copyOfRange(Thief.actors, 18, 36);
			return r;
		});
		assertEquals("wounded, not defeated", 0, after[0][0]);
		assertEquals("hit state", 8 | 0x100, after[1][4]);
		assertEquals("alerted", 0x100, after[1][0]);
		assertEquals("chases", 2, after[1][7]);
		assertEquals(0, after[1][16]);
		assertEquals("hp 4 - 2, damage kept", 2 << 16 | 5, after[1][15]);
		assertArrayEquals("a hit from behind counts four: defeated, then hits are ignored", new int[] {1, 0}, after[2]);
		// A defeat sets state 9 and bit 0x40 of field 0, and leaves only the low half, 5, in field
		// 15.
		assertEquals(9, after[3][4]);
		assertEquals(0x40, after[3][0] & 0x40);
		assertEquals(5, after[3][15]);
	}
}
