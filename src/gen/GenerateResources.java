import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the packed resource /r0, the text tables /text0../text4 and the splash image /s1.
 * Art and sound are blank placeholders.
 * Usage: java src/gen/GenerateResources.java outDir   (run from the repository root)
 */
public class GenerateResources {
    /**
     * Every fixed offset below indexes this one image of /r0. A table that grows must end before
     * 144765, or put and putInt fail with an index exception.
     */
    static final byte[] R = new byte[144765];
    /**
     * alloc hands out bytes upward from here. The 59071 bound is checked only after all
     * allocations, so an overrun first overwrites the loot IDAT at 59071. main then throws before
     * any file is written.
     */
    static int free = 4176; // start of the free gap 4176..59071, for imageOffsets images, layers, sounds
    /**
     * A key such as "16,16,8421568" (decimal rgb) maps every image of that look to a single copy
     * in /r0.
     */
    static final Map<String, Integer> PNGS = new HashMap<>(); // "w,h,colour" -> offset, to share PNGs
    /**
     * Flag values used as the third byte of menu entries.
     */
    static final int S = 5, T = 4;

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[0]);
        Files.createDirectories(out);

        // fixed PNG slices and raw IDAT blocks
        put(0, png(120, 80, 0xFFCC33, 516));      // splash 1
        // These slices are laid back to back, each at its exact length: 0+516 = 516, 516+808 =
        // 1324, and the logo IDAT ends at 1324+718 = 2042. The strips end at 3550+626 = 4176,
        // where the free gap starts. A length change therefore moves its neighbours.
        put(516, png(120, 80, 0x3366CC, 808));    // splash 2
        put(2497, png(8, 8, 0xFFFFFF, 234));      // images[4]
        put(2731, png(176, 40, 0x336633, 819));   // menu lower strip
        put(3550, png(176, 40, 0x334477, 626));   // menu upper strip
        put(85841, png(120, 50, 0x996633, 2327)); // images[5], screens 25 and 35
        // idat returns the whole chunk with length, type and CRC, so 718 is its span in /r0 and
        // the zlib stream inside it is 706 bytes.
        put(1324, idat(165, 52, (x, y) -> 1, 718)); // logo, fixed palette index 1
        put(59071, idat(96, 16, (x, y) -> x % 16 > 2 && x % 16 < 13 && y > 2 && y < 13 ? 1 : 0, 348)); // loot/keys
        put(60332, idat(26, 14, (x, y) -> 1, 136)); // visibility symbol

        // keyMap, menus (text, target, flags)
        put(140798, 2, 8, 4, 6, 5, 0, 1, 3, 7, 9, 10);
        // Each menu is a run of (text, target, flags) triples stored back to back: 140809 + 5*3 =
        // 140824, the start of the next menu. put keeps only the low byte, so a target of -1 is
        // stored as 0xFF.
        put(140809, 2, 5, S, 3, 6, S, 4, 21, S, 5, 8, S, 6, 37, S);           // 4 main
        put(140824, 255, -1, S, 255, -1, S, 10, 34, S, 11, 24, S, 18, 4, S);  // 6 options
        put(140839, 255, 0, T, 255, 0, T, 255, 0, T, 25, 0, T, 18, 4, S);     // 8 about
        put(140854, 45, 0, T, 29, 30, S, 18, 21, S);                          // 28
        put(140863, 41, 0, T, 29, 10, S, 18, 21, S);                          // 9
        put(140872, 42, 0, T, 29, 11, S, 18, 21, S);                          // 10
        put(140881, 43, 0, T, 44, 0, T, 18, 21, S);                           // 11
        put(140890, 50, 0, T, 51, 0, T, 52, 0, T, 53, 0, T, 54, 0, T, 55, 0, T, 56, 0, T, 57, 0, T, 18, 21, S); // 29
        put(140917, 46, 0, T, 29, 31, S, 18, 21, S);                          // 30
        put(140926, 47, 0, T, 29, 32, S, 18, 21, S);                          // 31
        put(140935, 48, 0, T, 29, 35, S, 18, 21, S);                          // 32, More: the story 35
        put(140944, 30, -1, S, 31, -1, S, 32, -1, S, 33, -1, S);              // 34 language
        put(140956, 7, 33, 6, 8, 13, S, 9, 22, S, 18, 4, S);                  // 5 play
        put(140968, 34, 0, T, 18, 5, S);                                      // 22, nothing unlocked
        put(140974, 35, 0, T, 19, 13, S, 20, 5, S);                           // 23 confirm new game
        put(140983, 12, -1, S, 14, 17, S, 13, 39, S, 15, 18, S, 16, 40, S);   // 14 pause
        put(140998, 17, 0, T, 19, 19, S, 20, 14, S);                          // 39 / 40
        put(141007, 36, 0, T, 19, -1, S, 20, -1, S);                          // 24 confirm reset
        put(141016, 37, 0, T, 38, 4, S);                                      // 25 ending
        put(141022, 58, 0, T, 38, 4, S);                                      // 35 story
        put(141028, 156, 20, S, 63, 19, S);                                   // 36 game over: leave, try again
        put(141034, 26, 9, S, 27, 28, S, 28, 29, S, 18, 4, S);                // 21 help

        // practice texts; shadow rectangles stay zero
        put(141126, 141, 142, 143, 144, 145, 146, 147, 148);

        // animation tables: list lengths per state (body list, overlay list)
        anim(142454, 330, PLAYER, PLAYER);
        anim(142784, 223, GUARD, GUARD_OVERLAY);
        anim(143007, 104, CIVILIAN, CIVILIAN);
        anim(143965, 196, CLIMBER, CLIMBER);

        // palettes: entry 0 transparent, entry 1 the visible colour
        chunks(143335, 133, pal(0xC87533), pal(0xC0C0C0), pal(0xFFD700), pal(0x40C080), pal(0xE02040), pal(0x60C0FF));
        chunks(143504, 94, pal(0xFF3030), pal(0xFFFF40), pal(0x306030));

        // loot values, action icons (image 0 column 8; shop exit: image 1 column 0)
        for (int kind = 2; kind < 8; kind++)
            for (int grade = 0; grade < 6; grade++)
                R[143468 + (kind - 2) * 6 + grade] = (byte) (grade * 5 + kind);
        // Values run from 2 (kind 2, grade 0) to 32 (kind 7, grade 5). The 36 bytes end at 143503,
        // just before the palette list at 143504.
        for (int k = 1; k < 12; k++)
            putInt(143598 + 4 * k, 8);

        // HUD face sequences: 13 x [image 44, cell 0]
        byte[][] faces = new byte[13][];
        for (int i = 0; i < 13; i++)
            faces[i] = new byte[] {44, 0};
        // Encoded size is 1 + 13*(1+2) = 40 bytes, within the 92 allowed.
        chunks(143650, 92, faces);

        // hit boxes (x 10, width 12 px, as the 12 px body at x 10 of the 32 px box), record widths
        for (int i = 143742; i < 143954; i += 2)
            put(i, 10, 12);
        // The 106 pairs written above end at 143954, where this record table starts.
        put(143954, 18, 7, 18, 4, 5, 0, 9, 3, 2, 5, 13);

        // sprite layers: per actor type an overlay (head) layer 2t and a body layer 2t+1
        int[] body = {0x203080, 0xC02020, 0x20A020, 0x8040A0};
        int[] head = {0x6080E0, 0xFF7070, 0x70E070, 0xC080E0};
        // For actor type t, the head layer offset goes to 144193+8t and the body offset to
        // 144197+8t. The last one ends at 144225, where the five scenery offsets begin.
        for (int t = 0; t < 4; t++) {
            putInt(144193 + 8 * t, layer(32, 40, 5, 12, 4, 8, 8, head[t], head[t]));
            putInt(144197 + 8 * t, layer(32, 40, 5, 10, 12, 12, 28, body[t], body[t]));
        }
        int[][] scenery = {{0xFFAA00, 0x884400}, {0x00CCFF, 0x004488}, {0xFF00FF, 0x660066}, {0xFFFFFF, 0x444444}, {0x99FF33, 0x336600}};
        for (int n = 0; n < 5; n++)
            putInt(144225 + 4 * n, layer(16, 16, 12, 0, 0, 16, 16, scenery[n][0], scenery[n][1]));

        // imageOffsets: 50 x (offset, length); 2..7 and 21..23 are built from the raw IDATs
        int[][] img = { // index, width, height, colour (-1 = transparent)
            {0, 144, 16, 0xC0A060}, {1, 16, 16, 0x80C0C0}, {8, 48, 16, 0xA0A0FF}, {9, 48, 16, 0xFFA0A0},
            {10, 112, 16, 0xA0FFA0}, {19, 8, 8, 0xFFFF00}, {20, 208, 8, 0x406040}, {24, 176, 8, 0x604020},
            {25, 176, 40, 0x403020}, {30, 8, 8, 0xFF4040}, {31, 56, 56, -1}, {32, 120, 22, 0xFFFF80},
            {33, 80, 36, 0x806040}, {34, 48, 8, 0xFF0000}, {35, 176, 128, 0x202840}, {36, 176, 128, 0x284020},
            {37, 64, 58, 0x3050A0}, {38, 55, 55, 0x505080}, {39, 76, 15, 0xE0C0A0}, {40, 176, 120, 0x302818},
            {41, 40, 20, 0x808080}, {42, 108, 22, -1}, {43, 48, 14, -1}, {44, 162, 30, 0xC09070}};
        // Every offset starts as -1 with length 0. Entries that no image() call reaches, 2..7 and
        // 21..23, keep these values.
        for (int i = 0; i < 50; i++)
            putInt(144245 + 8 * i, -1);
        for (int[] e : img)
            image(e[0], e[1], e[2], e[3]);
        for (int i = 11; i < 19; i++)
            image(i, 16, 16, 0x80C0C0);
        for (int i = 26; i < 30; i++)
            image(i, 8, 8, 0xFFFF00);
        for (int i = 45; i < 50; i++)
            image(i, 162, 30, 0xC09070);
        // evenStageSkips and oddStageSkips stay zero: one stage block per file at offset 0

        // sounds: 0..2 WAV, 3..9 MIDI
        for (int i = 0; i < 10; i++) {
            // Sounds 0..2 are 400, 600 and 800 Hz tones, and 3..9 play notes 66 to 78. Their
            // (offset, length) pairs end at 141046 + 80 = 141126, where the practice texts start.
            byte[] snd = i < 3 ? wav(400 + 200 * i) : midi(60 + 2 * i);
            putInt(141046 + 8 * i, alloc(snd));
            putInt(141050 + 8 * i, snd.length);
        }
        // Runs after the last alloc. An overlap has then already happened in R, but it never
        // reaches a file.
        if (free > 59071)
            throw new IllegalStateException("free gap overflow: " + free);

        Files.write(out.resolve("r0"), R);
        // The separate splash file has no slot to match, so it gets no padding.
        Files.write(out.resolve("s1"), png(120, 60, 0x442266, 0));
        for (int lang = 0; lang < 5; lang++)
            Files.write(out.resolve("text" + lang), text(Path.of("src/gen/text/text" + lang + ".txt")));
    }

    // ---- /r0 helpers

    static void put(int off, byte[] b) {
        // Overlapping writes are not detected; the later write wins.
        System.arraycopy(b, 0, R, off, b.length);
    }

    static void put(int off, int... v) {
        for (int i = 0; i < v.length; i++)
            R[off + i] = (byte) v[i];
    }

    static void putInt(int off, int v) {
        // Big-endian. put keeps the low byte of each shifted value, so -1 gives FF FF FF FF.
        put(off, v >> 24, v >> 16, v >> 8, v);
    }

    /**
     * Bump allocation with no freeing. Returns where the copy starts.
     */
    static int alloc(byte[] b) {
        put(free, b);
        free += b.length;
        return free - b.length;
    }

    /** readChunks list: count, then (size, bytes) per chunk, within its nominal length. */
    static void chunks(int off, int nominal, byte[]... list) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The count and each size are single bytes, because write(int) keeps only the low 8 bits.
        // At most 255 chunks of at most 255 bytes fit.
        b.write(list.length);
        for (byte[] c : list) {
            b.write(c.length);
            b.writeBytes(c);
        }
        // Keeps the list from running into the table that starts at off + nominal. Nothing is
        // written when this throws.
        if (b.size() > nominal)
            throw new IllegalStateException("chunk list at " + off + " too long");
        put(off, b.toByteArray());
    }

    /*
     * Animation list lengths per state, as the code tests the frame (Thief.java):
     * player (type 0): 1 walk, 3 run, 4/5 stairs, 11 knife walk, 23 carry walk: 4 frames, a step
     * ends at (frame & 3) == 3; 2 turn: 3, the climbing-mode turn snaps at frame 2; 10 knife idle
     * and climbing-mode standing leap: 8, it moves on frames 1..5, falls at 5, lands after 5;
     * 12 knife: 4, the hit is at last frame - 1; 13 roll (climbing-mode trick): 4; 14 raise
     * weapon (climbing-mode fall, jumpSteps 3 pairs): 3; 15..17 aim: 3, as state 14 plays their
     * last frame backwards. Type 3 (climbing-mode player) as type 0, but 15 (dirSteps, 8 pairs): 8.
     * Guard (type 1): 15 attack: 4, the hit lands at frame 3; 10 look around: body 1, overlay 5,
     * it looks back at frame 4 (actors[5] == 4). Others 2.
     */
    static final int[] PLAYER = {2, 4, 3, 4, 4, 4, 2, 2, 2, 2, 8, 4, 4, 4, 3, 3, 3, 3, 2, 2, 2, 2, 2, 4,
        2, 2, 2, 2, 2, 2, 2, 2, 2};
    static final int[] CLIMBER = {2, 4, 3, 4, 4, 4, 2, 2, 2, 2, 8, 4, 4, 4, 3, 8};
    static final int[] GUARD = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 4, 2, 2, 2};
    static final int[] GUARD_OVERLAY = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 5, 2, 2, 2, 2, 4, 2, 2, 2};
    static final int[] CIVILIAN = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};

    /** Chunk 2s = body list, 2s+1 = overlay list of state s; entries cycle the frames 1..5. */
    static void anim(int off, int nominal, int[] body, int[] overlay) {
        // Two chunks per state, so PLAYER's 33 states give 66 chunks.
        byte[][] list = new byte[body.length * 2][];
        for (int i = 0; i < list.length; i++) {
            list[i] = new byte[(i & 1) == 0 ? body[i / 2] : overlay[i / 2]];
            // Frame numbers cycle 1..5, so a list of 8 reads 1, 2, 3, 4, 5, 1, 2, 3.
            for (int k = 0; k < list[i].length; k++)
                list[i][k] = (byte) (k % 5 + 1);
        }
        chunks(off, nominal, list);
    }

    static byte[] pal(int rgb) {
        // Entry 0 is black and serves as the transparent entry; entry 1 holds the colour.
        return new byte[] {0, 0, 0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
    }

    /** imageSets[0][i] from a PNG of w x h in one colour, shared between entries of the same look. */
    static void image(int i, int w, int h, int rgb) {
        // The PNG is built even when an earlier entry is reused, because its length is written for
        // every entry.
        byte[] p = png(w, h, rgb, 0);
        int off = PNGS.computeIfAbsent(w + "," + h + "," + rgb, k -> alloc(p));
        putInt(144245 + 8 * i, off);
        putInt(144249 + 8 * i, p.length);
    }

    /**
     * Sprite layer of n frames, each the filled rectangle (x, y, w, h) in a W x H box, 4-bit mode,
     * palette {transparent, c1, c2}; even frames use c1, odd frames c2. Returns its offset.
     */
    static int layer(int bw, int bh, int n, int x, int y, int w, int h, int c1, int c2) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The frame count is a u16, but the box and rectangle sizes are single bytes, so they must
        // stay below 256.
        b.write(n >> 8);
        b.write(n);
        b.write(bw);
        b.write(bh);
        for (int f = 0; f < n; f++)
            b.writeBytes(new byte[] {(byte) x, (byte) y, (byte) w, (byte) h});
        // Palette size: transparent, c1, c2.
        b.write(3);
        b.writeBytes(new byte[] {0, 0, 0, (byte) (c1 >> 16), (byte) (c1 >> 8), (byte) c1, (byte) (c2 >> 16), (byte) (c2 >> 8), (byte) c2});
        for (int f = 0; f < n; f++) {
            int c = 1 + (f & 1);
            // Counts pixel pairs of the rectangle, with the width rounded up to even. A 12 x 28
            // body gives 168 pairs.
            int pairs = ((w + 1) & ~1) * h / 2;
            ByteArrayOutputStream rle = new ByteArrayOutputStream();
            rle.write(0x80 | c << 4 | c); // one run of pixel pairs (c, c)
            // The count is written in 7-bit groups, low group first, with 0x80 meaning more
            // follow: 168 becomes A8 01, 32 becomes 20, and 128 becomes 80 01.
            for (; pairs > 0x7F; pairs >>= 7)
                rle.write(0x80 | pairs & 0x7F);
            rle.write(pairs);
            // The run length takes 4 bytes with only the low byte set, so each run must stay under
            // 256 bytes.
            b.writeBytes(new byte[] {0, 0, 0, (byte) rle.size()});
            b.writeBytes(rle.toByteArray());
        }
        return alloc(b.toByteArray());
    }

    // ---- PNG

    static void chunk(ByteArrayOutputStream b, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        // As PNG requires, the CRC covers type and data but not the length field.
        crc.update(t);
        crc.update(data);
        b.writeBytes(be(data.length));
        b.writeBytes(t);
        b.writeBytes(data);
        b.writeBytes(be((int) crc.getValue()));
    }

    static byte[] be(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /**
     * One-colour PNG (1-bit indexed; rgb -1 = fully transparent). With len > 0 it is padded to
     * exactly len bytes by a tEXt chunk after IHDR.
     */
    static byte[] png(int w, int h, int rgb, int len) {
        Deflater d = new Deflater(9);
        // One filter byte plus (w+7)/8 bytes per row. For 120 x 80 that is 80 * 16 = 1280 zero
        // bytes, all pixel index 0.
        d.setInput(new byte[h * (1 + (w + 7) / 8)]); // filter 0, all pixels index 0
        d.finish();
        byte[] z = new byte[4096];
        z = Arrays.copyOf(z, d.deflate(z));
        d.end();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        chunk(b, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        // Alpha 0 for the only palette entry makes the image fully transparent; PLTE then holds FF
        // FF FF.
        if (rgb == -1)
            chunk(b, "tRNS", new byte[] {0});
        chunk(b, "IDAT", z);
        chunk(b, "IEND", new byte[0]);
        byte[] rest = b.toByteArray();
        b.reset();
        b.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Bit depth 1, colour type 3 (indexed), default compression and filter, no interlace.
        chunk(b, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 1, 3, 0, 0, 0});
        if (len > 0) {
            // pad is what remains after the signature, IHDR and the other chunks. A 516-byte slice
            // leaves 516 minus both for the tEXt chunk.
            int pad = len - b.size() - rest.length; // a tEXt chunk of keyword "c" is 14 + k bytes
            if (pad < 14)
                throw new IllegalStateException("slice too small: " + len);
            // pad - 12 data bytes plus 12 bytes of length, type and CRC make the chunk exactly pad
            // long. The data is 'c', a 0 separator, then filler.
            byte[] text = new byte[pad - 12];
            Arrays.fill(text, (byte) 'x');
            text[0] = 'c';
            text[1] = 0;
            chunk(b, "tEXt", text);
        }
        // IHDR must come first, so the padding sits between IHDR and PLTE.
        b.writeBytes(rest);
        return b.toByteArray();
    }

    /**
     * Exactly n bytes of one IDAT chunk holding a w x h 4-bit image with pixels pix(x, y), by the
     * recipe: sync-flushed deflate of all but the last k raw bytes, a stored
     * block of those k bytes, empty stored blocks as padding, the final empty block, Adler-32.
     */
    static byte[] idat(int w, int h, IntBinaryOperator pix, int n) {
        // Two pixels per byte, with even x in the high nibble. A 165-pixel row takes 83 bytes, or
        // 84 with its filter byte.
        int rowBytes = (w * 4 + 7) >> 3;
        byte[] raw = new byte[h * (1 + rowBytes)];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                raw[y * (1 + rowBytes) + 1 + x / 2] |= (byte) (pix.applyAsInt(x, y) << (x % 2 == 0 ? 4 : 0));
        Adler32 adler = new Adler32();
        adler.update(raw);
        // Each k changes the total length by a different amount. The loop takes the first k whose
        // leftover is a whole number of 5-byte empty stored blocks.
        for (int k = 0; k <= 64; k++) {
            Deflater d = new Deflater(9, true);
            d.setInput(raw, 0, raw.length - k);
            byte[] def = new byte[raw.length + 64];
            // SYNC_FLUSH ends byte-aligned with an empty stored block, so hand-written block
            // headers can follow directly.
            int dl = d.deflate(def, 0, def.length, Deflater.SYNC_FLUSH);
            d.end();
            // The total is 12 chunk bytes, 2 zlib header bytes, the deflate data, a 5-byte header
            // plus k stored bytes, 5 for the final block and 4 for Adler-32.
            int rest = n - 12 - (2 + dl + (k > 0 ? 5 + k : 0) + 5 + 4);
            if (rest < 0 || rest % 5 != 0)
                continue;
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            // This is the zlib header for deflate with a 32K window. Deflater(9, true) emits raw
            // deflate, so the header is written here.
            z.write(0x78);
            z.write(0xDA);
            z.write(def, 0, dl);
            if (k > 0) {
                // Header byte 0 means stored and not final, followed by LEN and NLEN
                // little-endian. k is at most 64, so their high bytes are 0 and FF.
                z.writeBytes(new byte[] {0, (byte) k, 0, (byte) ~k, (byte) 0xFF});
                z.write(raw, raw.length - k, k);
            }
            for (int m = 0; m < rest / 5; m++)
                z.writeBytes(new byte[] {0, 0, 0, (byte) 0xFF, (byte) 0xFF});
            // BFINAL set, with an empty stored block.
            z.writeBytes(new byte[] {1, 0, 0, (byte) 0xFF, (byte) 0xFF});
            // As zlib requires, Adler-32 covers all raw bytes, including the stored tail, and is
            // written big-endian.
            z.writeBytes(be((int) adler.getValue()));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            chunk(b, "IDAT", z.toByteArray());
            return b.toByteArray();
        }
        throw new IllegalStateException("cannot fill " + n + " bytes");
    }

    // ---- sounds

    /** 0.1 s square wave, 8 kHz, 8-bit mono PCM. */
    static byte[] wav(int freq) {
        // 800 samples at 8000 Hz last 0.1 s, after a 44-byte header.
        int n = 800;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after these 8 bytes: 36 header bytes plus the samples.
        b.writeBytes(le(36 + n, 4));
        b.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.writeBytes(le(16, 4));
        b.writeBytes(le(1, 2));       // PCM
        b.writeBytes(le(1, 2));       // mono
        b.writeBytes(le(8000, 4));    // sample rate
        b.writeBytes(le(8000, 4));    // byte rate
        b.writeBytes(le(1, 2));       // block align
        b.writeBytes(le(8, 2));       // bits per sample
        b.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        b.writeBytes(le(n, 4));
        // The level flips every 4000/freq samples, so 400 Hz gives 10-sample halves. 8-bit PCM is
        // unsigned, so 0xA0 and 0x60 sit 32 either side of the 0x80 midpoint.
        for (int i = 0; i < n; i++)
            b.write(i * freq * 2 / 8000 % 2 == 0 ? 0xA0 : 0x60);
        return b.toByteArray();
    }

    /**
     * Little-endian, low byte first, as WAV requires.
     */
    static byte[] le(int v, int bytes) {
        byte[] r = new byte[bytes];
        for (int i = 0; i < bytes; i++)
            r[i] = (byte) (v >> 8 * i);
        return r;
    }

    /** Format-0 MIDI file with one short note. */
    static byte[] midi(int note) {
        // Format 0, one track, 96 ticks per quarter note. The 12 track bytes are a note-on at
        // velocity 100, a note-off 48 ticks later, and end of track.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 64, 0, (byte) 0xFF, 0x2F, 0};
    }

    // ---- texts: i32 total chars, i32 count, count x writeUTF

    static byte[] text(Path file) throws IOException {
        // US-ASCII decoding throws on any byte above 0x7F.
        List<String> lines = Files.readAllLines(file, StandardCharsets.US_ASCII);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The sum of String.length over all lines, written before the line count.
        out.writeInt(lines.stream().mapToInt(String::length).sum());
        out.writeInt(lines.size());
        // writeUTF stores a 2-byte length, so a line over 65535 encoded bytes throws.
        for (String s : lines)
            out.writeUTF(s);
        return b.toByteArray();
    }
}
