import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose state lives mostly in static arrays, so it is shared by every instance and
 * survives a new canvas being built.
 */
public class Thief extends FullCanvas
{

    static
    {
        random = new Random();
        cameraState = new int[29];
        paused = false;
        hintShown = false;
        downHeld = false;
        downHeld2 = false;
        fadeActive = false;
        // Scratch for one decoded sprite part: 1936 shorts, e.g. a 44x44 part. A part whose padded
        // width times height exceeds this overflows the buffer.
        pixelBuffer = new short[1936];
        animState = 0;
    }

    public void drawTile(Graphics graphics, int tileInfo, int x, int y, boolean clipToTile)
    {
        if (clipToTile)
            graphics.setClip(x, y, 16, 16);
        // The low byte picks a 16-pixel column in the strip image and the next byte picks the
        // strip. The image is shifted left so that only that column falls inside the clip.
        int offsetX = (tileInfo & 0xff) * 16;
        int imageIndex = tileInfo >> 8 & 0xff;
        // Anchor 20 is TOP|LEFT. Without clipToTile the caller's clip must already restrict
        // drawing to the one tile.
        graphics.drawImage(images2[0][imageIndex], x - offsetX, y, 20);
    }

    public void drawSprite(Graphics graphics, DirectGraphics directGraphics, int spriteScript,
                           int frameIndex, int partMask, int originX, int originY,
                           int mapX, int mapY, boolean flipX, int shade, int extraOffsetY,
                           int clipOffsetX, int clipOffsetY)
    {
        // Bit 7 of partMask flips this part relative to the sprite's own flipX, and the low 7 bits
        // are a 1-based part number.
        if ((partMask & 0x80) != 0)
            flipX = !flipX;
        int partIndex = (partMask & 0x7f) - 1;
        // Each part header is four bytes after the two frame-size bytes: x, y, width, height.
        int offsetX = layerHeaders[frameIndex][2 + (partIndex << 2)];
        int offsetY = layerHeaders[frameIndex][2 + (partIndex << 2) + 1] + extraOffsetY;
        byte width = layerHeaders[frameIndex][2 + (partIndex << 2) + 2];
        byte height = layerHeaders[frameIndex][2 + (partIndex << 2) + 3];
        // Map coordinates are in 1/256 tile units, e.g. mapX 512 at tileSize 16 gives 32 px. The
        // sprite is centred horizontally and its bottom sits 2 px below the position.
        int startX = (mapX * tileSize >> 8) - (layerHeaders[frameIndex][0] >> 1) + originX;
        int startY = (mapY * tileSize >> 8) - (layerHeaders[frameIndex][1] - 2) + originY;
        // The visible area is clamped to rows 40 through 167. A part lying wholly below row 168
        // gives a negative height and nothing is drawn.
        int clipY = 40 <= startY + clipOffsetY ? startY + clipOffsetY : 40;
        int clipHeight = 168 > startY + clipOffsetY + layerHeaders[frameIndex][1] ? (int)layerHeaders[frameIndex][1] : 168 - (startY + clipOffsetY);
        if (clipHeight < 0)
            return;
        byte rects[] = scripts[spriteScript];
        // Shadow rectangles are drawn only for even frame indices, and are filled before the clip
        // is set.
        if (rects != null && (frameIndex & 1) == 0)
        {
            // two grey rectangles per part, mirrored horizontally when flipped
            graphics.setColor(0xff000000 | (shade & 0xff) << 16 | (shade & 0xff) << 8 | shade & 0xff);
            graphics.fillRect(startX + (flipX ? layerHeaders[frameIndex][0] - (rects[partIndex << 3] + rects[(partIndex << 3) + 2]) : (int)rects[partIndex << 3]),
                    startY + rects[(partIndex << 3) + 1], rects[(partIndex << 3) + 2], rects[(partIndex << 3) + 3]);
            graphics.fillRect(startX + (flipX ? layerHeaders[frameIndex][0] - (rects[(partIndex << 3) + 4] + rects[(partIndex << 3) + 6]) : (int)rects[(partIndex << 3) + 4]),
                    startY + rects[(partIndex << 3) + 5], rects[(partIndex << 3) + 6], rects[(partIndex << 3) + 7]);
        }
        graphics.setClip(startX + clipOffsetX, clipY, layerHeaders[frameIndex][0], clipHeight);
        if (flipX)
            offsetX = layerHeaders[frameIndex][0] - offsetX - width;
        int out = 0;
        int pos = 0;
        // Frames with fewer than 24 data entries use 4-bit palette indices. Because each run then
        // emits two pixels, runs must come in pixel pairs.
        boolean indexed = frameData[frameIndex].length < 24;
        byte pixel;
        for (byte data[] = frames[frameIndex][partIndex]; pos < data.length;)
        {
            byte code = data[pos++];
            pixel = (byte)(code & 0x7f);
            int count = 1;
            // high bit set: the run length follows as 7-bit groups, low group first
            if ((code & 0x80) != 0)
            {
                // The run length is stored little-endian in 7-bit groups, e.g. bytes 0x85 0x01
                // give 5 | 1<<7 = 133.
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
                    pixelBuffer[out++] = tileAttributes[frameIndex][pixel >> 4 & 0xf];
                    pixelBuffer[out++] = tileAttributes[frameIndex][pixel & 0xf];
                }
            else
                while (count-- > 0)
                    pixelBuffer[out++] = tileAttributes[frameIndex][pixel];
        }

        // The scanline length is the width rounded up to even, because 4-bit data yields pixels in
        // pairs. Format 4444 means ARGB 4 bits per channel, and 8192 is the horizontal flip
        // manipulation.
        directGraphics.drawPixels(pixelBuffer, true, 0, width + 1 & 0xfffffffe, startX + offsetX + clipOffsetX, (startY + offsetY) + clipOffsetY, width, height, flipX ? 8192 : 0, 4444);
    }

