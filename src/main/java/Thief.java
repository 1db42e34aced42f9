/*
 * Runs a tile-based platform game on a 176x208 Nokia full-screen canvas, with guards, civilians,
 * locks, loot and a shop. Nearly all state sits in static arrays shared with ThiefMIDlet.
 * loadResources decodes the sprite layers and images once. loadStage reads a stage's script block,
 * tile planes and tile images, and parseStageData must follow it because it keeps reading the same
 * script buffer to build the actor, pickup, lock, chest and trigger tables. Each tick, update
 * latches input and then runs either the menu or shop state named by flags[11], or the NPCs, the
 * player state machine, shots, timers, the scripts (runScript) and the camera (updateCamera).
 * render draws whatever flags[11] selects, and processKeys moves the key events buffered by
 * handleKey into ThiefMIDlet.keyPressed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost every field is static, so the game data is shared with ThiefMIDlet and lasts across
 * stages until loadStage, parseStageData or releaseResources replace or drop it. Only the
 * overview-map fields and the two key buffers belong to the instance.
 */
public class Thief extends FullCanvas {
	/**
	 * Screen size in pixels. The play field is the 128 pixel band from y 40 to 168, with HUD bands
	 * above and below it, so the camera limits use 176 by 128 rather than the full height.
	 */
	public static final int real_screen_x = 176;
	public static final int real_screen_y = 208;

	/**
	 * Values stored in flags[flags_gstate], where 0 means normal play (see isIdle). update and
	 * render also switch on the raw numbers: 1 is the state toggleMap enters and render draws the
	 * overview map for, 6 and 7 are the two shop screens, and the remaining values are text menus.
	 */
	public static final int gamestate_robbing = 1;
	public static final int gamestate_invmenu = 2;
	public static final int gamestate_equmenu = 3;
	public static final int gamestate_plrmenu = 4;
	public static final int gamestate_infmenu = 5;
	public static final int gamestate_scrmenu = 8;

	/**
	 * A bit of flags[0]. update, updateCamera, render and isClimbingStage test the same bit as
	 * 0x80 to switch to the alternate movement set, and buildInfoMenu uses it to pick the short
	 * results layout.
	 */
	public static final int flag_autorun = (1 << 7);

	/**
	 * Indexes into flags. Slots 5 and 6 hold text ids that dispatchState and the level-end code
	 * use as menu headers, and slot 11 holds the screen state.
	 */
	public static final int flags_sys = 0;
	public static final int flags_gem_page_start = 5;
	public static final int flags_lockpick_page_start = 6;
	public static final int flags_gstate = 11;

	/**
	 * A byte in an expression with this bit set is an AND or OR operator, chosen by its low 7 bits
	 * being 0 or 1. A byte without it starts a comparison term. flag_done and flag_once are bits
	 * of each condition record's header.
	 */
	static final int flag_evaluate = 0x80;
	static final int flag_done = 1, flag_once = 2;

	/**
	 * Indexes into cameraState. The camera position in slots 9 and 10 uses 1/256 tile units, the
	 * same units as actor positions. Slots 11 and 12 are the map width and height in tiles, copied
	 * from flags[1] and flags[2] by loadStage.
	 */
	static final int cam_x = 9;
	static final int cam_y = 10;
	static final int cam_size_x = 11;
	static final int cam_size_y = 12;
	/**
	 * cameraState[26] names the record the player is dealing with. Its high half is the table kind
	 * (2 actors, 4 locks, 6 chests) and its low half is the record's int offset in that table.
	 */
	static final int focus_target = 26;

	// Layout of the active cutscene sprite record
	static final int DS_ENABLE = 0;
	/**
	 * DS_STATUS, when it is not -1, holds a table kind in its high byte and a record index in its
	 * low byte, and updateCamera centres on that record's x,y. Otherwise DS_NODE_X/Y give a fixed
	 * point to look at. From DS_IDX on, the array holds one (text id, colour) pair per line, and
	 * slot 1 is a tick counter used by update.
	 */
	static final int DS_STATUS = 2;
	static final int DS_NODE_X = 3;
	static final int DS_NODE_Y = 4;
	static final int DS_IDX = 6;

	/**
	 * Shared generator behind randomInt.
	 */
	static Random random = new Random();
	static ThiefMIDlet midlet;
	/**
	 * Player scratch slots beyond the camera: 0/1 draw offsets, 2 item word, 3 chosen slot, 4
	 * previous item word, 5 walk frame at key release, 8 speed level, 13 target index plus a tick
	 * count in the high half, 14/15 aim or marker point, 16/17 velocity, 18/19 direction or
	 * acceleration, 20/21 target point, 22 target distance, 24 landing y, 25 lock entry, 28 light
	 * level in spot mode.
	 */
	static int cameraState[] = new int[29];
	/**
	 * Per-tick input latches. update ORs the live key states into them, so a press stays set until
	 * update clears the latches at its end or clearInput runs. keysReleased is true on ticks with
	 * no key down, while a sequence runs, and after clearInput.
	 */
	static boolean leftPressed, rightPressed, upPressed, downPressed, firePressed, rollPressed, upLeftPressed,
			upRightPressed, downLeftPressed, downRightPressed, keysReleased;
	/**
	 * Popup text. While it is non-null, update advances its ticks and closes it once its progress
	 * reaches 256, or when fire is pressed after 5 ticks. A popup of style 3 stops the rest of
	 * update.
	 */
	static MenuItem activeMessage;
	/**
	 * The title and text header built by setupMenu and drawn by drawMenuFrame.
	 */
	static MenuItem[] menuItems;
	static Image images[];
	/**
	 * Run-length coded pixel data per layer and frame, decoded by drawSprite. A frame stored with
	 * zero length stays null.
	 */
	static byte frames[][][];
	/**
	 * One 4444 ARGB short per palette entry of each layer, built in loadLayer.
	 */
	static short layerColors[][];
	/**
	 * Holds one decoded sprite frame for drawPixels, so the decoded pixel count of any frame must
	 * stay within 1936 entries, for example 44 by 44.
	 */
	static short pixelBuffer[] = new short[1936];
	/**
	 * Only set 0 is filled: 50 decoded images, addressed by the image byte of tile, item and icon
	 * codes.
	 */
	static Image imageSets[][];
	/**
	 * Per layer, byte 0 is the width and byte 1 the height. Four bytes per frame follow, which
	 * drawSprite reads as x offset, y offset, width and height.
	 */
	static byte layerHeaders[][];
	/**
	 * RGB triples per layer. drawSprite treats a layer with fewer than 8 colours (under 24 bytes)
	 * as packing two 4-bit indices into each data byte.
	 */
	static byte palettes[][];
	/**
	 * Start of each layer in ThiefMIDlet.resourceData, or -1 when there is none.
	 */
	static int layerOffsets[];
	/**
	 * Pairs of (offset, length) for imageSets[0]. An offset of -1 leaves that slot empty.
	 */
	static int imageOffsets[];
	/**
	 * Two skip counts per stage pair, indexed by id >> 1. loadStage skips the first count before
	 * the script block and the second after it.
	 */
	static int oddStageSkips[];
	static int evenStageSkips[];
	/**
	 * Recolouring palettes used once by loadResources and then dropped.
	 */
	static byte lootPalettes[][];
	static byte symbolPalettes[][];
	/**
	 * Icon words: the high byte is an image index in imageSets[0], and the low bits are a 16 pixel
	 * column. update rewrites entries 9 and 10 to show the key that a door or chest needs.
	 */
	static int actionIcons[];
	/**
	 * The high nibble selects a row of faceSequences and the low nibble the step within it.
	 * Negative assignments are byte values: -80 is 0xB0, which is sequence 11 at step 0.
	 */
	static byte faceState;
	/**
	 * Each row starts with an image index, and render reads the later bytes as animation cells.
	 */
	static byte faceSequences[][];
	/**
	 * Per-action frame tables. Row 2a lists the body frames for action a, and row 2a + 1 lists its
	 * overlay frames. The high nibble of an actor's frame state indexes the first row and the low
	 * nibble the second.
	 */
	static byte playerFrames[][];
	static byte climberFrames[][];
	/**
	 * hitBoxes[0]: pairs of x offset and width in pixels. update shifts them left by 4 because,
	 * with 16 pixel tiles of 256 units, one pixel is 16 position units.
	 */
	static byte playerHitBoxes[] = { 9, 14, 9, 15, 9, 15 };
	/**
	 * The player's strike box used against NPCs: x offset 30 and width 4, in pixels, converted to
	 * position units with << 4.
	 */
	static byte hitSize[] = { 30, 4 };
	/**
	 * Shadow rectangles for actor types 0 to 2, eight bytes per frame. Entry 3 stays null, so
	 * drawSprite draws no shadow for type 3.
	 */
	static byte shadowRects[][];
	static byte guardFrames[][];
	/**
	 * Guard attack box: x offset 26 and width 14, in pixels, checked against the player's hit box.
	 */
	static byte guardSize[] = { 26, 14 };
	static byte guardHitBoxes[];
	/**
	 * Indexed by actor type. Only type 1 has pairs, and render uses them for overlay codes of 100
	 * and up.
	 */
	static byte framePairs[][] = { new byte[0],
			{ 41, 40, 51, 56, 52, 57, 53, 58, 54, 59, 60, 67, 61, 68, 62, 69, 63, 70, 64, 71 },
			new byte[0] };
	static byte civilianFrames[][];
	static byte civilianHitBoxes[];
	/**
	 * Per-frame (dx, dy) pairs for action 15 in the alternate movement set. update multiplies dx
	 * by the facing sign and stores both in cameraState[0] and [1], which render passes as the
	 * player's draw offsets.
	 */
	static byte dirSteps[] = { 18, 14, 19, 12, 21, 8, 21, 0, 21, 0, 21, 0, 21, 0, 21, 0 };
	/**
	 * Per-frame (dx, dy) pairs for action 14, used the same way as dirSteps.
	 */
	static byte jumpSteps[] = { 14, 12, 14, 22, 14, 22 };
	/**
	 * Per cell, the top three bytes are the image codes of the back, middle and front layers (255
	 * for none), and bits 7, 6 and 5 mirror those layers. The low nibble holds the player marks
	 * written by update (1 facing right, 2 facing left, 4 or 8 on ladders), which updateActors
	 * follows in chase mode.
	 */
	static int tileFlags[];
	/**
	 * Cell type per cell. Types 0 to 15 are floors whose value sets the foot height, 15 also
	 * blocks movement and together with back image 0xFB bounds the camera, 16 to 20 are ladder
	 * pieces, and 240 to 242 (stored as -16 to -14 by applyShadows) are the shadow levels read by
	 * updateLight.
	 */
	static byte tileTypes[];
	static Image[] tileImages;
	/**
	 * Pixels per tile. Positions are in 1/256 tile, so screen pixels are position * tileSize >> 8,
	 * which is position >> 4.
	 */
	static int tileSize = 16;
	/**
	 * Indexed by actor type 0 to 3 once loadResources has run. hitBoxes[3] stays null.
	 */
	static byte actorFrames[][][] = new byte[4][][];
	static byte hitBoxes[][] = new byte[4][];
	/**
	 * Stage header of 18 ints: [0] state bits, [1]/[2] map size, [4] text id, [5]/[6] menu
	 * headers, [7]/[8] title numbers, [9] two text ids, [10] checkpoint index, [11] screen state,
	 * [12] the maximum count used by the alternate set, and [13] to [16] time tiers.
	 */
	static int flags[];
	/**
	 * Triples of flags, period and countdown, ticked by update.
	 */
	static int timers[];
	/**
	 * Seven ints per entry: flags, x, y, an animation word, and three words that each pack four
	 * frame codes.
	 */
	static int scenery[];
	/**
	 * Eighteen ints per actor, with record 0 the player. Slot 0 is a bit word, 1/2 the position, 3
	 * the type, 4 the action in the low byte with facing in bit 8, 5 the frame state, 8 a tick
	 * counter, 14 the light (low byte current, high byte target) and 15 the health. NPCs also use
	 * 7 mode, 9 route, 10/11 waypoints, 12/13 timings and 16/17 the current and queued state.
	 */
	static int actors[];
	/**
	 * One row per zone: flags (1 lit, 2 in sight, 4 selected), x, y, four packed cell counts, then
	 * an (x, y) pair per cell.
	 */
	static int lightZones[][];
	/**
	 * Four ints per pickup: flags (1 taken, 2 not drawn, 8 drawn in front, 0x10 treasure), x, y,
	 * and an event code whose high byte is both image and category and whose low byte is the
	 * column.
	 */
	static int pickups[];
	/**
	 * Five ints per door: flags, x, y, a link word (low byte the pickup inside, bits 16 to 23 the
	 * key pickup), and the lock code.
	 */
	static int locks[];
	/**
	 * Nine ints per chest: flags, two positions (slots 1/2 and 5/6), a link word, the lock code, a
	 * text id in slot 7 and a map region in slot 8.
	 */
	static int chests[];
	/**
	 * Pairs of flags and text id. Bit 1 lists the objective, and bit 2 makes render draw it grey
	 * with a filled box.
	 */
	static int objectives[];
	static int checkpoints[];
	/**
	 * Indexed by the table kind used in scripts and for the camera focus. Kind 5 is null because
	 * lightZones rows are addressed separately.
	 */
	static int recordTables[][];
	/**
	 * Record width in ints for each kind, used to turn a record index into an offset.
	 */
	static byte recordWidths[];
	/**
	 * actionCode holds the action lists that runScript runs when a condition fires, and code holds
	 * the condition records themselves.
	 */
	static byte actionCode[];
	static byte code[];
	/**
	 * The running scripted sequence (see the DS_ constants). While it is non-null, update drops
	 * all input.
	 */
	static int activeCutscene[];
	/**
	 * Item stacks for runScript, so the expression of one record may hold at most 16 items.
	 */
	static int evalStack[] = new int[16];
	static int eval_scratch[] = new int[16];
	/**
	 * Four (countdown, x, y) marks left behind a thrown shot.
	 */
	static int shotTrail[] = new int[12];
	/**
	 * The low two bits are the shopkeeper mode, and bits 2 and up the frame stepped by
	 * animateShopkeeper.
	 */
	static byte shopkeeperState;
	/**
	 * Selected shop cell, 0 to 6.
	 */
	static int cursor;
	static byte shopStock[];
	/**
	 * Stock and price per shop cell, with a last pair of -1 marking the exit cell. parseStageData
	 * copies it into shopStock for each stage.
	 */
	static byte shopDefaults[] = { 2, 30, 2, 20, 2, 40, 2, 100, 1, 60, 1,
			70, -1, -1 };
	/**
	 * For each of the 7 cells, the target cell for left, right, up and down.
	 */
	static byte shopMoves[] = { 2, 1, 6, 3, 0, 2, 4, 4, 1, 0, 5, 5, 5, 4, 0, 6, 3, 5, 1, 1, 4, 3, 2, 2, 6, 6,
			3, 0 };
	/**
	 * Counters for the results screen: [0] ticks played, [1] treasure percent, and [2] up to [12]
	 * event counts shown by buildInfoMenu.
	 */
	static int stats[];
	/**
	 * Cash value per treasure kind (2 to 7) and variant, six per kind.
	 */
	static byte lootValues[];
	/**
	 * Size of the overview map in cells, read by loadStage.
	 */
	int mapColumns, mapRows;
	/**
	 * Top-left cell of the 17 by 16 map window.
	 */
	int scrollX, scrollY;
	/**
	 * Two halves of mapColumns * mapRows bytes. The first holds a region value in the low 7 bits
	 * and a seen bit 0x80, and the second holds each cell's image column and mirror bit.
	 */
	byte mapCells[];
	/**
	 * cameraActor is an actor record offset, and 0 makes updateCamera follow the player with its
	 * full rules. readTextId is the text shown by the 0x60000 context action.
	 */
	static int cameraActor, readTextId;
	/**
	 * Counts per item slot 0 to 8, and in 9 to 14 the keys of categories 2 to 7.
	 */
	static byte itemsHeld[];
	/**
	 * cashAmount is the pending stage reward, and coins is what the shop spends.
	 */
	static int cashAmount, coins;
	/**
	 * Lives carried into the player record of each stage.
	 */
	static int lifeCount;
	/**
	 * Read cursor into script. script is the stage block during loading, and code or actionCode
	 * while runScript runs.
	 */
	static int scriptPos;
	static byte script[];
	/**
	 * Buffered key events per action slot, set by handleKey and applied by processKeys.
	 */
	public boolean keyReleasedFlags[], keyPressedFlags[];

	/**
	 * stats and itemsHeld are created once here, so their contents carry over from one stage to
	 * the next.
	 */
	public Thief(ThiefMIDlet midlet) {
		this.midlet = midlet;
		keyReleasedFlags = new boolean[19];
		keyPressedFlags = new boolean[19];

		stats=new int[13];
		itemsHeld=new byte[15];
	}

	/**
	 * Reads one layer from ThiefMIDlet.resourceData, all big-endian: a 16-bit frame count, width
	 * and height bytes, four header bytes per frame, a palette given as a count byte and RGB
	 * triples, then each frame as a 4-byte length followed by that many data bytes.
	 */
	public void loadLayer(int layerIndex) {
		int i, k;
		int pos = layerOffsets[layerIndex];

		// For an absent layer, its slots in layerHeaders, palettes, frames and layerColors stay
		// null.
		if (pos == -1)
			return;
		byte resData[] = ThiefMIDlet.resourceData;

		short frameCount = (short) (((resData[pos++] & 0xff) << 8) + (resData[pos++] & 0xff));
		int width = resData[pos++] & 0xff;
		int height = resData[pos++] & 0xff;

		// Each frame keeps four header bytes after the two size bytes, so frame i starts at 2 +
		// 4i.
		layerHeaders[layerIndex] = new byte[2 + (frameCount << 2)];
		layerHeaders[layerIndex][0] = (byte) width;
		layerHeaders[layerIndex][1] = (byte) height;

		for (i = 0; i < frameCount; i++) {
			layerHeaders[layerIndex][2 + (i << 2)] = resData[pos++];
			layerHeaders[layerIndex][2 + (i << 2) + 1] = resData[pos++];
			layerHeaders[layerIndex][2 + (i << 2) + 2] = resData[pos++];
			layerHeaders[layerIndex][2 + (i << 2) + 3] = resData[pos++];
		}
		// add a palette
		k = resData[pos++] & 0xff;
		palettes[layerIndex] = new byte[k * 3];
		for (i = 0; i < k * 3; i++)
			palettes[layerIndex][i] = resData[pos++];

		// A frames slot and a colour table are made even for layers whose frames turn out empty.
		frames[layerIndex] = new byte[frameCount][];
		layerColors[layerIndex] = new short[k];
		// 4 bits per channel, every colour but the first one opaque
		for (i = 0; i < k; i++) {
			// The top nibble of each RGB byte becomes one 4-bit channel. For example (0xF0, 0x80,
			// 0x10) at index 3 gives 0xF000 + 0xF00 + 0x80 + 0x1 = 0xFF81. Index 0 keeps alpha 0,
			// so it is drawn transparent.
			layerColors[layerIndex][i] = (short) ((i != 0 ? 0xf000 : 0)
					+ ((palettes[layerIndex][i * 3] >> 4 & 0xf) << 8)
					+ ((palettes[layerIndex][i * 3 + 1] >> 4 & 0xf) << 4) + (palettes[layerIndex][i * 3 + 2] >> 4 & 0xf));
		}

		for (i = 0; i < frameCount; i++) {
			k = ((resData[pos++] & 0xff) << 24) + ((resData[pos++] & 0xff) << 16)
					+ ((resData[pos++] & 0xff) << 8) + (resData[pos++] & 0xff);
			// A zero length leaves frames[layerIndex][i] null and reads no data bytes.
			if (k != 0) {
				frames[layerIndex][i] = new byte[k];
				System.arraycopy(resData, pos, frames[layerIndex][i], 0, k);
				pos += k;
			}
			// Progress for the first eight layers: layer n reports from 3 + 5n to 7 + 5n as its
			// frames load. Those layers need at least 5 frames, since frameCount / 5 is used as a
			// modulus.
			if (layerIndex < 8 && (i % (frameCount / 5) == 0))
				midlet.updateProgress(3 + layerIndex * 5 + 5 * i / frameCount);
		}
	}

	public void loadResources() {
		shadowRects = new byte[4][];
		shadowRects[0] = midlet.readBytes(141134, 752);
		shadowRects[1] = midlet.readBytes(141886, 568);
		shadowRects[2] = midlet.readBytes(143111, 224);
		playerFrames = midlet.readChunks(142454, 330);
		guardFrames = midlet.readChunks(142784, 223);
		civilianFrames = midlet.readChunks(143007, 104);
		climberFrames = midlet.readChunks(143965, 196);
		lootPalettes = midlet.readChunks(143335, 133);
		lootValues = midlet.readBytes(143468, 36);
		symbolPalettes = midlet.readChunks(143504, 94);
		actionIcons = midlet.readInts(143598, 52);
		faceSequences = midlet.readChunks(143650, 92);
		recordWidths = midlet.readBytes(143954, 11);
		guardHitBoxes = midlet.readBytes(143742, 142);
		civilianHitBoxes = midlet.readBytes(143884, 70);
		imageOffsets = midlet.readInts(144245, 400);
		layerOffsets = midlet.readInts(144193, 52);
		oddStageSkips = midlet.readInts(144709, 56);
		evenStageSkips = midlet.readInts(144645, 64);

		actorFrames[0] = playerFrames;
		actorFrames[1] = guardFrames;
		actorFrames[2] = civilianFrames;
		actorFrames[3] = climberFrames;
		hitBoxes[0] = playerHitBoxes;
		hitBoxes[1] = guardHitBoxes;
		hitBoxes[2] = civilianHitBoxes;

		System.gc();

		imageSets = new Image[14][];
		layerHeaders = new byte[13][];
		palettes = new byte[13][];
		frames = new byte[13][][];
		layerColors = new short[13][];

		for (int layerIndex = 0; layerIndex < layerOffsets.length; layerIndex++) {
			loadLayer(layerIndex);
		}

		imageSets[0] = new Image[50];
		for (int i = 0; i < 50; i++) {
			if (imageOffsets[i << 1] != -1) {
				imageSets[0][i] = midlet.loadImage(imageOffsets[i << 1], imageOffsets[(i << 1) + 1]);
				if ((i & 0xf) == 1)
					midlet.updateProgress(40 + 15 * i / 50);
			}
		}

		// copy these into mutable images
		int indices[] = { 35, 36, 40 };
		for (int i = 0; i < indices.length; i++)
			if (imageSets[0][indices[i]] != null) {
				Image img = Image.createImage(imageSets[0][indices[i]].getWidth(),
						imageSets[0][indices[i]].getHeight());
				img.getGraphics().drawImage(imageSets[0][indices[i]], 0, 0,
						Graphics.TOP | Graphics.LEFT);
				imageSets[0][indices[i]] = img;
			}
		for (int i = 2; i < 8; i++) {
			byte[] png = ThiefMIDlet.buildPng(96, 16, 4, ThiefMIDlet.resourceData, 59071,
					348, lootPalettes[i - 2], true, true);
			imageSets[0][i] = midlet.decodeImage(png, 0, png.length);
		}
		lootPalettes = null;

		for (int i = 21; i < 24; i++) {
			byte[] png = ThiefMIDlet.buildPng(26, 14, 4, ThiefMIDlet.resourceData, 60332, 136,
					symbolPalettes[i - 21], true, true);
			imageSets[0][i] = midlet.decodeImage(png, 0, png.length);
		}
		symbolPalettes = null;

		images = new Image[4];
		images[0] = imageSets[0][26];
		images[1] = imageSets[0][27];
		images[2] = imageSets[0][28];
		images[3] = imageSets[0][29];
		System.gc();
	}

	public void releaseResources() {
		tileFlags = null;
		tileTypes = null;
		mapCells = null;
		recordTables = null;
		actionCode = null;
		code = null;
		scenery = null;
		pickups = null;
		locks = null;
		lightZones = null;
		chests = null;
		timers = null;
		objectives = null;
		checkpoints = null;
		script = null;
		for (int i = 0; i < ThiefMIDlet.items.length; i++)
			ThiefMIDlet.items[i] = null;
		activeMessage = null;
		activeCutscene = null;

		System.gc();
	}

	public void loadStage(int id) {
		String filename;
		int[] offsets;
		int pos;
		// Odd ids read from /r1 with oddStageSkips. Even ids use evenStageSkips and /c1 for id >> 1 below 4,
		// else /c2. Both tables are indexed by id >> 1, and each entry holds two skip counts.
		if ((id & 1) == 1) {
			filename = "/r1";
			offsets = oddStageSkips;
		} else {
			filename = "/c" + (((id >> 1) < 4) ? "1" : "2");
			offsets = evenStageSkips;
		}
		pos = (id >> 1);
		InputStream inS = null;
		try {
			inS = this.getClass().getResourceAsStream(filename);
		} catch (Exception e) {
		}
		try {
			inS.skip((offsets[pos * 2 + 0]));
		} catch (Exception e) {
		}
		midlet.updateProgress(1);

		tileImages = null;
		menuItems = null;
		flags = null;
		actors = null;

		releaseResources();
		midlet.updateProgress(2);
		try {
			script = new byte[readStreamInt(inS) - 4];
			scriptPos = 0;
			midlet.readFully(inS, script);
			inS.skip((offsets[pos * 2 + 1]));
		} catch (Exception e) {
		}

		flags = new int[0x12];
		for (int i = 0; i < 0x12; i++)
			flags[i] = readInt();
		midlet.updateProgress(3);
		cameraState[11] = flags[1];
		cameraState[12] = flags[2];
		int cellCount = cameraState[11] * cameraState[12];

		int size = cellCount << 2;
		byte[] planeBytes = new byte[size];
		tileFlags = new int[cellCount];

		try {
			midlet.readFully(inS, planeBytes);
		} catch (Exception e) {
		}
		// stored as four planes, one per byte of each value
		for (int i = 0; i < cellCount; i++)
			tileFlags[i] = ((planeBytes[i] & 0xff) << 24) + ((planeBytes[cellCount + i] & 0xff) << 16)
					+ ((planeBytes[(cellCount << 1) + i] & 0xff) << 8)
					+ ((planeBytes[(cellCount << 1) + cellCount + i] & 0xff));
		midlet.updateProgress(4);

		// one bit per tile image: whether it gets decoded
		byte[] tileMask = new byte[32];
		try {
			midlet.readFully(inS, tileMask);
		} catch (Exception e) {
		}

		tileTypes = new byte[cameraState[11] * cameraState[12]];
		try {
			midlet.readFully(inS, tileTypes);
		} catch (Exception e) {
		}
		midlet.updateProgress(5);

		// Only the evenStageSkips stages carry the extra two-byte-per-cell block.
		if (offsets == evenStageSkips) {
			try {
				mapColumns = inS.read();
				mapRows = inS.read();
				mapCells = new byte[mapColumns * mapRows * 2];
				midlet.readFully(inS, mapCells);
			} catch (Exception e) {
			}
		}
		try {
			inS.close();
		} catch (Exception e) {
		}
		midlet.updateProgress(6);
		int i2 = 0;

		byte[] tileData = new byte[36613];

		try {
			InputStream dIS = this.getClass().getResourceAsStream("/t1");
			midlet.readFully(dIS, tileData);
			dIS.close();
		} catch (Exception iOE) {
		}

		i2++;
		int totalTileImages = (tileData[0] & 0xff) << 8;
		i2++;
		totalTileImages += (tileData[1] & 0xff);
		if (tileImages == null) {
			tileImages = new Image[totalTileImages];
		}

		midlet.updateProgress(7);
		// type 0: no image, type 1: solid colour, else palette size plus packed pixels
		for (int tileNo = 0; tileNo < tileImages.length; tileNo++) {
			byte imgType=tileData[i2++];
			if (imgType != 0) {
				if (imgType == 1) {
					if (tileNo != 250 && tileNo != 243) {
						tileImages[tileNo] = midlet.createBlankImage(tileSize, tileSize);
						Graphics g = tileImages[tileNo].getGraphics();
						g.setColor((0xff << 24) + ((tileData[i2++] & 0xff) << 16)
								+ ((tileData[i2++] & 0xff) << 8) + (tileData[i2++] & 0xff));
						g.fillRect(0, 0, tileSize, tileSize);
					} else {
						i2 += 3;
					}
				} else {
					boolean repeat = (tileMask[tileNo >> 3] & 1 << (7 - (tileNo % 8))) != 0;
					byte[] pal = null;
					int palSize = (imgType & 0x7f) * 3;
					if (repeat) {
						pal = new byte[palSize];
						System.arraycopy(tileData, i2, pal, 0, palSize);
					}
					i2 += palSize;
					int imgSize = (imgType & 0x7f) < 16 ? (tileSize >> 1) * tileSize : tileSize
							* tileSize;
					if (repeat) {
						byte[] image = ThiefMIDlet.buildPng(tileSize, tileSize, (imgType & 0x7f) < 16 ? 4
								: 8, tileData, i2, imgSize, pal, (imgType & 0x80) == 0x80, false);

						tileImages[tileNo] = midlet.decodeImage(image, 0, image.length);
						if ((imgType & 0x80) != 0x80) {
							Image img = Image.createImage(tileSize, tileSize);
							img.getGraphics().drawImage(tileImages[tileNo], 0, 0, Graphics.TOP | Graphics.LEFT);
							tileImages[tileNo] = img;
						}
					}
					i2 += imgSize;
				}
			}

			if ((tileNo & 3) == 1)
				midlet.updateProgress(7 + 93 * (tileNo + 1) / tileImages.length);
		}
	}

	public int readStreamInt(InputStream iS) throws IOException {
		return ((iS.read() & 0xff) << 24) + ((iS.read() & 0xff) << 16)
				+ ((iS.read() & 0xff) << 8) + (iS.read() & 0xff);
	}

	public int readByte() {
		return script[scriptPos++] & 0xff;
	}

	public int readUnsignedShort() {
		return ((script[scriptPos++] & 0xff) << 8) + (script[scriptPos++] & 0xff);
	}

	public int readShort() {
		int vr = readUnsignedShort();
		if (vr > 49151)
			vr -= 65536;
		return vr;
	}

	public int readInt() {
		return ((script[scriptPos++] & 0xff) << 24)
				+ ((script[scriptPos++] & 0xff) << 16)
				+ ((script[scriptPos++] & 0xff) << 8) + (script[scriptPos++] & 0xff);
	}

	public void writeInt(int pos, int v) {
		script[pos++] = (byte) ((v >> 24) & 0xff);
		script[pos++] = (byte) ((v >> 16) & 0xff);
		script[pos++] = (byte) ((v >> 8) & 0xff);
		script[pos++] = (byte) (v & 0xff);
	}

