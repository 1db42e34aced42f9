import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes the tile images /t1 and the stage files /c1, /c2 (even stages: a normal stage) and /r1
 * (odd stages: a climbing stage).
 * Each file holds one block at offset 0. Run: java src/gen/GenerateStages.java OUTDIR
 */
public class GenerateStages {

	// Tile image codes in /t1 (all plain solid colours).
	static final int WALL = 1, BACK = 2, STAIRS = 3, DOOR = 4, KEY_DOOR = 5, CHEST = 6, LAMP = 7,
			MAP = 8, EXIT = 9, CHECKPOINT = 10, ROOF = 11, LEDGE = 12, TRICK = 13, FACADE = 14,
			MARKER = 0xFB, NONE = 0xFF;
	/**
	 * Codes missing from this table, including 0 and NONE, get a type-0 record.
	 */
	static final int[][] COLOURS = { { WALL, 0x5a4a3a }, { BACK, 0x2a2a40 }, { STAIRS, 0x9a7a4a },
			{ DOOR, 0xaa7733 }, { KEY_DOOR, 0xcc3333 }, { CHEST, 0xddaa00 }, { LAMP, 0xffff88 },
			{ MAP, 0xeeeedd }, { EXIT, 0x22cc22 }, { CHECKPOINT, 0x2288ff }, { ROOF, 0x884444 },
			{ LEDGE, 0xaa8866 }, { TRICK, 0xff66cc }, { FACADE, 0x444455 }, { MARKER, 0x111111 } };

	// Terrain codes.
	static final int AIR = 0, SOLID = 15, STAIR = 16, STAIR_LOW = 19, STAIR_TOP = 20, CLIMB_LEDGE = 48,
			CLIMB_TRICK = 49;

	// Script table kinds.
	static final int FLAGS = 0, SCENERY = 1, ACTORS = 2, PICKUPS = 3, LOCKS = 4, CHESTS = 6, TIMERS = 7,
			OBJECTIVES = 8;

	public static void main(String[] args) throws IOException {
		Path out = Paths.get(args[0]);
		Files.createDirectories(out);
		Files.write(out.resolve("t1"), tiles());
		byte[] normal = normalStage();
		Files.write(out.resolve("c1"), normal);
		// Both even-stage files get identical bytes.
		Files.write(out.resolve("c2"), normal);
		Files.write(out.resolve("r1"), climbingStage());
	}

	/** u16 N = 256, then one record per image: type 1 + RGB, or type 0 (no image). */
	static byte[] tiles() {
		// One record for each of the 256 byte codes, so every p0/p1 value has a record.
		Out o = new Out().s(256);
		for (int i = 0; i < 256; i++) {
			int colour = -1;
			for (int[] c : COLOURS)
				if (c[0] == i)
					colour = c[1];
			if (colour < 0)
				o.b(0);
			else
				o.b(1).b(colour >> 16).b(colour >> 8).b(colour);
		}
		return o.bytes();
	}

	/** x of a tile centre and y of the feet on a terrain-0 floor, both 8.8 fixed point. */
	static int cx(int col) {
		// Column 2 gives 0x280 = 640, the middle of the tile.
		return col << 8 | 0x80;
	}

	static int fy(int row) {
		// Row 8 gives 0x8E0; 224/256 puts the feet 7/8 of the way down the tile.
		return row << 8 | 224;
	}

