/*
 * Checks ThiefMIDlet's helpers against the loaded resources. Built PNGs are checked byte by byte
 * and through ImageIO. The tests also cover placeholder and key-code expansion, the six-key cheat
 * history, chunk reading from resourceData and text loading. Bodies that touch game state run on
 * the game's thread through Game.call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.junit.Test;

import static org.junit.Assert.*;

/** ThiefMIDlet's resource, text and key helpers on the running game. */
public class ResourceRulesTest {

	/** Checks every chunk's CRC and the zlib stream's Adler-32; returns the inflated image data. */
	static byte[] checkChunks(byte[] png) throws Exception {
		// Skips the 8-byte signature. Each chunk is a length, then type and data (length + 4
		// bytes, which is what the CRC covers), then the CRC.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(png, 8, png.length - 8));
		byte[] zlib = new byte[0];
		String type;
		do {
			byte[] chunk = new byte[in.readInt() + 4];
			in.readFully(chunk);
			type = new String(chunk, 0, 4, "ISO-8859-1");
			CRC32 crc = new CRC32();
			crc.update(chunk);
			assertEquals(type + " CRC", (int) crc.getValue(), in.readInt());
			if (type.equals("IDAT")) {
				zlib = Arrays.copyOf(zlib, zlib.length + chunk.length - 4);
				// Drops the 4 type bytes so that several IDAT chunks join into one zlib stream.
				System.arraycopy(chunk, 4, zlib, zlib.length - chunk.length + 4, chunk.length - 4);
			}
		} while (!type.equals("IEND"));
		Inflater inf = new Inflater();
		inf.setInput(zlib);
		byte[] raw = new byte[65536];
		raw = Arrays.copyOf(raw, inf.inflate(raw));
		assertTrue("zlib stream complete", inf.finished());
		Adler32 adler = new Adler32();
		adler.update(raw);
		// A zlib stream ends with the big-endian Adler-32 of the inflated data.
		int stored = (zlib[zlib.length - 4] & 255) << 24 | (zlib[zlib.length - 3] & 255) << 16
			| (zlib[zlib.length - 2] & 255) << 8 | zlib[zlib.length - 1] & 255;
		assertEquals("Adler-32", (int) adler.getValue(), stored);
		return raw;
	}