	public void parseStageData() {
		for (int i = 0; i < 9; i++) {
			int newVal = readByte();
			// Each count can only rise across stages, never fall. itemsHeld[8] is then always forced to
			// -1.
			if (itemsHeld[i] < newVal)
				itemsHeld[i] = (byte) newVal;
		}
		itemsHeld[8] = -1;

		int count = readByte();
		objectives = new int[count * 2];
		for (int i = 0; i < count * 2; i += 2) {
			objectives[i + 0] = readInt();
			objectives[i + 1] = readUnsignedShort();
		}
		count = readByte();
		checkpoints = new int[count * 5];
		for (int i = 0; i < count * 5; i += 5) {
			checkpoints[i + 1] = readUnsignedShort();
			checkpoints[i + 2] = readUnsignedShort();
			checkpoints[i + 3] = readUnsignedShort();
			checkpoints[i + 4] = readByte();
		}
		count = readByte();
		timers = new int[count * 3];
		for (int i = 0; i < count * 3; i += 3) {
			timers[i + 0] = readInt();
			timers[i + 1] = readInt();
			timers[i + 2] = (timers[i + 1] & 0xffff);
		}
		count = readByte();
		actors = new int[count * 18];
		for (int i = 0; i < count * 18; i += 1) {
			actors[i] = readInt();
		}
		for (int i = 0; i < count * 18; i += 18) {
			// Type 2 actors get bit 17 set. Type selects the frame table through actorFrames, so
			// it must be 0 to 3.
			if (actors[i + 3] == 2) {
				actors[i + 0] |= 1 << 17;
			}
			int steps = actors[i + 5];
			// A step count of 255 asks frameCount for the frame. Any other count advances the start
			// frame that many times with stepFrame.
			if (steps == 255) {
				actors[i + 5] = frameCount(actorFrames[actors[i + 3]], actors[i + 4] & 0xff);
			} else {
				for (; steps > 0; steps--) {
					actors[i + 5] = stepFrame(actorFrames[actors[i + 3]], actors[i + 4] & 0xff, actors[i + 5]);
				}
			}
		}

		count = readByte();
		lightZones = new int[count][];
		for (int i = 0; i < count; i++) {
			int state = readInt();
			int x = readUnsignedShort();
			int y = readUnsignedShort();
			int frameData = readInt();
			int len = (frameData >> 24 & 0xff)
					+ (frameData >> 16 & 0xff)
					+ (frameData >> 8 & 0xff)
					+ (frameData & 0xff);
			lightZones[i] = new int[4 + (len << 1)];
			lightZones[i][0] = state;
			lightZones[i][1] = x;
			lightZones[i][2] = y;
			lightZones[i][3] = frameData;

			for (int j = 0; j < len << 1; j += 2) {
				lightZones[i][4 + j] = readUnsignedShort();
				lightZones[i][4 + j + 1] = readUnsignedShort();
			}
			applyShadows(i);
		}
		count = readByte();
		pickups = new int[count * 4];
		for (int i = 0; i < count * 4; i += 4) {
			pickups[i + 3] = readInt();
			pickups[i + 1] = readUnsignedShort();
			pickups[i + 2] = readUnsignedShort();
			pickups[i + 0] = readByte();
		}
		count = readByte();
		locks = new int[count * 5];
		for (int i = 0; i < count * 5; i += 5) {
			locks[i + 1] = readUnsignedShort();
			locks[i + 2] = readUnsignedShort();
			locks[i + 3] = readInt();
			locks[i + 0] = readInt();
			locks[i + 4] = readInt();
		}
		count = readByte();
		chests = new int[count * 9];
		for (int i = 0; i < count * 9; i += 9) {
			chests[i + 1] = readUnsignedShort();
			chests[i + 2] = readUnsignedShort();
			chests[i + 5] = readUnsignedShort();
			chests[i + 6] = readUnsignedShort();
			chests[i + 3] = readInt();
			chests[i + 0] = readInt();
			chests[i + 4] = readInt();
			chests[i + 7] = readUnsignedShort();
			chests[i + 8] = readByte();
		}
		count = readByte();
		scenery = new int[count * 7];
		for (int i = 0; i < count * 7; i++) {
			scenery[i] = readInt();
		}
		int len = readInt();
		actionCode = new byte[len];
		System.arraycopy(script, scriptPos, actionCode, 0, len);
		scriptPos += len;
		int len2 = readInt();
		code = new byte[len2];
		System.arraycopy(script, scriptPos, code, 0, len2);
		recordTables = new int[][] { flags, scenery, actors, pickups, locks, null, chests,
				timers, objectives, checkpoints, stats };

		actors[15] = ((lifeCount << 4) | 0xf);
		cameraState[0] = cameraState[1] = 0;
		cameraState[2] = cameraState[3] = 8;
		cameraState[6] = cameraState[9] = -10000;
		updateCamera();
		if ((flags[0] & 2048) != 0) {
			flags[11] = 6 + 2;
			buildStatsMenu();
		} else {
			flags[11] = 1 + 2;
			buildItemMenu(flags[5]);
		}

		for (int i = 0; i < stats.length; i++)
			stats[i] = 0;
		faceState=0;
		if ((ThiefMIDlet.settings & (0x10)) == 0)
			flags[0] |= 0x10;

		ThiefMIDlet.cheats &= 0x7fffffff;

		if ((ThiefMIDlet.cheats & (0x8)) != 0)
			flags[0] |= 512;

		if (ThiefMIDlet.stage == 2 && (ThiefMIDlet.cheats & 7) == 7)
			objectives[2] |= 2;

		shopStock = new byte[shopDefaults.length];
		System.arraycopy(shopDefaults, 0, shopStock, 0, shopDefaults.length);
		if (ThiefMIDlet.stage < 7)
			shopStock[10] = 0;
		script = null;
		clearInput();
		midlet.consumeKeys();
	}

	public void applyShadows(int id) {
		int frameData = lightZones[id][3];
		int len = (frameData >> 24 & 0xff)
				+ (frameData >> 16 & 0xff)
				+ (frameData >> 8 & 0xff)
				+ (frameData & 0xff);
		int i2, x, y, cellIndex;
		boolean shadow;
		i2 = cameraState[11];
		shadow = (lightZones[id][0] & 1) != 0;
		for (int i = 0; i < len << 1; i += 2) {
			x = lightZones[id][4 + i] >> 8;
			y = lightZones[id][4 + i + 1] >> 8;
			cellIndex = x + i2 * y;

			if (shadow) {
				if (i < (frameData >> 24 & 0xff)) {
					tileTypes[cellIndex] = -16;
				} else if (i < (frameData >> 24 & 0xff) + (frameData >> 16 & 0xff)) {
					tileTypes[cellIndex] = -15;
				} else if (i < (frameData >> 24 & 0xff) + (frameData >> 16 & 0xff)
						+ (frameData >> 8 & 0xff)) {
					tileTypes[cellIndex] = -14;
				} else {
					tileTypes[cellIndex] = -14;
				}
			} else {
				tileTypes[cellIndex] = 0;
			}
		}
	}

	/**
	 * Camera positions and actor coordinates are in 1/256 tile units, so >>8 gives a tile column
	 * or row. Both branches clamp the target to the room bounded by the marker tile: floor byte
	 * 0xF with top byte 0xFB in tileFlags. The walks rely on such a tile existing in each direction,
	 * or they run off the arrays.
	 */
	public void updateCamera()
	{
		if ( cameraActor != 0 )
		{
			int request_x = actors[ cameraActor + 1 ];
			int request_y = actors[ cameraActor + 2 ];

			// With tileSize 16 this is 1408, the offset that places the focus within the view.
			int cx = request_x - 22528 / tileSize;
			int cy = request_y - ( ( 128 + tileSize ) << 7 ) / tileSize;

			int tile = ( request_x >> 8 ) + ( request_y >> 8 ) * cameraState[ cam_size_x ];
			int innerTile = tile;
			// Find left...
			while ( ( tileTypes[ innerTile ] & 0xFF ) != 0xF
					|| ( ( tileFlags[ innerTile ] >> 24 ) & 0xFF ) != 0xFB )
			{
				innerTile--;
			}
			int delta_tiles = tile - innerTile;
			int proper = ( request_x & 0xFFFFFF00 ) - ( ( delta_tiles * tileSize ) << 4 );
			if ( cx < proper )
			{
				cx = proper;
			}
			// Find right...
			innerTile = tile;
			while ( ( tileTypes[ innerTile ] & 0xFF ) != 0xF
					|| ( ( tileFlags[ innerTile ] >> 24 ) & 0xFF ) != 0xFB )
			{
				innerTile++;
			}
			delta_tiles = innerTile - tile;
			proper = ( request_x & 0xFFFFFF00 ) + ( ( delta_tiles * tileSize ) << 4 )
					- ( ( real_screen_x - tileSize ) << 4 );
			if ( cx > proper )
			{
				cx = proper;
			}
			// Find up...
			innerTile = tile;
			delta_tiles = 0;
			while ( ( tileTypes[ innerTile ] & 0xFF ) != 0xF
					|| ( ( tileFlags[ innerTile ] >> 24 ) & 0xFF ) != 0xFB )
			{
				innerTile -= cameraState[ cam_size_x ];
				delta_tiles++;
			}
			proper = ( request_y & 0xFFFFFF00 ) - ( ( delta_tiles * tileSize ) << 4 );
			if ( cy < proper )
			{
				cy = proper;
			}
			// Find down...
			innerTile = tile;
			delta_tiles = 0;
			while ( ( tileTypes[ innerTile ] & 0xFF ) != 0xF
					|| ( ( tileFlags[ innerTile ] >> 24 ) & 0xFF ) != 0xFB )
			{
				innerTile += cameraState[ cam_size_x ];
				delta_tiles++;
			}
			proper = ( request_y & 0xFFFFFF00 ) + ( ( delta_tiles * tileSize ) << 4 )
					- ( ( 128 - tileSize ) << 4 );
			if ( cy > proper )
			{
				cy = proper;
			}
			int maxCY = ( cameraState[ cam_size_y ] << 8 ) - 33024 / tileSize;
			if ( cy > maxCY )
			{
				cy = maxCY;
			}
			if ( cy < 0 )
			{
				cy = 0;
			}
			int maxCX = ( cameraState[ cam_size_x ] << 8 ) - 45312 / tileSize;
			if ( cx > maxCX )
			{
				cx = maxCX;
			}
			if ( cx < 0 )
			{
				cx = 0;
			}
			if ( cameraState[ cam_x ] == -10000 )
			{
				cameraState[ cam_x ] = cx;
				cameraState[ cam_y ] = cy;
			}
			else
			{
				cameraState[ cam_x ] = ( cx + cameraState[ cam_x ] ) >> 1;
				cameraState[ cam_y ] = ( cy + cameraState[ cam_y ] ) >> 1;
			}
		}
		else
		{
			int x = actors[ 0 ];
			int request_x = actors[ 1 ];
			int request_y = actors[ 2 ];
			int fx = actors[ 4 ];
			boolean special_fast = false;
			int scr_delta_x = 22528 / tileSize;

			if ( ( x & 0x200000 ) != 0 )
			{
				int model = ( chests[ ( cameraState[ focus_target ] & 0xFFFF ) + 3 ] & 0xFF );
				if ( model != 0xFF )
				{
					request_x = chests[ model * 9 + 1 ];
					request_y = chests[ model * 9 + 2 ] + ( ( tileSize << 3 ) );
				}
			}
			if ( activeCutscene != null )
			{
				if ( activeCutscene[ DS_STATUS ] != -1 )
				{
					int t = ( activeCutscene[ DS_STATUS ] >> 8 ) & 0xFF;
					int anim = ( activeCutscene[ DS_STATUS ] ) & 0xFF;
					int[] data;
					int offset;
					if ( t == 0x5 )
					{
						data = lightZones[ anim ];
						offset = 0;
					}
					else
					{
						data = recordTables[ t ];
						offset = anim * recordWidths[ t ];
					}
					request_x = data[ offset + 1 ];
					request_y = data[ offset + 2 ];
				}
				else if ( activeCutscene[ DS_NODE_X ] != -1 )
				{
					request_x = activeCutscene[ DS_NODE_X ];
					request_y = activeCutscene[ DS_NODE_Y ];
				}
				if ( ( activeCutscene[ DS_ENABLE ] & 0x2000000 ) != 0 )
				{
					special_fast = true;
				}
			}
			int preferred_x = request_x - scr_delta_x;
			int preferred_y = request_y - ( ( 128 + tileSize ) << 7 ) / tileSize;

			if ( activeCutscene == null )
			{
				if ( ( x & 0x800 ) != 0 )
				{
					preferred_x = cameraState[ 14 ] - scr_delta_x;
				}
				else
				{
					preferred_x = request_x - scr_delta_x;
				}
				if ( ( flags[ 0 ] & 0x80 ) == 0 )
				{
					// Preference shift...
					int xv = ( fx & 0xFF );
					if ( ( xv == 0xF ) || xv == 0x10 || xv == 0x11 || ( x & 0x4000 ) != 0 )
					{
						preferred_x += ( fx & 0x100 ) == 0x100 ? -( scr_delta_x - ( tileSize << 4 ) )
								: scr_delta_x - ( tileSize << 4 );
					}
				}
				if ( ( actors[ 0 ] & 0x1B000 ) != 0 )
				{
					if ( ( ( actors[ 4 ] & 0x100 ) == 0x100 && cameraState[ 14 ] < actors[ 1 ] - scr_delta_x )
							|| ( ( actors[ 4 ] & 0x100 ) != 0x100 && cameraState[ 14 ] > actors[ 1 ] + scr_delta_x ) )
					{
						preferred_x = cameraState[ 14 ] - scr_delta_x;
					}
				}
			}

			int request_tile = ( request_x >> 8 ) + ( request_y >> 8 ) * cameraState[ cam_size_x ];
			int proposed_tile = request_tile;
			if ( tileTypes[ proposed_tile ] == 64
					|| tileTypes[ proposed_tile - cameraState[ cam_size_x ] ] == 64 )
			{
				flags[ 0 ] |= 0x400;
			}
			else if ( tileTypes[ proposed_tile ] == 65
					|| tileTypes[ proposed_tile - cameraState[ cam_size_x ] ] == 65 )
			{
				flags[ 0 ] &= 0xFFFFFBFF;
			}
			if ( ( flags[ 0 ] & 0x400 ) != 0 )
			{
				special_fast = true;
			}
			if ( ( flags[ 0 ] & 0x80 ) == 0 )
			{
				if ( ( x & 0x800 ) == 0 )
				{
					while ( ( tileTypes[ proposed_tile ] & 0xFF ) != 0xF
							|| ( ( tileFlags[ proposed_tile ] >> 24 ) & 0xFF ) != 0xFB )
						proposed_tile--;
					int delta_tiles = request_tile - proposed_tile;
					int proper = ( request_x & 0xFFFFFF00 ) - ( ( delta_tiles * 16 ) << 4 )
							+ ( ( 32 ) );
					if ( preferred_x < proper )
					{
						preferred_x = proper;
					}
					proposed_tile = request_tile;
					while ( ( tileTypes[ proposed_tile ] & 0xFF ) != 0xF
							|| ( ( tileFlags[ proposed_tile ] >> 24 ) & 0xFF ) != 0xFB )
						proposed_tile++;
					delta_tiles = proposed_tile - request_tile;
					proper = ( request_x & 0xFFFFFF00 ) + ( ( delta_tiles * 16 ) << 4 )
							- ( ( real_screen_x - tileSize + 1 ) << 8 ) / tileSize;
					if ( preferred_x > proper )
					{
						preferred_x = proper;
					}
				}
				proposed_tile = request_tile;
				int delta_tiles = 0;
				while ( ( tileTypes[ proposed_tile ] & 0xFF ) != 0xF
						|| ( ( tileFlags[ proposed_tile ] >> 24 ) & 0xFF ) != 0xFB )
				{
					proposed_tile -= cameraState[ cam_size_x ];
					delta_tiles++;
				}
				int proper = ( request_y & 0xFFFFFF00 ) - ( ( delta_tiles * 16 ) << 4 );
				if ( preferred_y < proper )
				{
					preferred_y = proper;
				}

				proposed_tile = request_tile;
				delta_tiles = 0;
				while ( ( tileTypes[ proposed_tile ] & 0xFF ) != 0xF
						|| ( ( tileFlags[ proposed_tile ] >> 24 ) & 0xFF ) != 0xFB )
				{
					proposed_tile += cameraState[ cam_size_x ];
					delta_tiles++;
				}
				proper = ( request_y & 0xFFFFFF00 ) + ( ( delta_tiles * 16 ) << 4 )
						- ( ( ( 128 / tileSize ) - 1 ) << 8 );
				if ( preferred_y > proper )
				{
					preferred_y = proper;
				}
			}
			else
			{
				preferred_x += ( fx & 0x100 ) == 0x100 ? -( scr_delta_x - ( tileSize << 5 ) )
						: scr_delta_x - ( tileSize << 5 );
			}
			int maxPrefY = ( cameraState[ cam_size_y ] << 8 ) - 33024 / tileSize;
			if ( preferred_y > maxPrefY )
			{
				preferred_y = maxPrefY;
			}
			if ( preferred_y < 0 )
			{
				preferred_y = 0;
			}
			if ( ( x & 0x800 ) == 0 )
			{
				int maxX = ( cameraState[ cam_size_x ] << 8 ) - 45312 / tileSize;
				if ( preferred_x > maxX )
				{
					preferred_x = maxX;
				}
				if ( preferred_x < 0 )
				{
					preferred_x = 0;
				}
			}
			if ( cameraState[ cam_x ] == -10000 )
			{
				cameraState[ cam_x ] = preferred_x;
				cameraState[ cam_y ] = preferred_y;
			}
			else
			{
				if ( !special_fast )
				{
					cameraState[ cam_x ] = ( preferred_x + cameraState[ cam_x ] ) >> 1;
					cameraState[ cam_y ] = ( preferred_y + cameraState[ cam_y ] ) >> 1;
				}
				else
				{
					cameraState[ cam_x ] = cameraState[ cam_x ]
							+ ( ( preferred_x - cameraState[ cam_x ] ) >> 3 );
					cameraState[ cam_y ] = cameraState[ cam_y ]
							+ ( ( preferred_y - cameraState[ cam_y ] ) >> 3 );
				}
			}
		}
	}

	MenuItem createMenuItem( int stringKey, byte[] optional, int align, int style,
			int width )
	{
		MenuItem k = new MenuItem( midlet );
		byte[] sub;
		if ( optional != null )
		{
			sub = midlet
					.substitutePlaceholder( ThiefMIDlet.textData, ThiefMIDlet.textOffsets[ stringKey ],
							ThiefMIDlet.textOffsets[ stringKey + 1 ], optional );
		}
		else
		{
			sub = new byte[ ThiefMIDlet.textOffsets[ stringKey + 1 ] - ThiefMIDlet.textOffsets[ stringKey ] ];
			System.arraycopy( ThiefMIDlet.textData, ThiefMIDlet.textOffsets[ stringKey ], sub, 0, sub.length );
		}
		String fs = new String( sub, 0, sub.length );
		k.setText( fs, align, style, width );
		return k;
	}

	boolean isIdle()
	{
		return flags[ flags_gstate ] == 0;
	}

	void dispatchState()
	{
		switch( flags[ flags_gstate ] )
		{
			case gamestate_invmenu:
				this.buildItemMenu( -1 );
				break;
			case gamestate_equmenu:
				this.buildItemMenu( flags[ flags_gem_page_start ] );
				break;
			case gamestate_plrmenu:
				this.buildItemMenu( flags[ flags_lockpick_page_start ] );
				break;
			case gamestate_infmenu:
				this.buildInfoMenu();
				break;
			case gamestate_scrmenu:
				buildStatsMenu();
				break;
			default:
				break;
		}
	}

	/**
	 * Clears every screen slot and then builds the two header items: a numbered title and a text
	 * line. The title number is spelled in ASCII digits and assumes a number below 20. For
	 * example, 12 gives "12". If flags[7] is 0, the title is blank. Slots 0 and 1 of items stay
	 * free for the scroll bar that layoutMenu adds.
	 */
	void setupMenu( int number, int titleKey, int textKey )
	{
		for( int i1 = 0; i1 < ThiefMIDlet.items.length; i1++ )
		{
			ThiefMIDlet.items[ i1 ] = null;
		}

		menuItems = new MenuItem[ 2 ];
		menuItems[ 0 ] = new MenuItem( midlet );
		if ( flags[ 7 ] != 0 )
		{
			byte[] titleDigits;
			if ( number / 10 > 0 )
			{
				titleDigits = new byte[ 2 ];
				titleDigits[ 0 ] = ( byte )'1';
				titleDigits[ 1 ] = ( byte )( 48 + ( number - 10 ) );
			}
			else
			{
				titleDigits = new byte[ 1 ];
				titleDigits[ 0 ] = ( byte )( 48 + number );
			}
			menuItems[ 0 ] = createMenuItem( titleKey, titleDigits, 1, 13, 176 );
		}
		else
		{
			menuItems[ 0 ].setText( "", 1, 13, 176 );
		}

		menuItems[ 0 ].color = 11171839;

		menuItems[ 1 ] = createMenuItem( textKey, null, 1, 13, 176 );
		menuItems[ 1 ].color = 11171839;

		ThiefMIDlet.scrollPos = 0;
		ThiefMIDlet.scrollTarget = 0;
		ThiefMIDlet.selectedItem = -1;
		ThiefMIDlet.column = 0;
		ThiefMIDlet.slideIn = 16;
		ThiefMIDlet.slideOut = 0;
	}

	void buildStatsMenu()
	{
		setupMenu( flags[ 8 ], 155, flags[ 9 ] >> 16 );
		int i = 2;
		ThiefMIDlet.items[ i++ ] = createMenuItem( flags[ 9 ] & 0xFFFF, null,
				4, 12, 118 );
		ThiefMIDlet.items[ i++ ] = createMenuItem( 0x6D, null, 1, 13, 118 );
		ThiefMIDlet.items[ i - 1 ].color = 15658717;
		layoutMenu();
	}

	void buildItemMenu( int header )
	{
		setupMenu( flags[ 7 ], 108, flags[ 4 ] );

		int i = 2;

		if ( header != -1 )
		{
			ThiefMIDlet.items[ i++ ] = createMenuItem( header, null, 4, 12, 118 );
		}

		if ( flags[ flags_gstate ] != gamestate_plrmenu )
		{
			for( int j = 0; j < objectives.length; j = j + 2 )
			{
				if ( ( objectives[ j + 0 ] & 1 ) != 0 )
				{
					ThiefMIDlet.items[ i++ ] = createMenuItem( objectives[ j + 1 ], null, 4, 13, 110 );
				}
			}
		}

		ThiefMIDlet.items[ i++ ] = createMenuItem( 0x6D, null, 1, 13, 118 );
		ThiefMIDlet.items[ i - 1 ].color = 15658717;

		layoutMenu();
	}

	public void buildInfoMenu()
	{
		int i = 2;

		releaseResources();
		setupMenu( flags[ 7 ], 108, flags[ 4 ] );
		ThiefMIDlet.items[ 2 ] = new MenuItem( midlet );
		String fs = midlet.readString( 110 );
		i++;
		ThiefMIDlet.items[ 2 ].setText( fs + " " + formatTime( stats[ 0 ] / 10 ), 4, 14, 110 );

		if ( ( flags[ flags_sys ] & flag_autorun ) != 0 )
		{
			for( int i1 = 0; i1 < 2; i1++ )
			{
				fs = midlet.readString( 121 + i1 );
				ThiefMIDlet.items[ i++ ] = new MenuItem( midlet );
				ThiefMIDlet.items[ i - 1 ].setText( fs + " " + stats[ i1 + 1 ] + ( i1 == 0 ? "%" : "" ), 4, 14, 110 );
			}

			int i1 = ( ( cashAmount * ( flags[ 13 + stats[ 3 ] ] & 0xFFFF ) ) / 100 ) - cashAmount;

			fs = midlet.readString( 123 );
			ThiefMIDlet.items[ i++ ] = new MenuItem( midlet );
			ThiefMIDlet.items[ i - 1 ].setText( fs + " " + ( i1 > 10 ? i1 : 10 ) + midlet.readString( 127 ), 4, 14, 110 );
		}
		else
		{
			// Fills slots 3 to 12, so items needs room for 14 entries including the closing
			// item.
			for( int i1 = 1; i1 < 11; i1++ )
			{
				fs = midlet.readString( 110 + i1 );
				ThiefMIDlet.items[ i++ ] = new MenuItem( midlet );
				ThiefMIDlet.items[ i - 1 ].setText( fs + " " + stats[ i1 ] + ( i1 == 1 ? "%" : "" ), 4, 14, 110 );
			}
		}

		ThiefMIDlet.items[ i++ ] = createMenuItem( 0x6D, null, 1, 13, 118 );
		ThiefMIDlet.items[ i - 1 ].color = 15658717;

		layoutMenu();
	}

	public void layoutMenu()
	{
		ThiefMIDlet.menuHeight = 2;

		for( int i = 2; i < ThiefMIDlet.items.length; i++ )
		{
			if ( ThiefMIDlet.items[ i ] != null )
			{
				ThiefMIDlet.menuHeight += ( ThiefMIDlet.items[ i ].getHeight() + 2 );
			}
		}
		// Content taller than the frame: add the scroll bar items
		if ( ThiefMIDlet.menuHeight > 140 )
		{
			ThiefMIDlet.items[ 0 ] = new MenuItem( midlet );
			ThiefMIDlet.items[ 0 ].style = 7;
			ThiefMIDlet.items[ 0 ].height = 140;
			ThiefMIDlet.items[ 1 ] = new MenuItem( midlet );
			ThiefMIDlet.items[ 1 ].style = 8;
			ThiefMIDlet.items[ 1 ].height = ( ( 15540 / ThiefMIDlet.menuHeight ) * 3 >> 2 ) + 5;
		}
	}

	/**
	 * Walks the condition records in code from offset 0 until the end of the array. Each record is
	 * a 4-byte header, a 4-byte jump offset into actionCode and a 4-byte count of expression items,
	 * all big-endian. The script is switched back to code after every record, so actions never
	 * change which record is read next.
	 */
	public void runScript()
	{
		scriptPos = 0;
		script = code;

		do
		{
			int start = scriptPos;
			int header = ( ( script[ scriptPos++ ] & 255 ) << 24 ) | ( ( script[ scriptPos++ ] & 255 ) << 16 )
					| ( ( script[ scriptPos++ ] & 255 ) << 8 ) | ( ( script[ scriptPos++ ] & 255 ) );
			int n_jmp = ( ( script[ scriptPos++ ] & 255 ) << 24 ) | ( ( script[ scriptPos++ ] & 255 ) << 16 )
					| ( ( script[ scriptPos++ ] & 255 ) << 8 ) | ( ( script[ scriptPos++ ] & 255 ) );
			int exp_len = ( ( script[ scriptPos++ ] & 255 ) << 24 ) | ( ( script[ scriptPos++ ] & 255 ) << 16 )
					| ( ( script[ scriptPos++ ] & 255 ) << 8 ) | ( ( script[ scriptPos++ ] & 255 ) );

			int idx = 0;

			// Read the condition terms and operators
			while ( exp_len-- != 0 )
			{
				int op = script[ scriptPos++ ] & 255;
				if ( ( op & flag_evaluate ) != 0 )
				{
					evalStack[ idx++ ] = op;
				}
				else
				{
					int k = script[ scriptPos++ ] & 255;
					int i = script[ scriptPos++ ] & 255;
					int[] p;
					int offset;

					// Target kind 5 addresses one lightZones row directly. Any other kind
					// addresses record i of recordTables[k], where records are recordWidths[k]
					// ints wide. For example, k=2, i=3 and width 9 give offset 27.
					if ( k == 5 )
					{
						p = lightZones[ i ];
						offset = 0;
					}
					else
					{
						p = recordTables[ k ];
						offset = i * recordWidths[ k ];
					}

					boolean b = false;
					int j, v;

					switch( op & 0x7F )
					{
						case 0:
							v = ( ( script[ scriptPos++ ] & 255 ) << 24 ) | ( ( script[ scriptPos++ ] & 255 ) << 16 )
									| ( ( script[ scriptPos++ ] & 255 ) << 8 ) | ( ( script[ scriptPos++ ] & 255 ) );
							j = ( ( script[ scriptPos++ ] & 255 ) << 24 ) | ( ( script[ scriptPos++ ] & 255 ) << 16 )
									| ( ( script[ scriptPos++ ] & 255 ) << 8 ) | ( ( script[ scriptPos++ ] & 255 ) );
							b = ( p[ offset + 0 ] & j ) == v;
							break;
						case 1:
						{
							int x = readShort();
							int y = readShort();
							b = ( ( p[ offset + 1 ] >> 8 ) == ( x >> 8 ) )
									&& ( ( p[ offset + 2 ] >> 8 ) == ( y >> 8 ) );
							break;
						}
						default:
							v = script[ scriptPos++ ] & 255;
							j = ( ( script[ scriptPos++ ] & 255 ) << 24 ) | ( ( script[ scriptPos++ ] & 255 ) << 16 )
									| ( ( script[ scriptPos++ ] & 255 ) << 8 )
									| ( ( script[ scriptPos++ ] & 255 ) );
							switch( op & 0x7F )
							{
								case 2:
									b = p[ offset + v ] == j;
									break;
								case 3:
									b = p[ offset + v ] > j;
									break;
								case 4:
									b = p[ offset + v ] < j;
									break;
								case 5:
									b = p[ offset + v ] >= j;
									break;
								case 6:
									b = p[ offset + v ] <= j;
									break;
								default:
									break;
							}
							break;
					}
					evalStack[ idx++ ] = b ? 1 : 0;
				}
			}
			int[] q = evalStack;
			int[] s = eval_scratch;

			boolean b = false;
			if ( idx == 1 )
			{
				b = ( q[ 0 ] == 1 ? true : false );
			}
			else if ( idx == 3 )
			{
				if ( ( q[ 2 ] & 127 ) != 0 )
				{
					b = ( ( q[ 0 ] | q[ 1 ] ) == 1 ? true : false );
				}
				else
				{
					b = ( ( q[ 0 ] & q[ 1 ] ) == 1 ? true : false );
				}
			}
			else
			{
				// Reduce the expression pass by pass until one value is left
				while ( idx != 0 )
				{
					if ( idx == 1 )
					{
						b = ( q[ 0 ] == 1 ? true : false );
						idx = 0;
					}
					else
					{
						int index, p;
						for( p = 0, index = 0; p < idx; )
						{
							int t0 = q[ p + 0 ];
							int t1 = q[ p + 1 ];
							int t2 = q[ p + 2 ];
							int t3;
							if ( ( t0 & flag_evaluate ) == 0 && ( t1 & flag_evaluate ) == 0
									&& ( t2 & flag_evaluate ) == flag_evaluate )
							{
								switch( t2 & 127 )
								{
									case 0:
										t3 = t0 & t1;
										break;
									case 1:
										t3 = t0 | t1;
										break;
									default:
										t3 = 0;
								}
								p = p + 3;
								s[ index++ ] = t3;
							}
							else
							{
								while ( p < idx )
								{
									s[ index++ ] = q[ p++ ];
									if ( ( q[ p - 1 ] & flag_evaluate ) == flag_evaluate )
									{
										break;
									}
								}
							}
						}
						idx = index;
						int[] t = q;
						q = s;
						s = t;
					}
				}
			}
			int return_to = scriptPos;
			if ( b && ( ( header & flag_done ) == 0 ) )
			{
				if ( ( header & flag_once ) != 0 )
				{
					this.writeInt( start, header | flag_done );
				}
				scriptPos = n_jmp;
				script = actionCode;
				int len = script[ scriptPos++ ] & 0xFF;
				while ( len-- > 0 )
				{
					int t = script[ scriptPos++ ] & 255;
					switch( t )
					{
						case 0:
						case 1:
						case 2:
						{
							int tableKind = script[ scriptPos++ ] & 255;
							int n = script[ scriptPos++ ] & 255;
							int[] p;
							int offset;

							if ( tableKind == 5 )
							{
								p = lightZones[ n ];
								offset = 0;
							}
							else
							{
								p = recordTables[ tableKind ];
								offset = n * recordWidths[ tableKind ];
							}
							switch( t )
							{
								case 0:
								{
									int value = ( ( script[ scriptPos++ ] & 255 ) << 24 ) | ( ( script[ scriptPos++ ] & 255 ) << 16 )
											| ( ( script[ scriptPos++ ] & 255 ) << 8 )
											| ( ( script[ scriptPos++ ] & 255 ) );
									int mask = ( ( script[ scriptPos++ ] & 255 ) << 24 ) | ( ( script[ scriptPos++ ] & 255 ) << 16 )
											| ( ( script[ scriptPos++ ] & 255 ) << 8 )
											| ( ( script[ scriptPos++ ] & 255 ) );
									p[ offset + 0 ] = ( p[ offset + 0 ] & ( ~mask ) ) | value;
									break;
								}
								case 1:
								{
									int px = readShort();
									int py = readShort();
									p[ offset + 1 ] = px;
									p[ offset + 2 ] = py;
									break;
								}
								case 2:
								{
									int count = script[ scriptPos++ ] & 255;
									while ( count-- != 0 )
									{
										int field = script[ scriptPos++ ] & 255;
										p[ offset + field ] = ( ( script[ scriptPos++ ] & 255 ) << 24 ) | ( ( script[ scriptPos++ ] & 255 ) << 16 )
												| ( ( script[ scriptPos++ ] & 255 ) << 8 )
												| ( ( script[ scriptPos++ ] & 255 ) );
									}
									break;
								}
								default:
									break;
							}
						}
							break;
						case 3:
						{
							int count = script[ scriptPos++ ] & 255;
							activeCutscene = new int[ ( count << 1 ) + 6 ];
							flags[ 0 ] |= 0x8;
							activeCutscene[ DS_ENABLE ] = ( ( script[ scriptPos++ ] & 255 ) << 24 ) | ( ( script[ scriptPos++ ] & 255 ) << 16 )
									| ( ( script[ scriptPos++ ] & 255 ) << 8 ) | ( ( script[ scriptPos++ ] & 255 ) );
							activeCutscene[ DS_STATUS ] = readUnsignedShort();
							activeCutscene[ DS_NODE_X ] = readShort();
							activeCutscene[ DS_NODE_Y ] = readShort();
							for( int j1 = 0; j1 < count; j1++ )
							{
								activeCutscene[ DS_IDX + ( j1 << 1 ) ] = ( ( script[ scriptPos++ ] & 255 ) << 24 ) | ( ( script[ scriptPos++ ] & 255 ) << 16 )
										| ( ( script[ scriptPos++ ] & 255 ) << 8 ) | ( ( script[ scriptPos++ ] & 255 ) );
								activeCutscene[ DS_IDX + ( j1 << 1 ) + 1 ] = ( ( script[ scriptPos++ ] & 255 ) << 24 ) | ( ( script[ scriptPos++ ] & 255 ) << 16 )
										| ( ( script[ scriptPos++ ] & 255 ) << 8 ) | ( ( script[ scriptPos++ ] & 255 ) );
							}
							if ( count == 0 )
							{
								activeCutscene[ DS_ENABLE ] |= 0x10000000;
							}
							if ( ( activeCutscene[ DS_ENABLE ] & ( 1 << 26 ) ) != 0 )
							{
								cameraState[ cam_x ] = -10000;
							}
						}
							break;
						default:
							break;
					}
				}
			}
			scriptPos = return_to;
			script = code;
		}
		while ( scriptPos < script.length );
	}