	/**
	 * Normal stage, 40x12. Lower corridor: floor row 8, columns 1..24. Stairs from (24,8) up to the
	 * right to (29,3). Upper room: floor row 3, columns 29..38.
	 */
	static byte[] normalStage() {
		Stage s = new Stage(40, 12);
		s.flags[0] = 0x100; // the shop follows the results
		s.flags[4] = 161;
		s.flags[5] = 162;
		s.flags[6] = 163;
		s.flags[7] = 1;
		s.flags[8] = 1;
		s.itemsHeld[0] = 1; // knife
		s.itemsHeld[1] = 2; // two shots, for the lamp

		// Fill comes first and put after it. put changes only the terrain and p1, so the
		// background set by fill stays under stairs and objects.
		s.fill(1, 5, 24, 8, AIR, BACK); // lower corridor
		s.fill(25, 4, 28, 7, AIR, BACK); // stairwell
		s.fill(29, 1, 38, 3, AIR, BACK); // upper room
		s.put(24, 8, STAIR_LOW, STAIRS);
		for (int i = 1; i <= 4; i++)
			s.put(24 + i, 8 - i, STAIR, STAIRS);
		s.put(29, 3, STAIR_TOP, STAIRS);
		for (int x = 30; x <= 34; x++)
			s.types[s.at(x, 2)] = -15; // light around the civilian: it can see the player
		s.put(9, 8, AIR, CHEST);
		s.put(22, 8, AIR, KEY_DOOR);
		s.put(15, 6, AIR, LAMP);
		s.put(21, 8, AIR, CHECKPOINT);
		s.put(33, 3, AIR, DOOR);
		s.put(35, 3, AIR, MAP);
		s.put(38, 3, AIR, EXIT);

		// Tables count records by hand: each count++ marks one record, and build writes that count
		// as a single byte.
		s.objectives.i(1).s(164).count++; // steal the treasure
		s.objectives.i(1).s(165).count++; // reach the exit
		s.checkpoints.s(cx(2)).s(fy(8)).s(0).b(0).count++; // 0: start
		s.checkpoints.s(cx(21)).s(fy(8)).s(0).b(0).count++; // 1: checkpoint
		s.timers.i(3).i(100).count++; // running, repeating, every 100 ticks

		// The player must be the first actor, record 0, because the terms made by onTile test that
		// record.
		s.actor(0, cx(2), fy(8), 0, 0, 0, 0, 0, 0, 0, 0);
		// guard: patrols between columns 11 and 19, hit points 4, damage 5
		s.actor(1, cx(15), fy(8), 0, 1, 11 << 8 | 8, 0x80000000 | 19 << 8 | 8, 8 << 16 | 4, 3, 4 << 16 | 5, 0);
		// civilian: walks between columns 30 and 34, hit points 2
		s.actor(2, cx(32), fy(3), 0x100, 1, 30 << 8 | 3, 0x80000000 | 34 << 8 | 3, 6 << 16 | 3, 2, 2 << 16, 0);

		// lamp at (15,6), lit; light cells in row 7. applyShadows compares the int index (2 per
		// cell) with the counts, so 13 cells with counts 5, 8 give -16 to cells 0..2, -15 to cells
		// 3..6 and -14 (no guard reacts to it) to cells 7..12, which only repeat the edges 11, 19.
		s.lightZones.i(1).s(cx(15)).s(6 << 8 | 0x80).i(0x05080000).count++;
		// These 13 cell coordinates belong to the zone record above, so count is not raised for
		// them.
		for (int x : new int[] { 15, 14, 16, 13, 17, 12, 18, 11, 19, 11, 19, 11, 19 })
			s.lightZones.s(cx(x)).s(7 << 8 | 0x80);

		s.pickup(0x0001, 4, 8, 0); // 0: item 1 (one more shot)
		s.pickup(0x0300, 5, 8, 0); // 1: key (kind 3)
		s.pickup(0x0201, 6, 8, 0); // 2: loot
		s.pickup(0x0403, 9, 8, 2); // 3: loot in the chest (hidden)
		s.pickup(0x0602, 22, 8, 2); // 4: loot behind the key door (hidden)
		s.pickup(0x0705, 33, 3, 0x12); // 5: the treasure, behind the picked door (hidden, treasure)
		s.pickup(0x0502, 31, 3, 0); // 6: loot
		s.pickup(0x0802, 36, 3, 0); // 7: extra life

		// door 0: locked, can be picked, silent once open, holds the treasure; combination up, right,
		// down (as the chest's note, text 166, says)
		s.locks.s(cx(33)).s(fy(3)).i(5).i(0xb).i(3 << 16 | 2 << 4 | 1 << 2 | 0).count++;
		// door 1: locked, needs key 1, silent once open, holds loot 4
		s.locks.s(cx(22)).s(fy(8)).i(1 << 16 | 4).i(0xd).i(0).count++;

		// chest: locked, can be picked; combination left, up, right, right; note 166
		s.chests.s(cx(9)).s(fy(8)).s(cx(9)).s(fy(8)).i(0xff).i(3).i(4 << 16 | 1 << 6 | 1 << 4 | 0 << 2 | 3)
				.s(166).b(255).count++;
		// map piece: lifted like any unlocked object, reveals region 1 of the overview map
		s.chests.s(cx(35)).s(fy(3)).s(cx(35)).s(fy(3)).i(0xff).i(0).i(0).s(167).b(1).count++;

		// animated scenery: layer 8 loops; layer 9 plays once whenever the timer starts it
		s.scenery.i(0).i(cx(7)).i(fy(8)).i(11 << 8).i(0x00010203).i(0x04050607).i(0x08090a0b).count++;
		s.scenery.i(2).i(cx(37)).i(fy(3)).i(1 << 16 | 11 << 8).i(0x00010203).i(0x04050607).i(0x08090a0b).count++;

		s.rule(true, onTile(38, 3), setBits(FLAGS, 0, 2, 0)); // exit: stage finished
		s.rule(true, onTile(21, 8), setField(FLAGS, 0, 10, 1), cutscene(BLOCK, ACTORS << 8, 175)); // checkpoint
		s.rule(true, onTile(10, 8), cutscene(BLOCK | SNAP | 1 << 16, ACTORS << 8 | 1, 168, 169)); // show the guard
		s.rule(true, bits(PICKUPS, 5, 1, 1), setBits(OBJECTIVES, 0, 2, 0)); // treasure taken: objective 0 done
		// chest opened: show its loot and turn the chest into a note (locked, not pickable: read)
		s.rule(true, bits(CHESTS, 0, 0, 1), setBits(PICKUPS, 3, 0, 2), setBits(CHESTS, 0, 1, 0xff));
		// Not once, so it runs every time the timer bit is set.
		s.rule(false, bits(TIMERS, 0, 4, 4), setField(SCENERY, 1, 3, 1 << 16 | 11 << 8 | 1)); // timer fired
		s.rule(true, bits(CHESTS, 1, 8, 8), cutscene(BLOCK, ACTORS << 8, 167)); // map piece held up
		s.rule(true, bits(LOCKS, 1, 0, 1), cutscene(BLOCK, ACTORS << 8, 174)); // key door opened

		// overview map: region 1 = columns 0..24, region 2 = the rest; image column 0 open, 1 solid,
		// 2 stairs, 3 exit
		byte[] map = new byte[s.w * s.h * 2];
		for (int i = 0; i < s.w * s.h; i++) {
			int t = s.types[i];
			// Region by column: i % w <= 24 is region 1 and the rest is region 2.
			map[i] = (byte) (i % s.w <= 24 ? 1 : 2);
			map[s.w * s.h + i] = (byte) (t == SOLID ? 1 : t >= STAIR && t <= STAIR_TOP ? 2 : 0);
		}
		// The exit cell is air, so the loop gave it 0; the exit value 3 is set afterwards.
		map[s.w * s.h + s.at(38, 3)] = 3;
		return s.build(map);
	}

