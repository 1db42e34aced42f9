import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Thief extends FullCanvas {
	static Random random = new Random();
	static ThiefMIDlet midlet;
	static int cameraState[] = new int[29];
	static boolean leftHeld, rightHeld, downHeld, dirty, upHeld, upHeld2,
			downHeld2, dirty2, jumpHeld, altHeld, cancelHeld;
	static MenuItem activeMessage;
	static MenuItem[] menuItems;
	static Image images[];
	static byte sprData[][][];
	static short palettesCount[][];
	static short rleDecT1[] = new short[1936];
	static Image images2[][];
	static byte layer1Bytes[][];
	static byte palettes[][];
	static int layerOffsets[];
	static int offsetsC[];
	static int offsetsA[];
	static int offsetsB[];
	static byte tmpZone2[][];
	static byte playerSprites[][];
	static int inventory[];
	static byte animState2;
	static byte animFrames[][];
	static byte controlImages[][];
	static byte tmpZone[][];
	static byte defaultFrames[] = { 9, 14, 9, 15, 9, 15 };
	static byte barSize[] = { 30, 4 };
	static byte rawTables[][];
	static byte fakeTiles[][];
	static byte spriteSize[] = { 26, 14 };
	static byte flashDelays[];
	static byte frameLists[][] = { new byte[0],
			{ 41, 40, 51, 56, 52, 57, 53, 58, 54, 59, 60, 67, 61, 68, 62, 69, 63, 70, 64, 71 },
			new byte[0] };
	static byte countersA[][];
	static byte extraFrames[];
	static byte offsetPairs[] = { 18, 14, 19, 12, 21, 8, 21, 0, 21, 0, 21, 0, 21, 0, 21, 0 };
	static byte sizePairs[] = { 14, 12, 14, 22, 14, 22 };
	static int cellFlags[];
	static byte tileTypes[];
	static Image[] sprites;
	static int tileSize = 16;
	static byte layersArray[][][] = new byte[4][][];
	static byte tmpPlayerBytes[][] = new byte[4][];
	static int flags[];
	static int cellBounds[];
	static int staticData[];
	static int actors[];
	static int zones[][];
	static int doorData[];
	static int armorStats[];
	static int enemyData[];
	static int skillFlags[];
	static int exitData[];
	static int dataTables[][];
	static byte animFrames2[];
	static byte altCode[];
	static byte code[];
	static int stageValues[];
	static int pointsX[] = new int[16];
	static int pointsY[] = new int[16];
	static int scratch[] = new int[12];
	static byte subState;
	static int frameCounter;
	static byte itemList[];
	static byte inventoryLimits[] = { 2, 30, 2, 20, 2, 40, 2, 100, 1, 60, 1,
			70, -1, -1 };
	static byte pattern[] = { 2, 1, 6, 3, 0, 2, 4, 4, 1, 0, 5, 5, 5, 4, 0, 6, 3, 5, 1, 1, 4, 3, 2, 2, 6, 6,
			3, 0 };
	static int stats[];
	static byte crapp[];
	int mapWidth, imageHeight;
	int scrollX, scrollY;
	byte cellFlags2[];
	static int vX, vY;
	static byte costs[];
	static int tmpImgWidth, tmpImgHeight;
	static int bonusLevel;
	static int codePos;
	static byte currentCode[];
	public boolean keyDown[], keyPressedFlags[];

	public Thief(ThiefMIDlet midlet) {
		this.midlet = midlet;
		keyDown = new boolean[19];
		keyPressedFlags = new boolean[19];

		stats=new int[13];
		costs=new byte[15];
	}

	public void loadLayer(int tmp) {
		int i, k, l;
		int pos = layerOffsets[tmp];

		if (pos == -1)
			return;
		byte resData[] = ThiefMIDlet.resourceData;

		short frameCount = (short) (((resData[pos++] & 0xff) << 8) + (resData[pos++] & 0xff));
		int width = resData[pos++] & 0xff;
		int height = resData[pos++] & 0xff;

		// Each frame keeps four header bytes after the two size bytes, so frame i starts at 2 +
		// 4i. The third byte is read back into l below.
		layer1Bytes[tmp] = new byte[2 + (frameCount << 2)];
		layer1Bytes[tmp][0] = (byte) width;
		layer1Bytes[tmp][1] = (byte) height;

		for (i = 0; i < frameCount; i++) {
			layer1Bytes[tmp][2 + (i << 2)] = resData[pos++];
			layer1Bytes[tmp][2 + (i << 2) + 1] = resData[pos++];
			layer1Bytes[tmp][2 + (i << 2) + 2] = resData[pos++];
			layer1Bytes[tmp][2 + (i << 2) + 3] = resData[pos++];
		}
		// add a palette
		k = resData[pos++] & 0xff;
		palettes[tmp] = new byte[k * 3];
		for (i = 0; i < k * 3; i++)
			palettes[tmp][i] = (byte) (resData[pos++] & 0xff);

		sprData[tmp] = new byte[frameCount][];
		palettesCount[tmp] = new short[k];
		// 4 bits per channel, every colour but the first one opaque
		for (i = 0; i < k; i++) {
			// A colour like 0x80, 0x40, 0x20 keeps only the high nibbles and becomes 0xF842
			// (0x0842 for index 0).
			palettesCount[tmp][i] = (short) ((i != 0 ? 0xf000 : 0)
					+ ((palettes[tmp][i * 3] >> 4 & 0xf) << 8)
					+ ((palettes[tmp][i * 3 + 1] >> 4 & 0xf) << 4) + (palettes[tmp][i * 3 + 2] >> 4 & 0xf));
		}

		for (i = 0; i < frameCount; i++) {
			l = layer1Bytes[tmp][2 + (i << 2) + 2] & 0xff;
			k = ((resData[pos++] & 0xff) << 24) + ((resData[pos++] & 0xff) << 16)
					+ ((resData[pos++] & 0xff) << 8) + (resData[pos++] & 0xff);
			if (k != 0) {
				sprData[tmp][i] = new byte[k];
				System.arraycopy(resData, pos, sprData[tmp][i], 0, k);
				pos += k;
			}
			// Progress is only reported for the first eight layers, about five times each.
			// frameCount must be at least 5 here, or frameCount / 5 is zero and the modulo throws.
			if (tmp < 8 && (i % (frameCount / 5) == 0))
				midlet.updateProgress(3 + tmp * 5 + 5 * i / frameCount);
		}
	}

	public void loadResources() {
		rawTables = new byte[4][];
		rawTables[0] = midlet.readBytes(141134, 752);
		rawTables[1] = midlet.readBytes(141886, 568);
		rawTables[2] = midlet.readBytes(143111, 224);
		controlImages = midlet.readChunks(142454, 330);
		fakeTiles = midlet.readChunks(142784, 223);
		countersA = midlet.readChunks(143007, 104);
		tmpZone = midlet.readChunks(143965, 196);
		tmpZone2 = midlet.readChunks(143335, 133);
		crapp = midlet.readBytes(143468, 36);
		playerSprites = midlet.readChunks(143504, 94);
		inventory = midlet.readInts(143598, 52);
		animFrames = midlet.readChunks(143650, 92);
		animFrames2 = midlet.readBytes(143954, 11);
		flashDelays = midlet.readBytes(143742, 142);
		extraFrames = midlet.readBytes(143884, 70);
		offsetsC = midlet.readInts(144245, 400);
		layerOffsets = midlet.readInts(144193, 52);
		offsetsA = midlet.readInts(144709, 56);
		offsetsB = midlet.readInts(144645, 64);

		layersArray[0] = controlImages;
		layersArray[1] = fakeTiles;
		layersArray[2] = countersA;
		layersArray[3] = tmpZone;
		tmpPlayerBytes[0] = defaultFrames;
		tmpPlayerBytes[1] = flashDelays;
		tmpPlayerBytes[2] = extraFrames;

		System.gc();

		images2 = new Image[14][];
		layer1Bytes = new byte[13][];
		palettes = new byte[13][];
		sprData = new byte[13][][];
		palettesCount = new short[13][];

		for (int tmp = 0; tmp < layerOffsets.length; tmp++) {
			loadLayer(tmp);
		}

		images2[0] = new Image[50];
		for (int i = 0; i < 50; i++) {
			int imgSize = offsetsC[i << 1];
			if (imgSize != -1) {
				images2[0][i] = midlet.loadImage(offsetsC[i << 1], offsetsC[(i << 1) + 1]);
				if ((i & 0xf) == 1)
					midlet.updateProgress(40 + 15 * i / 50);
			}
		}

		// copy these into mutable images
		int indices[] = { 35, 36, 40 };
		for (int i = 0; i < indices.length; i++)
			if (images2[0][indices[i]] != null) {
				Image img = Image.createImage(images2[0][indices[i]].getWidth(),
						images2[0][indices[i]].getHeight());
				img.getGraphics().drawImage(images2[0][indices[i]], 0, 0,
						Graphics.TOP | Graphics.LEFT);
				images2[0][indices[i]] = img;
			}
		for (int i = 2; i < 8; i++) {
			// Tiles 2 to 7 share one pixel block and differ only by palette; the palettes are
			// released afterwards.
			byte[] png = ThiefMIDlet.buildPng(96, 16, 4, ThiefMIDlet.resourceData, 59071,
					348, tmpZone2[i - 2], true, true);
			images2[0][i] = midlet.decodeImage(png, 0, png.length);
		}
		tmpZone2 = null;

		for (int i = 21; i < 24; i++) {
			byte[] png = ThiefMIDlet.buildPng(26, 14, 4, ThiefMIDlet.resourceData, 60332, 136,
					playerSprites[i - 21], true, true);
			images2[0][i] = midlet.decodeImage(png, 0, png.length);
		}
		playerSprites = null;

		images = new Image[4];
		images[0] = images2[0][26];
		images[1] = images2[0][27];
		images[2] = images2[0][28];
		images[3] = images2[0][29];
		System.gc();
	}

	public void releaseResources() {
		cellFlags = null;
		tileTypes = null;
		cellFlags2 = null;
		dataTables = null;
		altCode = null;
		code = null;
		staticData = null;
		doorData = null;
		armorStats = null;
		zones = null;
		enemyData = null;
		cellBounds = null;
		skillFlags = null;
		exitData = null;
		currentCode = null;
		for (int i = 0; i < ThiefMIDlet.multiUseImgs.length; i++)
			ThiefMIDlet.multiUseImgs[i] = null;
		activeMessage = null;
		stageValues = null;

		System.gc();
	}

	public void loadStage(int id) {
		String filename;
		int[] offsets;
		int pos;
		// Odd ids read from /r1 with offsetsA. Even ids use offsetsB and /c1 for id >> 1 below 4,
		// else /c2. Both tables are indexed by id >> 1, and each entry holds two skip counts.
		if ((id & 1) == 1) {
			filename = "/r1";
			offsets = offsetsA;
		} else {
			filename = "/c" + (((id >> 1) < 4) ? "1" : "2");
			offsets = offsetsB;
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

		sprites = null;
		menuItems = null;
		flags = null;
		actors = null;

		// Old stage arrays are dropped before the new stage is read, so both are never held at
		// once.
		releaseResources();
		midlet.updateProgress(2);
		try {
			// The stored length includes its own four bytes, so only the rest is read into the
			// script buffer.
			currentCode = new byte[readStreamInt(inS) - 4];
			codePos = 0;
			midlet.readFully(inS, currentCode);
			// The second skip count moves past data between the script and the map planes.
			inS.skip((offsets[pos * 2 + 1]));
		} catch (Exception e) {
		}

		// The header is read before any map data: flags[1] and flags[2] give the map width and
		// height, so every cell-sized array below depends on this order.
		flags = new int[0x12];
		for (int i = 0; i < 0x12; i++)
			flags[i] = readInt();
		midlet.updateProgress(3);
		cameraState[11] = flags[1];
		cameraState[12] = flags[2];
		int cellCount = cameraState[11] * cameraState[12];

		int size = cellCount << 2;
		byte[] zzz = new byte[size];
		cellFlags = new int[cellCount];

		try {
			midlet.readFully(inS, zzz);
		} catch (Exception e) {
		}
		// stored as four planes, one per byte of each value
		for (int i = 0; i < cellCount; i++)
			cellFlags[i] = ((zzz[i] & 0xff) << 24) + ((zzz[cellCount + i] & 0xff) << 16)
					+ ((zzz[(cellCount << 1) + i] & 0xff) << 8)
					+ ((zzz[(cellCount << 1) + cellCount + i] & 0xff));
		midlet.updateProgress(4);

		// one bit per tile image: whether it gets decoded
		byte[] zzz2 = new byte[32];
		try {
			midlet.readFully(inS, zzz2);
		} catch (Exception e) {
		}

		tileTypes = new byte[cameraState[11] * cameraState[12]];
		try {
			midlet.readFully(inS, tileTypes);
		} catch (Exception e) {
		}
		midlet.updateProgress(5);

		// Only the offsetsB stages carry the extra two-byte-per-cell block, and only they close
		// the stream here.
		if (offsets == offsetsB) {
			try {
				mapWidth = inS.read();
				imageHeight = inS.read();
				cellFlags2 = new byte[mapWidth * imageHeight * 2];
				midlet.readFully(inS, cellFlags2);
				inS.close();
			} catch (Exception e) {
			}
		}
		midlet.updateProgress(6);
		int i2 = 0;

		byte[] xxx = new byte[36613];

		try {
			InputStream dIS = this.getClass().getResourceAsStream("/t1");
			midlet.readFully(dIS, xxx);
			dIS.close();
		} catch (Exception iOE) {
		}

		i2++;
		// The tile image count is a big-endian short at the start of the tile file; the per-image
		// records follow from offset 2.
		int totalTileImages = (xxx[0] & 0xff) << 8;
		i2++;
		totalTileImages += (xxx[1] & 0xff);
		if (sprites == null) {
			sprites = new Image[totalTileImages];
		}

		midlet.updateProgress(7);
		// type 0: no image, type 1: solid colour, else palette size plus packed pixels
		for (int tmp = 0; tmp < sprites.length; tmp++) {
			byte imgType=xxx[i2++];
			if (imgType != 0) {
				if (imgType == 1) {
					// Tiles 243 and 250 get no solid-colour image, but their three colour bytes
					// must still be skipped.
					if (tmp != 250 && tmp != 243) {
						sprites[tmp] = midlet.createBlankImage(tileSize, tileSize);
						Graphics g = sprites[tmp].getGraphics();
						g.setColor((0xff << 24) + ((xxx[i2++] & 0xff) << 16)
								+ ((xxx[i2++] & 0xff) << 8) + (xxx[i2++] & 0xff));
						g.fillRect(0, 0, tileSize, tileSize);
					} else {
						i2 += 3;
					}
				} else {
					// Bit 7 of each byte covers the lowest-numbered tile, so tile 9 tests bit 6 of
					// byte 1. A tile whose bit is clear is skipped, but its palette and pixels are
					// still stepped over so later records stay aligned.
					boolean repeat = (zzz2[tmp >> 3] & 1 << (7 - (tmp % 8))) != 0;
					byte[] pal = null;
					int palSize = (imgType & 0x7f) * 3;
					if (repeat) {
						pal = new byte[palSize];
						System.arraycopy(xxx, i2, pal, 0, palSize);
					}
					i2 += palSize;
					// Fewer than 16 colours packs two pixels per byte, so a 16-pixel tile takes 8
					// * 16 = 128 bytes; otherwise one byte per pixel, 256 bytes.
					int imgSize = (imgType & 0x7f) < 16 ? (tileSize >> 1) * tileSize : tileSize
							* tileSize;
					if (repeat) {
						byte[] image = ThiefMIDlet.buildPng(tileSize, tileSize, (imgType & 0x7f) < 16 ? 4
								: 8, xxx, i2, imgSize, pal, (imgType & 0x80) == 0x80, false);

						sprites[tmp] = midlet.decodeImage(image, 0, image.length);
						// When bit 7 of the type is clear, the decoded tile is redrawn into a
						// mutable image, so later code can draw onto it.
						if ((imgType & 0x80) != 0x80) {
							Image img = Image.createImage(tileSize, tileSize);
							img.getGraphics().drawImage(sprites[tmp], 0, 0, Graphics.TOP | Graphics.LEFT);
							sprites[tmp] = img;
						}
					}
					i2 += imgSize;
				}
			}

			if ((tmp & 3) == 1)
				midlet.updateProgress(7 + 93 * (tmp + 1) / sprites.length);
		}
	}

	public int readStreamInt(InputStream iS) throws IOException {
		return ((iS.read() & 0xff) << 24) + ((iS.read() & 0xff) << 16)
				+ ((iS.read() & 0xff) << 8) + (iS.read() & 0xff);
	}

	public int readByte() {
		return currentCode[codePos++] & 0xff;
	}

	public int readUnsignedShort() {
		return ((currentCode[codePos++] & 0xff) << 8) + (currentCode[codePos++] & 0xff);
	}

	public int readShort() {
		int vr = readUnsignedShort();
		// Values above 49151 (0xBFFF) count as negative, so 0xC000 reads as -16384. The range
		// 0x8000 to 0xBFFF stays positive.
		if (vr > 49151)
			vr -= 65536;
		return vr;
	}

	public int readInt() {
		return ((currentCode[codePos++] & 0xff) << 24)
				+ ((currentCode[codePos++] & 0xff) << 16)
				+ ((currentCode[codePos++] & 0xff) << 8) + (currentCode[codePos++] & 0xff);
	}

	public void writeInt(int pos, int v) {
		currentCode[pos++] = (byte) ((v >> 24) & 0xff);
		currentCode[pos++] = (byte) ((v >> 16) & 0xff);
		currentCode[pos++] = (byte) ((v >> 8) & 0xff);
		currentCode[pos++] = (byte) (v & 0xff);
	}

	public void parseStageData() {
		for (int i = 0; i < 9; i++) {
			int newVal = readByte();
			// Each cost can only rise across stages, never fall. costs[8] is then always forced to
			// -1.
			if (costs[i] < newVal)
				costs[i] = (byte) newVal;
		}
		costs[8] = -1;

		int count = readByte();
		skillFlags = new int[count * 2];
		for (int i = 0; i < count * 2; i += 2) {
			skillFlags[i + 0] = readInt();
			skillFlags[i + 1] = readUnsignedShort();
		}
		count = readByte();
		exitData = new int[count * 5];
		for (int i = 0; i < count * 5; i += 5) {
			exitData[i + 1] = readUnsignedShort();
			exitData[i + 2] = readUnsignedShort();
			exitData[i + 3] = readUnsignedShort();
			exitData[i + 4] = readByte();
		}
		count = readByte();
		cellBounds = new int[count * 3];
		for (int i = 0; i < count * 3; i += 3) {
			cellBounds[i + 0] = readInt();
			cellBounds[i + 1] = readInt();
			// The third field caches the low 16 bits of the second.
			cellBounds[i + 2] = (cellBounds[i + 1] & 0xffff);
		}
		count = readByte();
		actors = new int[count * 18];
		// Each actor is 18 ints read in one run, then fixed up in a second pass.
		for (int i = 0; i < count * 18; i += 1) {
			actors[i] = readInt();
		}
		for (int i = 0; i < count * 18; i += 18) {
			// Type 2 actors get bit 17 set. Type selects the frame table through layersArray, so
			// it must be 0 to 3.
			if (actors[i + 3] == 2) {
				actors[i + 0] |= 1 << 17;
			}
			int steps = actors[i + 5];
			// A step count of 255 asks frameC for the frame. Any other count advances the start
			// frame that many times with stepFrame.
			if (steps == 255) {
				actors[i + 5] = frameC(layersArray[actors[i + 3]], actors[i + 4] & 0xff);
			} else {
				for (; steps > 0; steps--) {
					actors[i + 5] = stepFrame(layersArray[actors[i + 3]], actors[i + 4] & 0xff, actors[i + 5]);
				}
			}
		}

		count = readByte();
		zones = new int[count][];
		for (int i = 0; i < count; i++) {
			int state = readInt();
			int x = readUnsignedShort();
			int y = readUnsignedShort();
			int frameData = readInt();
			// The four bytes of frameData are counts that add up to the number of coordinate pairs
			// in this zone. For example, 0x01020300 gives 1 + 2 + 3 + 0 = 6 pairs, so the zone
			// holds 4 + 12 ints.
			int len = (frameData >> 24 & 0xff)
					+ (frameData >> 16 & 0xff)
					+ (frameData >> 8 & 0xff)
					+ (frameData & 0xff);
			zones[i] = new int[4 + (len << 1)];
			zones[i][0] = state;
			zones[i][1] = x;
			zones[i][2] = y;
			zones[i][3] = frameData;

			for (int j = 0; j < len << 1; j += 2) {
				int frameA = readUnsignedShort();
				int frameB = readUnsignedShort();
				zones[i][4 + j] = frameA;
				zones[i][4 + j + 1] = frameB;
			}
			// Needs tileTypes and cameraState[11] already loaded by loadStage.
			applyShadows(i);
		}
		count = readByte();
		doorData = new int[count * 4];
		for (int i = 0; i < count * 4; i += 4) {
			doorData[i + 3] = readInt();
			doorData[i + 1] = readUnsignedShort();
			doorData[i + 2] = readUnsignedShort();
			doorData[i + 0] = readByte();
		}
		count = readByte();
		armorStats = new int[count * 5];
		for (int i = 0; i < count * 5; i += 5) {
			armorStats[i + 1] = readUnsignedShort();
			armorStats[i + 2] = readUnsignedShort();
			armorStats[i + 3] = readInt();
			armorStats[i + 0] = readInt();
			armorStats[i + 4] = readInt();
		}
		count = readByte();
		enemyData = new int[count * 9];
		for (int i = 0; i < count * 9; i += 9) {
			enemyData[i + 1] = readUnsignedShort();
			enemyData[i + 2] = readUnsignedShort();
			enemyData[i + 5] = readUnsignedShort();
			enemyData[i + 6] = readUnsignedShort();
			enemyData[i + 3] = readInt();
			enemyData[i + 0] = readInt();
			enemyData[i + 4] = readInt();
			enemyData[i + 7] = readUnsignedShort();
			enemyData[i + 8] = readByte();
		}
		count = readByte();
		staticData = new int[count * 7];
		for (int i = 0; i < count * 7; i++) {
			staticData[i] = readInt();
		}
		// Both script blocks sit right after the tables, each with a leading int length.
		int len = readInt();
		altCode = new byte[len];
		System.arraycopy(currentCode, codePos, altCode, 0, len);
		codePos += len;
		int len2 = readInt();
		code = new byte[len2];
		System.arraycopy(currentCode, codePos, code, 0, len2);
		// Slot 5 holds null, and the order here is the index every table lookup uses.
		dataTables = new int[][] { flags, staticData, actors, doorData, armorStats, null, enemyData,
				cellBounds, skillFlags, exitData, stats };

		// Writes into the first actor, so the stage must define at least one actor.
		actors[15] = ((bonusLevel << 4) | 0xf);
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
		animState2=0;
		if ((ThiefMIDlet.settings & (0x10)) == 0)
			flags[0] |= 0x10;

		// Clears the sign bit of the saved value.
		ThiefMIDlet.tmpDataIdx &= 0x7fffffff;

		if ((ThiefMIDlet.tmpDataIdx & (0x8)) != 0)
			flags[0] |= 512;

		if (ThiefMIDlet.stage == 2 && (ThiefMIDlet.tmpDataIdx & 7) == 7)
			skillFlags[2] |= 2;

		itemList = new byte[inventoryLimits.length];
		System.arraycopy(inventoryLimits, 0, itemList, 0, inventoryLimits.length);
		if (ThiefMIDlet.stage < 7)
			itemList[10] = 0;
		// The script buffer is dropped once parsing ends, so readByte and the other readers fail
		// after this point.
		currentCode = null;
		resetState2();
		midlet.consumeKeys();
	}

	public void applyShadows(int id) {
		int frameData = zones[id][3];
		int len = (frameData >> 24 & 0xff)
				+ (frameData >> 16 & 0xff)
				+ (frameData >> 8 & 0xff)
				+ (frameData & 0xff);
		int i2, x, y, tempPos;
		boolean shadow;
		i2 = cameraState[11];
		shadow = (zones[id][0] & 1) != 0;
		// The loop index i steps by 2 but is compared directly against the byte counts, so the
		// ranges are measured in ints, not in pairs.
		for (int i = 0; i < len << 1; i += 2) {
			// The stored coordinates are fixed point with 8 fraction bits, so 0x0305 is tile 3.
			// The cell index is x + width * y.
			x = zones[id][4 + i] >> 8;
			y = zones[id][4 + i + 1] >> 8;
			tempPos = x + i2 * y;

			// Bit 0 of the zone state picks shadow marks, -16, -15 or -14, by which count range
			// the entry falls in. Without the bit, the cells are reset to 0.
			if (shadow) {
				if (i < (frameData >> 24 & 0xff)) {
					tileTypes[tempPos] = -16;
				} else if (i < (frameData >> 24 & 0xff) + (frameData >> 16 & 0xff)) {
					tileTypes[tempPos] = -15;
				} else if (i < (frameData >> 24 & 0xff) + (frameData >> 16 & 0xff)
						+ (frameData >> 8 & 0xff)) {
					tileTypes[tempPos] = -14;
				} else {
					tileTypes[tempPos] = -14;
				}
			} else {
				tileTypes[tempPos] = 0;
			}
		}
	}
}