	public void drawMenuFrame( Graphics g )
	{
		Image t = imageSets[ 0 ][ 37 ];

		g.setClip( 0, 0, 15, 32 );
		g.drawImage( t, 0, 0, Graphics.TOP | Graphics.LEFT );

		g.setClip( 161, 0, 15, 32 );
		g.drawImage( t, 112, 0, Graphics.TOP | Graphics.LEFT );

		g.setClip( 0, 32, 31, 16 );
		g.drawImage( t, 0, 0, Graphics.TOP | Graphics.LEFT );

		g.setClip( 145, 32, 31, 16 );
		g.drawImage( t, 112, 0, Graphics.TOP | Graphics.LEFT );
		for( int i = 31; i < 144; i += 16 )
		{
			g.setClip( i, 33, 16, 9 );
			g.drawImage( t, i, -16, Graphics.TOP | Graphics.LEFT );
		}

		for( int i = 48; i < 192; i += 16 )
		{
			g.setClip( 5, i, 8, 16 );
			g.drawImage( t, -15, i - 16, Graphics.TOP | Graphics.LEFT );

			g.setClip( 163, i, 8, 16 );
			g.drawImage( t, 127, i - 16, Graphics.TOP | Graphics.LEFT );
		}

		g.setClip( 3, 192, 14, 16 );
		g.drawImage( t, -15, 192, Graphics.TOP | Graphics.LEFT );

		g.setClip( 159, 192, 14, 16 );
		g.drawImage( t, 127, 192, Graphics.TOP | Graphics.LEFT );

		g.setClip( 0, 0, real_screen_x, real_screen_y );

		int col0 = menuItems[ 0 ].color, col1 = menuItems[ 1 ].color;
		if ( flags[ flags_gstate ] == gamestate_robbing )
		{
			menuItems[ 0 ].color = 0x00000000;
			menuItems[ 1 ].color = 0x00000000;
		}

		menuItems[ 0 ].draw( g, 0, -1 );
		menuItems[ 1 ].draw( g, 0, -1 + menuItems[ 0 ].height );

		menuItems[ 0 ].color = col0;
		menuItems[ 1 ].color = col1;
	}