	/**
	 * Climbing stage (alt mode), 48x10. Lower roof: running row 7, columns 1..22; stairs from (22,7)
	 * to (26,3); upper roof: running row 3, columns 26..46. Rows 8 and 4 are the roofs (terrain 15).
	 * No running row is at H-2: the leap test reads the row below up to 3 tiles ahead unchecked.
	 */
	static byte[] climbingStage() {
		Stage s = new Stage(48, 10);
		s.flags[0] = 0x80 | 0x800; // climbing mode; the stats intro comes before the briefing
		s.flags[4] = 170;
		s.flags[5] = 171;
		s.flags[6] = 172;
		s.flags[7] = 2;
		s.flags[8] = 2;
		s.flags[9] = 170 << 16 | 176; // stats intro: subtitle, text
		s.flags[12] = 3; // three ledges to climb over
		s.flags[13] = 40 << 16 | 200;
		s.flags[14] = 60 << 16 | 150;
		s.flags[15] = 90 << 16 | 120;
		s.flags[16] = 120 << 16 | 100;
		s.flags[17] = 0x7fff << 16 | 100;

		s.fill(1, 1, 46, 7, AIR, NONE); // sky
		s.fill(1, 8, 46, 8, SOLID, ROOF); // lower roof
		s.fill(23, 7, 25, 7, SOLID, FACADE);
		// This block includes row 4, which the next fill turns into roof. Swapping the two lines
		// would lose the roof.
		s.fill(26, 4, 46, 7, SOLID, FACADE);
		s.fill(26, 4, 46, 4, SOLID, ROOF); // upper roof
		s.put(22, 7, STAIR_LOW, STAIRS);
		for (int i = 1; i <= 3; i++)
			s.put(22 + i, 7 - i, STAIR, STAIRS);
		s.put(26, 3, STAIR_TOP, STAIRS);
		s.put(7, 7, CLIMB_LEDGE, LEDGE);
		s.put(12, 7, CLIMB_TRICK, TRICK);
		s.put(17, 7, CLIMB_LEDGE, LEDGE);
		s.put(32, 3, CLIMB_LEDGE, LEDGE);
		s.put(37, 3, CLIMB_TRICK, TRICK);
		s.put(44, 3, AIR, EXIT);

		s.objectives.i(1).s(173).count++;
		s.checkpoints.s(cx(2)).s(fy(7)).s(0).b(0).count++;
		s.actor(0, cx(2), fy(7), 0, 0, 0, 0, 0, 0, 0, 0);
		s.rule(true, onTile(44, 3), setBits(FLAGS, 0, 2, 0));
		// No overview map, so odd-stage files end after the terrain.
		return s.build(null);
	}