    public void toggleView()
    {
        // Mode 1 is the alternate view. Entering it saves the camera in slots 14 and 15 so that
        // leaving restores it exactly.
        if (flags[11] != 1)
        {
            clampScroll();
            cameraState[14] = cameraState[9];
            cameraState[15] = cameraState[10];
            // 5632 is subtracted from the actor's position and the result is floored at zero, so
            // the camera never goes left of the map.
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
        resetState2();
    }

    public void clampScroll()
    {
        // The upper bounds are applied before the lower ones, so a map smaller than the 17x16 view
        // ends at 0 rather than going negative.
        if (scrollX > mapWidth - 17)
            scrollX = mapWidth - 17;
        if (scrollY > imageHeight - 16)
            scrollY = imageHeight - 16;
        if (scrollX < 0)
            scrollX = 0;
        if (scrollY < 0)
            scrollY = 0;
    }

    public void markTiles(int value)
    {
        int idx = 0;
        boolean untilAfterScroll = true;
        for (int y = 0; y < imageHeight; y++)
        {
            for (int x = 0; x < mapWidth; x++)
            {
                // Every cell whose low 7 bits match is marked with bit 7. The view centres 8 cells
                // before the first match in row-major order, and clampScroll is left to the
                // caller.
                if ((cellFlags2[idx] & 0x7f) == value)
                {
                    cellFlags2[idx] |= 0x80;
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

    public void initMenu(boolean animate)
    {
        for (int i = 0; i < ThiefMIDlet.screens.length; i++)
            ThiefMIDlet.screens[i] = null;

        int idx;
        for (idx = 0; idx < 2; idx++)
        {
            ThiefMIDlet.screens[idx] = new MenuItem(midlet);
            // Items 0 and 1 sit at row 88, but item 2 is placed at row 58.
            ThiefMIDlet.screens[idx].setTextId(124 + idx, 4, 0, 88);
            ThiefMIDlet.screens[idx].color = 0xaa77ff;
        }

        ThiefMIDlet.screens[idx] = new MenuItem(midlet);
        ThiefMIDlet.screens[idx].setTextId(124 + idx, 4, 0, 58);
        ThiefMIDlet.screens[idx].color = 0xaa77ff;
        ThiefMIDlet.font.stringWidth("000" + midlet.readString(127));
        cursor = 0;
        // updateMenuLabels fills slots 3 and 4, so this call must follow the slot reset above.
        updateMenuLabels();
        flags[11] = 6;
        if (animate && (flags[0] & 0x10) != 0)
        {
            activeMessage = new MenuItem(midlet);
            activeMessage.setTextId(134, 1, 3, 144);
        }
    }

    public void updateMenuLabels()
    {
        int id1 = 102 + cursor;
        int id2 = 128 + cursor;
        // Cursor 6 uses dedicated text ids instead of the 102/128 sequences.
        if (cursor == 6)
        {
            id1 = 139;
            id2 = 140;
        }
        ThiefMIDlet.screens[3] = new MenuItem(midlet);
        String s = midlet.readString(id1);
        // itemCounts holds two bytes per cursor entry. A value of -1 hides the count in the label.
        if (itemCounts[cursor << 1] != -1)
            s = s + " (" + itemCounts[cursor << 1] + ")";
        ThiefMIDlet.screens[3].setText(s, 4, 0, 88);
        ThiefMIDlet.screens[3].color = 0xeeeedd;
        ThiefMIDlet.screens[4] = new MenuItem(midlet);
        ThiefMIDlet.screens[4].setTextId(id2, 1, 0, 176);
        ThiefMIDlet.screens[4].color = 0xeeeedd;
    }

    public void resetState()
    {
        flags[11] = 2;
        buildItemMenu(-1);
    }

    public boolean isFlagSet()
    {
        return (flags[0] & 0x80) != 0;
    }

    public void recordEvent(int eventId)
    {
        // The high byte selects a category. For categories 2 through 7 with low byte 0, the count
        // goes to costs[9..14], and category 0 counts by its low byte.
        if (eventId >> 8 >= 2 && eventId >> 8 <= 7 && (eventId & 0xff) == 0)
            costs[(eventId >> 8) - 2 + 9]++;
        else
        if (eventId >> 8 == 0)
            costs[eventId & 0xff]++;
        else
        if (eventId == 2050)
        {
            // The high nibble of actors[15] is a counter that wraps into bits above the nibble
            // after 15, because the bits are not masked. The low nibble is kept unchanged.
            int j = (actors[15] & 0xf0) >> 4;
            int mask = actors[15] & 0xf;
            mask |= ++j << 4;
            actors[15] = mask;
            bonusLevel = j;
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
                // Word order depends on the language, and language 3 joins the two words without a
                // space.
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

            // Category 1 and unknown ids leave the message null.
            case 1:
            default:
                break;
        }
        activeMessage.setText(message, 1, 3, 144);
    }

    public void updateAnimation()
    {
        // State 2 counts up in steps of 4, so it runs 2, 6, 10, 14 and then returns to 0 after
        // four ticks.
        switch (animState & 3)
        {
            case 0:
                if (randomInt(64) < 4)
                    animState = 1;
                else
                if (randomInt(64) < 8)
                    animState = 2;
                break;

            case 1:
                if ((ThiefMIDlet.frameCounter & 7) == 0)
                    animState = 0;
                break;

            case 2:
                animState += 4;
                if (animState >> 2 == 4)
                    animState = 0;
                break;
        }
    }

    public int stepFrame(byte frames[][], int index, int state)
    {
        // The state packs two 4-bit counters, so each axis is limited to 16 frames. Both advance
        // together and wrap to 0 only when both reach their last frame.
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
        // Stepping back equalises the two counters first. From 0,0 both wrap to 15 through the
        // nibble masks.
        if (col > row)
            col--;
        else
        if (col < row)
            row--;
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

    static Random random;
    static ThiefMIDlet midlet;
    static int cameraState[];
    static boolean paused;
    static boolean hintShown;
    static boolean downHeld;
    static boolean downHeld2;
    static boolean fadeActive;
    static MenuItem activeMessage;
    static MenuItem menuItems[];
    static Image images[];
    static byte frames[][][];
    static short tileAttributes[][];
    static short pixelBuffer[];
    static Image images2[][];
    static byte layerHeaders[][];
    static byte frameData[][];
    static int counters[];
    static byte scripts[][];
    static int tileSize = 16;
    static int flags[];
    static int actors[];
    static byte animState;
    static int cursor;
    static byte itemCounts[];
    int mapWidth;
    int imageHeight;
    int scrollX;
    int scrollY;
    byte cellFlags2[];
    static byte costs[];
    static int bonusLevel;
}