    public void render(final Graphics g) {
        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        final int scrollShiftX = -((Thief.cameraState[9] & 0xFF) >> 4) + 0;
        final int scrollShiftY = -((Thief.cameraState[10] & 0xFF) >> 4) + 40;
        final int aligned_scrollX = Thief.cameraState[9] >> 8;
        final int aligned_scrollY = Thief.cameraState[10] >> 8;
        g.setClip(0, 0, 176, 208);
        final int draw_x_start = (Thief.cameraState[6] < aligned_scrollX) ? 0 : (Thief.cameraState[11] - 1);
        final int draw_x_end = (Thief.cameraState[6] < aligned_scrollX) ? Thief.cameraState[11] : -1;
        final int draw_x_inc = (Thief.cameraState[6] < aligned_scrollX) ? 1 : -1;
        final int draw_y_start = (Thief.cameraState[7] < aligned_scrollY) ? 0 : (Thief.cameraState[12] - 1);
        final int draw_y_end = (Thief.cameraState[7] < aligned_scrollY) ? Thief.cameraState[12] : -1;
        final int draw_y_inc = (Thief.cameraState[7] < aligned_scrollY) ? 1 : -1;
        final int tileStepX = draw_x_inc << 4;
        final int tileStepY = draw_y_inc << 4;
        switch (Thief.flags[11]) {
            case 8:
            case 5:
            case 4:
            case 2:
            case 3: {
                g.setClip(0, 0, 176, 208);
                g.setColor(4437);
                g.fillRect(0, 0, 176, 208);
                drawMenuFrame(g);
                g.setClip(0, 52, 176, 140);
                // The scroll offset is clamped into [0, menuHeight-1] before use, so the
                // divisions below never see a negative or out-of-range position.
                if (ThiefMIDlet.scrollPos < 0) {
                    ThiefMIDlet.scrollPos = 0;
                } else if (ThiefMIDlet.scrollPos >= ThiefMIDlet.menuHeight) {
                    ThiefMIDlet.scrollPos = ThiefMIDlet.menuHeight - 1;
                }
                int listTop = 52;
                // Content taller than the 140 px clip scrolls. The offset is scaled so that the
                // last reachable scrollPos maps onto listOverflow. For example, with menuHeight 300,
                // listOverflow is 160 and scrollPos 293 gives 293*160/293 = 160. Shorter content is
                // centred instead.
                if (ThiefMIDlet.menuHeight > 140) {
                    final int listOverflow = ThiefMIDlet.menuHeight - 140;
                    int n = ThiefMIDlet.scrollPos * listOverflow / (ThiefMIDlet.menuHeight - 4 - 3);
                    if (n > listOverflow) {
                        n = listOverflow;
                    }
                    listTop -= n;
                } else {
                    listTop += (140 - ThiefMIDlet.menuHeight >> 1);
                }
                int y = 2;
                int first = 2;
                if (ThiefMIDlet.items[2].style == 12) {
                    ThiefMIDlet.items[2].draw(g, 28, y + listTop);
                    y += 2 + ThiefMIDlet.items[2].getHeight();
                    first++;
                }
                int i = first;
                while (i < ThiefMIDlet.items.length && ThiefMIDlet.items[i + 1] != null) {
                    if (Thief.flags[11] != 5) {
                        // objectives holds two ints per entry. Bit 0x2 of the first one draws the
                        // entry grey with a filled box. Otherwise the box is hollow and light.
                        // Mode 5 always uses the hollow style.
                        if ((Thief.objectives[(i - first) * 2 + 0] & 0x2) != 0x0) {
                            g.setColor(6710886);
                            ThiefMIDlet.items[i].color = 6710886;
                            g.fillRect(28, y + listTop + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
                        } else {
                            g.setColor(15658717);
                            ThiefMIDlet.items[i].color = 15658717;
                            g.drawRect(28, y + listTop + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
                        }
                    } else {
                        g.setColor(15658717);
                        g.drawRect(28, y + listTop + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
                        ThiefMIDlet.items[i].color = 15658717;
                    }
                    ThiefMIDlet.items[i].draw(g, 36, y + listTop);
                    y += 2 + ThiefMIDlet.items[i++].getHeight();
                }
                g.setColor(15658717);
                ThiefMIDlet.items[i].draw(g, 28, y + listTop);
                if (ThiefMIDlet.items[0] != null) {
                    ThiefMIDlet.items[0].draw(g, 151, 52);
                    int thumbTrack = 116 - ThiefMIDlet.items[1].getHeight();
                    int thumb = ThiefMIDlet.scrollPos * thumbTrack / (ThiefMIDlet.menuHeight - 4 - 3);
                    if (thumb > thumbTrack) {
                        thumb = thumbTrack;
                    }
                    ThiefMIDlet.items[1].draw(g, 151, 64 + thumb);
                    break;
                }
                break;
            }
            case 6:
            case 7: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                final int by = ThiefMIDlet.font.getHeight() + 2 + Thief.imageSets[0][40].getHeight();
                final int bx = 176 - Thief.imageSets[0][40].getWidth() >> 1;
                g.drawImage(Thief.imageSets[0][40], bx, ThiefMIDlet.font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
                ThiefMIDlet.items[3].getHeight();
                g.setClip(bx + 88, ThiefMIDlet.font.getHeight() + 2 + 26 + 13, 55, 55);
                g.drawImage(Thief.imageSets[0][38], bx + 88, ThiefMIDlet.font.getHeight() + 2 + 26 + 13, Graphics.TOP | Graphics.LEFT);
                g.setClip(bx + 88 + 24, ThiefMIDlet.font.getHeight() + 2 + 26 + 13 + 40, 19, 15);
                // shopkeeperState bits 2 and up pick a 19 px column in image 39. When the low two bits
                // equal 1, two small dark rectangles are drawn over it.
                g.drawImage(Thief.imageSets[0][39], bx + 88 + 24 - (Thief.shopkeeperState >> 2) * 19, ThiefMIDlet.font.getHeight() + 2 + 26 + 13 + 40, Graphics.TOP | Graphics.LEFT);
                if ((Thief.shopkeeperState & 0x3) == 0x1) {
                    g.setColor(0);
                    g.setClip(0, 0, 176, 208);
                    g.drawRect(bx + 88 + 25, ThiefMIDlet.font.getHeight() + 2 + 26 + 13 + 9, 2, 1);
                    g.drawRect(bx + 88 + 25 + 6, ThiefMIDlet.font.getHeight() + 2 + 26 + 13 + 9, 2, 1);
                }
                g.setClip(0, 0, 176, 208);
                if (ThiefMIDlet.items[5] != null) {
                    ThiefMIDlet.items[5].draw(g, 0, 208 - ThiefMIDlet.items[5].getHeight());
                    break;
                }
                if (Thief.activeMessage != null && Thief.flags[11] == 6) {
                    Thief.activeMessage.draw(g, 0, 0);
                    break;
                }
                if (Thief.flags[11] == 7) {
                    int i = 0;
                    while (i < 6) {
                        final int x2 = bx + 17 + 24 * (i % 3);
                        final int y2 = ThiefMIDlet.font.getHeight() + 2 + 26 + 11 + 24 * (i / 3);
                        g.setClip(x2, y2, 20, 20);
                        g.drawImage(Thief.imageSets[0][41], x2 - ((i == Thief.cursor) ? 20 : 0), y2, Graphics.TOP | Graphics.LEFT);
                        // high byte picks the image strip, low byte the 16 px column in it
                        final int iconCode = 0 | i + 1;
                        g.setClip(x2 + 2, y2 + 2, 16, 16);
                        final int iconStrip = iconCode >> 8 & 0xFF;
                        final int iconColumn = iconCode & 0xFF;
                        g.drawImage(Thief.imageSets[0][iconStrip], x2 + 2 - iconColumn * 16, y2 + 2, Graphics.TOP | Graphics.LEFT);
                        ++i;
                    }
                    // The seventh slot (index 6, i after the loop) sits alone on a third row. Its
                    // icon column comes from the low byte of actionIcons[12] in image 1.
                    final int x2 = bx + 17;
                    final int y2 = ThiefMIDlet.font.getHeight() + 2 + 26 + 11 + 24 * 2;
                    g.setClip(x2, y2, 20, 20);
                    g.drawImage(Thief.imageSets[0][41], x2 - ((i == Thief.cursor) ? 20 : 0), y2, Graphics.TOP | Graphics.LEFT);
                    g.setClip(x2 + 2, y2 + 2, 16, 16);
                    g.drawImage(Thief.imageSets[0][1], x2 + 2 - (actionIcons[12] & 255) * 16, y2 + 2, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 176, 208);
                    final String coinSuffix = midlet.readString(127);
                    final int suffixWidth = g.getFont().stringWidth(coinSuffix);
                    // shopStock stores two bytes per cursor slot. A first byte of -1 hides the
                    // price and stock lines, and the second byte is the count shown at the bottom.
                    if (Thief.shopStock[Thief.cursor << 1] != -1) {
                        ThiefMIDlet.items[0].draw(g, 1, ThiefMIDlet.font.getHeight() + 2 - ThiefMIDlet.items[0].getHeight() - 1);
                        g.setColor(15658717);
                        g.drawString(Integer.toString(Thief.itemsHeld[Thief.cursor + 1]), 1 + ThiefMIDlet.items[0].getWidth(), ThiefMIDlet.font.getHeight() + 2 - ThiefMIDlet.items[0].getHeight() - 1, Graphics.TOP | Graphics.LEFT);
                        final int numberWidth = suffixWidth + g.getFont().stringWidth("000");
                        ThiefMIDlet.items[1].draw(g, 176 - numberWidth - 2 - ThiefMIDlet.items[1].getWidth(), ThiefMIDlet.font.getHeight() + 2 - ThiefMIDlet.items[1].getHeight() - 1);
                        g.setColor(15658717);
                        // The number is drawn ending at 175 - suffixWidth so that
                        // the suffix string coinSuffix fits after it.
                        g.drawString(Integer.toString(Thief.coins), 175 - suffixWidth, ThiefMIDlet.font.getHeight() + 2 - ThiefMIDlet.items[1].getHeight() - 1, Graphics.TOP | Graphics.RIGHT);
                        g.drawString(coinSuffix, 175, ThiefMIDlet.font.getHeight() + 2 - ThiefMIDlet.items[1].getHeight() - 1, Graphics.TOP | Graphics.RIGHT);
                        ThiefMIDlet.items[2].draw(g, 176 - numberWidth - 2 - ThiefMIDlet.items[2].getWidth(), by + 1);
                        g.setColor(15658717);
                        g.drawString(Integer.toString(Thief.shopStock[(Thief.cursor << 1) + 1]), 175 - suffixWidth, by + 2, Graphics.TOP | Graphics.RIGHT);
                        g.drawString(coinSuffix, 175, by + 2, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (ThiefMIDlet.items[3] != null) {
                        ThiefMIDlet.items[3].draw(g, 1, by + 1);
                    }
                    if (Thief.activeMessage != null) {
                        Thief.activeMessage.draw(g, 0, 0);
                        break;
                    }
                    break;
                }
                break;
            }
            case 1: {
                g.setColor(13417352);
                g.fillRect(0, 0, 176, 208);
                final int firstRow = scrollY;
                final int firstCol = scrollX;
                int screenY = 58;
                // the first half of mapCells marks visible cells, the second half holds each cell's image column
                final int imageSetStride = mapColumns * mapRows;
                for (int y3 = firstRow; y3 != mapRows; ++y3) {
                    int i2 = firstCol + y3 * mapColumns;
                    int screenX = 20;
                    for (int x3 = firstCol; x3 != mapColumns; ++x3) {
                        if (screenX < 176 && screenY < 208) {
                            if ((mapCells[i2] & 0x80) != 0x0) {
                                g.setClip(screenX, screenY, 8, 8);
                                int stripX = 8 * (mapCells[i2 + imageSetStride] & 0x7F);
                                int flipMode = 0;
                                // The mirrored copy is
                                // addressed from the other side, so column c is found at 200 - 8c
                                // instead of 8c.
                                if ((mapCells[i2 + imageSetStride] & 0x80) != 0x0) {
                                    flipMode = DirectGraphics.FLIP_HORIZONTAL;
                                    stripX = 200 - 8 * (mapCells[i2 + imageSetStride] & 0x7F);
                                }
                                if (flipMode != 0) {
                                    dg.drawImage(Thief.imageSets[0][20], screenX - stripX, screenY, Graphics.TOP | Graphics.LEFT, flipMode);
                                } else {
                                    g.drawImage(Thief.imageSets[0][20], screenX - stripX, screenY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        screenX += 8;
                        ++i2;
                    }
                    screenY += 8;
                }
                g.setClip(0, 0, 176, 208);
                g.fillRect(0, 0, 20, 208);
                g.fillRect(0, 0, 176, 58);
                g.fillRect(156, 0, 20, 208);
                g.fillRect(0, 188, 176, 20);
                drawMenuFrame(g);
                break;
            }
            default: {
                g.setClip(0, 40, 176, 128);
                int backdropX = -Thief.cameraState[9] >> 6;
                Image backdropImage = Thief.imageSets[0][(Thief.flags[0] & 0x80) != 0 ? 36 : 35];
                if ((Thief.flags[0] & 0x80) != 0) {
                    backdropX = 0;
                }
                while (backdropX < -backdropImage.getWidth()) {
                    backdropX += backdropImage.getWidth();
                }
                while (backdropX > 0) {
                    backdropX -= backdropImage.getWidth();
                }
                while (backdropX < 176) {
                    g.drawImage(backdropImage, 0 + backdropX, 40, Graphics.TOP | Graphics.LEFT);
                    backdropX += backdropImage.getWidth();
                }
                // tileFlags: bits 24-31 back layer, 16-23 middle layer, 8-15 front layer image; low byte holds the mirror bits
                int rowY = 0;
                rowY = (0 - Thief.cameraState[10]) * Thief.tileSize >> 8;
                rowY += draw_y_start * Thief.tileSize;
                for (int j = draw_y_start; j != draw_y_end; j += draw_y_inc) {
                    // Rows are skipped unless at least part of them lies inside the 128 px play
                    // field. The same test on tileX limits columns to the 176 px width.
                    if (rowY >= -Thief.tileSize) {
                        if (rowY < 128) {
                            int cellNo = j * Thief.cameraState[11] + draw_x_start;
                            int tileX = (0 - Thief.cameraState[9] >> 4) + (draw_x_start << 4);
                            for (int i2 = draw_x_start; i2 != draw_x_end; i2 += draw_x_inc) {
                                if (tileX >= -Thief.tileSize) {
                                    if (tileX < 176) {
                                        final int imageCode = Thief.tileFlags[cellNo] >> 24 & 0xFF;
                                        final int dataCode = Thief.tileFlags[cellNo] & 0xFF;
                                        if (imageCode != 255) {
                                            int flipMode = 0;
                                            if ((dataCode >> 7 & 0x1) == 0x1) {
                                                flipMode = DirectGraphics.FLIP_HORIZONTAL;
                                            }
                                            if (Thief.tileImages[imageCode] != null) {
                                                if (flipMode != 0) {
                                                    dg.drawImage(Thief.tileImages[imageCode], tileX, rowY + 40, Graphics.TOP | Graphics.LEFT, flipMode);
                                                } else {
                                                    g.drawImage(Thief.tileImages[imageCode], tileX, rowY + 40, Graphics.TOP | Graphics.LEFT);
                                                }
                                            }
                                        }
                                    }
                                }
                                cellNo += draw_x_inc;
                                tileX += tileStepX;
                            }
                        }
                    }
                    rowY += tileStepY;
                }
                rowY = (0 - Thief.cameraState[10] >> 4) + (draw_y_start << 4);
                for (int j = draw_y_start; j != draw_y_end; j += draw_y_inc) {
                    if (rowY >= -Thief.tileSize) {
                        if (rowY < 128) {
                            int cellNo = j * Thief.cameraState[11] + draw_x_start;
                            int tileX = (0 - Thief.cameraState[9] >> 4) + (draw_x_start << 4);
                            for (int i2 = draw_x_start; i2 != draw_x_end; i2 += draw_x_inc) {
                                if (tileX >= -Thief.tileSize) {
                                    if (tileX < 176) {
                                        final int imageCode = Thief.tileFlags[cellNo] >> 16 & 0xFF;
                                        final int dataCode = Thief.tileFlags[cellNo] & 0xFF;
                                        if (imageCode != 255) {
                                            int flipMode = 0;
                                            if ((dataCode >> 6 & 0x1) == 0x1) {
                                                flipMode = DirectGraphics.FLIP_HORIZONTAL;
                                            }
                                            if (Thief.tileImages[imageCode] != null) {
                                                if (flipMode != 0) {
                                                    dg.drawImage(Thief.tileImages[imageCode], tileX, rowY + 40, Graphics.TOP | Graphics.LEFT, flipMode);
                                                } else {
                                                    g.drawImage(Thief.tileImages[imageCode], tileX, rowY + 40, Graphics.TOP | Graphics.LEFT);
                                                }
                                            }
                                        }
                                    }
                                }
                                cellNo += draw_x_inc;
                                tileX += tileStepX;
                            }
                        }
                    }
                    rowY += tileStepY;
                }
                final int map_dx = scrollShiftX - ((Thief.cameraState[9] & 0xFFFFFF00) * Thief.tileSize >> 8);
                final int map_dy = scrollShiftY - ((Thief.cameraState[10] & 0xFFFFFF00) * Thief.tileSize >> 8);
                final int borderX2 = Thief.cameraState[9] + ((176 + Thief.tileSize) << 8) / Thief.tileSize;
                final int borderY2 = Thief.cameraState[10] + ((128 + Thief.tileSize) << 8) / Thief.tileSize;
                // pickups holds 4 ints per entry (flags, x, y, tile) and is walked from the last
                // entry down to 0. Entries with bit 0x8 clear are drawn here, behind the actors.
                // Entries with bit 0x8 set are drawn after the actors. Entries with bit 0x1 or 0x2
                // set, or with x equal to -256, are never drawn.
                int j = Thief.pickups.length - 4;
                while (j != -4) {
                    final int x3 = (Thief.pickups[j + 1] * Thief.tileSize >> 8) + map_dx;
                    final int y4 = (Thief.pickups[j + 2] * Thief.tileSize >> 8) + map_dy - 15;
                    if ((Thief.pickups[j + 0] & 0x8) == 0x0) {
                        if ((Thief.pickups[j + 0] & 0x1) == 0x0) {
                            if ((Thief.pickups[j + 0] & 0x2) == 0x0) {
                                if (Thief.pickups[j + 1] != -256) {
                                    if (Thief.pickups[j + 1] >= Thief.cameraState[9] - 256) {
                                        if (Thief.pickups[j + 1] <= borderX2 + 256) {
                                            if (Thief.pickups[j + 2] >= Thief.cameraState[10] - 256) {
                                                if (Thief.pickups[j + 2] <= borderY2 + 256) {
                                                    drawTile(g, Thief.pickups[j + 3], x3, y4, true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    j -= 4;
                }
                // scenery holds 7 ints per entry. Entries with bit 0x1 set are skipped.
                j = Thief.scenery.length - 7;
                while (j != -7) {
                    if ((Thief.scenery[j + 0] & 0x1) == 0x0) {
                        if (Thief.scenery[j + 1] >= Thief.cameraState[9] - 256) {
                            if (Thief.scenery[j + 1] <= borderX2 + 256) {
                                if (Thief.scenery[j + 2] >= Thief.cameraState[10] - 256) {
                                    if (Thief.scenery[j + 2] <= borderY2 + 256) {
                                        final int frame = Thief.scenery[j + 4 + (Thief.scenery[j + 3] >> 2 & 0xF)] >> 24 - ((Thief.scenery[j + 3] & 0xFF) << 3) & 0xFF;
                                        drawSprite(g, dg, 3, 8 + (Thief.scenery[j + 3] >> 16 & 0xFF), frame + 1, map_dx, map_dy, Thief.scenery[j + 1], Thief.scenery[j + 2], false, 0, 0, 0, 0);
                                    }
                                }
                            }
                        }
                    }
                    j -= 7;
                }
                j = Thief.actors.length - 18;
                while (j != -18) {
                    boolean flipX = (Thief.actors[j + 4] & 0x100) == 0x100;
                    byte frame = Thief.actorFrames[Thief.actors[j + 3]][(Thief.actors[j + 4] & 0xFF) << 1][Thief.actors[j + 5] >> 4 & 0xF];
                    if (Thief.actors[j + 1] >= Thief.cameraState[9] - 256) {
                        if (Thief.actors[j + 1] <= borderX2 + 256) {
                            if (Thief.actors[j + 2] >= Thief.cameraState[10] - 256) {
                                if (Thief.actors[j + 2] <= borderY2 + 256) {
                                    if ((Thief.actors[j + 0] & 0x10000000) == 0x0) {
                                        int scaleY = 0;
                                        if (j != 0 && (Thief.actors[j + 0] & 0x400000) != 0x0) {
                                            scaleY = Thief.actors[j + 8] >> 2;
                                        }
                                        drawSprite(g, dg, Thief.actors[j + 3], (Thief.actors[j + 3] << 1) + 1, frame, map_dx, map_dy, Thief.actors[j + 1], Thief.actors[j + 2], flipX, Thief.actors[j + 14], scaleY, (j != 0) ? 0 : Thief.cameraState[0], (j != 0) ? 0 : Thief.cameraState[1]);
                                        final byte overlayFrame = Thief.actorFrames[Thief.actors[j + 3]][((Thief.actors[j + 4] & 0xFF) << 1) + 1][Thief.actors[j + 5] & 0xF];
                                        // Overlay codes of 100 and up are indexes into
                                        // framePairs, and each one draws two frames. For example,
                                        // code 101 draws framePairs[set][2] and [3].
                                        if ((overlayFrame & 0x7F) >= 100) {
                                            drawSprite(g, dg, Thief.actors[j + 3], Thief.actors[j + 3] << 1, Thief.framePairs[Thief.actors[j + 3]][overlayFrame - 100 << 1], map_dx, map_dy, Thief.actors[j + 1], Thief.actors[j + 2], flipX, Thief.actors[j + 14], scaleY, (j != 0) ? 0 : Thief.cameraState[0], (j != 0) ? 0 : Thief.cameraState[1]);
                                            drawSprite(g, dg, Thief.actors[j + 3], Thief.actors[j + 3] << 1, Thief.framePairs[Thief.actors[j + 3]][(overlayFrame - 100 << 1) + 1], map_dx, map_dy, Thief.actors[j + 1], Thief.actors[j + 2], flipX, Thief.actors[j + 14], scaleY, (j != 0) ? 0 : Thief.cameraState[0], (j != 0) ? 0 : Thief.cameraState[1]);
                                        } else {
                                            drawSprite(g, dg, Thief.actors[j + 3], Thief.actors[j + 3] << 1, overlayFrame, map_dx, map_dy, Thief.actors[j + 1], Thief.actors[j + 2], flipX, Thief.actors[j + 14], scaleY, (j != 0) ? 0 : Thief.cameraState[0], (j != 0) ? 0 : Thief.cameraState[1]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    j -= 18;
                }
                j = pickups.length - 4;
                while (j != -4) {
                    final int x3 = (Thief.pickups[j + 1] * Thief.tileSize >> 8) + scrollShiftX - ((Thief.cameraState[9] & 0xFFFFFF00) * Thief.tileSize >> 8);
                    final int y4 = (Thief.pickups[j + 2] * Thief.tileSize >> 8) + scrollShiftY - ((Thief.cameraState[10] & 0xFFFFFF00) * Thief.tileSize >> 8) - 15;
                    if ((Thief.pickups[j + 0] & 0x8) != 0x0) {
                        if ((Thief.pickups[j + 0] & 0x1) == 0x0) {
                            if ((Thief.pickups[j + 0] & 0x2) == 0x0) {
                                if (Thief.pickups[j + 1] != -256) {
                                    if (Thief.pickups[j + 1] >= Thief.cameraState[9] - 256) {
                                        if (Thief.pickups[j + 1] <= borderX2 + 256) {
                                            if (Thief.pickups[j + 2] >= Thief.cameraState[10] - 256) {
                                                if (Thief.pickups[j + 2] <= borderY2 + 256) {
                                                    drawTile(g, Thief.pickups[j + 3], x3, y4, true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    j -= 4;
                }
                if ((Thief.actors[0] & 0x3000) != 0x0) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(2230794);
                    final int x3 = (Thief.cameraState[14] * Thief.tileSize >> 8) + scrollShiftX - ((Thief.cameraState[9] & 0xFFFFFF00) * Thief.tileSize >> 8);
                    final int y5 = (Thief.cameraState[15] * Thief.tileSize >> 8) + scrollShiftY - ((Thief.cameraState[10] & 0xFFFFFF00) * Thief.tileSize >> 8);
                    g.drawLine(x3, y5, x3 - Thief.cameraState[18], y5 - Thief.cameraState[19]);
                    final int headDx = Thief.cameraState[18] >> 3;
                    final int headDy = Thief.cameraState[19] >> 3;
                    g.drawLine(x3 + headDx - Thief.cameraState[18], y5 + headDy - Thief.cameraState[19], x3 - headDy - Thief.cameraState[18], y5 + headDx - Thief.cameraState[19]);
                    g.drawLine(x3 + headDx - Thief.cameraState[18], y5 + headDy - Thief.cameraState[19], x3 + headDy - Thief.cameraState[18], y5 - headDx - Thief.cameraState[19]);
                    g.setColor(7405567);
                    g.drawLine(x3 + headDx, y5 + headDy, x3 - headDy, y5 + headDx);
                    g.drawLine(x3 + headDx, y5 + headDy, x3 + headDy, y5 - headDx);
                    if ((Thief.actors[0] & 0x402000) == 0x402000) {
                        g.setClip(x3 - 4, y5 - 4 + (Thief.cameraState[13] >> 14), 8, 8);
                        final int markFrame = Thief.cameraState[13] >> 17 & 0x3;
                        g.drawImage(Thief.imageSets[0][34], x3 - 4 - (markFrame + 1) * 8, y5 - 4 + (Thief.cameraState[13] >> 14), Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setClip(0, 40, 176, 128);
                int scrollShiftX2 = -((Thief.cameraState[9] & 0xFF) >> 4) + 0;
                int scrollShiftY2 = -((Thief.cameraState[10] & 0xFF) >> 4) + 40;
                int frontRowY = (0 - Thief.cameraState[10] >> 4) + (draw_y_start << 4);
                for (int j2 = draw_y_start; j2 != draw_y_end; j2 += draw_y_inc) {
                    if (frontRowY >= -Thief.tileSize) {
                        if (frontRowY < 128) {
                            int k = j2 * Thief.cameraState[11] + draw_x_start;
                            int frontTileX = (0 - Thief.cameraState[9] >> 4) + (draw_x_start << 4);
                            for (int l = draw_x_start; l != draw_x_end; l += draw_x_inc) {
                                if (frontTileX >= -Thief.tileSize) {
                                    if (frontTileX < 176) {
                                        final int imageCode = Thief.tileFlags[k] >> 8 & 0xFF;
                                        final int dataCode = Thief.tileFlags[k] & 0xFF;
                                        if (imageCode != 255) {
                                            int flipMode = 0;
                                            if ((dataCode >> 5 & 0x1) == 0x1) {
                                                flipMode = DirectGraphics.FLIP_HORIZONTAL;
                                            }
                                            if (Thief.tileImages[imageCode] != null) {
                                                if (flipMode != 0) {
                                                    dg.drawImage(Thief.tileImages[imageCode], frontTileX, frontRowY + 40, Graphics.TOP | Graphics.LEFT, flipMode);
                                                } else {
                                                    g.drawImage(Thief.tileImages[imageCode], frontTileX, frontRowY + 40, Graphics.TOP | Graphics.LEFT);
                                                }
                                            }
                                        }
                                    }
                                }
                                k += draw_x_inc;
                                frontTileX += tileStepX;
                            }
                        }
                    }
                    frontRowY += tileStepY;
                }
                // The held-item icon above the player is drawn only when slot type 8 refers to a
                // non-zero context action. Its actionIcons word gives the image in its high byte
                // and the 16 px column in its low 5 bits.
                if ((Thief.actors[0] & 0x20000) == 0x0 && (Thief.flags[0] & 0x80) == 0x0) {
                    if ((Thief.cameraState[2] & 0x1F) == 8) {
                        if (Thief.cameraState[2] >> 16 != 0) {
                            final int x5 = (Thief.actors[1] * Thief.tileSize >> 8) - 8 + scrollShiftX2;
                            final int y6 = (Thief.actors[2] * Thief.tileSize >> 8) - 24 - 25 + scrollShiftY2;
                            final int fx = x5 - ((Thief.cameraState[9] & 0xFFFFFF00) * Thief.tileSize >> 8);
                            final int fy = y6 - ((Thief.cameraState[10] & 0xFFFFFF00) * Thief.tileSize >> 8);
                            final int iconImage = Thief.actionIcons[Thief.cameraState[2] >> 16] >> 8 & 0xFF;
                            g.setClip(fx, fy, 16, 16);
                            g.drawImage(Thief.imageSets[0][iconImage], fx - (Thief.actionIcons[Thief.cameraState[2] >> 16] & 0x1F) * 16, fy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if ((Thief.actors[0] & 0x20000) != 0x0) {
                    // The health row reads its maximum from locks or chests, chosen by the
                    // high half of cameraState[26]. The high 16 bits of that value are the number
                    // of 20 px pips.
                    int maxHealth = 0;
                    if (Thief.cameraState[26] >> 16 == 4) {
                        maxHealth = Thief.locks[(Thief.cameraState[26] & 0xFFFF) + 4];
                    } else if (Thief.cameraState[26] >> 16 == 6) {
                        maxHealth = Thief.chests[(Thief.cameraState[26] & 0xFFFF) + 4];
                    }
                    // With more than 3 pips, the frame in image 33 is split into left and right
                    // caps, and the gap between them is filled with lines. Otherwise the whole
                    // image is used. For example, 5 pips give capOffset 80 and a row 120 px wide,
                    // centred at x 28.
                    int capOffset = (maxHealth >> 16 > 3) ? ((maxHealth >> 16) * 20 - 20) : 0;
                    int x3 = (80 + ((capOffset != 0) ? (capOffset - 40) : 0));
                    x3 = 176 - x3 >> 1;
                    final Image im = Thief.imageSets[0][33];
                    if (capOffset != 0) {
                        g.setClip(x3, 42, im.getWidth() >> 1, im.getHeight());
                        g.drawImage(im, x3, 42, Graphics.TOP | Graphics.LEFT);
                        g.setClip(x3 + capOffset, 42, im.getWidth() >> 1, im.getHeight());
                        g.drawImage(im, x3 + capOffset - (im.getWidth() >> 1), 42, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, 176, 208);
                        g.setColor(0);
                        capOffset -= 40;
                        x3 += (im.getWidth() >> 1);
                        g.drawLine(x3, 45, x3 + capOffset, 45);
                        g.drawLine(x3, 48, x3 + capOffset, 48);
                        g.drawLine(x3, 42 + im.getHeight() - 4 - 3, x3 + capOffset, 42 + im.getHeight() - 4 - 3);
                        g.drawLine(x3, 42 + im.getHeight() - 2 - 3 + 1, x3 + capOffset, 42 + im.getHeight() - 2 - 3 + 1);
                        g.setColor(12303291);
                        g.drawLine(x3, 47, x3 + capOffset, 47);
                        g.drawLine(x3, 42 + im.getHeight() - 3 - 3, x3 + capOffset, 42 + im.getHeight() - 3 - 3);
                        g.setColor(-7829368);
                        g.drawLine(x3, 46, x3 + capOffset, 46);
                        g.drawLine(x3, 42 + im.getHeight() - 2 - 3, x3 + capOffset, 42 + im.getHeight() - 2 - 3);
                        x3 -= (im.getWidth() >> 1);
                    } else {
                        g.setClip(x3, 42, im.getWidth(), im.getHeight());
                        g.drawImage(im, x3, 42, Graphics.TOP | Graphics.LEFT);
                    }
                    final Image im2 = Thief.imageSets[0][32];
                    if (maxHealth >> 16 == 2) {
                        x3 += 10;
                    }
                    for (int i = 0; i < maxHealth >> 16; ++i) {
                        g.setClip(x3 + 10 + 20 * i, 52, 20, 22);
                        if (i < Thief.cameraState[25] >> 16) {
                            g.drawImage(im2, x3 + 10 + 20 * (i - (((Thief.actors[0] & 0x40000) != 0x0) ? 5 : 0)), 52, Graphics.TOP | Graphics.LEFT);
                        } else if (i == Thief.cameraState[25] >> 16) {
                            g.drawImage(im2, x3 + 10 + 20 * (i - ((ThiefMIDlet.frameCount & 0x3) + 1)), 52, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(im2, x3 + 10 + 20 * i, 52, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                final int shiftx = scrollShiftX2 - ((Thief.cameraState[9] & 0xFFFFFF00) * Thief.tileSize >> 8);
                final int shifty = scrollShiftY2 - ((Thief.cameraState[10] & 0xFFFFFF00) * Thief.tileSize >> 8);
                if ((Thief.actors[0] & 0x4000) != 0x0) {
                    int markerX = (Thief.cameraState[14] * Thief.tileSize >> 8) + shiftx;
                    int markerY = (Thief.cameraState[15] * Thief.tileSize >> 8) + shifty;
                    // markerInset runs 3,2,1,0,1,2,3,4 over eight ticks, so the rectangle inset pulses.
                    int markerInset = (ThiefMIDlet.frameCount & 0x7) - 3;
                    if (markerInset < 0) {
                        markerInset = -markerInset;
                    }
                    // When bits 0x18000 are set, up to four markers are drawn from shotTrail, in
                    // triples of (state, x, y). State 0 skips the marker, and state s uses column
                    // 5 - s of image 34.
                    if ((Thief.actors[0] & 0x18000) != 0x0) {
                        for (int trailMark = 0; trailMark < 4; ++trailMark) {
                            if (Thief.shotTrail[trailMark * 3 + 0] != 0) {
                                markerX = (Thief.shotTrail[trailMark * 3 + 1] * Thief.tileSize >> 8) + shiftx;
                                markerY = (Thief.shotTrail[trailMark * 3 + 2] * Thief.tileSize >> 8) + shifty;
                                g.setClip(markerX - 2, markerY - 2, 8, 8);
                                g.drawImage(Thief.imageSets[0][34], markerX - 2 - 8 * (5 - Thief.shotTrail[trailMark * 3 + 0]), markerY - 2, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if ((Thief.actors[0] & 0x10000) != 0x0) {
                            g.setClip(markerX, markerY, 4, 4);
                            g.drawImage(Thief.imageSets[0][34], markerX - 2, markerY - 2, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        g.setClip(0, 0, 176, 208);
                        g.setColor(-65281);
                        g.drawRect(markerX + markerInset, markerY + markerInset, Thief.tileSize - 1 - (markerInset << 1), Thief.tileSize - 1 - (markerInset << 1));
                    }
                }
                if ((Thief.actors[0] & 0x20) != 0x0 && (Thief.actors[0] & 0x3000) == 0x0) {
                    int markerX = (Thief.cameraState[20] * Thief.tileSize >> 8) + shiftx - (Thief.tileSize >> 1);
                    int markerY = (Thief.cameraState[21] * Thief.tileSize >> 8) + shifty - (Thief.tileSize >> 1);
                    int markerInset = (ThiefMIDlet.frameCount & 0x7) - 3;
                    if (markerInset < 0) {
                        markerInset = -markerInset;
                    }
                    if (Thief.cameraState[13] >> 16 < 20) {
                        g.setColor(-16711936);
                    } else if (Thief.cameraState[13] >> 16 < 50) {
                        g.setColor(-65281);
                    } else {
                        g.setColor(-65536);
                    }
                    g.setClip(markerX, markerY, Thief.tileSize, Thief.tileSize);
                    g.drawRect(markerX + markerInset, markerY + markerInset, Thief.tileSize - 1 - (markerInset << 1), Thief.tileSize - 1 - (markerInset << 1));
                }
                int light = Thief.actors[14];
                if ((Thief.actors[0] & 0x800) != 0x0) {
                    light = Thief.cameraState[28];
                }
                final int lightcolor = 0xFF000000 | (light & 0xFF) << 16 | (light & 0xFF) << 8 | (light & 0xFF);
                final int mapOffsetY = -((Thief.cameraState[10] & 0xFF) * Thief.tileSize >> 8) + 40 - ((Thief.cameraState[10] & 0xFFFFFF00) * Thief.tileSize >> 8);
                final int mapOffsetX = -((Thief.cameraState[9] & 0xFF) * Thief.tileSize >> 8) + 0 - ((Thief.cameraState[9] & 0xFFFFFF00) * Thief.tileSize >> 8);
                int playerScreenY = (Thief.actors[2] * Thief.tileSize >> 8) + mapOffsetY;
                final int playerScreenX = (Thief.actors[1] * Thief.tileSize >> 8) + mapOffsetX;
                if ((Thief.actors[0] & 0x800) != 0x0) {
                    final Image spotlight = Thief.imageSets[0][31];
                    playerScreenY -= 50;
                    g.setColor(0);
                    g.setClip(0, 40, 176, 128);
                    g.fillRect(0, 0, 176, playerScreenY);
                    g.fillRect(0, playerScreenY, 60, 128 - playerScreenY + 40);
                    g.fillRect(116, playerScreenY, 88, 128 - playerScreenY + 40);
                    g.fillRect(60, playerScreenY + 56, 56, 64);
                    g.drawImage(spotlight, 88, playerScreenY, Graphics.TOP | Graphics.HCENTER);
                }
                if ((Thief.actors[0] & 0x8000000) != 0x0) {
                    final int m = (Thief.actors[8] < 20) ? Thief.actors[8] : 20;
                    g.setColor(0);
                    g.setClip(0, 0, 176, 208);
                    int v = ((Thief.actors[4] & 0x100) == 0x100) ? (playerScreenX - 14) : (playerScreenX + 14);
                    int x3 = (v - 2) * m / 20;
                    if (x3 > 0) {
                        g.fillRect(0, 0, x3, 208);
                    }
                    x3 = (playerScreenY - 2) * m / 20;
                    if (x3 > 0) {
                        g.fillRect(0, 0, 176, x3);
                    }
                    x3 = (174 - v) * m / 20;
                    if (x3 > 0) {
                        g.fillRect(176 - x3, 0, x3, 208);
                    }
                    x3 = (206 - playerScreenY) * m / 20;
                    if (x3 > 0) {
                        g.fillRect(0, 208 - x3, 176, x3);
                    }
                }
                g.setClip(0, 0, 176, 208);
                // The top bit of cheats overrides the light colour with a fixed colour for
                // both HUD bands.
                if ((ThiefMIDlet.cheats & 0x80000000) != 0x0) {
                    g.setColor(-10053257);
                } else {
                    g.setColor(lightcolor);
                }
                g.fillRect(0, 0, 176, 40);
                g.fillRect(0, 168, 176, 40);
                g.drawImage(Thief.imageSets[0][24], 176 - Thief.imageSets[0][24].getWidth() >> 1, 40, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(Thief.imageSets[0][25], 176 - Thief.imageSets[0][25].getWidth() >> 1, 168, Graphics.TOP | Graphics.LEFT);
                int symbol = 23;
                final boolean crouched = (Thief.actors[0] & 0x2) != 0x0;
                switch (Thief.actors[14] & 0xFF00) {
                    case 16384: {
                        if (!crouched) {
                            symbol = 22;
                            break;
                        }
                        break;
                    }
                    case 32768: {
                        if (crouched) {
                            symbol = 22;
                            break;
                        }
                        symbol = 21;
                        break;
                    }
                    case 49152: {
                        symbol = 21;
                        break;
                    }
                }
                g.drawImage(Thief.imageSets[0][symbol], 88, 181, Graphics.TOP | Graphics.HCENTER);
                final int healthSlots = 1536 * (Thief.actors[15] & 0xF) / 15 >> 8;
                final int slotWidth = Thief.imageSets[0][30].getWidth();
                for (int emptySlot = 0; emptySlot < 6 - healthSlots; ++emptySlot) {
                    final int slotX = 176 - (176 - Thief.imageSets[0][25].getWidth() >> 1) - (6 - emptySlot) * slotWidth;
                    g.drawImage(Thief.imageSets[0][30], slotX, 170, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip((176 - Thief.imageSets[0][25].getWidth() >> 1) + 3, 180, 16, 17);
                int itemcode = Thief.cameraState[2] & 0xFFFF;
                // itemsHeld is indexed by the low 5 bits of the item code. Types 0 and 7 hide the
                // count. For type 8, an action icon with a zero low byte and an image from 2 to
                // 7 reads itemsHeld[9..14] instead.
                int count = Thief.itemsHeld[itemcode & 0x1F];
                int itemSlide = (Thief.cameraState[2] & 0x60) >> 3;
                if ((itemcode & 0x80) == 0x0) {
                    itemSlide = -itemSlide;
                }
                if ((itemcode & 0x1F) == 8) {
                    if (Thief.cameraState[2] >> 16 != 0) {
                        itemcode = Thief.actionIcons[Thief.cameraState[2] >> 16];
                        if (itemcode >> 8 >= 2) {
                            if (itemcode >> 8 <= 7) {
                                if ((itemcode & 0xFF) == 0x0) {
                                    count = Thief.itemsHeld[(itemcode >> 8) - 2 + 9];
                                }
                            }
                        }
                    }
                }
                if ((itemcode & 0x1F) == 0x0 || (itemcode & 0x1F) == 7) {
                    count = -1;
                }
                final int imagecode = itemcode >> 8 & 0xFF;
                g.setClip((176 - Thief.imageSets[0][25].getWidth() >> 1) + 3, 180, 16, 17);
                g.drawImage(Thief.imageSets[0][imagecode], (176 - Thief.imageSets[0][25].getWidth() >> 1) + 3 - (itemcode & 0x1F) * 16, 181 + itemSlide, Graphics.TOP | Graphics.LEFT);
                itemcode = (Thief.cameraState[4] & 0xFFFF);
                int nextSlide = 0;
                if (itemSlide != nextSlide) {
                    if ((itemcode & 0x1F) == 8) {
                        if (Thief.cameraState[4] >> 16 != 0) {
                            itemcode = Thief.actionIcons[Thief.cameraState[4] >> 16];
                        }
                    }
                    nextSlide = ((itemcode & 0x80) == 0x0) ? 16 : -16;
                    g.drawImage(Thief.imageSets[0][itemcode >> 8 & 0xFF], (176 - Thief.imageSets[0][25].getWidth() >> 1) + 3 - (itemcode & 0x1F) * 16, 181 + itemSlide + nextSlide, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(0, 0, 176, 208);
                final int livesX = 176 - (176 - Thief.imageSets[0][25].getWidth() >> 1) - 6 * slotWidth + 17;
                final int livesY = 170 + Thief.imageSets[0][30].getHeight() + 2;
                g.setFont(ThiefMIDlet.font);
                g.setColor(-16777216);
                g.drawString((Thief.actors[15] >> 4) + "", livesX + 1, livesY + 1, Graphics.TOP | Graphics.LEFT);
                if (count != -1) {
                    g.drawString(count + "", (176 - Thief.imageSets[0][25].getWidth() >> 1) + 3 + 19 + 1, 180, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(-1);
                g.drawString((Thief.actors[15] >> 4) + "", livesX, livesY, Graphics.TOP | Graphics.LEFT);
                if (count != -1) {
                    g.drawString(count + "", (176 - Thief.imageSets[0][25].getWidth() >> 1) + 3 + 19, 179, Graphics.TOP | Graphics.LEFT);
                }
                // The high nibble of faceState selects a face sequence. Byte 0 is the image,
                // and each later byte gives one 81x30 cell: bit 0 picks the column and bits 1-4
                // pick the row.
                final byte faceImage = Thief.faceSequences[Thief.faceState >> 4 & 0xF][0];
                final int faceCellX = (Thief.faceSequences[Thief.faceState >> 4 & 0xF][(Thief.faceState & 0xF) + 1] & 0x1) * 81;
                final int faceCellY = (Thief.faceSequences[Thief.faceState >> 4 & 0xF][(Thief.faceState & 0xF) + 1] >> 1 & 0xF) * 30;
                g.setClip(47, 5, 81, 30);
                g.drawImage(Thief.imageSets[0][faceImage], 47 - faceCellX, 5 - faceCellY, Graphics.TOP | Graphics.LEFT);
                if ((Thief.faceState >> 4 & 0xF) == 0 || (Thief.faceState >> 4 & 0xF) == 1) {
                    g.setClip(73, 7, 36, 22);
                    g.drawImage(Thief.imageSets[0][42], 73 - 36 * (((Thief.faceState & 0xF) < 3) ? (Thief.faceState & 0xF) : (5 - (Thief.faceState & 0xF))), 7, Graphics.TOP | Graphics.LEFT);
                } else if ((Thief.faceState >> 4 & 0xF) == 3 || (Thief.faceState >> 4 & 0xF) == 4) {
                    g.setClip(85, 5, 3, 14);
                    g.drawImage(Thief.imageSets[0][43], 85 - 3 * (Thief.faceState & 0xF), 5, Graphics.TOP | Graphics.LEFT);
                }
                if (Thief.activeMessage != null) {
                    g.setClip(0, 0, 176, 208);
                    Thief.activeMessage.draw(g, 0, 0);
                    break;
                }
                break;
            }
        }
    }

    public void drawTile(Graphics graphics, int tileInfo, int x, int y, boolean clipToTile)
    {
        if (clipToTile)
            graphics.setClip(x, y, 16, 16);
        int offsetX = (tileInfo & 0xff) * 16;
        int imageIndex = tileInfo >> 8 & 0xff;
        // Without clipToTile the caller's clip must already restrict
        // drawing to the one tile.
        graphics.drawImage(imageSets[0][imageIndex], x - offsetX, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawSprite(Graphics graphics, DirectGraphics directGraphics, int shadowType,
                           int layerIndex, int frameCode, int originX, int originY,
                           int mapX, int mapY, boolean flipX, int shade, int extraOffsetY,
                           int clipOffsetX, int clipOffsetY)
    {
        // Bit 7 of frameCode flips this part relative to the sprite's own flipX, and the low 7 bits
        // are a 1-based part number.
        if ((frameCode & 0x80) != 0)
            flipX = !flipX;
        int frameNo = (frameCode & 0x7f) - 1;
        int offsetX = layerHeaders[layerIndex][2 + (frameNo << 2)];
        int offsetY = layerHeaders[layerIndex][2 + (frameNo << 2) + 1] + extraOffsetY;
        byte width = layerHeaders[layerIndex][2 + (frameNo << 2) + 2];
        byte height = layerHeaders[layerIndex][2 + (frameNo << 2) + 3];
        int startX = (mapX * tileSize >> 8) - (layerHeaders[layerIndex][0] >> 1) + originX;
        int startY = (mapY * tileSize >> 8) - (layerHeaders[layerIndex][1] - 2) + originY;
        int clipY = 40 <= startY + clipOffsetY ? startY + clipOffsetY : 40;
        int clipHeight = 168 > startY + clipOffsetY + layerHeaders[layerIndex][1] ? layerHeaders[layerIndex][1] : 168 - (startY + clipOffsetY);
        if (clipHeight < 0)
            return;
        byte rects[] = shadowRects[shadowType];
        if (rects != null && (layerIndex & 1) == 0)
        {
            // two grey rectangles per part, mirrored horizontally when flipped
            graphics.setColor(0xff000000 | (shade & 0xff) << 16 | (shade & 0xff) << 8 | shade & 0xff);
            graphics.fillRect(startX + (flipX ? layerHeaders[layerIndex][0] - (rects[frameNo << 3] + rects[(frameNo << 3) + 2]) : rects[frameNo << 3]),
                    startY + rects[(frameNo << 3) + 1], rects[(frameNo << 3) + 2], rects[(frameNo << 3) + 3]);
            graphics.fillRect(startX + (flipX ? layerHeaders[layerIndex][0] - (rects[(frameNo << 3) + 4] + rects[(frameNo << 3) + 6]) : rects[(frameNo << 3) + 4]),
                    startY + rects[(frameNo << 3) + 5], rects[(frameNo << 3) + 6], rects[(frameNo << 3) + 7]);
        }
        graphics.setClip(startX + clipOffsetX, clipY, layerHeaders[layerIndex][0], clipHeight);
        if (flipX)
            offsetX = layerHeaders[layerIndex][0] - offsetX - width;
        int out = 0;
        int pos = 0;
        boolean indexed = palettes[layerIndex].length < 24;
        byte pixel;
        for (byte data[] = frames[layerIndex][frameNo]; pos < data.length;)
        {
            byte code = data[pos++];
            pixel = (byte)(code & 0x7f);
            int count = 1;
            // high bit set: the run length follows as 7-bit groups, low group first
            if ((code & 0x80) != 0)
            {
                count = 0;
                int shift = 0;
                byte next;
                do
                {
                    next = data[pos++];
                    count |= (next & 0x7f) << shift;
                    shift += 7;
                } while ((next & 0x80) != 0);
            }
            if (indexed)
                // two 4-bit palette indices per byte
                while (count-- > 0)
                {
                    pixelBuffer[out++] = layerColors[layerIndex][pixel >> 4 & 0xf];
                    pixelBuffer[out++] = layerColors[layerIndex][pixel & 0xf];
                }
            else
                while (count-- > 0)
                    pixelBuffer[out++] = layerColors[layerIndex][pixel];
        }

        // The scanline length is the width rounded up to even, because 4-bit data yields pixels in
        // pairs.
        directGraphics.drawPixels(pixelBuffer, true, 0, width + 1 & 0xfffffffe, startX + offsetX + clipOffsetX, (startY + offsetY) + clipOffsetY, width, height, flipX ? DirectGraphics.FLIP_HORIZONTAL : 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public void toggleMap()
    {
        if (flags[11] != 1)
        {
            clampScroll();
            cameraState[14] = cameraState[9];
            cameraState[15] = cameraState[10];
            cameraState[9] = actors[1] - 5632;
            if (cameraState[9] < 0)
                cameraState[9] = 0;
            cameraState[10] = 0;
            flags[11] = 1;
        } else
        {
            cameraState[9] = cameraState[14];
            cameraState[10] = cameraState[15];
            flags[11] = 0;
        }
        clearInput();
    }

    public void clampScroll()
    {
        if (scrollX > mapColumns - 17)
            scrollX = mapColumns - 17;
        if (scrollY > mapRows - 16)
            scrollY = mapRows - 16;
        if (scrollX < 0)
            scrollX = 0;
        if (scrollY < 0)
            scrollY = 0;
    }

    public void revealMapRegion(int value)
    {
        int idx = 0;
        boolean untilAfterScroll = true;
        for (int y = 0; y < mapRows; y++)
        {
            for (int x = 0; x < mapColumns; x++)
            {
                if ((mapCells[idx] & 0x7f) == value)
                {
                    mapCells[idx] |= 0x80;
                    if (untilAfterScroll)
                    {
                        scrollX = x - 8;
                        scrollY = y - 8;
                        untilAfterScroll = false;
                    }
                }
                idx++;
            }

        }

    }

    public void openShop(boolean animate)
    {
        for (int i = 0; i < ThiefMIDlet.items.length; i++)
            ThiefMIDlet.items[i] = null;

        int idx;
        for (idx = 0; idx < 2; idx++)
        {
            ThiefMIDlet.items[idx] = new MenuItem(midlet);
            ThiefMIDlet.items[idx].setTextId(124 + idx, 4, 0, 88);
            ThiefMIDlet.items[idx].color = 0xaa77ff;
        }

        ThiefMIDlet.items[idx] = new MenuItem(midlet);
        ThiefMIDlet.items[idx].setTextId(124 + idx, 4, 0, 58);
        ThiefMIDlet.items[idx].color = 0xaa77ff;
        cursor = 0;
        // updateShopLabels fills slots 3 and 4, so this call must follow the slot reset above.
        updateShopLabels();
        flags[11] = 6;
        if (animate && (flags[0] & 0x10) != 0)
        {
            activeMessage = new MenuItem(midlet);
            activeMessage.setTextId(134, 1, 3, 144);
        }
    }

    public void updateShopLabels()
    {
        int id1 = 102 + cursor;
        int id2 = 128 + cursor;
        if (cursor == 6)
        {
            id1 = 139;
            id2 = 140;
        }
        ThiefMIDlet.items[3] = new MenuItem(midlet);
        String s = midlet.readString(id1);
        // shopStock holds two bytes per cursor entry. A value of -1 hides the count in the label.
        if (shopStock[cursor << 1] != -1)
            s = s + " (" + shopStock[cursor << 1] + ")";
        ThiefMIDlet.items[3].setText(s, 4, 0, 88);
        ThiefMIDlet.items[3].color = 0xeeeedd;
        ThiefMIDlet.items[4] = new MenuItem(midlet);
        ThiefMIDlet.items[4].setTextId(id2, 1, 0, 176);
        ThiefMIDlet.items[4].color = 0xeeeedd;
    }

    public void showObjectives()
    {
        flags[11] = 2;
        buildItemMenu(-1);
    }

    public boolean isClimbingStage()
    {
        return (flags[0] & 0x80) != 0;
    }

    public void collectItem(int eventId)
    {
        // The high byte selects a category. For categories 2 through 7 with low byte 0, the count
        // goes to itemsHeld[9..14], and category 0 counts by its low byte.
        if (eventId >> 8 >= 2 && eventId >> 8 <= 7 && (eventId & 0xff) == 0)
            itemsHeld[(eventId >> 8) - 2 + 9]++;
        else
        if (eventId >> 8 == 0)
            itemsHeld[eventId & 0xff]++;
        else
        if (eventId == 2050)
        {
            int j = (actors[15] & 0xf0) >> 4;
            int mask = actors[15] & 0xf;
            mask |= ++j << 4;
            actors[15] = mask;
            lifeCount = j;
        }
    }

    public void showMessage(int id)
    {
        activeMessage = new MenuItem(midlet);
        activeMessage.setId(id);
        String message = null;
        switch (id >> 8)
        {
            case 9:
                message = midlet.readString(100) + " " + midlet.readString(89 + (id & 0xff));
                break;

            case 8:
                message = midlet.readString(100) + " " + midlet.readString(86 + (id & 0xff));
                break;

            case 10:
                message = midlet.readString(100) + " " + midlet.readString(92 + (id & 0xff));
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                String s9 = midlet.readString(72 + ((id >> 8) - 2));
                String s12 = midlet.readString(66 + (id & 0xff));
                if (ThiefMIDlet.language == 1 || ThiefMIDlet.language == 2 || ThiefMIDlet.language == 4)
                    message = midlet.readString(99) + " " + s12 + " " + s9;
                else
                if (ThiefMIDlet.language == 3)
                    message = midlet.readString(99) + " " + s9 + s12;
                else
                    message = midlet.readString(99) + " " + s9 + " " + s12;
                break;

            case 0:
                message = midlet.readString(flags[11] == 7 ? 101 : 100) + " " + midlet.readString(78 + (id & 0xff));
                break;

            case 1:
            default:
                break;
        }
        activeMessage.setText(message, 1, 3, 144);
    }

    public void animateShopkeeper()
    {
        switch (shopkeeperState & 3)
        {
            case 0:
                if (randomInt(64) < 4)
                    shopkeeperState = 1;
                else
                if (randomInt(64) < 8)
                    shopkeeperState = 2;
                break;

            case 1:
                if ((ThiefMIDlet.frameCount & 7) == 0)
                    shopkeeperState = 0;
                break;

            case 2:
                shopkeeperState += 4;
                if (shopkeeperState >> 2 == 4)
                    shopkeeperState = 0;
                break;
        }
    }

    public int stepFrame(byte frames[][], int index, int state)
    {
        int col = state >> 4 & 0xf;
        int row = state & 0xf;
        int lastCol = frames[(index & 0xff) << 1].length - 1;
        int lastRow = frames[((index & 0xff) << 1) + 1].length - 1;
        if (col == lastCol && row == lastRow)
        {
            col = 0;
            row = 0;
        } else
        {
            if (col < lastCol)
                col++;
            if (row < lastRow)
                row++;
        }
        return (col & 0xf) << 4 | row & 0xf;
    }

    public int stepFrameBack(byte frames[][], int index, int state)
    {
        int col = state >> 4 & 0xf;
        int row = state & 0xf;
        // Stepping back equalises the two counters first. From 0,0 both wrap to their last
        // frames.
        if (col > row)
            col--;
        else
        if (col < row)
            row--;
        else
        if (col == 0)
            return frameCount(frames, index);
        else
        {
            col--;
            row--;
        }
        return (col & 0xf) << 4 | row & 0xf;
    }

    public int frameCount(byte frames[][], int index)
    {
        int totalCols = frames[(index & 0xff) << 1].length - 1;
        int totalRows = frames[((index & 0xff) << 1) + 1].length - 1;
        return (totalCols & 0xf) << 4 | totalRows & 0xf;
    }

	public void update() {
		leftPressed |= ThiefMIDlet.keyPressed[14] || ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[2]];
		rightPressed |= ThiefMIDlet.keyPressed[15] || ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[3]];
		upPressed |= ThiefMIDlet.keyPressed[12] || ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[0]];
		downPressed |= ThiefMIDlet.keyPressed[13] || ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[1]];
		firePressed |= ThiefMIDlet.keyPressed[16] || ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[4]];
		rollPressed |= ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[5]];
		upLeftPressed |= ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[6]];
		upRightPressed |= ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[7]];
		downLeftPressed |= ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[8]];
		downRightPressed |= ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[9]];
		// Diagonal keys also count as left / right
		leftPressed |= upLeftPressed || downLeftPressed;
		rightPressed |= upRightPressed || downRightPressed;

		boolean nokeys = true;
		for (int c = 0; c < 19; c++) {
			if (ThiefMIDlet.keyPressed[c]) {
				nokeys = false;
			}
		}
		// No key among the first 19 slots is down, or a scripted sprite sequence is running: every
		// input flag is dropped so the player cannot act during the sequence. keysReleased records that
		// the keys were released.
		if (nokeys || activeCutscene != null) {
			keysReleased = true;
			leftPressed = false;
			rightPressed = false;
			upPressed = false;
			downPressed = false;
			firePressed = false;
			rollPressed = false;
			upLeftPressed = false;
			downLeftPressed = false;
			upRightPressed = false;
			downRightPressed = false;
		}

		if ((ThiefMIDlet.cheats & 0x100) != 0) {
			if ((ThiefMIDlet.cheats & 0x80000000) != 0) {
				int tx = cameraState[9];
				int ty = cameraState[10];

				if (leftPressed) {
					tx -= 256;
				}
				if (rightPressed) {
					tx += 256;
				}
				if (upPressed) {
					ty -= 256;
				}
				if (downPressed) {
					ty += 256;
				}

				// Clamp Center
				int fh = (cameraState[12] << 8) - 33024 / tileSize;
				if (ty > fh) {
					ty = fh;
				}
				if (ty < 0) {
					ty = 0;
				}
				fh = (cameraState[11] << 8) - 45312 / tileSize;
				if (tx > fh) {
					tx = fh;
				}
				if (tx < 0) {
					tx = 0;
				}

				cameraState[9] = (cameraState[9] + tx) >> 1;
				cameraState[10] = (cameraState[10] + ty) >> 1;
				downPressed = false;
				upPressed = false;
				rightPressed = false;
				leftPressed = false;
			}

			// Key 18 toggles free-look mode through the top bit of cheats. The key is
			// cleared so holding it does not toggle again on the next frame.
			if (ThiefMIDlet.keyPressed[18]) {
				ThiefMIDlet.cheats ^= 0x80000000;
				ThiefMIDlet.keyPressed[18] = false;
			}
		}
		if ((ThiefMIDlet.cheats & 0x20) != 0 && ThiefMIDlet.keyPressed[10]) {
			midlet.consumeKeys();
			cameraActor += 18;
			cameraState[9] = -10000;
			if (cameraActor >= actors.length) {
				cameraActor = 0;
			}
		}
		if (activeMessage != null) {
			activeMessage.ticks++;
			activeMessage.progress = (activeMessage.ticks << 8) / ((activeMessage.length() + 1) * activeMessage.speed >> 6);
			if (activeMessage.progress >= 256
					|| (ThiefMIDlet.keyPressed[16] || ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[4]]) && activeMessage.ticks > 5) {
				firePressed = false;
				activeMessage = null;
				clearInput();
			}
			if (activeMessage != null && activeMessage.style == 3) {
				return;
			}
		}
		if ((actors[0] & 0x8000000) != 0) {
			flags[0] &= ~0x20;
			updateLight(0);
			if (++actors[8] == 30) {
				actors[0] &= 0xf7ffffff;
				stats[4]++;
				if (((actors[15] & 0xf0) >> 4) <= 0) {
					flags[0] |= 0x40;
					midlet.setScreen(36);
				} else {
					retryFromCheckpoint();
				}
			}
			return;
		}
		if (flags[11] != 0) {
			switch (flags[11]) {
			case 1:
				if ((flags[0] & 1) != 0) {
					// Mark the cells as explored
					for (int c = 0; c < mapCells.length >> 1; c++) {
						mapCells[c] |= 0x80;
					}
					flags[0] &= ~1;
				}
				if (leftPressed) {
					scrollX--;
				}
				if (rightPressed) {
					scrollX++;
				}
				if (upPressed) {
					scrollY--;
				}
				if (downPressed) {
					scrollY++;
				}
				clampScroll();
				if (firePressed) {
					toggleMap();
				}
				// keyMap[10] again goes on from the map to the objectives list.
				if (ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[10]]) {
					toggleMap();
					showObjectives();
				}
				break;
			case 2:
				if (firePressed) {
					clearInput();
					flags[11] = 0;
				}
				break;
			case 3:
				if (firePressed) {
					midlet.playTrack(9);
					clearInput();
					flags[11] = 0;
				}
				break;
			case 4:// Prices Menu
				cameraActor = 0;
				if (firePressed) {
					midlet.playTrack(9);
					clearInput();
					flags[11] = 5;
					buildInfoMenu();
				}
				break;
			case 5:
				if (firePressed) {
					midlet.playTrack(9);
					if ((flags[0] & 0x100) != 0) {
						openShop(true);
					} else {
						midlet.setScreen(16);
					}
					clearInput();
				}
				break;
			case 6:// Menu Cash Withdrawl
				// The first frame of this state builds the withdrawal text and credits the coins,
				// then returns. items[5] being non-null prevents crediting twice.
				if (ThiefMIDlet.items[5] == null && activeMessage == null) {
					coins += cashAmount;
					ThiefMIDlet.items[5] = new MenuItem(midlet);
					if (cashAmount == 0) {
						ThiefMIDlet.items[5].setTextId(135, 1, 15, 144);
					} else {
						ThiefMIDlet.items[5].setText(ThiefMIDlet.replaceAll(midlet.readString(136), "%N",
								cashAmount + ""), 1, 15, 144);
					}
					cashAmount = 0;
					return;
				}
				if (firePressed && activeMessage == null) {
					ThiefMIDlet.items[5] = null;
					flags[11] = 7;
					clearInput();
				}
				animateShopkeeper();
				break;
			case 7:// Upgrades Menu
				if (firePressed && activeMessage == null) {
					// shopStock holds a pair per menu cell: stock at even indices, price at odd.
					// A stock of -1 marks the exit cell and 0 means sold out.
					byte price = shopStock[(cursor << 1) + 1];
					byte i = shopStock[cursor << 1];
					if (i == -1) {
						clearInput();
						midlet.setScreen(16);
					} else if (i == 0) {
						activeMessage = createMenuItem(137, null, 1, 2, 144);
					} else if (coins < price) {
						activeMessage = createMenuItem(138, null, 1, 2, 144);
					} else {
						midlet.playTrack(9);
						shopStock[cursor << 1] -= 1;
						coins -= price;
						// itemsHeld is offset by one from the menu cursor, so cell 0 buys into
						// itemsHeld[1].
						itemsHeld[cursor + 1] += 1;
						updateShopLabels();
						showMessage(0 | cursor + 1);
					}
					clearInput();
				}
				animateShopkeeper();
				if (leftPressed || rightPressed | upPressed | downPressed) {
					midlet.playTrack(8);
					if (leftPressed) {
						// shopMoves is a 4-entry row per cursor cell: left, right, up, down target.
						// The cells number 0..6, so the table has 28 entries.
						cursor = shopMoves[(cursor << 2) + 0];
					} else if (rightPressed) {
						cursor = shopMoves[(cursor << 2) + 1];
					} else if (upPressed) {
						cursor = shopMoves[(cursor << 2) + 2];
					} else if (downPressed) {
						cursor = shopMoves[(cursor << 2) + 3];
					}
					midlet.consumeKeys();
					updateShopLabels();
				}
				break;
			case 8:
				if (firePressed) {
					midlet.playTrack(9);
					clearInput();
					flags[11] = 3;
					buildItemMenu(flags[5]);
				}
				break;
			default:
				break;
			}
			if (ThiefMIDlet.items[0] != null) {
				if (downPressed) {
					ThiefMIDlet.scrollPos += 12;
				}
				if (upPressed) {
					ThiefMIDlet.scrollPos -= 12;
				}
			}
			return;
		}
		if (ThiefMIDlet.keyPressed[11]) {
			activeCutscene = null;
			activeMessage = null;
			midlet.showPauseMenu();
			return;
		}
		if ((ThiefMIDlet.cheats & 0x80) != 0 && ThiefMIDlet.keyPressed[17]) {
			flags[0] |= 2;
		}
		// keyMap[10] opens the overview map of a stage that has one, else the objectives list.
		if (ThiefMIDlet.keyPressed[ThiefMIDlet.keyMap[10]]) {
			if (mapCells != null && mapCells.length != 0) {
				toggleMap();
			} else {
				clearInput();
				showObjectives();
			}
			return;
		}
		stats[0]++;
		updateActors();

		boolean handled = false;

		int lastFrame = frameCount(actorFrames[actors[3]], actors[4]);
		if ((actors[4] & 0xff) == 13 && actors[5] == lastFrame) {
			actors[0] |= 2;
		} else {
			actors[0] &= ~2;
		}
		if ((actors[4] & 0xff) == 9 && (flags[0] & 0x80) == 0) {
			if ((actors[0] & 0x8000000) == 0) {
				if ((ThiefMIDlet.frameCount & 1) == 0) {
					actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
				}
				if (actors[5] == lastFrame) {
					actors[0] |= 0x8000000;
					flags[0] |= 0x20;
					actors[8] = 0;
				}
			}
			handled = true;
		}
		int playerTile = (actors[1] >> 8) + cameraState[11] * (actors[2] >> 8);// Player Tile Array Pos
		int facingSign = 1 - (actors[4] >> 7 & 2);// 1 = Right, -1 = Left
		int probeTile = playerTile + cameraState[11];
		int tileType;
		if (probeTile >= 0 && probeTile < tileTypes.length) {
			tileType = tileTypes[probeTile] & 0xff;
		} else {
			tileType = 0;
		}
		boolean grabLedge = false;
		boolean savedHandled = false;
		// flags[0] bit 0x80 switches to the alternate movement set. It has its own animation state
		// table, and its handled flag is kept in savedHandled and restored after the shared ladder checks.
		if ((flags[0] & 0x80) != 0) {
			actors[0] &= ~8;
			cameraState[8] = 0;
			switch (actors[4] & 0xff) {
			case 0:
			case 6:
			case 7:
				if ((ThiefMIDlet.frameCount & 1) == 0) {
					actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				}
				break;
			case 1:
				cameraState[8] = 1;
				actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				if (keysReleased && cameraState[5] == -1) {
					cameraState[5] = actors[5];
				}
				break;
			case 2:
				actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				if ((actors[0] & 0x20000000) != 0 && (actors[5] & 0xf) == 2) {
					actors[1] = (actors[1] & 0xffffff00) + 128;
					actors[0] &= 0xdfffffff;
				}
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0;
					actors[4] ^= 0x100;
					actors[5] = 0;
					facingSign = 1 - (actors[4] >> 7 & 2);
				}
				handled = true;
				break;
			case 3:
				cameraState[8] = 3;
				actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				break;
			case 4:
			case 5:
				cameraState[8] = 1;
				actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				break;
			case 10:
				actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				cameraState[8] = 2;
				if ((actors[0] & 0x40000000) != 0 && tileType != 15 || tileType == 0) {
					if ((actors[5] & 0xf) == 5) {
						actors[0] &= 0xbfffffff;
						actors[5] = 0;
						actors[4] = (actors[4] & 0xffffff00) | 0xe;
						actors[1] = (actors[1] & 0xffffff00) + (facingSign < 0 ? 240 : 0);
						actors[2] = (actors[2] & 0xffffff00) + 240;
						cameraState[0] = facingSign * jumpSteps[0];
						cameraState[1] = jumpSteps[1];
					}
				} else {
					if (actors[5] == 0) {
						actors[4] = (actors[4] & 0xffffff00) | 0;
						if ((actors[0] & 0x20000000) != 0) {
							actors[1] = (actors[1] & 0xffffff00) + (facingSign > 0 ? 128 : -128);
							actors[0] &= 0xdfffffff;
						}
					}
					if ((actors[5] & 0xf) > 5) {
						cameraState[8] = -1;
					}
				}
				handled = true;
				break;
			case 11:
				cameraState[8] = 4;
				actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				if (actors[5] == 0) {
					if ((actors[0] & 0x40000000) != 0 && tileType != 15 || tileType == 0) {
						actors[0] &= 0xdfffffff;
						actors[0] &= 0xbfffffff;
						actors[4] = (actors[4] & 0xffffff00) | 0xe;
						actors[1] = (actors[1] & 0xffffff00) + (facingSign < 0 ? 240 : 0);
						actors[2] = (actors[2] & 0xffffff00) + 240;
						cameraState[0] = facingSign * jumpSteps[0];
						cameraState[1] = jumpSteps[1];
					} else {
						cameraState[8] = 0;
						actors[4] = (actors[4] & 0xffffff00) | 3;
					}
				}
				handled = true;
				break;
			case 12:
				cameraState[8] = -1;
				actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0;
				}
				handled = true;
				break;
			case 13:
				cameraState[8] = 2;
				actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0;
				}
				handled = true;
				break;
			case 14:
				if (actors[5] != lastFrame) {
					actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
					cameraState[0] = facingSign * jumpSteps[(actors[5] & 0xf) << 1];
					cameraState[1] = jumpSteps[((actors[5] & 0xf) << 1) + 1];
				} else {
					actors[5] = 0;
					actors[4] = (actors[4] & 0xffffff00) | 0xf;
					cameraState[0] = facingSign * dirSteps[0];
					cameraState[1] = dirSteps[1];
				}
				handled = true;
				break;
			case 15:
				cameraState[8] = 1;
				actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				cameraState[0] = facingSign * dirSteps[(actors[5] & 0xf) << 1];
				cameraState[1] = dirSteps[((actors[5] & 0xf) << 1) + 1];
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0;
					actors[1] = (actors[1] & 0xffffff00) + (facingSign > 0 ? 384 : -128);
					cameraState[8] = -1;
					cameraState[0] = cameraState[1] = 0;
				}
				handled = true;
				break;
			default:
				break;
			}
			// Precalculated right / left move amount
			int toMove = 128 * (cameraState[8] + 1) / 4 * (1 - (((actors[4] & 0x100) >> 8 & 1) << 1));
			switch (actors[4] & 0xff) {
			case 1:
			case 3:
			case 10:
			case 11:
			case 12:
			case 13:
				if (tileTypes[playerTile + facingSign] == 15) {
					actors[4] = (actors[4] & 0xffffff00) | 0;
					actors[5] = 0;
					handled = true;
					break;
				}
				actors[1] += toMove;
				break;
			case 4:
				actors[1] += toMove;
				actors[2] -= 64;
				break;
			case 5:
				actors[1] += toMove;
				actors[2] += 64;
				break;
			default:
				break;
			}
			cameraState[8] = 0;
			int aheadTile = (actors[1] + (facingSign * 16 << 3) >> 8) + cameraState[11] * (actors[2] >> 8);
			int footTile = (actors[1] + (facingSign * 15 * ((actors[4] & 0xff) == 3 ? 3 : 2) << 4) >> 8)
					+ cameraState[11] * ((actors[2] >> 8) + 1);
			if ((actors[4] & 0xff) == 3 || (actors[4] & 0xff) == 0 || (actors[4] & 0xff) == 1) {
				actors[0] &= 0xdfffffff;
				if (tileTypes[footTile] == 15 || tileTypes[footTile + facingSign] == 15) {
					grabLedge = true;
				}
			}
			if (grabLedge && firePressed) {
				if (tileTypes[footTile] == 15) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[4] & 0xff) == 3 ? 11 : 10);
					actors[5] = 0;
				} else if (tileTypes[footTile + facingSign] == 15) {
					actors[0] |= 0x40000000;
					actors[1] = (actors[1] & 0xffffff00) + (facingSign > 0 ? 256 : 0);
					actors[4] = (actors[4] & 0xffffff00) | ((actors[4] & 0xff) == 3 ? 11 : 10);
					actors[5] = 0;
				}
				if ((actors[4] & 0xff) == 11 && tileTypes[aheadTile] == 48 && ++stats[1] > flags[12]) {
					stats[1] = flags[12];
				}
				handled = true;
			}
			if (handled == false && tileTypes[aheadTile] == 49 && (actors[4] & 0xff) == 3) {
				stats[2]++;
				actors[4] = (actors[4] & 0xffffff00) | 0xd;
				actors[5] = 0;
				handled = true;
			}
			if (tileTypes[aheadTile] == 48) {
				if ((actors[4] & 0xff) == 1 || (actors[4] & 0xff) == 3) {
					actors[4] = (actors[4] & 0xffffff00) | 0xc;
					actors[5] = 0;
					handled = true;
					actors[1] = (actors[1] & 0xffffff00) + (facingSign > 0 ? (tileSize << 3) + tileSize : tileSize << 1);
				}
				if (facingSign > 0) {
					if (rightPressed) {
						rightPressed = false;
					} else if (leftPressed) {
						actors[0] |= 0x20000000;
					}
				}
				if (facingSign < 0) {
					if (leftPressed) {
						leftPressed = false;
					} else if (rightPressed) {
						actors[0] |= 0x20000000;
					}
				}
			}
			// savedHandled holds this branch's result. handled is zeroed so the ladder checks below may
			// run, and it is restored afterwards.
			savedHandled = handled;
			handled = false;
		} else {
			switch (actors[4] & 0xff) {
			case 0:
			case 6:
			case 7:
			case 10:
			case 23:
			case 32:
				if ((ThiefMIDlet.frameCount & 1) == 0) {
					actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				}
				break;
			case 1:
				cameraState[8] = 1;
				actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				actors[0] &= ~0x406;
				if (keysReleased && cameraState[5] == -1) {
					cameraState[5] = actors[5];
				}
				break;
			case 2:
				actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
					actors[4] ^= 0x100;
					actors[5] = 0;
				}
				handled = true;
				break;
			case 3:
				cameraState[8] = 3;
				actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				break;
			case 4:
			case 5:
				cameraState[8] = 1;
				actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
				break;
			case 8:
				actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
				}
				handled = true;
				break;
			case 11:
				cameraState[8] = 1;
				if ((ThiefMIDlet.frameCount & 1) == 0) {
					actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
				}
				if (keysReleased && cameraState[5] == -1) {
					cameraState[5] = actors[5];
				}
				break;
			case 12:// Knife
				actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0xa;
					break;
				}
				handled = true;
				if ((actors[5] & 0xf) == (lastFrame & 0xf) - 1) {
					for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
						if (actors[2] >> 8 == actors[scanID + 2] >> 8 && (actors[scanID + 3] & 3) != 0
								&& (actors[scanID + 0] & 0x8000) != 0) {
							midlet.playTrack(1);
							actors[8] = -(2 + randomInt(4));
							if (hitActor(scanID, (ThiefMIDlet.cheats & 1) != 0 ? 0 : 2)) {
								stats[6]++;
								stats[11]++;
								if (actors[scanID + 3] == 2) {
									stats[12]++;
								}
							}
						}
					}
				}
				break;
			case 13:
				if ((actors[0] & 0x80400) != 0) {
					if (actors[5] != lastFrame) {
						actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
						if (actors[5] == lastFrame) {
							actors[0] &= ~0x400;
						}
						handled = true;
						break;
					}
					if ((actors[0] & 0x80000) != 0) {
						actors[0] &= ~0x80400;
						actors[0] |= 4;
					}
					break;
				}
				if ((actors[0] & 4) != 0) {
					if (actors[5] != 0) {
						actors[5] = stepFrameBack(actorFrames[actors[3]], actors[4], actors[5]);
						if (actors[5] == 0) {
							if ((actors[0] & 0x80) != 0) {
								actors[4] = (actors[4] & 0xffffff00) | 0x12;
							} else if ((actors[0] & 0x100) != 0) {
								actors[4] = (actors[4] & 0xffffff00) | 0x13;
								actors[5] = 0;
								cameraState[14] = actors[1] + 192;
								cameraState[15] = actors[2] - 352;
							} else if ((actors[0] & 0x200) != 0) {
								actors[4] = (actors[4] & 0xffffff00) | 0x13;
								actors[5] = 0;
								cameraState[14] = actors[1] + 192;
								cameraState[15] = actors[2] - 352;
							} else if ((actors[0] & 0x100000) != 0) {
								actors[4] = (actors[4] & 0xffffff00) | 0x1b;
							} else {
								actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
							}
							actors[0] &= ~0x807d6;
						}
					}
					handled = true;
					break;
				}
				if ((actors[0] & 0x10) != 0) {
					if ((actors[5] & 0xf) < 1) {
						actors[5] = stepFrame(actorFrames[actors[3]], actors[4], actors[5]);
					} else {
						actors[0] &= ~0x10;
						actors[0] |= 0x20;
						actors[4] = (actors[4] & 0xffffff00) | 0xe;
						actors[5] = 0;
					}
					handled = true;
				}
				break;
			case 14:
				if ((actors[0] & 0x20) != 0) {
					if (actors[5] != lastFrame) {
						actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
						handled = true;
						break;
					}
					actors[4] = (actors[4] & 0xffffff00) | 0xf;
					actors[5] = 0;
					actors[0] |= 0x20;
					break;
				}
				if ((actors[0] & 0x40) != 0) {
					if (actors[5] == 0) {
						actors[4] = (actors[4] & 0xffffff00) | 0xd;
						actors[0] |= 4;
						actors[5] = 17;
						cameraState[13] = -1;
					} else {
						actors[5] = stepFrameBack(playerFrames, actors[4], actors[5]);
					}
					handled = true;
				}
				break;
			case 15:
			case 16:
			case 17:
				if ((actors[0] & 0x1000) != 0 && actors[5] != lastFrame) {
					actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
					handled = true;
				}
				break;
			case 18:
				actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
					actors[5] = 0;
				}
				handled = true;
				break;
			case 19:
			case 21:
				if (actors[5] != lastFrame) {
					actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
					if ((actors[0] & 0x4000) == 0) {
						actors[0] |= 0x4000;
					}
					handled = true;
				}
				break;
			case 20:
			case 22:
				actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
					actors[5] = 0;
				}
				handled = true;
				break;
			case 24:
				actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0x19;
					actors[5] = 0;
				}
				break;
			case 25:
			case 28:
				if ((ThiefMIDlet.frameCount & 3) == 0) {
					actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
				}
				break;
			case 27:
				if ((ThiefMIDlet.frameCount & 1) == 0) {
					actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
				}
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | 0x1c;
					actors[5] = 0;
					faceState = -80;
				}
				break;
			case 29:
				if ((ThiefMIDlet.frameCount & 1) == 0) {
					actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
				}
				if (actors[5] == 0) {
					actors[0] |= 0x400;
					actors[4] = (actors[4] & 0xffffff00) | 0xd;
					actors[0] &= ~0x100000;
					faceState = 0;
					int targetRec = actors[6] & 0xff;
					if (actors[targetRec + 6] != -1) {
						int pickupPos = (actors[targetRec + 6] & 0xff) * 4;
						pickups[pickupPos + 1] += actors[targetRec + 1];
						pickups[pickupPos + 2] += actors[targetRec + 2];
						pickups[pickupPos + 0] |= 1;
						actors[targetRec + 6] = -1;
						collectItem(pickups[pickupPos + 3]);
						showMessage(pickups[pickupPos + 3]);
						midlet.playTrack(3);
						stats[5]++;
					}
					handled = true;
				}
				break;
			case 30:
				if (actors[5] != lastFrame) {
					actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
				}
				if (actors[5] == lastFrame && (actors[0] & 0x200000) == 0) {
					actors[0] |= 0x200000;
					flags[0] |= 0x4000;
					cameraState[9] = -10000;
				}
				handled = true;
				break;
			case 31:
				actors[5] = stepFrame(playerFrames, actors[4], actors[5]);
				if (actors[5] == 0) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
					actors[5] = 0;
				}
				handled = true;
				break;
			default:
				break;
			}
			// Precalculated right / left move amount
			int toMove = 128 * (cameraState[8] + 1) / ((actors[4] & 0xff) == 11 ? 10 : 4)
					* (1 - (((actors[4] & 0x100) >> 8 & 1) << 1));
			switch (actors[4] & 0xff) {
			case 1:
			case 3:
			case 11:
			case 23:
				if (tileTypes[playerTile + facingSign] == 15) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 0x4000000) != 0 ? 32 : 0);
					actors[5] = 0;
					handled = true;
					break;
				}
				actors[1] += toMove;
				break;
			case 4:
				actors[1] += toMove;
				actors[2] -= 64;
				break;
			case 5:
				actors[1] += toMove;
				actors[2] += 64;
				break;
			default:
				break;
			}
			cameraState[8] = 0;
		}
		playerTile = (actors[1] >> 8) + cameraState[11] * (actors[2] >> 8);// Player Tile Array Pos
		facingSign = 1 - (actors[4] >> 7 & 2);
		probeTile = playerTile + facingSign - cameraState[11];
		int tileAboveFront;
		if (probeTile >= 0 && probeTile < tileTypes.length) {
			tileAboveFront = tileTypes[probeTile] & 0xff;
		} else {
			tileAboveFront = 0;
		}
		probeTile = playerTile + facingSign + cameraState[11];
		int tileBelowFront;
		if (probeTile >= 0 && probeTile < tileTypes.length) {
			tileBelowFront = tileTypes[probeTile] & 0xff;
		} else {
			tileBelowFront = 0;
		}
		probeTile = playerTile - facingSign - cameraState[11];
		int tileAboveBack;
		if (probeTile >= 0 && probeTile < tileTypes.length) {
			tileAboveBack = tileTypes[probeTile] & 0xff;
		} else {
			tileAboveBack = 0;
		}
		probeTile = playerTile - facingSign + cameraState[11];
		int tileBelowBack;
		if (probeTile >= 0 && probeTile < tileTypes.length) {
			tileBelowBack = tileTypes[probeTile] & 0xff;
		} else {
			tileBelowBack = 0;
		}

		boolean ladder = tileTypes[playerTile] == 16 || tileTypes[playerTile] == 18
				|| tileTypes[playerTile] == 17 || tileTypes[playerTile] == 20 || tileTypes[playerTile] == 19;
		boolean aboveLadder = (actors[0] & 1) != 0 && ladder
				&& (tileAboveFront == 16 || tileAboveFront == 18 || tileAboveFront == 20
						|| tileBelowBack == 16 || tileBelowBack == 17 || tileBelowBack == 19);
		boolean belowLadder = (actors[0] & 1) != 0 && ladder
				&& (tileBelowFront == 16 || tileBelowFront == 17 || tileBelowFront == 19
						|| tileAboveBack == 16 || tileAboveBack == 18 || tileAboveBack == 20);

		boolean ladderRight = tileTypes[playerTile] == 18 || tileTypes[playerTile] == 20;
		boolean ladderLeft = tileTypes[playerTile] == 17 || tileTypes[playerTile] == 19;

		if (belowLadder && (tileTypes[playerTile] == 17 || tileTypes[playerTile] == 19)
				&& actors[2] >= (actors[2] & 0xffffff00) + (tileSize << 3)) {// Stop At Top Of Ladder
			actors[5] = 0;
			if ((flags[0] & 0x80) != 0) {
				actors[4] = (actors[4] & 0xffffff00) | 3;
			} else {
				actors[4] = (actors[4] & 0xffffff00) | 1;
			}
			actors[0] &= ~1;
			handled = true;
			aboveLadder = false;
			belowLadder = false;
		}

		if (handled == false && (actors[0] & 1) == 0 && tileTypes[playerTile] == 20
				&& tileBelowFront == 16 && actors[1] >= (actors[1] & 0xffffff00) + 120) {// Begin riding down
			actors[0] |= 1;
			if ((flags[0] & 0x80) != 0) {
				actors[4] = (actors[4] & 0xffffff00) | 5;
			} else {
				actors[4] = (actors[4] & 0xffffff00) | 7;
			}
			actors[5] = 0;
			cameraState[5] = -1;
			actors[1] = (actors[1] & 0xffffff00) + (1 - (actors[4] >> 8 & 1)) * 240;
			actors[2] = (actors[2] & 0xffffff00) + 240;
			handled = true;
			belowLadder = true;
			tileFlags[playerTile] &= ~0xf;
			tileFlags[playerTile] |= 4;
		}

		if (handled == false && (actors[0] & 1) == 0 && tileTypes[playerTile] == 19
				&& tileAboveFront == 16) {// Begin riding up
			actors[0] |= 1;
			if ((flags[0] & 0x80) != 0) {
				actors[4] = (actors[4] & 0xffffff00) | 4;
			} else {
				actors[4] = (actors[4] & 0xffffff00) | 6;
			}
			actors[5] = 0;
			cameraState[5] = -1;
			actors[1] = (actors[1] & 0xffffff00) + (actors[4] >> 8 & 1) * 240;
			actors[2] = (actors[2] & 0xffffff00) + 240;
			handled = true;
			aboveLadder = true;
			tileFlags[playerTile] &= ~0xf;
			tileFlags[playerTile] |= 8;
		}

		if (handled == false && (actors[0] & 1) != 0 && (tileTypes[playerTile] == 18 || tileTypes[playerTile] == 20)
				&& ((actors[4] & 0xff) == 4 || (actors[4] & 0xff) == 6)) {// Dismount On Tile
			actors[5] = 0;
			if ((flags[0] & 0x80) != 0) {
				actors[4] = (actors[4] & 0xffffff00) | 3;
			} else {
				actors[4] = (actors[4] & 0xffffff00) | 0;
			}
			actors[0] &= ~1;
			handled = true;
			aboveLadder = false;
			belowLadder = false;
			actors[1] = (actors[1] & 0xffffff00) + 120;
			actors[2] = (actors[2] & 0xffffff00) + 240;
		}

		// The neighbour index uses the facing direction recomputed inline. No bounds check is
		// done, so playerTile must leave a row either side inside tileTypes.
		boolean ladderTransitionLeft = tileTypes[playerTile] == 17 && (actors[4] & 0xff) != 4 && (actors[0] & 1) == 0
				&& tileTypes[playerTile + (1 - (actors[4] >> 7 & 2)) - cameraState[11]] == 16;// Climb Up Left
		boolean ladderTransitionRight = tileTypes[playerTile] == 18 && (actors[4] & 0xff) != 5 && (actors[0] & 1) == 0
				&& tileTypes[playerTile + (1 - (actors[4] >> 7 & 2)) + cameraState[11]] == 16;// Climb Up Right
		if ((flags[0] & 0x80) != 0) {
			if ((actors[4] & 0xff) == 0) {
				if (aboveLadder) {
					actors[4] = (actors[4] & 0xffffff00) | 6;
					actors[5] = 0;
				} else if (belowLadder) {
					actors[4] = (actors[4] & 0xffffff00) | 7;
					actors[5] = 0;
				}
			}
			handled = savedHandled;
		} else if ((actors[4] & 0xff) == 0) {
			if (aboveLadder) {
				actors[4] = (actors[4] & 0xffffff00) | 6;
				actors[5] = 0;
			} else if (belowLadder) {
				actors[4] = (actors[4] & 0xffffff00) | 7;
				actors[5] = 0;
			}
		}

		if ((actors[0] & 1) == 0) {// If Not In Ladder Cell
			tileFlags[playerTile] &= ~0xf;
			if ((actors[4] & 0x100) == 0x100) {
				tileFlags[playerTile] |= 2;
			} else {
				tileFlags[playerTile] |= 1;
			}
		} else {
			tileFlags[playerTile] &= ~0xf;
			if ((actors[4] & 0xff) != 4 && (actors[4] & 0xff) != 6) {
				tileFlags[playerTile] |= 4;
			} else {
				tileFlags[playerTile] |= 8;
			}
		}

		if ((cameraState[2] & 0x60) != 0) {// Turning
			cameraState[2] -= 32;
		}

		// Idle Animations
		int animFrame = faceState & 0xf;
		int animSeq = (faceState >> 4) & 0xf;
		int animLen = faceSequences[animSeq].length - 1;
		boolean animHold = false;

		if (animSeq == 0) {// Idle
			if (randomInt(32) == 0) {
				animSeq = 1;
				animFrame = -1;
			}
		} else if (animSeq == 1 || animSeq == 8) {
			if (animFrame == animLen - 1) {
				animSeq = 0;
				animFrame = -1;
			}
		} else if (animSeq == 3) {
			if (randomInt(32) == 0) {
				animSeq = 4;
				animFrame = -1;
			}
			if ((actors[14] & 0xff00) != 49152) {
				animSeq = 5;
				animFrame = -1;
			}
		} else if (animSeq == 4 || animSeq == 2) {
			if (animFrame == animLen - 1) {
				animSeq = 3;
				animFrame = -1;
			}
		} else if (animSeq == 5) {
			if (animFrame == animLen - 1) {
				animSeq = 0;
				animFrame = -1;
			}
		} else if (animSeq == 7 || animSeq == 6) {
			if (animFrame == animLen - 1) {
				if ((ThiefMIDlet.frameCount & 31) == 0) {
					animSeq = 3;
					animFrame = -1;
				} else {
					animHold = true;// Hold At End Of Action
				}
			}
		}

		if (((ThiefMIDlet.frameCount & 1) == 0 && !animHold) || animFrame == -1) {
			animFrame++;
			if (animFrame == animLen) {
				animFrame = 0;
			}
		}

		faceState = (byte) (((animSeq << 4) & 0xf0) | (animFrame & 0xf));
		if ((actors[0] & 0x20000) != 0) {// Entering a lock combination
			if ((cameraState[25] >> 24) > 1) {
				cameraState[25] -= 0x1000000;
			} else if ((cameraState[25] >> 24) == 1) {
				actors[0] &= ~0x60000;
				actors[4] = (actors[4] & 0xffffff00) | 0;
				actors[5] = 0;
				cameraState[25] = 0;
				faceState = 0;
			} else if (!keysReleased) {
				if (firePressed) {// Reset To Try Again
					actors[0] &= ~0x40000;
					cameraState[25] |= 0xa000000;
				} else {
					int pressCount = (cameraState[25] >> 16) & 0xff;
					int dir = 0;
					if (upPressed) {
						dir = 0;
					} else if (rightPressed) {
						dir = 1;
					} else if (downPressed) {
						dir = 2;
					} else if (leftPressed) {
						dir = 3;
					}
					cameraState[25] |= dir << (pressCount << 1);
					pressCount++;
					cameraState[25] = pressCount << 16 | cameraState[25] & ~0xff0000;
					int enteredMask = (1 << (pressCount << 1)) - 1;
					int lockCode = 0;
					if ((cameraState[26] >> 16) == 4) {
						lockCode = locks[(cameraState[26] & 0xffff) + 4];
					} else if ((cameraState[26] >> 16) == 6) {
						lockCode = chests[(cameraState[26] & 0xffff) + 4];
					}
					if ((lockCode & enteredMask) == (cameraState[25] & enteredMask)) {
						if ((lockCode & 0xff0000) == (cameraState[25] & 0xff0000)) {
							if ((cameraState[26] >> 16) == 4) {// Open Door
								locks[(cameraState[26] & 0xffff) + 0] &= ~1;
								int pickupIndex = locks[(cameraState[26] & 0xffff) + 3] & 0xff;
								if (pickupIndex != 255) {
									pickups[pickupIndex * 4 + 0] |= 1;
									collectItem(pickups[pickupIndex * 4 + 3]);
									showMessage(pickups[pickupIndex * 4 + 3]);
									midlet.playTrack(3);
								} else {
									activeMessage = new MenuItem(midlet);
									activeMessage.setTextId(64, 1, 2, 144);
								}
							} else {
								chests[(cameraState[26] & 0xffff) + 0] &= ~1;
							}
							cameraState[25] |= 0xa000000;
							faceState = 0;
							stats[2]++;
							midlet.playTrack(3);
						} else {
							actors[0] |= 0x40000;
						}
					} else {
						cameraState[25] = 0;
					}
					clearInput();
				}
			}
			handled = true;
		}
		if ((actors[0] & 0x100000) != 0) {
			cameraState[25]++;
			if (cameraState[25] == 20) {
				actors[4] = (actors[4] & 0xffffff00) | 0x1d;
				actors[5] = 0;
				faceState = -64;
			} else {
				int targetRec = actors[6] & 0xff;
				if ((actors[targetRec + 4] & 0xff) != 0) {
					actors[0] |= 0x400;
					actors[4] = (actors[4] & 0xffffff00) | 0xd;
					actors[0] &= ~0x100000;
					faceState = 0;
				}
			}
			handled = true;
		}
		if ((actors[0] & 0x200000) != 0) {// Holding Item Above Head
			if ((chests[(cameraState[26] & 0xffff) + 0] & 8) == 0) {
				revealMapRegion(chests[(cameraState[26] & 0xffff) + 8]);
			}
			chests[(cameraState[26] & 0xffff) + 0] |= 8;
			if (activeCutscene == null && (flags[0] & 0x4000) == 0) {
				if (!keysReleased && !firePressed) {
					actors[0] &= ~0x200000;
					cameraState[9] = -10000;
					actors[4] = (actors[4] & 0xffffff00) | 0x1f;
					actors[5] = 0;
					chests[(cameraState[26] & 0xffff) + 0] &= ~8;
				} else if (firePressed) {// Drop At Marked Position
					// Records in chests are 9 ints. Slot 3 names a partner record, and its
					// slots 5/6 are the drop position. 255 means there is none.
					int m = chests[(cameraState[26] & 0xffff) + 3] & 0xff;
					for (int c = 0; c < tileFlags.length; c++) {
						tileFlags[c] &= ~0xf;
					}
					if (m != 255) {
						actors[1] = chests[m * 9 + 5];
						actors[2] = chests[m * 9 + 6];
						actors[0] &= ~0x200000;
						actors[4] = (actors[4] & 0xffffff00) | 0x1f;
						actors[5] = 0;
						clearInput();
						chests[(cameraState[26] & 0xffff) + 0] &= ~8;
						chests[(cameraState[26] & 0xffff) + 0] |= 0x20;
						playerTile = (actors[1] >> 8) + (actors[2] >> 8) * cameraState[11];
					}
				}
			}
			handled = true;
		}
		if ((actors[0] & 0x800) != 0) {
			if (actors[8] > 0) {
				if (--actors[8] == 0) {
					actors[0] &= ~0x800;
					handled = true;
					clearInput();
				}
			} else if (!keysReleased && ((!leftPressed) & (!rightPressed)) && actors[8] == 0) {
				cameraState[14] = actors[1];
				cameraState[15] = actors[2] - 384;
				handled = true;
				clearInput();
				actors[8] = 1;
			}
		}
		if (handled == false && (actors[0] & 0x4000000) != 0) {// Carrying A Body
			int bodyRec = actors[6] & 0xffff;
			actors[bodyRec + 1] = actors[1];
			actors[bodyRec + 2] = actors[2];
			boolean dropBody = false;
			if (leftPressed && (actors[4] & 0x100) == 0) {
				actors[4] = (actors[4] & 0xffffff00) | 2;
				actors[5] = 0;
				dropBody = true;
			} else if (rightPressed && (actors[4] & 0x100) == 0x100) {
				actors[4] = (actors[4] & 0xffffff00) | 2;
				actors[5] = 0;
				dropBody = true;
			} else {
				if ((actors[4] & 0xff) != 0x20 && (actors[4] & 0xff) != 0x17 && (actors[4] & 0xff) != 2) {
					actors[4] = (actors[4] & 0xffffff00) | 0x20;
					actors[5] = 0;
				}
				if ((leftPressed || rightPressed) && (actors[4] & 0xff) != 0x17) {
					actors[4] = (actors[4] & 0xffffff00) | 0x17;
					actors[5] = 0;
				}
				if (keysReleased && (actors[4] & 0xff) == 0x17 && (actors[5] & 3) == 3) {
					actors[4] = (actors[4] & 0xffffff00) | 0x20;
					actors[5] = 0;
				}
			}
			if (tileTypes[playerTile + facingSign] == 15 || tileTypes[playerTile] == 20 || tileTypes[playerTile] == 19
					|| firePressed) {
				dropBody = true;
				actors[4] = (actors[4] & 0xffffff00) | 0;
				actors[5] = 0;
			}
			if (dropBody) {
				actors[0] &= 0xfbffffff;
				actors[bodyRec + 0] &= 0xefffffff;
			}
			handled = true;
		}
		int contextAction = cameraState[2] & 0xffff0000;// Context action
		int selectedSlot = cameraState[2] & 0xff7f;// Selected item
		if ((flags[0] & 0x80) == 0 && handled == false && (actors[0] & 0x9f000) == 0) {
			if ((upPressed || downPressed) && (cameraState[2] & 0x60) == 0) {// Rotate item selection
				int dirNext = cameraState[2] & 0x1f;
				dirNext = upPressed ? dirNext + 1 : dirNext - 1;
				if (dirNext == 9) {
					dirNext = 0;
				}
				if (dirNext == -1) {
					dirNext = 8;
				}
				cameraState[4] = cameraState[2];
				cameraState[2] = (cameraState[2] & 0xffffff00) | (upPressed ? 128 : 0) | 0x60 | dirNext;
				cameraState[3] = dirNext;
				handled = true;
				actors[0] &= ~8;
				if ((actors[4] & 0xff) == 10 || (actors[4] & 0xff) == 11) {
					actors[4] = (actors[4] & 0xffffff00) | 0;
					actors[5] = 0;
				}
			}

			if (contextAction == 0x80000 && (actors[0] & 0x80000) == 0) {
				actors[0] |= 0x80000;
				actors[4] = (actors[4] & 0xffffff00) | 0xd;
				actors[5] = 0;
				handled = true;
			}
			if ((flags[0] & 0x2000) != 0) {
				handled = true;
				if ((actors[4] & 0xff) != 2) {
					flags[0] &= ~0x2000;
					if (ladderTransitionRight) {
						actors[0] |= 1;
						actors[4] = (actors[4] & 0xffffff00) | 7;
						actors[5] = 0;
						cameraState[5] = -1;
						actors[1] = (actors[1] & 0xffffff00) + (1 - (actors[4] >> 8 & 1)) * 240;
						actors[2] = (actors[2] & 0xffffff00) + 240;
						tileFlags[playerTile] &= ~0xf;
						tileFlags[playerTile] |= 4;
					} else if (ladderTransitionLeft) {
						actors[0] |= 1;
						actors[4] = (actors[4] & 0xffffff00) | 6;
						actors[5] = 0;
						cameraState[5] = -1;
						actors[1] = (actors[1] & 0xffffff00) + (actors[4] >> 8 & 1) * 240;
						actors[2] = (actors[2] & 0xffffff00) + 240;
						tileFlags[playerTile] &= ~0xf;
						tileFlags[playerTile] |= 8;
					}
				}
			}

			if (handled == false && contextAction == 0x20000) {
				if ((downLeftPressed || downRightPressed) && ladderTransitionRight) {
					actors[0] |= 1;
					actors[4] = (actors[4] & 0xffffff00) | 7;
					actors[5] = 0;
					cameraState[5] = -1;
					actors[1] = (actors[1] & 0xffffff00) + (1 - (actors[4] >> 8 & 1)) * 240;
					actors[2] = (actors[2] & 0xffffff00) + 240;
					tileFlags[playerTile] &= ~0xf;
					tileFlags[playerTile] |= 4;
					handled = true;
				}
				if ((upRightPressed || upLeftPressed) && ladderTransitionLeft) {
					actors[0] |= 1;
					actors[4] = (actors[4] & 0xffffff00) | 6;
					actors[5] = 0;
					cameraState[5] = -1;
					actors[1] = (actors[1] & 0xffffff00) + (actors[4] >> 8 & 1) * 240;
					actors[2] = (actors[2] & 0xffffff00) + 240;
					tileFlags[playerTile] &= ~0xf;
					tileFlags[playerTile] |= 8;
					handled = true;
				}
			}

			if (handled == false && firePressed && (cameraState[2] & 0x60) == 0) {// Do Action For Current Watch Position
				handled = true;
				if (selectedSlot == 8) {
					if (contextAction == 0x20000 && ladderTransitionLeft) {
						actors[0] |= 1;
						actors[4] = (actors[4] & 0xffffff00) | 6;
						actors[5] = 0;
						cameraState[5] = -1;
						actors[1] = (actors[1] & 0xffffff00) + (actors[4] >> 8 & 1) * 240;
						actors[2] = (actors[2] & 0xffffff00) + 240;
						tileFlags[playerTile] &= ~0xf;
						tileFlags[playerTile] |= 8;
					} else if (contextAction == 0x20000 && ladderTransitionRight) {
						actors[0] |= 1;
						actors[4] = (actors[4] & 0xffffff00) | 7;
						actors[5] = 0;
						cameraState[5] = -1;
						actors[1] = (actors[1] & 0xffffff00) + (1 - (actors[4] >> 8 & 1)) * 240;
						actors[2] = (actors[2] & 0xffffff00) + 240;
						tileFlags[playerTile] &= ~0xf;
						tileFlags[playerTile] |= 4;
					} else if (contextAction == 0x20000 && ladderRight && !ladderTransitionRight
							|| contextAction == 0x20000 && ladderLeft && !ladderTransitionLeft) {
						flags[0] |= 0x2000;
						actors[4] = (actors[4] & 0xffffff00) | 2;
						actors[5] = 0;
					} else if (contextAction == 0x60000) {// Show Text
						activeMessage = new MenuItem(midlet);
						byte[] toParse;
						if (readTextId > 65536) {
							int pend = readTextId >> 16;
							byte[] argument = new byte[ThiefMIDlet.textOffsets[pend + 1] - ThiefMIDlet.textOffsets[pend]];
							System.arraycopy(ThiefMIDlet.textData, ThiefMIDlet.textOffsets[pend], argument, 0, argument.length);
							toParse = midlet.substitutePlaceholder(ThiefMIDlet.textData,
									ThiefMIDlet.textOffsets[readTextId & 0xffff],
									ThiefMIDlet.textOffsets[(readTextId & 0xffff) + 1], argument);
						} else {
							int pend = readTextId & 0xffff;
							toParse = new byte[ThiefMIDlet.textOffsets[pend + 1] - ThiefMIDlet.textOffsets[pend]];
							System.arraycopy(ThiefMIDlet.textData, ThiefMIDlet.textOffsets[pend], toParse, 0, toParse.length);
						}
						activeMessage.setText(new String(toParse, 0, toParse.length), 1, 2, 144);
					} else if (contextAction == 0x70000 || contextAction == 0x40000) {// Pick Lock
						actors[0] |= 0x20000;
						cameraState[25] = 0;
						actors[4] = (actors[4] & 0xffffff00) | 0x18;
						actors[5] = 0;
						faceState = -112;
					} else if (contextAction == 0x90000 || contextAction == 0xa0000) {// Open With Item
						int[] lockTable = locks;
						if ((cameraState[26] >> 16) == 6) {
							lockTable = chests;
						}
						lockTable[(cameraState[26] & 0xffff) + 0] &= ~1;
						if ((cameraState[26] >> 16) == 4) {
							int pickupIndex = locks[(cameraState[26] & 0xffff) + 3] & 0xff;
							pickups[pickupIndex * 4 + 0] |= 1;
							collectItem(pickups[pickupIndex * 4 + 3]);
							showMessage(pickups[pickupIndex * 4 + 3]);
							midlet.playTrack(3);
						}
						int pickupIndex = lockTable[(cameraState[26] & 0xffff) + 3] >> 16 & 0xff;
						int keyItem = pickups[pickupIndex * 4 + 3];
						// Uses the key item matching the door. (keyItem >> 8) - 2 + 9 picks from
						// itemsHeld[9] on.
						itemsHeld[(keyItem >> 8) - 2 + 9]--;
					} else if (contextAction == 0x50000) {
						actors[0] |= 4;
						actors[0] |= 0x100000;
						cameraState[25] = 0;
						faceState = -96;
					} else if (contextAction == 0x10000) {
						if ((actors[0] & 0x200000) == 0 && (actors[4] & 0xff) != 30) {
							actors[4] = (actors[4] & 0xffffff00) | 0x1e;
							actors[5] = 0;
						}
					} else if (contextAction == 0) {
						actors[0] &= ~0x4028;
						if ((actors[0] & 2) != 0) {
							actors[0] |= 4;
							actors[4] = (actors[4] & 0xffffff00) | 0xd;
						} else {
							actors[4] = (actors[4] & 0xffffff00) | 0;
							actors[5] = 0;
						}
					} else if (contextAction == 0xb0000) {// Pick Up Body
						int targetRec = actors[6] & 0xffff;
						if ((actors[0] & 0x4000000) == 0) {
							actors[0] |= 0x4000000;
							actors[4] = (actors[4] & 0xffffff00) | 0x20;
							actors[5] = 0;
							actors[targetRec + 0] |= 0x10000000;
						}
					}
				} else if (itemsHeld[selectedSlot & 0xff] > 0) {
					if (selectedSlot == 0) {// Knife
						if ((actors[0] & 8) == 0) {
							actors[0] |= 8;
							if ((actors[0] & 2) != 0) {
								actors[4] = (actors[4] & 0xffffff00) | 0xc;
								actors[5] = 0;
							} else {
								actors[4] = (actors[4] & 0xffffff00) | 0xa;
								actors[5] = 0;
							}
						} else {
							actors[4] = (actors[4] & 0xffffff00) | 0xc;
							actors[5] = 0;
						}
					} else if (selectedSlot == 1 || selectedSlot == 2 || selectedSlot == 3) {// Aimed Shots
						if ((actors[0] & 0x20) == 0 && (actors[0] & 0x10) == 0) {
							cameraState[13] = -1;
							cameraState[16] = cameraState[17] = 0;
							cameraState[14] = actors[1] + 192;
							cameraState[15] = actors[2] - 352;
							if (selectedSlot == 1) {// One At A Time
								actors[0] |= 0x400000;
							} else if (selectedSlot == 2) {// Machine Gun
								actors[0] |= 0x800000;
								cameraState[20] = cameraState[14];
								cameraState[21] = cameraState[15];
							} else {// Rain Shot
								actors[0] |= 0x1000000;
							}
							if ((actors[0] & 2) != 0) {
								actors[0] |= 0x20;
								actors[4] = (actors[4] & 0xffffff00) | 0xe;
								actors[5] = 0;
							} else {
								actors[0] &= ~0x60;
								actors[0] |= 0x10;
								actors[4] = (actors[4] & 0xffffff00) | 0xd;
								actors[5] = 0;
							}
						} else {
							handled = false;
						}
					} else if (selectedSlot == 4) {
						if ((actors[0] & 2) != 0) {
							actors[0] |= 0x80;
							actors[0] |= 4;
							actors[4] = (actors[4] & 0xffffff00) | 0xd;
						} else {
							actors[4] = (actors[4] & 0xffffff00) | 0x12;
							actors[5] = 0;
						}
						if ((ThiefMIDlet.cheats & 0x40) == 0) {
							itemsHeld[4]--;
						}
						actors[15] = actors[15] & 0xf0 | 0xf;
					} else if (selectedSlot == 5) {
						if ((actors[0] & 2) != 0) {
							actors[0] |= 0x200;
							actors[0] |= 4;
							actors[4] = (actors[4] & 0xffffff00) | 0xd;
						} else if ((actors[0] & 0x4000) == 0) {
							actors[4] = (actors[4] & 0xffffff00) | 0x15;
							actors[5] = 0;
							cameraState[14] = actors[1] + 192;
							cameraState[15] = actors[2] - 352;
						} else {
							handled = false;
						}
					} else if (selectedSlot == 6) {
						if ((actors[0] & 2) != 0) {
							actors[0] |= 0x100;
							actors[0] |= 4;
							actors[4] = (actors[4] & 0xffffff00) | 0xd;
						} else if ((actors[0] & 0x4000) == 0) {
							actors[4] = (actors[4] & 0xffffff00) | 0x13;
							actors[5] = 0;
							cameraState[14] = actors[1] + 192;
							cameraState[15] = actors[2] - 352;
						} else {
							handled = false;
						}
					} else if (selectedSlot == 7) {
						if ((actors[0] & 0x800) == 0) {
							if ((actors[4] & 0xff) == 13 || (actors[4] & 0xff) == 0 || (actors[4] & 0xff) == 10
									|| (actors[4] & 0xff) == 6 || (actors[4] & 0xff) == 7) {
								actors[0] |= 0x800;
								cameraState[14] = cameraState[9] + (176 + tileSize << 7) / tileSize;
								cameraState[15] = actors[2] - 384;
								cameraState[28] = actors[14];
							}
						} else {
							actors[0] &= ~0x800;
						}
					}
				}
				if (handled) {
					clearInput();
				}
			}
		}

		int previousAction = cameraState[2];// Action state before it is cleared
		cameraState[2] &= 0xffff;
		if ((flags[0] & 0x80) != 0) {
			cameraState[2] = (cameraState[2] & 0xffff) | 0x30000;
			if ((previousAction & 0xffff0000) != 0x30000) {// If Last Not Same Event (Reset Animation)
				cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
			}
		} else {
			if ((actors[0] & 0x4000000) != 0) {// Carry Body
				cameraState[2] = (cameraState[2] & 0xffff) | 0xb0000;
				if ((previousAction & 0xffff0000) != 0xb0000) {
					cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
				}
			} else if ((ladderTransitionRight || ladderTransitionLeft) && (actors[0] & 1) == 0) {
				cameraState[2] = (cameraState[2] & 0xffff) | 0x20000;// Grab Rope
				if ((previousAction & 0xffff0000) != 0x20000) {
					cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
				}
			}
			if ((actors[0] & 1) == 0 && (ladderRight || ladderLeft)) {
				cameraState[2] = (cameraState[2] & 0xffff) | 0x20000;
				if ((previousAction & 0xffff0000) != 0x20000) {
					cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
				}
			}
		}
		if (handled == false && (actors[0] & 0x4000) != 0) {// Projectiles
			if ((actors[0] & 0x8000) != 0) {
				cameraState[16] += cameraState[18];
				cameraState[17] += cameraState[19];
				cameraState[14] += cameraState[16];
				cameraState[15] += cameraState[17];
				// Trail
				for (int c = 0; c < 4; c++) {
					if (shotTrail[(c * 3) + 0] != 0) {
						shotTrail[(c * 3) + 0]--;
					}
				}
				for (int c = 0; c < 4; c++) {
					if (shotTrail[(c * 3) + 0] == 0) {
						shotTrail[(c * 3) + 0] = 4;
						shotTrail[(c * 3) + 1] = cameraState[14];
						shotTrail[(c * 3) + 2] = cameraState[15];
						break;
					}
				}
				if (cameraState[15] > cameraState[24]) {
					actors[0] &= ~0x8000;
					actors[0] |= 0x10000;
					cameraState[13] = 0;
					midlet.playTrack(0);
				}
			} else if ((actors[0] & 0x10000) != 0) {// Burst
				for (int c = 0; c < 4; c++) {
					if (shotTrail[(c * 3) + 0] != 0) {
						shotTrail[(c * 3) + 0]--;
					}
				}
				for (int c = 0; c < 4; c++) {
					if (shotTrail[(c * 3) + 0] == 0) {
						shotTrail[(c * 3) + 0] = 4;
						shotTrail[(c * 3) + 1] = cameraState[14] + (randomInt(tileSize << 6) - (tileSize << 5));
						shotTrail[(c * 3) + 2] = cameraState[15] + (randomInt(tileSize << 5) - (tileSize << 4));
						break;
					}
				}
				cameraState[13] += 65536;

				if (cameraState[13] >> 16 == 10) {
					for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
						int ssx = actors[scanID + 1] >> 8;
						int ssy = actors[scanID + 2] >> 8;
						if (ssx >= (cameraState[14] >> 8) - 4 && ssx <= (cameraState[14] >> 8) + 4
								&& ssy >= (cameraState[15] >> 8) - 2 && ssy <= (cameraState[15] >> 8) + 2) {
							if (selectedSlot == 6) {
								if ((ThiefMIDlet.cheats & 4) == 0) {
									actors[scanID + 0] |= 0x40;
									actors[scanID + 5] = 0;
									actors[scanID + 4] = (actors[scanID + 4] & 0xffffff00) | 9;
									if (actors[scanID + 3] == 1 && (actors[scanID + 0] & 0x2000) != 0) {
										actors[scanID + 4] = (actors[scanID + 4] & 0xffffff00) | 0x11;
									}
									stats[7]++;
									stats[11]++;
									if (actors[scanID + 3] == 2) {
										stats[12]++;
									}
								}
							} else {
								actors[scanID + 0] |= 0x80;
								stats[9]++;
							}
						}
					}
				} else if (cameraState[13] >> 16 > 20) {
					actors[0] &= ~0x14000;
					cameraState[13] = -1;
				}
			} else {// Aiming Line
				cameraState[14] += (actors[4] & 0x100) == 0x100 ? -160 : 160;
				probeTile = (cameraState[14] >> 8) + cameraState[11] * (cameraState[15] >> 8);
				if (probeTile >= tileTypes.length) {
					probeTile = tileTypes.length - 1;
				}
				if ((actors[4] & 0x100) == 0x100 && cameraState[14] < actors[1] - 2816
						|| (actors[4] & 0x100) == 0 && cameraState[14] > actors[1] + 2816
						|| (tileTypes[probeTile] & 0xff) == 15) {
					actors[0] &= ~0xc000;
					actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
					actors[5] = 0;
				} else if (firePressed) {
					actors[4] = (actors[4] & 0xffffff00) | ((actors[4] & 0xff) == 19 ? 20 : 22);
					actors[5] = 0;
					actors[0] |= 0x8000;
					if ((ThiefMIDlet.cheats & 0x40) == 0) {
						itemsHeld[((actors[4] & 0xff) == 20 ? 6 : 5) & 0xff]--;
					}
					int tx = actors[1] - 192;
					int ty = actors[2] - 576;
					cameraState[23] = cameraState[14];
					cameraState[24] = cameraState[15];
					cameraState[16] = (cameraState[14] - tx) >> 4;
					cameraState[18] = 0;
					cameraState[19] = 16;
					cameraState[17] = ((cameraState[14] - tx) < 0 ? -(cameraState[14] - tx) : (cameraState[14] - tx))
							* cameraState[19] / (cameraState[16] << 1);
					cameraState[17] = cameraState[17] < 0 ? cameraState[17] : -cameraState[17];
					cameraState[14] = tx;
					cameraState[15] = ty;
					for (int c = 0; c < shotTrail.length; c++) {
						shotTrail[c] = 0;
					}
				}
			}
			handled = true;
		}
		if (handled == false && (actors[0] & 0x20) != 0) {// Aiming
			int topRow = cameraState[10] >> 8;
			int leftCol = (actors[1] >> 8) - ((actors[4] & 0x100) == 0x100 ? 176 / tileSize - 1 : -2);
			int rightCol = leftCol + 176 / tileSize - ((actors[4] & 0x100) == 0x100 ? 1 : 0);
			int bottomRow = topRow + 128 / tileSize;
			boolean ignore = false;
			if ((actors[0] & 0x3000) == 0) {
				if ((actors[0] & 0x400000) != 0) {
					for (int c = 0; c < lightZones.length; c++) {
						lightZones[c][0] &= ~2;
						if ((lightZones[c][0] & 1) != 0 && lightZones[c][1] >> 8 >= leftCol && lightZones[c][1] >> 8 <= rightCol
								&& lightZones[c][2] >> 8 >= topRow && lightZones[c][2] >> 8 <= bottomRow) {
							int dp1X = lightZones[c][1] - cameraState[14];
							int dp1Y = lightZones[c][2] - cameraState[15];
							int targetDistance = isqrt(dp1X * dp1X + dp1Y * dp1Y);
							if (targetDistance != 0) {
								int stepX = dp1X * 16 / targetDistance << 4;
								int stepY = dp1Y * 16 / targetDistance << 4;
								int beamX = cameraState[14];
								int beamY = cameraState[15];
								int distanceT = isqrt((actors[1] - lightZones[c][1]) * (actors[1] - lightZones[c][1])
										+ (actors[2] - lightZones[c][2]) * (actors[2] - lightZones[c][2]));
								// Trace the line of fire until a wall or the target
								boolean drawBeam = true;
								boolean stoppedBeam = false;
								while (drawBeam && !stoppedBeam) {
									beamX += stepX;
									beamY += stepY;
									int distance2 = isqrt((actors[1] - beamX) * (actors[1] - beamX) + (actors[2] - beamY) * (actors[2] - beamY));
									if (tileTypes[(beamX >> 8) + cameraState[11] * (beamY >> 8)] == 15) {
										stoppedBeam = true;
										drawBeam = false;
									}
									if (distance2 >= distanceT) {
										stoppedBeam = true;
									}
								}
								if (drawBeam) {
									lightZones[c][0] |= 2;
								}
							}
						}
					}
					if (cameraState[13] == -1) {// Automatically Highlight One Target
						for (int c = 0; c < lightZones.length; c++) {
							if ((lightZones[c][0] & 2) != 0 && (lightZones[c][0] & 4) == 0) {
								lightZones[c][0] |= 4;
								cameraState[13] = c;
								break;
							}
						}
					}
					if (rightPressed && cameraState[13] != -1) {// Cycle Through Targets
						lightZones[cameraState[13] & 0xffff][0] &= ~4;
						for (int c = (cameraState[13] & 0xffff) + 1; c < lightZones.length; c++) {
							if ((lightZones[c][0] & 2) != 0) {
								lightZones[c][0] |= 4;
								cameraState[13] = c;
								break;
							}
						}
						clearInput();
					} else if (leftPressed && cameraState[13] != -1) {
						lightZones[cameraState[13] & 0xffff][0] &= ~4;
						for (int c = (cameraState[13] & 0xffff) - 1; c >= 0; c--) {
							if ((lightZones[c][0] & 2) != 0) {
								lightZones[c][0] |= 4;
								cameraState[13] = c;
								break;
							}
						}
						clearInput();
					} else if (firePressed && cameraState[13] != -1 && (cameraState[16] != 0 || cameraState[17] != 0)) {
						actors[0] |= 0x1000;
						if ((ThiefMIDlet.cheats & 0x40) == 0) {
							itemsHeld[1]--;
						}
						clearInput();
						midlet.playTrack(2);
					}

					if (cameraState[13] != -1) {// Track A Specific Target
						cameraState[20] = lightZones[cameraState[13] & 0xffff][1];
						cameraState[21] = lightZones[cameraState[13] & 0xffff][2];
						if (cameraState[13] >> 16 > 50) {
							cameraState[20] += randomInt(256) - 128;
							cameraState[21] += randomInt(256) - 128;
						} else if (cameraState[13] >> 16 > 20 && randomInt(30) >= 50 - (cameraState[13] >> 16)) {
							cameraState[20] += randomInt(128) - 64;
							cameraState[21] += randomInt(128) - 64;
						}
					}
				} else if ((actors[0] & 0x1000000) != 0) {// Rain Shot
					for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
						actors[scanID + 0] &= ~0x10;
						if ((actors[scanID + 0] & 0x40) == 0
								&& actors[scanID + 1] >> 8 >= leftCol && actors[scanID + 1] >> 8 <= rightCol
								&& actors[scanID + 2] >> 8 >= topRow && actors[scanID + 2] >> 8 <= bottomRow) {
							actors[scanID + 0] |= 0x10;
						}
					}
					if (cameraState[13] != -1 && (actors[(cameraState[13] & 0xffff) + 0] & 0x10) == 0) {
						actors[(cameraState[13] & 0xffff) + 0] &= ~0x20;
						cameraState[20] = cameraState[21] = 0;
						cameraState[13] = -1;
					}
					if (cameraState[13] == -1) {
						for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
							if ((actors[scanID + 0] & 0x10) != 0 && (actors[scanID + 0] & 0x20) == 0) {
								actors[scanID + 0] |= 0x20;
								cameraState[13] = scanID;
								break;
							}
						}
					}
					if (rightPressed && cameraState[13] != -1) {// Cycle Through Targets
						actors[(cameraState[13] & 0xffff) + 0] &= ~0x20;
						for (int scanID = (cameraState[13] & 0xffff) - 18; scanID != 0; scanID -= 18) {
							if ((actors[scanID + 0] & 0x10) != 0) {
								actors[scanID + 0] |= 0x20;
								cameraState[13] = scanID;
								break;
							}
						}
						clearInput();
					} else if (leftPressed && cameraState[13] != -1) {
						actors[(cameraState[13] & 0xffff) + 0] &= ~0x20;
						for (int scanID = (cameraState[13] & 0xffff) + 18; scanID != actors.length; scanID += 18) {
							if ((actors[scanID + 0] & 0x10) != 0) {
								actors[scanID + 0] |= 0x20;
								cameraState[13] = scanID;
								break;
							}
						}
						clearInput();
					} else if (firePressed && cameraState[13] != -1 && (cameraState[16] != 0 || cameraState[17] != 0)) {
						actors[0] |= 0x1000;
						if ((ThiefMIDlet.cheats & 0x40) == 0) {
							itemsHeld[3]--;
						}
						clearInput();
						midlet.playTrack(2);
					}

					if (cameraState[13] != -1) {
						cameraState[20] = actors[(cameraState[13] & 0xffff) + 1] + 0;
						cameraState[21] = actors[(cameraState[13] & 0xffff) + 2] - 320;
						if (cameraState[13] >> 16 > 50) {
							cameraState[20] += randomInt(256) - 128;
							cameraState[21] += randomInt(256) - 128;
						} else if (cameraState[13] >> 16 > 20 && randomInt(30) >= 50 - (cameraState[13] >> 16)) {
							cameraState[20] += randomInt(128) - 64;
							cameraState[21] += randomInt(128) - 64;
						}
					}
				} else if ((actors[0] & 0x800000) != 0) {// Machine Gun
					cameraState[20] += (actors[4] & 0x100) == 0x100 ? -160 : 160;
					cameraState[13] = 0;// Force Target
					if ((actors[4] & 0x100) == 0x100 && cameraState[20] < actors[1] - 2816
							|| (actors[4] & 0x100) == 0 && cameraState[20] > actors[1] + 2816
							|| tileTypes[(cameraState[20] >> 8) + cameraState[11] * (cameraState[21] >> 8)] == 15) {
						ignore = true;
					} else if (firePressed && (cameraState[16] != 0 || cameraState[17] != 0)) {
						actors[0] |= 0x1000;
						if ((ThiefMIDlet.cheats & 0x40) == 0) {
							itemsHeld[2]--;
						}
						midlet.playTrack(2);
					}
				}
				if ((actors[0] & 0x1000) != 0) {// Shot fired: distance to the target
					cameraState[22] = isqrt((actors[1] - cameraState[20]) * (actors[1] - cameraState[20])
							+ (actors[2] - cameraState[21]) * (actors[2] - cameraState[21]));
				}
			}

			if ((actors[0] & 0x3000) != 0) {
				cameraState[14] += cameraState[16];
				cameraState[15] += cameraState[17];
				int distanceT = isqrt((actors[1] - cameraState[14]) * (actors[1] - cameraState[14])
						+ (actors[2] - cameraState[15]) * (actors[2] - cameraState[15]));
				if ((actors[0] & 0x2000) == 0) {// Not At Apex
					boolean reached = false;
					boolean hit = true;
					if (tileTypes[(cameraState[14] >> 8) + cameraState[11] * (cameraState[15] >> 8)] == 15) {
						reached = true;
						hit = false;
					}
					if (distanceT >= cameraState[22]) {
						reached = true;
					}
					if (reached) {
						cameraState[16] = cameraState[17] = 0;
						actors[0] &= ~0x1000;
						actors[0] |= 0x2000;
						if (hit) {
							if (cameraState[13] >> 16 > 50) {
								hit = false;
							} else if (cameraState[13] >> 16 > 20 && randomInt(30) >= 50 - (cameraState[13] >> 16)) {
								hit = false;
							}
						}
						if (hit) {
							if ((actors[0] & 0x400000) != 0) {
								cameraState[14] = cameraState[20];
								cameraState[15] = cameraState[21];
								lightZones[cameraState[13] & 0xffff][0] &= ~1;
								actors[0] |= 0x2000000;
								actors[10] = cameraState[14];
								actors[11] = cameraState[15];
								stats[3]++;
							} else if ((actors[0] & 0x1000000) != 0
									&& actors[(cameraState[13] & 0xffff) + 1] + 0 >> 8 == cameraState[20] >> 8
									&& actors[(cameraState[13] & 0xffff) + 2] - 320 >> 8 == cameraState[21] >> 8
									&& hitActor(cameraState[13] & 0xffff, (ThiefMIDlet.cheats & 2) != 0 ? 0 : 6)) {
								stats[8]++;
								stats[11]++;
								if (actors[(cameraState[13] & 0xffff) + 3] == 2) {
									stats[12]++;
								}
							}
						}
						if ((actors[0] & 0x800000) != 0) {
							actors[0] |= 0x2000000;
							actors[10] = cameraState[14];
							actors[11] = cameraState[15];
						}
						cameraState[13] &= 0xffff;
					}
				} else if ((actors[0] & 0x2000) != 0) {
					cameraState[13] += 65536;// Apex Pause Timer
					if (cameraState[13] >> 16 > 10) {
						ignore = true;
					}
				}
			} else if (cameraState[13] != -1) {
				cameraState[16] = cameraState[20] - cameraState[14];
				cameraState[17] = cameraState[21] - cameraState[15];
				int absDx = cameraState[16] < 0 ? -cameraState[16] : cameraState[16];
				int aimLength = isqrt(cameraState[16] * cameraState[16] + cameraState[17] * cameraState[17]);
				if (aimLength != 0) {
					cameraState[18] = cameraState[16] * 16 / aimLength;
					cameraState[19] = cameraState[17] * 16 / aimLength;
					if (absDx == 0) {
						actors[4] = (actors[4] & 0xffffff00) | 0xf;
					} else if ((cameraState[17] << 8) / absDx > 106) {
						actors[4] = (actors[4] & 0xffffff00) | 0x11;
					} else if ((cameraState[17] << 8) / absDx < -106) {
						actors[4] = (actors[4] & 0xffffff00) | 0x10;
					} else {
						actors[4] = (actors[4] & 0xffffff00) | 0xf;
					}

					cameraState[16] = cameraState[18] << 4;
					cameraState[17] = cameraState[19] << 4;
					cameraState[13] += 65536;
					if (cameraState[13] >> 16 > 80) {
						ignore = true;
					}
				} else {
					ignore = true;
				}
			}
			int slotNow = cameraState[2] & 0xff7f;
			if (ignore || slotNow != 1 && slotNow != 2 && slotNow != 3) {// Finish Aiming
				actors[4] = (actors[4] & 0xffffff00) | 0xe;
				actors[0] |= 0x40;
				for (int c = 0; c < lightZones.length; c++) {
					lightZones[c][0] &= ~2;
					lightZones[c][0] &= ~4;
				}
				for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
					actors[scanID + 0] &= ~0x10;
					actors[scanID + 0] &= ~0x20;
				}
				cameraState[13] = -1;
				cameraState[20] = cameraState[21] = 0;
				actors[0] &= 0xfe3fcfdf;
			}

			handled = true;
		}
		if ((actors[0] & 2) != 0 && (actors[0] & 0x800) == 0) {
			if (leftPressed || rightPressed | rollPressed) {
				actors[0] |= 4;
			}
			handled = true;
			cameraState[5] = -1;
		}

		if (handled == false && (actors[0] & 0x800) != 0) {// Move The Spin Shot
			int shotTile = (cameraState[14] >> 8) + (cameraState[15] >> 8) * cameraState[11];
			if (tileTypes[shotTile + (rightPressed ? 1 : leftPressed ? -1 : 0)] != 15) {
				if (rightPressed) {
					cameraState[14] += 128;
				}
				if (leftPressed) {
					cameraState[14] -= 128;
				}
			}
			handled = true;
		}
		if (handled == false && rollPressed && (actors[0] & 0x406) == 0) {
			actors[0] |= 0x400;// Roll
			actors[4] = (actors[4] & 0xffffff00) | 0xd;
			actors[5] = 0;
			handled = true;
		}
		if (handled == false && (leftPressed || rightPressed)) {
			if (leftPressed && (actors[4] & 0x100) == 0) {
				actors[4] = (actors[4] & 0xffffff00) | 2;
				actors[5] = 0;
			} else if (rightPressed && (actors[4] & 0x100) == 0x100) {
				actors[4] = (actors[4] & 0xffffff00) | 2;
				actors[5] = 0;
			} else {
				if (!aboveLadder && !belowLadder) {
					if ((flags[0] & 0x80) != 0) {
						if ((actors[4] & 0xff) != 1 && (actors[4] & 0xff) != 3 && (actors[4] & 0xff) != 4
								&& (actors[4] & 0xff) != 5 && (actors[4] & 0xff) != 6 && (actors[4] & 0xff) != 7
								&& tileTypes[playerTile + facingSign] != 15) {
							actors[4] = (actors[4] & 0xffffff00) | 3;
							actors[5] = 0;
							actors[0] &= ~1;
						}
					} else if ((actors[4] & 0xff) != 1 && (actors[4] & 0xff) != 3 && (actors[4] & 0xff) != 11
							&& (actors[4] & 0xff) != 4 && (actors[4] & 0xff) != 5 && (actors[4] & 0xff) != 6
							&& (actors[4] & 0xff) != 7 && tileTypes[playerTile + facingSign] != 15) {
						actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 11 : 1);
						actors[5] = 0;
						actors[0] &= ~1;
					}
				} else if (aboveLadder && (actors[4] & 0xff) != 4) {
					actors[4] = (actors[4] & 0xffffff00) | 4;
					actors[5] = 0;
				} else if (belowLadder && (actors[4] & 0xff) != 5) {
					actors[4] = (actors[4] & 0xffffff00) | 5;
					actors[5] = 0;
				}
				if (((actors[4] & 0xff) == 1 || (actors[4] & 0xff) == 11) && cameraState[5] != -1
						&& (actors[5] & 0xf) - (cameraState[5] & 0xf) < 4 && tileTypes[playerTile + facingSign] != 15) {
					if ((actors[4] & 0xff) != 3) {
						actors[5] = 0;
					}
					actors[4] = (actors[4] & 0xffffff00) | 3;
					actors[0] &= ~8;
				}
			}
			cameraState[5] = -1;
			handled = true;
		}

		// Height of the ground under the player
		int groundY = actors[2];
		if (tileTypes[playerTile] <= 15) {
			groundY = (actors[2] & 0xffffff00) + (14 - tileTypes[playerTile] << 4);
		} else if ((actors[4] & 0xff) == 1 && (tileTypes[playerTile] == 18 || tileTypes[playerTile] == 20)) {
			groundY = (actors[2] & 0xffffff00) + 224;
		}

		// timers holds triples: flags, period, countdown. A period with a non-zero high half
		// means a random reload between its low and high halves.
		for (int timerRec = timers.length - 3; timerRec != -3; timerRec -= 3) {
			if ((timers[timerRec + 0] & 1) != 0) {
				timers[timerRec + 0] &= ~4;
				timers[timerRec + 2]--;

				if (timers[timerRec + 2] <= 0) {
					timers[timerRec + 0] |= 4;
					if ((timers[timerRec + 0] & 2) == 0) {
						timers[timerRec + 0] &= ~1;
					}
					if (timers[timerRec + 1] >> 16 == 0) {
						timers[timerRec + 2] = timers[timerRec + 1];
					} else {
						timers[timerRec + 2] = (timers[timerRec + 1] & 0xffff)
								+ randomInt((timers[timerRec + 1] >> 16) - (timers[timerRec + 1] & 0xffff));
					}
				}
			}
		}

		if ((flags[0] & 0x80) == 0) {// Percentage of treasure taken
			int treasureTotal = 0;
			int treasureTaken = 0;
			for (int pickup = pickups.length - 4; pickup != -4; pickup -= 4) {
				if ((pickups[pickup + 0] & 0x10) != 0) {
					treasureTotal++;
					if ((pickups[pickup + 0] & 1) != 0) {
						treasureTaken++;
					}
				}
			}
			if (treasureTotal == 0) {
				stats[1] = 100;
			} else {
				// Scaling by 256 keeps precision: 3 of 4 taken gives (768*100/4) >> 8 = 75.
				stats[1] = (treasureTaken << 8) * 100 / treasureTotal >> 8;
			}
		}

		// Doors under the player
		boolean lockFound = false;
		// Stops at the first door on the player's tile, since lockFound ends the loop.
		for (int lockRec = locks.length - 5; lockRec != -5 && lockFound == false; lockRec -= 5) {
			if (locks[lockRec + 1] >> 8 == actors[1] >> 8 && locks[lockRec + 2] >> 8 == actors[2] >> 8) {
				if ((locks[lockRec + 0] & 1) != 0) {
					if ((locks[lockRec + 0] & 4) != 0) {
						int pickupIndex = locks[lockRec + 3] >> 16 & 0xff;
						int keyItem = pickups[pickupIndex * 4 + 3] >> 8;
						if ((pickups[pickupIndex * 4 + 0] & 1) != 0) {
							cameraState[2] = (cameraState[2] & 0xffff) | 0x90000;
							if ((previousAction & 0xffff0000) != 0x90000) {
								cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
							}
							actionIcons[9] = keyItem << 8 | 0;
							cameraState[26] = 0x40000 | lockRec;
						} else if ((locks[lockRec + 0] & 2) != 0) {
							cameraState[2] = (cameraState[2] & 0xffff) | 0x70000;// Pick Lock
							if ((previousAction & 0xffff0000) != 0x70000) {
								cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
							}
							cameraState[26] = 0x40000 | lockRec;
						} else {
							cameraState[2] = (cameraState[2] & 0xffff) | 0x60000;
							if ((previousAction & 0xffff0000) != 0x60000) {
								cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
							}
							// Shift binds looser than addition, so this is (70 + keyItem) << 16 |
							// 0x41, a string id plus an argument id as decoded at the Show Text
							// action.
							readTextId = 72 + (keyItem - 2) << 16 | 0x41;
						}
					} else if ((locks[lockRec + 0] & 2) != 0) {
						cameraState[2] = (cameraState[2] & 0xffff) | 0x70000;// Pick Lock
						if ((previousAction & 0xffff0000) != 0x70000) {
							cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
						}
						cameraState[26] = 0x40000 | lockRec;
					}
				} else if ((locks[lockRec + 0] & 8) == 0) {
					cameraState[2] = (cameraState[2] & 0xffff) | 0x60000;
					if ((previousAction & 0xffff0000) != 0x60000) {
						cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
					}
					readTextId = 64;
				}
				lockFound = true;// Only Process One
			}
		}
		boolean chestFound = false;
		for (int chest = chests.length - 9; chest != -9; chest -= 9) {
			if ((chests[chest + 0] & 0x20) != 0) {
				chests[chest + 0] &= ~0x20;
				chests[chest + 0] |= 0x40;
			} else if ((chests[chest + 0] & 0x40) != 0) {
				chests[chest + 0] &= ~0x40;
				chests[chest + 0] |= 0x10;
			} else if ((chests[chest + 0] & 0x10) != 0) {
				chests[chest + 0] &= ~0x10;
			}

			if (chestFound == false && chests[chest + 1] >> 8 == actors[1] >> 8
					&& chests[chest + 2] >> 8 == actors[2] >> 8
					|| chests[chest + 5] >> 8 == actors[1] >> 8 && chests[chest + 6] >> 8 == actors[2] >> 8) {
				if ((chests[chest + 0] & 1) != 0) {
					if ((chests[chest + 0] & 4) != 0) {
						int pickupIndex = chests[chest + 3] >> 16 & 0xff;
						int keyItem = pickups[pickupIndex * 4 + 3] >> 8;
						if ((pickups[pickupIndex * 4 + 0] & 1) != 0) {
							cameraState[2] = (cameraState[2] & 0xffff) | 0xa0000;
							if ((previousAction & 0xffff0000) != 0xa0000) {
								cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
							}
							actionIcons[10] = keyItem << 8 | 0;
							cameraState[26] = 0x60000 | chest;
						} else if ((chests[chest + 0] & 2) != 0) {
							cameraState[2] = (cameraState[2] & 0xffff) | 0x40000;
							if ((previousAction & 0xffff0000) != 0x40000) {
								cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
							}
							cameraState[26] = 0x60000 | chest;
						} else {
							cameraState[2] = (cameraState[2] & 0xffff) | 0x60000;
							if ((previousAction & 0xffff0000) != 0x60000) {
								cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
							}
							readTextId = 72 + (keyItem - 2) << 16 | 0x41;
						}
					} else if ((chests[chest + 0] & 2) != 0) {
						cameraState[2] = (cameraState[2] & 0xffff) | 0x40000;
						if ((previousAction & 0xffff0000) != 0x40000) {
							cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
						}
						cameraState[26] = 0x60000 | chest;
					} else if (chests[chest + 7] != 0) {
						cameraState[2] = (cameraState[2] & 0xffff) | 0x60000;
						if ((previousAction & 0xffff0000) != 0x60000) {
							cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
						}
						readTextId = chests[chest + 7];
					}
				} else {
					cameraState[2] = (cameraState[2] & 0xffff) | 0x10000;
					if ((previousAction & 0xffff0000) != 0x10000) {
						cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
					}
					cameraState[26] = 0x60000 | chest;
				}
				chestFound = true;
			}
		}

		for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
			int m = (actorFrames[actors[scanID + 3]][(actors[scanID + 4] & 0xff) << 1][actors[scanID + 5] >> 4 & 0xf] & 0x7f) - 1;
			if ((actors[0] & 2) != 0 && (actors[scanID + 0] & 0x10000000) == 0 && (actors[scanID + 0] & 0x40) == 0
					&& (actors[scanID + 4] & 0xff) == 0 && (actors[scanID + 4] & 0x100) == (actors[4] & 0x100)
					&& (actors[scanID + 0] & 0x8000) != 0) {
				cameraState[2] = (cameraState[2] & 0xffff) | 0x50000;
				if ((previousAction & 0xffff0000) != 0x50000) {
					cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
				}
				cameraState[26] = 0x20000 | scanID;
				actors[6] = cameraState[26];
			} else if (actors[scanID + 6] != -1 && (actors[scanID + 0] & 0x40) != 0) {
				int pickupPos = (actors[scanID + 6] & 0xff) * 4;
				pickups[pickupPos + 1] += actors[scanID + 1];
				pickups[pickupPos + 2] += actors[scanID + 2];
				pickups[pickupPos + 0] &= ~2;
				pickups[pickupPos + 0] &= ~1;
				actors[scanID + 6] = -1;
			} else if ((actors[0] & 0x2000000) != 0) {// Scouting shot landed
				int shotDx = actors[scanID + 1] - actors[10];
				int shotDy = actors[scanID + 2] - actors[11];
				if (isqrt(shotDx * shotDx + shotDy * shotDy) < 2816 && (actors[scanID + 7] == 0 || actors[scanID + 7] == 5)
						&& actors[scanID + 2] >> 8 >= (actors[11] >> 8) - 3 && actors[scanID + 2] >> 8 <= (actors[11] >> 8) + 3) {
					actors[scanID + 0] |= 0x1000;
				}
			} else if ((actors[0] & 0x4000000) == 0 && actors[scanID + 1] >> 8 == actors[1] >> 8
					&& actors[scanID + 2] >> 8 == actors[2] >> 8
					&& (actors[scanID + 0] & 0x10000000) == 0 && (actors[scanID + 0] & 0x40) != 0
					&& (actors[scanID + 0] & 0x200000) == 0 && (actors[scanID + 0] & 0x400000) == 0
					&& (actors[scanID + 0] & 1) == 0 && (actors[scanID + 14] & 0xff) != 0) {
				cameraState[2] = (cameraState[2] & 0xffff) | 0xb0000;// Body Carry
				if ((previousAction & 0xffff0000) != 0xb0000) {
					cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
				}
				cameraState[26] = 0x20000 | scanID;
				actors[6] = cameraState[26];
			} else if ((actors[scanID + 0] & 0x40) != 0 && (actors[scanID + 0] & 0x400000) == 0
					&& (actors[scanID + 0] & 0x10000000) == 0
					&& ((actors[scanID + 14] & 0xff) == 0 || (actors[scanID + 0] & 1) != 0)) {
				actors[scanID + 0] |= 0x400000;
				actors[scanID + 8] = 0;
			} else if ((actors[scanID + 0] & 0x800000) != 0) {
				actors[scanID + 0] &= 0xef1fffbf;
				actors[scanID + 4] = (actors[scanID + 4] & 0xffffff00) | 0;
				actors[scanID + 5] = 0;
			}
			if ((actors[scanID + 0] & 0x400000) != 0 && (actors[scanID + 0] & 0x200000) == 0 && actors[scanID + 8] > 40) {
				actors[scanID + 0] |= 0x200000;
				actors[scanID + 0] |= 0x10000000;
				stats[10]++;
			}
			actors[scanID + 0] &= 0xfeffffff;
			int df = actors[scanID + 1] - actors[1];
			int distX = df < 0 ? -df : df;
			if (actors[2] >> 8 >= (actors[scanID + 2] >> 8) - 2 && actors[2] >> 8 <= (actors[scanID + 2] >> 8) + 2
					&& distX < (tileSize << 4) * 4) {
				actors[scanID + 0] |= 0x1000000;
			}

			actors[scanID + 0] &= ~0x4000;
			if (activeCutscene == null && (actors[scanID + 0] & 0x80) == 0) {// Can this actor see the player?
				int boxOffset = (actors[scanID + 4] & 0x100) != 0x100 ? 0 : -(6 * tileSize << 4);
				boolean reversed = actors[scanID + 3] == 1 && (actors[scanID + 4] & 0xff) == 10 && actors[scanID + 5] == 4;
				if (boxOffset == 0 && reversed) {
					boxOffset = -(6 * tileSize << 4);
				} else if (boxOffset != 0 && reversed) {
					boxOffset = 0;
				}
				int boxLeft = actors[scanID + 1] + boxOffset;
				int boxTop = actors[scanID + 2] - (3 * tileSize << 4);
				int boxWidth = 6 * tileSize << 4;
				int boxHeight = 3 * tileSize << 4;
				boolean scout = actors[1] >= boxLeft && actors[1] <= boxLeft + boxWidth && actors[2] >= boxTop && actors[2] <= boxTop + boxHeight;

				int nearLeft = actors[scanID + 1] + (boxOffset >> 1);
				boolean scout2 = actors[1] >= nearLeft && actors[1] <= nearLeft + (boxWidth >> 1) && actors[2] >= boxTop && actors[2] <= boxTop + boxHeight;

				boolean crouched = (actors[0] & 2) != 0;
				boolean yes = false;
				// The high byte of actors[14] is the player's visibility level: 0x4000 near only,
				// 0x8000 full box unless crouched, 0xC000 either box.
				switch (actors[14] & 0xff00) {
				case 0x4000:
					if (!crouched && scout2) {
						yes = true;
					}
					break;
				case 0x8000:
					if (!crouched && scout || crouched && scout2) {
						yes = true;
					}
					break;
				case 0xc000:
					if (!scout && !scout2) {
						break;
					}
					yes = true;
					break;
				default:
					break;
				}
				if (scout && (actors[scanID + 0] & 0x100) != 0 && ((actors[0] & 2) == 0 || (actors[14] & 0xff00) != 0)) {
					yes = true;
				}
				if (yes) {
					actors[scanID + 0] |= 0x4000;
				} else {
					actors[scanID + 0] &= ~0x10000;
				}
			}
			int frameHitX = hitBoxes[actors[scanID + 3]][m << 1] << 4;// Frame hit x
			int frameHitWidth = hitBoxes[actors[scanID + 3]][(m << 1) + 1] << 4;// Frame hit width

			actors[scanID + 0] &= ~0x8000;
			if ((actors[scanID + 4] & 0xff) != 8 && (actors[scanID + 4] & 0xff) != 16 && (actors[scanID + 4] & 0xff) != 11
					&& actors[8] >= 0 && frameHitX != 0) {
				int playerWidth = layerHeaders[0][0] << 4;
				int hitX = hitSize[0] << 4;
				int hitW = hitSize[1] << 4;
				int playerLeft;
				if ((actors[4] & 0x100) == 0) {
					playerLeft = actors[1] - (playerWidth >> 1) + hitX;
				} else {
					playerLeft = actors[1] + (playerWidth >> 1) - (hitX + hitW);
				}
				int otherWidth = layerHeaders[actors[scanID + 3] << 1][0] << 4;
				int otherLeft;
				if ((actors[scanID + 4] & 0x100) == 0) {
					otherLeft = actors[scanID + 1] - (otherWidth >> 1) + frameHitX;
				} else {
					otherLeft = actors[scanID + 1] + (otherWidth >> 1) - (frameHitX + frameHitWidth);
				}
				if (playerLeft <= otherLeft + frameHitWidth && playerLeft + hitW >= otherLeft
						&& actors[2] < actors[scanID + 2] + 280 && actors[2] > actors[scanID + 2] - 280) {
					actors[scanID + 0] |= 0x8000;
				}
			}
			// Handle Guards
			if (actors[scanID + 3] == 1) {
				actors[scanID + 0] &= ~0x80000;
				if ((actors[4] & 0xff) != 9 && (actors[4] & 0xff) != 30) {
					int playerHitX = hitBoxes[0][0] << 4;
					int playerHitWidth = hitBoxes[0][1] << 4;
					int guardWidth = layerHeaders[2][0] << 4;
					int attackX = guardSize[0] << 4;
					int attackWidth = guardSize[1] << 4;
					int guardLeft;
					if ((actors[scanID + 4] & 0x100) == 0) {
						guardLeft = actors[scanID + 1] - (guardWidth >> 1) + attackX;
					} else {
						guardLeft = actors[scanID + 1] + (guardWidth >> 1) - (attackX + attackWidth);
					}
					int playerBoxWidth = layerHeaders[0][0] << 4;
					int playerLeft;
					if ((actors[4] & 0x100) == 0) {
						playerLeft = actors[1] - (playerBoxWidth >> 1) + playerHitX;
					} else {
						playerLeft = actors[1] + (playerBoxWidth >> 1) - (playerHitX + playerHitWidth);
					}
					if (guardLeft <= playerLeft + playerHitWidth && guardLeft + attackWidth >= playerLeft
							&& actors[2] < actors[scanID + 2] + 280 && actors[2] > actors[scanID + 2] - 280) {
						actors[scanID + 0] |= 0x80000;
					}
				}
			}
			updateLight(scanID);
		}

		boolean doorFound = false;
		for (int pickup = pickups.length - 4; pickup != -4 && doorFound == false; pickup -= 4) {
			if ((pickups[pickup + 0] & 7) == 0 && pickups[pickup + 1] >> 8 == actors[1] >> 8
					&& pickups[pickup + 2] >> 8 == actors[2] >> 8) {
				if ((actors[4] & 0xff) == 13 && actors[5] == lastFrame) {
					pickups[pickup + 0] |= 1;
					actors[0] &= ~0x80000;
					actors[0] |= 4;
					actors[4] = (actors[4] & 0xffffff00) | 0xd;
					collectItem(pickups[pickup + 3]);
					showMessage(pickups[pickup + 3]);
					midlet.playTrack(3);
				} else {
					cameraState[2] = (cameraState[2] & 0xffff) | 0x80000;
					if ((previousAction & 0xffff0000) != 0x80000) {
						cameraState[2] = (cameraState[2] & 0xffff0000) | 8;
					}
				}
				doorFound = true;
			}
		}
		actors[0] &= 0xfdffffff;
		for (int sceneRec = scenery.length - 7; sceneRec != -7; sceneRec -= 7) {
			boolean advanceFrame = false;
			if ((scenery[sceneRec + 0] & 4) != 0 && (scenery[sceneRec + 3] & 0xff) < (scenery[sceneRec + 3] >> 8 & 0xff) - 1) {
				advanceFrame = true;
			} else if ((scenery[sceneRec + 0] & 2) != 0 && (scenery[sceneRec + 3] & 0xff) != 0) {
				advanceFrame = true;
			} else if ((scenery[sceneRec + 0] & 6) == 0) {
				advanceFrame = true;
			}
			if (advanceFrame) {// Frame Timer
				scenery[sceneRec + 3]++;
				if ((scenery[sceneRec + 3] & 0xff) > (scenery[sceneRec + 3] >> 8 & 0xff)) {// Restart
					scenery[sceneRec + 3] &= ~0xff;
				}
			}
		}
		for (int zoneIndex = 0; zoneIndex < lightZones.length; zoneIndex++) {
			applyShadows(zoneIndex);
		}

		int oldVisibility = actors[14] & 0xff00;
		updateLight(0);

		if ((actors[14] & 0xff00) == 0xc000 && (oldVisibility != 0xc000 || ((faceState >> 4) & 0xf) == 0)) {
			faceState = 32;
			if ((actors[0] & 0x80000000) == 0) {
				actors[0] |= 0x80000000;
				midlet.playTrack(5);
			}
		} else if ((actors[14] & 0xff) == 0) {
			actors[0] &= 0x7fffffff;
		}

		if (handled == false && (flags[0] & 0x80) == 0) {// Back To Idle When Animations End
			if ((actors[0] & 1) != 0) {
				if ((actors[4] & 0xff) == 4) {
					if ((actors[5] & 3) == 3 && !ladderRight) {
						actors[5] = 0;
						actors[4] = (actors[4] & 0xffffff00) | 6;
					}
				} else if ((actors[4] & 0xff) == 5 && (actors[5] & 3) == 3 && !ladderLeft) {
					actors[5] = 0;
					actors[4] = (actors[4] & 0xffffff00) | 7;
				}
			} else if ((actors[4] & 0xff) != 0 && (actors[4] & 0xff) != 1 && (actors[4] & 0xff) != 10 && (actors[4] & 0xff) != 11
					|| ((actors[4] & 0xff) == 1 || (actors[4] & 0xff) == 3 || (actors[4] & 0xff) == 11) && (actors[5] & 3) == 3) {
				actors[5] = 0;
				actors[4] = (actors[4] & 0xffffff00) | ((actors[0] & 8) != 0 ? 10 : 0);
				cameraState[5] = -1;
			}
		}
		if (tileTypes[playerTile] <= 15 || tileTypes[playerTile] == 18 || tileTypes[playerTile] == 20) {
			actors[2] = groundY;
		}

		if ((cameraState[2] & 0xffff0000) == 0) {
			cameraState[2] = (cameraState[2] & 0xfff0) | cameraState[3];
		}

		runScript();

		if (activeCutscene != null) {
			flags[0] |= 8;
			if ((activeCutscene[0] & 0x8000000) != 0) {
				if ((activeCutscene[0] & 0x4000000) != 0) {
					cameraState[9] = -10000;// Refresh Camera For Target
				}
				if (++activeCutscene[1] > 0) {
					activeCutscene = null;
					flags[0] &= ~8;
				}
			} else if ((activeCutscene[0] & 0x10000000) == 0) {
				if (activeMessage == null) {
					if (6 + ((activeCutscene[0] & 0xffff) << 1) < activeCutscene.length) {
						int textId = activeCutscene[6 + ((activeCutscene[0] & 0xffff) << 1)];
						int textColour = activeCutscene[7 + ((activeCutscene[0] & 0xffff) << 1)];
						if ((textId >> 16 & 0xffff) != 0) {// Random text from a range
							textId = (textId >> 16 & 0xffff) + randomInt((textId & 0xffff) - (textId >> 16 & 0xffff));
						}
						activeMessage = createMenuItem(textId, null, 1, (activeCutscene[0] & 0x40000000) != 0 ? 3 : 2, 144);
						// 12 bit colour expanded to ARGB
						activeMessage.color = 0xff000000
								+ (((textColour >> 8 & 0xf) * 17) << 16)
								+ (((textColour >> 4 & 0xf) * 17) << 8)
								+ (textColour & 0xf) * 17;
						activeCutscene[0]++;
					}
					if (activeMessage == null) {
						activeCutscene[0] |= 0x10000000;// Waiting
						activeCutscene[1] = 0;
					}
				}
			} else if (++activeCutscene[1] > ((activeCutscene[0] & 0xff0000) >> 16) * 10 || midlet.consumeKeys() != -1) {
				clearInput();
				activeCutscene[0] |= 0x8000000;
				activeCutscene[1] = 0;
			}
		}

		if ((flags[0] & 0x4000) != 0) {
			flags[0] &= ~0x4000;
		}
		if (actors[8] < 0) {
			actors[8]++;
		}

		upLeftPressed = false;
		downLeftPressed = false;
		upRightPressed = false;
		downRightPressed = false;
		leftPressed = false;
		rightPressed = false;
		upPressed = false;
		downPressed = false;
		rollPressed = false;
		firePressed = false;
		keysReleased = false;

		if ((flags[0] & 2) != 0 && flags[11] != 4) {// Level Finished
			ThiefMIDlet.cheats &= 0x7fffffff;
			activeMessage = null;
			activeCutscene = null;
			if ((flags[0] & 0x80) != 0) {
				stats[1] = (stats[1] << 8) * 100 / flags[12] >> 8;
				int timeTier;
				// Picks the first of up to 4 time tiers whose limit (high half, in tens of ticks)
				// is not exceeded. timeTier is 4 if all are exceeded.
				for (timeTier = 0; timeTier < 4 && stats[0] / 10 > flags[13 + timeTier] >> 16; timeTier++) {
				}
				stats[3] = timeTier;
				int timeBonus = cashAmount * (flags[13 + timeTier] & 0xffff) / 100 - cashAmount;
				cashAmount += timeBonus <= 10 ? 10 : timeBonus;
				flags[11] = 5;
				buildInfoMenu();
			} else {
				cashAmount = 0;
				for (int pickup = pickups.length - 4; pickup != -4; pickup -= 4) {
					int event = pickups[pickup + 3];
					if (event >> 8 >= 2 && event >> 8 <= 7 && (pickups[pickup + 0] & 1) != 0) {// Loot
						// lootValues has 6 entries per treasure kind. The kind is event >> 8 in
						// 2..7 and the entry is the low byte.
						cashAmount += lootValues[((event >> 8) - 2) * 6 + (event & 0xff)];
					}
				}
				flags[11] = 4;
				buildItemMenu(flags[6]);
			}
			return;
		}
		if ((flags[0] & 4) != 0 && activeCutscene == null) {// Restart Level
			flags[0] &= ~4;
			// Restart reloads the stage data before parseStageData resets the actors.
			loadStage(ThiefMIDlet.stage);
			parseStageData();
			flags[11] = 0;
			return;
		}

		if ((ThiefMIDlet.cheats & 0x80000000) == 0) {
			updateCamera();
		}
	}

	// Puts the thief back at the current checkpoint, checkpoints[flags[10] & 0xff], as after a lost
	// life.
	public void retryFromCheckpoint() {
		activeMessage = null;
		activeCutscene = null;
		// checkpoints holds 5 ints per exit: x, y, animation state and frame follow the
		// first slot.
		int checkpoint = (flags[10] & 0xff) * 5;
		actors[1] = checkpoints[checkpoint + 1];
		actors[2] = checkpoints[checkpoint + 2];
		cameraState[9] = -10000;
		updateCamera();
		cameraState[10] = actors[2] - (128 + tileSize * 6 << 7) / tileSize;
		cameraState[9] = actors[1] - 22528 / tileSize;
		actors[4] = checkpoints[checkpoint + 3];
		actors[5] = checkpoints[checkpoint + 4];
		actors[0] |= 0x400;
		actors[0] &= ~8;
		// The low nibble of each tileFlags entry is the player-occupancy/facing mark
		// set in update. It is wiped so no stale mark survives the teleport.
		for (int c = 0; c < tileFlags.length; c++) {
			tileFlags[c] &= ~0xf;
		}
		for (int scanID = actors.length - 18; scanID != 0; scanID -= 18) {
			if ((actors[scanID + 0] & 0x40) == 0
					&& (actors[scanID + 0] & 0x100) != 0) {
				if ((flags[0] & 0x200) == 0) {
					actors[scanID + 0] &= ~0x100;
				}
				actors[scanID + 7] = 5;
				actors[scanID + 16] = -1;
				actors[scanID + 17] = 1;
				actors[scanID + 8] = 0;
				if (actors[scanID + 3] == 1) {
					actors[scanID + 0] &= ~0x2000;
				}
			}
		}
	}

	public void restartStage() {
		flags[0] |= 4;
	}

	public void skipStage() {
		flags[0] |= 2;
	}

    // Updates every actor record except the player's (18 ints each): steps its animation,
    // moves it, inspects the surrounding tiles, picks the next action and settles it on the ground.
    void updateActors() {
        for (int actor = actors.length - 18; actor != 0; actor -= 18) {
            int type = actors[actor + 3];
            int finalFrame = frameCount(actorFrames[type], actors[actor + 4]);
            boolean skipDefaultMove = false;
            int speed = 1;
            if ((actors[actor + 0] & 0x10000000) == 0) {
                // advance the animation frame of the current action
                switch (actors[actor + 4] & 255) {
                    default:
                        break;

                    case 0:
                    case 6:
                    case 7:
                        if ((ThiefMIDlet.frameCount & 1) == 0)
                            actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                        break;

                    case 1:
                    case 4:
                    case 5:
                        actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                        break;

                    case 2:
                        actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                        if (actors[actor + 5] == 0) {
                            actors[actor + 4] ^= 256;
                            actors[actor + 4] = actors[actor + 4] & -256 | 0;
                            actors[actor + 16] = -1;
                            break;
                        }
                        skipDefaultMove = true;
                        break;

                    case 3:
                        speed = 2;
                        actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                        break;

                    case 8:
                        if ((ThiefMIDlet.frameCount & 1) == 0) {
                            actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                            if (actors[actor + 5] == 0)
                                actors[actor + 4] = actors[actor + 4] & -256 | 0;
                        }
                        skipDefaultMove = true;
                        break;

                    case 9:
                        if (actors[actor + 5] != finalFrame)
                            actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                        skipDefaultMove = true;
                        break;
                }
                if (actors[actor + 3] == 1 && (actors[actor + 4] & 255) > 9)
                    switch (actors[actor + 4] & 255) {
                        case 10:
                            if ((ThiefMIDlet.frameCount & 1) != 0)
                                break;
                            if ((actors[actor + 0] & 2048) != 0) {
                                actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                                if (actors[actor + 5] == finalFrame)
                                    actors[actor + 0] &= -2049;
                                break;
                            }
                            actors[actor + 5] = stepFrameBack(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                            if (actors[actor + 5] == 0) {
                                actors[actor + 0] |= 2048;
                                actors[actor + 4] = actors[actor + 4] & -256 | 0;
                            }
                            break;

                        case 12:
                            if ((ThiefMIDlet.frameCount & 1) == 0)
                                actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                            break;

                        case 13:
                            speed = 1;
                            actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                            break;

                        case 11:
                            actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                            if (actors[actor + 5] == 0) {
                                actors[actor + 0] |= 0x2000;
                                actors[actor + 4] = actors[actor + 4] & -256 | 12;
                                actors[actor + 16] = -1;
                                break;
                            }
                            skipDefaultMove = true;
                            break;

                        case 14:
                            actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                            if (actors[actor + 5] == 0) {
                                actors[actor + 4] ^= 256;
                                actors[actor + 4] = actors[actor + 4] & -256 | 12;
                                actors[actor + 16] = -1;
                            }
                            skipDefaultMove = true;
                            break;

                        case 15:
                            actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                            if ((actors[actor + 5] & 0xf) == 3 && (actors[actor + 0] & 0x80000) != 0 && (actors[4] & 255) != 9) {
                                actors[4] = actors[4] & -256 | 8;
                                actors[5] = 0;
                                actors[0] &= 0xfe240249;
                                // If the player was bound to a chests record (index in the low
                                // 16 bits of cameraState[26]), that binding is released on both
                                // sides.
                                if ((actors[0] & 0x200000) != 0) {
                                    actors[0] &= 0xffdfffff;
                                    chests[(cameraState[26] & 65535) + 0] &= -9;
                                    cameraState[9] = -10000;
                                }
                                if ((actors[0] & 0x4000000) != 0) {
                                    actors[0] &= 0xfbffffff;
                                    actors[(actors[6] & 65535) + 0] &= 0xefffffff;
                                }
                                faceState = 48;
                                cameraActor = 0;
                                midlet.playTrack(1);
                                actors[0] |= 0x2000000;
                                actors[10] = actors[1];
                                actors[11] = actors[2];
                                int hp = actors[15] & 0xf;
                                int lives = (actors[15] & 0xf0) >> 4;
                                if (lives > 0) {
                                    hp -= actors[actor + 15] & 65535;
                                    // An underflow takes a life and refills hp to 15. For example,
                                    // hp 2, lives 3 and damage 4 give 0x2F, and the player
                                    // switches to action 9.
                                    if (hp < 0) {
                                        hp = 15;
                                        lives--;
                                        actors[4] = actors[4] & -256 | 9;
                                        actors[5] = 0;
                                    }
                                    actors[15] = (lives << 4) + hp;
                                    lifeCount = lives;
                                }
                            }
                            if (actors[actor + 5] == 0) {
                                actors[actor + 16] = 0;
                                actors[actor + 4] = actors[actor + 4] & -256 | 12;
                            }
                            break;

                        case 16:
                            if ((ThiefMIDlet.frameCount & 1) == 0) {
                                actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                                if (actors[actor + 5] == 0)
                                    actors[actor + 4] = actors[actor + 4] & -256 | 12;
                            }
                            skipDefaultMove = true;
                            break;

                        case 17:
                            if (actors[actor + 5] != finalFrame)
                                actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                            skipDefaultMove = true;
                            break;

                        case 18:
                            actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                            if (actors[actor + 5] == 0) {
                                actors[actor + 4] = actors[actor + 4] & -256 | 0;
                                actors[actor + 0] = actors[actor + 0] & -8193;
                                actors[actor + 16] = -1;
                            } else {
                                skipDefaultMove = true;
                            }
                            break;
                    }
                if (actors[actor + 3] == 2 && (actors[actor + 4] & 255) > 9)
                    switch (actors[actor + 4] & 255) {
                        case 10:
                            if ((actors[actor + 0] & 0x40000) != 0) {
                                actors[actor + 5] = stepFrame(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                                if (actors[actor + 5] == finalFrame)
                                    actors[actor + 0] &= 0xfffbffff;
                            } else {
                                actors[actor + 5] = stepFrameBack(actorFrames[type], actors[actor + 4], actors[actor + 5]);
                                if (actors[actor + 5] == 0)
                                    actors[actor + 0] |= 0x40000;
                            }
                            break;
                    }
                if (!skipDefaultMove) {
                    int size = 128 * (speed + 1) / 4;
                    int sign = 1 - ((((actors[actor + 4] & 256) >> 8) & 1) << 1);
                    int dir = size * sign;
                    if ((actors[actor + 4] & 255) == 1 || (actors[actor + 4] & 255) == 3 || type == 1 && (actors[actor + 4] & 255) == 13)
                        actors[actor + 1] += dir;
                    else
                    if ((actors[actor + 4] & 255) == 4) {
                        actors[actor + 1] += dir;
                        actors[actor + 2] -= 64;
                    } else
                    if ((actors[actor + 4] & 255) == 5) {
                        actors[actor + 1] += dir;
                        actors[actor + 2] += 64;
                    }
                }
                int tileIdx = (actors[actor + 1] >> 8) + cameraState[11] * (actors[actor + 2] >> 8);
                int dir = 1 - ((actors[actor + 4] >> 7) & 2);
                byte frontTile = tileIdx + dir < 0 || tileIdx + dir >= tileTypes.length ? 0 : tileTypes[tileIdx + dir];
                byte frontAboveTile = tileIdx + dir - cameraState[11] < 0 || tileIdx + dir - cameraState[11] >= tileTypes.length ? 0 : tileTypes[tileIdx + dir - cameraState[11]];
                byte frontBelowTile = tileIdx + dir + cameraState[11] < 0 || tileIdx + dir + cameraState[11] >= tileTypes.length ? 0 : tileTypes[tileIdx + dir + cameraState[11]];
                byte behindAboveTile = tileIdx - dir - cameraState[11] < 0 || tileIdx - dir - cameraState[11] >= tileTypes.length ? 0 : tileTypes[tileIdx - dir - cameraState[11]];
                byte behindBelowTile = tileIdx - dir + cameraState[11] < 0 || tileIdx - dir + cameraState[11] >= tileTypes.length ? 0 : tileTypes[tileIdx - dir + cameraState[11]];
                boolean onLadder = tileTypes[tileIdx] == 16 || tileTypes[tileIdx] == 18 || tileTypes[tileIdx] == 17 || tileTypes[tileIdx] == 20 || tileTypes[tileIdx] == 19;
                boolean mounted = (actors[actor + 0] & 1) != 0;
                boolean ladderBehindFront = mounted && onLadder && (frontAboveTile == 16 || frontAboveTile == 18 || frontAboveTile == 20 || behindBelowTile == 16 || behindBelowTile == 17 || behindBelowTile == 19);
                boolean ladderBehind = mounted && onLadder && (frontBelowTile == 16 || frontBelowTile == 17 || frontBelowTile == 19 || behindAboveTile == 16 || behindAboveTile == 18 || behindAboveTile == 20);
                boolean turnFront = tileTypes[tileIdx] == 18;
                boolean turnBehind = tileTypes[tileIdx] == 17;
                boolean jumpGapFromRightLadder = tileTypes[tileIdx] == 20;
                boolean jumpGapFromLeftLadder = tileTypes[tileIdx] == 19;
                boolean wallAhead = (actors[actor + 0] & 1) == 0 && frontTile == 15;
                boolean facingRight = ((actors[actor + 4] >> 8) & 1) == 0;
                boolean facingLeft = !facingRight;
                int nextStateToTrigger = -1;
                int nextActionToTrigger = -1;
                if (!skipDefaultMove && (actors[actor + 0] & 1) == 0 && jumpGapFromRightLadder && frontBelowTile == 16 && actors[actor + 1] >= (actors[actor + 1] & ~255) + (tileSize - 1 << 3)) {
                    nextStateToTrigger = 5;
                    skipDefaultMove = true;
                }
                if (!skipDefaultMove && (actors[actor + 0] & 1) == 0 && jumpGapFromLeftLadder && frontAboveTile == 16) {
                    nextStateToTrigger = 4;
                    skipDefaultMove = true;
                }
                if (!skipDefaultMove && (actors[actor + 0] & 1) != 0 && (turnFront || jumpGapFromRightLadder) && (actors[actor + 4] & 255) == 4) {
                    nextStateToTrigger = 1;
                    skipDefaultMove = true;
                    actors[actor + 0] = actors[actor + 0] & -2 | 2;
                    actors[actor + 0] |= 4;
                    ladderBehindFront = ladderBehind = false;
                    actors[actor + 1] = (actors[actor + 1] & ~255) + 120;
                    actors[actor + 2] = (actors[actor + 2] & ~255) + 240;
                }
                if (!skipDefaultMove && ladderBehind && (turnBehind || jumpGapFromLeftLadder) && actors[actor + 2] >= (actors[actor + 2] & ~255) + (tileSize << 3)) {
                    nextStateToTrigger = 1;
                    skipDefaultMove = true;
                    actors[actor + 0] = actors[actor + 0] & -2 | 2;
                    actors[actor + 0] |= 4;
                    ladderBehindFront = ladderBehind = false;
                }
                if ((actors[actor + 0] & 0x200000) == 0)
                    actors[actor + 8]++;
                boolean idleDue = false;
                if (actors[actor + 16] != 7 && actors[actor + 8] > (actors[actor + 12] & 65535) * 10)
                    idleDue = true;
                int delayCycle = ((actors[actor + 12] >> 16 & 65535) - (actors[actor + 12] & 65535)) * 10;
                if (idleDue && delayCycle > 0) {
                    int remaining = (actors[actor + 12] >> 16 & 65535) * 10 - actors[actor + 8];
                    if (remaining > 0)
                        idleDue = randomInt(remaining) == 0;
                    else
                        idleDue = true;
                }
                boolean stunned = false;
                if (actors[actor + 16] == 7 && actors[actor + 8] > (actors[actor + 13] & 65535) * 10)
                    stunned = true;
                if ((flags[0] & 512) != 0)
                    actors[actor + 0] |= 256;
                if (!skipDefaultMove && (actors[actor + 0] & 0x80) != 0 && actors[actor + 7] != 7) {
                    actors[actor + 7] = 7;
                    actors[actor + 8] = 0;
                    skipDefaultMove = true;
                }
                if (!skipDefaultMove && (actors[actor + 0] & 0x1000) != 0) {
                    if (actors[10] > actors[actor + 1] && facingLeft || actors[10] < actors[actor + 1] && facingRight) {
                        nextStateToTrigger = 2;
                        nextActionToTrigger = 1;
                    } else {
                        nextStateToTrigger = 1;
                    }
                    actors[actor + 0] &= 0xffffefff;
                    actors[actor + 7] = 1;
                    actors[actor + 8] = 0;
                    if (actors[actor + 3] == 1) {
                        faceState = -128;
                        midlet.playTrack(6);
                    }
                    skipDefaultMove = true;
                }
                if (!skipDefaultMove && (actors[actor + 0] & 0x4000) != 0 && (actors[actor + 0] & 0x10000) == 0) {
                    actors[actor + 0] |= 0x10000;
                    if (actors[actor + 3] == 2 && actors[actor + 7] != 3) {
                        if ((actors[actor + 0] & 0x20000) != 0) {
                            actors[actor + 7] = 3;
                            actors[actor + 8] = 0;
                            faceState = 96;
                            midlet.playTrack(7);
                            if (facingRight && actors[1] > actors[actor + 1] || facingLeft && actors[1] < actors[actor + 1]) {
                                nextStateToTrigger = 2;
                                nextActionToTrigger = 3;
                            } else {
                                nextStateToTrigger = 3;
                            }
                            skipDefaultMove = true;
                        }
                    } else
                    if (actors[actor + 3] == 1 && actors[actor + 7] != 2 && actors[actor + 7] != 4) {
                        actors[actor + 7] = 2;
                        actors[actor + 8] = 0;
                        faceState = 112;
                        midlet.playTrack(4);
                        if (facingLeft && actors[1] > actors[actor + 1] || facingRight && actors[1] < actors[actor + 1]) {
                            nextStateToTrigger = 2;
                            nextActionToTrigger = 1;
                        } else {
                            nextStateToTrigger = 1;
                        }
                        skipDefaultMove = true;
                    }
                }
                if (!skipDefaultMove) {
                    switch (actors[actor + 7]) {
                        case 4:
                        default:
                            break;

                        case 0:
                            if ((flags[0] & 512) == 0)
                                actors[actor + 0] &= -257;
                            if (idleDue) {
                                nextStateToTrigger = 7;
                                actors[actor + 8] = 0;
                            }
                            if (stunned) {
                                if (actors[actor + 9] != 0)
                                    nextStateToTrigger = 1;
                                actors[actor + 8] = 0;
                            }
                            break;

                        case 1:
                            actors[actor + 0] |= 0x100;
                            if (actors[actor + 3] == 1 && actors[actor + 16] == 1 && (actors[actor + 0] & 0x2000) == 0) {
                                nextStateToTrigger = 8;
                                nextActionToTrigger = 1;
                            }
                            if ((actors[10] >> 8 == actors[actor + 1] >> 8 || wallAhead) && actors[actor + 16] != 0) {
                                actors[actor + 8] = 0;
                                nextStateToTrigger = 0;
                            }
                            if (actors[actor + 8] > 50 && actors[actor + 16] == 0) {
                                if (actors[actor + 3] == 1) {
                                    nextStateToTrigger = 9;
                                    nextActionToTrigger = 1;
                                } else {
                                    nextStateToTrigger = 1;
                                }
                                actors[actor + 7] = 5;
                                actors[actor + 8] = 0;
                            }
                            break;

                        case 2:
                            actors[actor + 0] |= 0x100;
                            if (!mounted && !onLadder) {
                                if ((actors[actor + 0] & 0x4000) == 0) {
                                    if (facingLeft && (tileFlags[tileIdx] & 1) != 0 || facingRight && (tileFlags[tileIdx] & 2) != 0) {
                                        nextStateToTrigger = 2;
                                        nextActionToTrigger = 1;
                                    }
                                    // At the edge of a flagged area the actor checks whether
                                    // another chests record stands on this tile, at either of
                                    // its two positions. If so, it retreats instead of turning.
                                    if ((tileFlags[tileIdx] & 0xf) != 0 && (tileFlags[tileIdx + dir] & 0xf) == 0) {
                                        boolean occupied = false;
                                        // Walks the 9-int chests records from the last one down
                                        // to index 0 inclusive.
                                        for (int enemy = chests.length - 9; enemy != -9; enemy -= 9)
                                            if (actors[actor + 1] >> 8 == chests[enemy + 1] >> 8 && actors[actor + 2] >> 8 == chests[enemy + 2] >> 8 || actors[actor + 1] >> 8 == chests[enemy + 5] >> 8 && actors[actor + 2] >> 8 == chests[enemy + 6] >> 8) {
                                                occupied = true;
                                                break;
                                            }

                                        if (occupied) {
                                            actors[actor + 7] = 5;
                                            actors[actor + 8] = 0;
                                            if ((actors[actor + 0] & 0x2000) != 0) {
                                                nextStateToTrigger = 9;
                                                nextActionToTrigger = 1;
                                            } else {
                                                nextStateToTrigger = 1;
                                                nextActionToTrigger = -1;
                                            }
                                        } else {
                                            nextStateToTrigger = 2;
                                            nextActionToTrigger = 1;
                                        }
                                    }
                                }
                            } else {
                                if ((actors[actor + 4] & 255) == 4 && (tileFlags[tileIdx] & 4) != 0) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 5;
                                } else
                                if ((actors[actor + 4] & 255) == 5 && (tileFlags[tileIdx] & 8) != 0) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 4;
                                }
                                if ((actors[actor + 4] & 255) == 4 && frontAboveTile == 16 && (tileFlags[tileIdx] & 0xf) != 0 && (tileFlags[tileIdx + dir - cameraState[11]] & 0xf) == 0) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 5;
                                } else
                                if ((actors[actor + 4] & 255) == 5 && frontBelowTile == 16 && (tileFlags[tileIdx] & 0xf) != 0 && (tileFlags[tileIdx + dir + cameraState[11]] & 0xf) == 0) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 4;
                                }
                            }
                            if (turnFront && !mounted && (tileFlags[tileIdx] & 4) != 0 && (actors[actor + 0] & 4) == 0) {
                                if (frontBelowTile != 16) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 5;
                                } else {
                                    nextStateToTrigger = 5;
                                    nextActionToTrigger = -1;
                                }
                            } else
                            if (turnBehind && !mounted && (tileFlags[tileIdx] & 8) != 0 && (actors[actor + 0] & 4) == 0) {
                                if (frontAboveTile != 16) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 4;
                                } else {
                                    nextStateToTrigger = 4;
                                    nextActionToTrigger = -1;
                                }
                            }
                            if ((actors[actor + 0] & 0x80000) != 0) {
                                if ((actors[actor + 0] & 0x2000) == 0) {
                                    nextStateToTrigger = 8;
                                    nextActionToTrigger = 10;
                                } else
                                if (actors[actor + 8] > 8 + randomInt(6) && (actors[actor + 0] & 0x2000) != 0 && (actors[actor + 4] & 255) != 15) {
                                    nextStateToTrigger = 10;
                                    nextActionToTrigger = -1;
                                    if (!mounted && !onLadder && randomInt(32) > 8)
                                        nextActionToTrigger = 1;
                                    actors[actor + 8] = 0;
                                }
                                break;
                            }
                            int distance = actors[actor + 1] - actors[1];
                            if (distance < 0)
                                distance = -distance;
                            if (distance < tileSize * 6 << 3 && (actors[actor + 16] == 3 || actors[actor + 16] == 0)) {
                                nextStateToTrigger = 1;
                                nextActionToTrigger = -1;
                            } else
                            if (distance > tileSize * 6 << 3 && (actors[actor + 16] == 1 || actors[actor + 16] == 0)) {
                                nextStateToTrigger = 3;
                                nextActionToTrigger = -1;
                            } else
                            if (distance > (tileSize + 1) * 6 << 4) {
                                actors[actor + 7] = 5;
                                actors[actor + 8] = 0;
                                if ((actors[actor + 0] & 0x2000) != 0) {
                                    nextStateToTrigger = 9;
                                    nextActionToTrigger = 1;
                                } else {
                                    nextStateToTrigger = 1;
                                    nextActionToTrigger = -1;
                                }
                            }
                            break;

                        case 3:
                            actors[actor + 0] |= 0x100;
                            if (actors[actor + 16] == 0 || actors[actor + 16] == 1)
                                nextStateToTrigger = 3;
                            if (actors[actor + 8] > 30) {
                                actors[actor + 7] = 6;
                                actors[actor + 8] = 0;
                                nextStateToTrigger = 6;
                                actors[0] |= 0x2000000;
                                actors[10] = actors[actor + 1];
                                actors[11] = actors[actor + 2];
                            }
                            break;

                        case 5:
                            if ((actors[actor + 0] & 0x10000) != 0)
                                actors[actor + 0] &= -65537;
                            if ((actors[actor + 0] & 0x2000) != 0 && actors[actor + 16] != 9) {
                                nextStateToTrigger = 9;
                                nextActionToTrigger = 1;
                            }
                            if (actors[actor + 8] > 300 && (flags[0] & 512) == 0)
                                actors[actor + 0] &= -257;
                            if (actors[actor + 8] > 600 || (actors[actor + 1] >> 8 == (actors[actor + 10] >> 8 & 255) && actors[actor + 2] >> 8 == (actors[actor + 10] & 255) || actors[actor + 1] >> 8 == (actors[actor + 11] >> 8 & 255) && actors[actor + 2] >> 8 == (actors[actor + 11] & 255))) {
                                actors[actor + 7] = 0;
                                actors[actor + 8] = 0;
                                nextStateToTrigger = 0;
                            }
                            break;

                        case 6:
                            actors[actor + 0] |= 0x100;
                            if (actors[actor + 8] > 30) {
                                nextStateToTrigger = 1;
                                actors[actor + 7] = 5;
                                actors[actor + 8] = 0;
                            }
                            break;

                        case 7:
                            if (actors[actor + 3] == 1) {
                                if ((actors[actor + 0] & 0x2000) == 0)
                                    nextStateToTrigger = 8;
                                if (actors[actor + 8] > 10) {
                                    if (randomInt(16) == 0 && actors[actor + 16] == 0)
                                        nextStateToTrigger = 10;
                                    else
                                    if (randomInt(16) == 0 && actors[actor + 16] == 0)
                                        nextStateToTrigger = 2;
                                }
                            } else
                            if (actors[actor + 3] == 2)
                                nextStateToTrigger = 0;
                            if (actors[actor + 8] > 80) {
                                actors[actor + 0] &= -129;
                                actors[actor + 7] = 5;
                                actors[actor + 8] = 0;
                                if (actors[actor + 3] == 1)
                                    nextStateToTrigger = 9;
                                else
                                    nextStateToTrigger = 0;
                            }
                            break;
                    }
                    // reached one of the two waypoints while facing away from its stored direction
                    boolean onWaypoint = (actors[actor + 10] >> 31 & 1) != (actors[actor + 4] >> 8 & 1) && actors[actor + 1] >> 8 == (actors[actor + 10] >> 8 & 255) && actors[actor + 2] >> 8 == (actors[actor + 10] & 255) || (actors[actor + 11] >> 31 & 1) != (actors[actor + 4] >> 8 & 1) && actors[actor + 1] >> 8 == (actors[actor + 11] >> 8 & 255) && actors[actor + 2] >> 8 == (actors[actor + 11] & 255);
                    if ((actors[actor + 7] == 0 || actors[actor + 7] == 5) && onWaypoint && actors[actor + 9] != 0) {
                        nextStateToTrigger = 2;
                        nextActionToTrigger = 1;
                        skipDefaultMove = true;
                    }
                    if (wallAhead && actors[actor + 17] != 4 && actors[actor + 17] != 5) {
                        nextStateToTrigger = 2;
                        if (actors[actor + 16] == 3)
                            nextActionToTrigger = 3;
                        else
                            nextActionToTrigger = 1;
                    }
                }
                if (!skipDefaultMove) {
                    boolean leftLadder = (actors[actor + 0] & 2) != 0;
                    boolean climbing = (actors[actor + 0] & 4) != 0;
                    if (actors[actor + 7] == 0 && actors[actor + 9] == 1 || actors[actor + 7] == 5) {
                        if (facingRight) {
                            if (turnFront && leftLadder) {
                                nextStateToTrigger = 2;
                                nextActionToTrigger = 1;
                            }
                            if (turnBehind && !mounted && !climbing)
                                if (frontAboveTile != 16) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 4;
                                } else {
                                    nextStateToTrigger = 4;
                                }
                        } else
                        if (facingLeft) {
                            if (turnFront && !mounted && !climbing)
                                if (frontBelowTile != 16) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 5;
                                } else {
                                    nextStateToTrigger = 5;
                                }
                            if (turnBehind && leftLadder) {
                                nextStateToTrigger = 2;
                                nextActionToTrigger = 1;
                            }
                        }
                    } else
                    if (actors[actor + 7] == 0 && actors[actor + 9] == 2) {
                        if (facingRight) {
                            if (turnFront && !mounted && !climbing)
                                if (frontBelowTile != 16) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 5;
                                } else {
                                    nextStateToTrigger = 5;
                                }
                            if (turnBehind && leftLadder) {
                                nextStateToTrigger = 2;
                                nextActionToTrigger = 1;
                            }
                        } else
                        if (facingLeft) {
                            if (turnFront && leftLadder) {
                                nextStateToTrigger = 2;
                                nextActionToTrigger = 1;
                            }
                            if (turnBehind && !mounted && !climbing)
                                if (frontAboveTile != 16) {
                                    nextStateToTrigger = 2;
                                    nextActionToTrigger = 4;
                                } else {
                                    nextStateToTrigger = 4;
                                }
                        }
                    }
                    if (leftLadder)
                        actors[actor + 0] &= -3;
                    if (!onLadder && climbing)
                        actors[actor + 0] &= -5;
                }
                // animation group used for each action, per actor type
                int actionsTable[][] = {
                    {
                        -1
                    }, {
                        (actors[actor + 0] & 8192) != 0 ? 12 : 0, (actors[actor + 0] & 8192) != 0 ? 13 : 1, (actors[actor + 0] & 8192) != 0 ? 14 : 2, 3, 4,
                        5, -1, 10, 11, 18, 15
                    }, {
                        0, 1, 2, 3, 4, 5, 10, 0, -1, -1,
                        -1
                    }
                };
                boolean applyNewState = false;
                if (mounted && (nextStateToTrigger == 1 || nextStateToTrigger == 3)) {
                    if (ladderBehindFront)
                        nextStateToTrigger = 4;
                    else
                    if (ladderBehind)
                        nextStateToTrigger = 5;
                }
                if (nextStateToTrigger != -1 && actionsTable[type][nextStateToTrigger] != -1 && actors[actor + 16] != nextStateToTrigger) {
                    actors[actor + 4] = actors[actor + 4] & -256 | actionsTable[type][nextStateToTrigger];
                    applyNewState = true;
                    actors[actor + 16] = nextStateToTrigger;
                    actors[actor + 17] = nextActionToTrigger;
                }
                if (actors[actor + 16] == -1 && actors[actor + 17] != -1 && actionsTable[type][actors[actor + 17]] != -1) {
                    if (mounted && (actors[actor + 17] == 1 || actors[actor + 17] == 3))
                        if (ladderBehindFront)
                            actors[actor + 17] = 4;
                        else
                        if (ladderBehind)
                            actors[actor + 17] = 5;
                    actors[actor + 4] = actors[actor + 4] & -256 | actionsTable[type][actors[actor + 17]];
                    applyNewState = true;
                    actors[actor + 16] = actors[actor + 17];
                    actors[actor + 17] = -1;
                }
                if (applyNewState) {
                    actors[actor + 5] = 0;
                    if (actors[actor + 3] == 1) {
                        if ((actors[actor + 4] & 255) == 10)
                            actors[actor + 0] |= 2048;
                    } else
                    if (actors[actor + 3] == 2 && (actors[actor + 4] & 255) == 10)
                        actors[actor + 0] |= 0x40000;
                    if (actors[actor + 16] == 4 && !mounted) {
                        actors[actor + 0] |= 1;
                        actors[actor + 1] = (actors[actor + 1] & ~255) + (((actors[actor + 4] >> 8) & 1) * 240);
                    }
                    if (actors[actor + 16] == 5 && !mounted) {
                        actors[actor + 0] |= 1;
                        actors[actor + 1] = (actors[actor + 1] & ~255) + ((1 - ((actors[actor + 4] >> 8) & 1)) * 240);
                    }
                }
                if ((actors[actor + 4] & 255) == 1 && (tileTypes[tileIdx] == 18 || tileTypes[tileIdx] == 20 || tileTypes[tileIdx] == 17 || tileTypes[tileIdx] == 19))
                    actors[actor + 2] = (actors[actor + 2] & ~255) + 224;
                int floorY = actors[actor + 2];
                if (tileTypes[tileIdx] <= 15)
                    floorY = (actors[actor + 2] & ~255) + ((14 - tileTypes[tileIdx]) << 4);
                else
                if ((actors[actor + 4] & 255) == 1 && (tileTypes[tileIdx] == 18 || tileTypes[tileIdx] == 20))
                    floorY = (actors[actor + 2] & ~255) + 224;
                if (tileTypes[tileIdx] <= 15 || tileTypes[tileIdx] == 18 || tileTypes[tileIdx] == 20)
                    actors[actor + 2] = floorY;
            }
        }

    }

	public static final String formatTime(int elapsedSeconds) {
		int displayHours = elapsedSeconds / 60;
		int displayMinutes = elapsedSeconds - displayHours * 60;
		return twoDigits(displayHours) + ':' + twoDigits(displayMinutes);
	}

	public static final String twoDigits(int value) {
		return value < 10 ? (value < 0 ? "00" : "0" + value) : ("" + value);
	}

	// Steps the low byte of the value 16 units towards its high-byte target, chosen by terrain type.
	public void updateLight(int index) {
		int targetValue = actors[index + 14];
		if (index == 0 && (actors[0] & 2048) != 0) {
			targetValue = cameraState[28];
		}

		int tileIndex = actors[index + 1] >> 8;
		tileIndex += cameraState[11] * (actors[index + 2] >> 8);
		int terrainType = tileTypes[tileIndex - cameraState[11]] & 255;
		if (index == 0 && (actors[0] & 2048) != 0) {
			terrainType = tileTypes[(cameraState[14] >> 8) + cameraState[11] * (cameraState[15] >> 8)] & 255;
		}

		if ((actors[0] & 134217728) != 0) {
			targetValue &= 255;
		} else if (terrainType == 0) {
			targetValue &= 255;
		} else if (terrainType == 240) {
			targetValue &= 255;
			targetValue |= 49152;
		} else if (terrainType == 241) {
			targetValue &= 255;
			targetValue |= 32768;
		} else if (terrainType == 242) {
			targetValue &= 255;
			targetValue |= 20480;
		}

		if ((targetValue & 255) < (targetValue >> 8 & 255)) {
			targetValue = targetValue & 65280 | targetValue + 16 & 255;
		} else if ((targetValue & 255) > (targetValue >> 8 & 255)) {
			targetValue = targetValue & 65280 | targetValue - 16 & 255;
		}

		if (index == 0 && (actors[0] & 2048) != 0) {
			cameraState[28] = targetValue;
		} else {
			actors[index + 14] = targetValue;
		}

	}

	// Integer square root by Newton's method.
	static int isqrt(int n) {
		int oldGuess;
		int guess = n;
		if (n > 0) {
			do {
				oldGuess = guess;
				guess += n / guess;
				guess >>= 1;
			} while (guess < oldGuess && guess > 0);
			guess = oldGuess;
		}
		return guess;
	}

	static int randomInt(int maxExclusive) {
		return (random.nextInt() & 16777215) % maxExclusive;
	}

	public void paint(Graphics g) {
		midlet.paint(g);
	}

	public boolean hitActor(int index, int amount) {
		boolean sameOrientation = (actors[4] & 256) == (actors[index + 4] & 256);
		boolean defeated = false;
		if (sameOrientation && (actors[index + 3] == 2 || actors[index + 3] == 1 && randomInt(64) < 44)) {
			amount <<= 2;
		}

		if ((actors[index + 0] & 64) != 0) {
			return false;
		} else {
			int remaining = (actors[index + 15] >> 16) - amount;
			if (remaining <= 0) {
				if (actors[index + 3] == 1 && (actors[index + 0] & 8192) != 0) {
					actors[index + 4] &= -256;
					actors[index + 4] |= 17;
				} else {
					actors[index + 4] &= -256;
					actors[index + 4] |= 9;
				}

				remaining = 0;
				actors[index + 0] |= 64;
				defeated = true;
			} else {
				if (actors[index + 3] == 1 && (actors[index + 0] & 8192) != 0) {
					actors[index + 4] &= -256;
					actors[index + 4] |= 16;
				} else {
					actors[index + 4] &= -256;
					actors[index + 4] |= 8;
				}

				actors[index + 0] &= -65537;
				actors[index + 0] |= 256;
				if (actors[index + 3] == 2) {
					actors[index + 0] |= 131072;
				} else {
					actors[index + 7] = 2;
					if (sameOrientation) {
						actors[index + 16] = -1;
						actors[index + 17] = 2;
					} else {
						actors[index + 16] = 0;
					}
				}
			}

			actors[index + 15] = (remaining << 16) + (actors[index + 15] & 65535);
			actors[index + 5] = 0;
			return defeated;
		}
	}

	public void processKeys() {
		for (int loop = 0; loop < 19; ++loop) {
			if (keyPressedFlags[loop]) {
				keyPressedFlags[loop] = false;
				ThiefMIDlet.keyPressed[loop] = true;
			} else if (keyReleasedFlags[loop]) {
				ThiefMIDlet.keyPressed[loop] = false;
			}
		}

		repaint();
	}

	public void clearInput() {
		for (int loop = 0; loop < 19; ++loop) {
			keyPressedFlags[loop] = false;
			this.keyReleasedFlags[loop] = false;
			ThiefMIDlet.keyPressed[loop] = false;
		}

		leftPressed = false;
		rightPressed = false;
		upPressed = false;
		downPressed = false;
		rollPressed = false;
		firePressed = false;
		keysReleased = true;
	}

	void handleKey(int keyCode, boolean pressed) {
		int action = -1;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			action = keyCode - KEY_NUM0;
		} else if (keyCode == KEY_STAR) {
			action = 11;
		} else if (keyCode == KEY_POUND) {
			action = 10;
		} else if (keyCode == -7) {
			action = 18;
		} else if (keyCode == -6) {
			action = 17;
		} else {
			try {
				keyCode = getGameAction(keyCode);
			} catch (Exception ignored) {
			}

			if (keyCode == UP) {
				action = 12;
			} else if (keyCode == LEFT) {
				action = 14;
			} else if (keyCode == RIGHT) {
				action = 15;
			} else if (keyCode == DOWN) {
				action = 13;
			} else if (keyCode == FIRE) {
				action = 16;
			}
		}

		if (action != -1) {
			// keyReleasedFlags holds the inverse of pressed, so it is true after a release.
			this.keyReleasedFlags[action] = !pressed;
			if (pressed) {
				this.keyPressedFlags[action] = true;
			}

			if (this.keyReleasedFlags[action]) {
				midlet.keyHistoryPos = (midlet.keyHistoryPos + 1) % midlet.keyHistory.length;
				midlet.keyHistory[midlet.keyHistoryPos] = action;
			}
		}

	}

	protected void keyPressed(int keyCode) {
		this.handleKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		this.handleKey(keyCode, false);
	}
}