	// Script terms and actions. Terms test the player (actor record 0).

	static byte[] onTile(int col, int row) {
		return new Out().b(1).b(ACTORS).b(0).s(cx(col)).s(cx(row)).bytes();
	}

	static byte[] bits(int kind, int rec, int value, int mask) {
		return new Out().b(0).b(kind).b(rec).i(value).i(mask).bytes();
	}

	/** Action type 0 has the same bytes as term op 0: field0 = (field0 & ~mask) | value. */
	static byte[] setBits(int kind, int rec, int value, int mask) {
		return bits(kind, rec, value, mask);
	}

	static byte[] setField(int kind, int rec, int field, int value) {
		return new Out().b(2).b(kind).b(rec).b(1).b(field).i(value).bytes();
	}

	/** Cutscene enable bits: messages freeze the game until read; the camera snaps to the target. */
	static final int BLOCK = 0x40000000, SNAP = 0x04000000;

	/** Cutscene: camera on record status = kind << 8 | rec, white messages. */
	static byte[] cutscene(int enable, int status, int... texts) {
		// Op 3, the text count, the enable bits, the camera status and two zero shorts, then each
		// text number with 0xfff.
		Out o = new Out().b(3).b(texts.length).i(enable).s(status).s(0).s(0);
		for (int t : texts)
			o.i(t).i(0xfff);
		return o.bytes();
	}

	/** One stage block: script block, map planes, mask, terrain and (even stages) overview map. */
	static final class Stage {
		final int w, h;
		final int[] flags = new int[18];
		final byte[] itemsHeld = new byte[9];
		final byte[] p0, p1, types;
		final Out objectives = new Out(), checkpoints = new Out(), timers = new Out(), actors = new Out(),
				lightZones = new Out(), pickups = new Out(), locks = new Out(), chests = new Out(),
				scenery = new Out(), actionCode = new Out(), code = new Out();

		Stage(int w, int h) {
			this.w = w;
			this.h = h;
			// flags[1] and flags[2] hold the stage size. flags[13..17] default to 0x7fff << 16 |
			// 100 unless a stage sets them.
			flags[1] = w;
			flags[2] = h;
			for (int i = 13; i < 18; i++)
				flags[i] = 0x7fff0064;
			p0 = new byte[w * h];
			p1 = new byte[w * h];
			types = new byte[w * h];
			for (int i = 0; i < w * h; i++) {
				int x = i % w, y = i / w;
				// The outer ring is solid with MARKER in p0. Both stages fill only inside it.
				boolean ring = x == 0 || y == 0 || x == w - 1 || y == h - 1;
				p0[i] = (byte) (ring ? MARKER : WALL);
				p1[i] = (byte) NONE;
				types[i] = SOLID;
			}
		}