	@Test
	public void buildPngOfPackedRowsAndOfRawIdatDecodes() throws Exception {
		// Two rows of 3 pixels at 4 bits, 2 bytes per row: 0x01 0x20 holds indices 0, 1, 2 and
		// 0x12 0x00 holds 1, 2, 0.
		byte[] rows = {0x01, 0x20, 0x12, 0x00, 0x21, 0x10};
		byte[] palette = {0, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255};
		byte[] png = ThiefMIDlet.buildPng(3, 2, 4, rows, 0, 6, palette, true, false);
		// Each inflated row starts with filter byte 0 before its 2 packed bytes.
		assertArrayEquals(new byte[] {0, 0x01, 0x20, 0, 0x12, 0x00}, Arrays.copyOf(checkChunks(png), 6));
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(3, img.getWidth());
		assertEquals(2, img.getHeight());
		int[] argb = img.getRGB(0, 0, 3, 2, null, 0, 3);
		// Index 1 is red (255, 0, 0) and index 2 is blue (0, 0, 255). Index 0 reads as fully
		// transparent, so row 0 gives transparent, red, blue.
		assertArrayEquals(new int[] {0, 0xffff0000, 0xff0000ff, 0xffff0000, 0xff0000ff, 0}, argb);

		Game.reset();
		png = ThiefMIDlet.buildPng(165, 52, 4, ThiefMIDlet.resourceData, 1324, 718, palette, true, true);
		// 165 pixels at 4 bits take 83 bytes; with the filter byte that is 84 per row, times 52
		// rows.
		assertEquals(52 * 84, checkChunks(png).length);
		assertEquals(165, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
	}

	@Test
	public void placeholdersAndKeyCodes() {
		ThiefMIDlet m = Game.reset();
		byte[] text = "Hi %N, 5%".getBytes();
		assertEquals("Hi you, 5%", new String(m.substitutePlaceholder(text, 0, text.length, "you".getBytes())));
		// The third argument is an end index: bytes 3 to 5 are just "%N", so only the replacement
		// remains. In the first call, "5%" stays because no N follows its %.
		assertEquals("x", new String(m.substitutePlaceholder(text, 3, 5, "x".getBytes())));
		assertEquals("1 of 1", ThiefMIDlet.replaceAll("%N of %N", "%N", "1"));
		assertEquals("none", ThiefMIDlet.replaceAll("none", "%N", "1"));
		// Each %K and its digit become a key label: 4 gives 5, 0 gives 2 and 1 gives 8. A %K with
		// no digit is kept as written.
		assertEquals("Press 5, 2 or 8", new String(m.expandKeyCodes("Press %K4, %K0 or %K1".toCharArray())));
		assertEquals("no digit %K", new String(m.expandKeyCodes("no digit %K".toCharArray())));
	}

	@Test
	public void cheatCodeMatchesTheLastSixKeysOnce() {
		ThiefMIDlet m = Game.menu();
		int[] result = Game.call(() -> {
			int[] r = new int[3];
			// After 1178383 the last six keys are 178383, which matches nothing. Adding '6' makes
			// them 783836, which yields 7.
			for (char c : "1178383".toCharArray())
				ThiefMIDlet.thief.keyReleased(c);
			r[0] = m.matchCheatCode();
			ThiefMIDlet.thief.keyReleased('6');
			r[1] = m.matchCheatCode();
			r[2] = m.matchCheatCode();
			return r;
		});
		assertArrayEquals("no match, code 6 + 1, then used up", new int[] {0, 7, 0}, result);
		assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1}, m.keyHistory);
	}

	@Test
	public void readChunksTakesSignedCountAndSizes() {
		ThiefMIDlet m = Game.menu();
		int at = 100000; // in the unused gap 88168..140798 of /r0
		Object[] r = Game.call(() -> {
			byte[] keep = m.readBytes(at, 8);
			// Count 2, then size 1 with byte 7, then size 3 with bytes 4, 5, 6.
			System.arraycopy(new byte[] {2, 1, 7, 3, 4, 5, 6}, 0, ThiefMIDlet.resourceData, at, 7);
			byte[][] ok = m.readChunks(at, 8);
			// The size byte is read signed, so -128 gives a negative array length.
			ThiefMIDlet.resourceData[at + 1] = -128;
			Object bad;
			try {
				bad = m.readChunks(at, 8);
			} catch (NegativeArraySizeException e) {
				bad = e;
			}
			System.arraycopy(keep, 0, ThiefMIDlet.resourceData, at, 8);
			return new Object[] {ok, bad};
		});
		assertArrayEquals(new byte[][] {{7}, {4, 5, 6}}, (byte[][]) r[0]);
		assertTrue("a size of 128 and more is negative", r[1] instanceof NegativeArraySizeException);
	}

	@Test
	public void loadTextReadsTwoStringsThenAll() throws Exception {
		ThiefMIDlet m = Game.menu();
		List<String> file = Files.readAllLines(Paths.get("src/gen/text/text0.txt"));
		String[] first = Game.call(() -> {
			// After the first load only the first offsets are filled, so entry 3 is still 0. The
			// array already has one slot per line plus one.
			m.loadText(false, false);
			String[] s = {m.readString(0), m.readString(1), "" + ThiefMIDlet.textOffsets[3],
				"" + ThiefMIDlet.textOffsets.length};
			m.loadText(true, false);
			return s;
		});
		assertArrayEquals(new String[] {file.get(0), file.get(1), "0", "" + (file.size() + 1)}, first);
		assertEquals(file.get(160), m.readString(160));
		assertEquals(file.get(file.size() - 1), m.readString(file.size() - 1));
	}
}