		int at(int x, int y) {
			return x + w * y;
		}

		void fill(int x0, int y0, int x1, int y1, int terrain, int back) {
			for (int y = y0; y <= y1; y++)
				for (int x = x0; x <= x1; x++) {
					types[at(x, y)] = (byte) terrain;
					p0[at(x, y)] = (byte) back;
				}
		}

		/** Sets the terrain and the middle-layer image of one cell. */
		void put(int x, int y, int terrain, int image) {
			types[at(x, y)] = (byte) terrain;
			p1[at(x, y)] = (byte) image;
		}

		/** 18 ints. Player: type 0, [6], [16], [17] = -1. NPC: type 1 or 2, [16] = 0, [17] = -1. */
		void actor(int type, int x, int y, int state, int pattern, int way0, int way1, int idleWait,
				int idleTime, int hp, int light) {
			actors.i(0).i(x).i(y).i(type).i(state).i(0).i(-1).i(0).i(0).i(pattern).i(way0).i(way1)
					.i(idleWait).i(idleTime).i(light).i(hp).i(type == 0 ? -1 : 0).i(-1).count++;
		}

		/** Collectable: event code, tile (drawn inside the tile), flags. */
		void pickup(int event, int col, int row, int flags) {
			// x is the tile's left edge (col << 8, without 0x80), and y is the floor line of the
			// row.
			pickups.i(event).s(col << 8).s(fy(row)).b(flags).count++;
		}

		/** A condition record with one term, and its action list in actionCode. */
		void rule(boolean once, byte[] term, byte[]... actions) {
			// Each record holds 2 for once or 0 otherwise, the start of this rule's actions in
			// actionCode, a term count of 1, and the term.
			code.i(once ? 2 : 0).i(actionCode.size()).i(1).raw(term);
			// The action count is one byte, followed by the actions back to back.
			actionCode.b(actions.length);
			for (byte[] a : actions)
				actionCode.raw(a);
		}

		byte[] build(byte[] overview) {
			Out s = new Out();
			for (int f : flags)
				s.i(f);
			s.raw(itemsHeld);
			// The table order is fixed, and each count is a single byte, so a table holds at most
			// 255 records.
			for (Out t : new Out[] { objectives, checkpoints, timers, actors, lightZones, pickups, locks, chests, scenery })
				s.b(t.count).raw(t.bytes());
			// Action bytes come before the condition records, and each part starts with an int
			// length.
			s.i(actionCode.size()).raw(actionCode.bytes()).i(code.size()).raw(code.bytes());

			// One bit per image code 0..255, most significant bit first: code 9 sets byte 1 to
			// 0x40. NONE is skipped, and p2 holds only NONE.
			byte[] mask = new byte[32];
			for (byte[] plane : new byte[][] { p0, p1 })
				for (byte c : plane)
					if ((c & 0xff) != NONE)
						mask[(c & 0xff) >> 3] |= 1 << (7 - (c & 7));
			byte[] p2 = new byte[w * h];
			java.util.Arrays.fill(p2, (byte) NONE);
			// The leading int counts the script block plus itself, so a 100-byte block is stored
			// as 104. After it come p0, p1, p2, a zero plane, the mask and the terrain.
			Out o = new Out().i(s.size() + 4).raw(s.bytes()).raw(p0).raw(p1).raw(p2).raw(new byte[w * h])
					.raw(mask).raw(types);
			// Width and height are single bytes here, so an even stage must be under 256 wide and
			// high.
			if (overview != null)
				o.b(w).b(h).raw(overview);
			return o.bytes();
		}
	}

	/** Big-endian byte writer; count is the record count of a table. */
	static final class Out {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int count;

		/**
		 * write(int) keeps only the low 8 bits, so s and i need no masking.
		 */
		Out b(int v) {
			buf.write(v);
			return this;
		}

		Out s(int v) {
			return b(v >> 8).b(v);
		}

		/**
		 * Big-endian: high short first.
		 */
		Out i(int v) {
			return s(v >> 16).s(v);
		}

		Out raw(byte[] a) {
			buf.write(a, 0, a.length);
			return this;
		}

		int size() {
			return buf.size();
		}

		byte[] bytes() {
			return buf.toByteArray();
		}
	}
}
