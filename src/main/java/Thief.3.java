import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Thief extends FullCanvas {
    static Random random = new Random();
    static ThiefMIDlet midlet;
    static int[] cameraState = new int[29];
    static boolean paused;
    static boolean dirty;
    static boolean fadeActive;
    static boolean upHeld;
    static boolean downHeld;
    static MenuItem activeMessage;
    static MenuItem[] menuItems;
    static byte[][][] frames;
    static Image[][] images2;
    static byte[][] layerHeaders;
    static int[] inventory;
    static byte animState2;
    static byte[][] frames2;
    static byte[][] animSets;
    static byte[][] scripts;
    static byte[][] frameRanges = { new byte[0], { 41, 40, 51, 56, 52, 57, 53, 58, 54, 59, 60, 67, 61, 68, 62, 69, 63, 70, 64, 71}, new byte[0]};
    static int[] tileFlags;
    static Image[] sprites;
    static int tileSize = 16;
    static byte[][][] animFrames2 = new byte[4][][];
    static byte[][] frameData2 = new byte[4][];
    static int[] flags;
    static int[] cellFlags;
    static int[] actors;
    static int[] doorData;
    static int[] armorStats;
    static int[] enemyData;
    static int[] skillFlags;
    static int[] colorTable = new int[12];
    static byte animState;
    static int cursor;
    static byte[] itemCounts;
    int mapWidth;
    int mapHeight;
    int scrollX;
    int scrollY;
    byte[] cellFlags2;
    static byte[] costs;
    static int coins;

    public void render(final Graphics g) {
        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // cameraState[9] and [10] are the scroll position in 8.8 fixed point: the high bits are
        // the tile and the low byte is the fraction. Shifting the fraction right by 4 gives a
        // pixel offset of 0 to 15 within a 16 px tile. For example, 0x0350 gives tile 3 and a
        // shift of -5 px. The +40 moves the play field below the 40 px top HUD band.
        final int scrollShiftX = -((Thief.cameraState[9] & 0xFF) >> 4) + 0;
        final int scrollShiftY = -((Thief.cameraState[10] & 0xFF) >> 4) + 40;
        // These are whole-tile scroll coordinates, compared with cameraState[6] and [7] below to
        // pick the walk direction.
        final int aligned_scrollX = Thief.cameraState[9] >> 8;
        final int aligned_scrollY = Thief.cameraState[10] >> 8;
        g.setClip(0, 0, 176, 208);
        // Tiles are walked forward when cameraState[6] is left of the scroll column, otherwise
        // from the last column back to 0. Start, end and step must always change together, because
        // the loops test with != and would run past the row otherwise.
        final int draw_x_start = (Thief.cameraState[6] < aligned_scrollX) ? 0 : (Thief.cameraState[11] - 1);
        final int draw_x_end = (Thief.cameraState[6] < aligned_scrollX) ? Thief.cameraState[11] : -1;
        final int draw_x_inc = (Thief.cameraState[6] < aligned_scrollX) ? 1 : -1;
        final int draw_y_start = (Thief.cameraState[7] < aligned_scrollY) ? 0 : (Thief.cameraState[12] - 1);
        final int draw_y_end = (Thief.cameraState[7] < aligned_scrollY) ? Thief.cameraState[12] : -1;
        final int draw_y_inc = (Thief.cameraState[7] < aligned_scrollY) ? 1 : -1;
        // This is the per-tile pixel step in the current walk direction: ±16, since the step is ±1
        // shifted by 4. It assumes 16 px tiles, like the >>4 conversions below.
        final int rdx = draw_x_inc << 4;
        final int rdy = draw_y_inc << 4;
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
                // The scroll offset is clamped into [0, contentHeight-1] before use, so the
                // divisions below never see a negative or out-of-range position.
                if (ThiefMIDlet.scrollOffset < 0) {
                    ThiefMIDlet.scrollOffset = 0;
                } else if (ThiefMIDlet.scrollOffset >= ThiefMIDlet.contentHeight) {
                    ThiefMIDlet.scrollOffset = ThiefMIDlet.contentHeight - 1;
                }
                int offset2 = 52;
                // Content taller than the 140 px clip scrolls. The offset is scaled so that the
                // last reachable scrollOffset maps onto max2. For example, with contentHeight 300,
                // max2 is 160 and scrollOffset 293 gives 293*160/293 = 160. Shorter content is
                // centred instead.
                if (ThiefMIDlet.contentHeight > 140) {
                    final int max2 = ThiefMIDlet.contentHeight - 140;
                    int n = ThiefMIDlet.scrollOffset * max2 / (ThiefMIDlet.contentHeight - 4 - 3);
                    if (n > max2) {
                        n = max2;
                    }
                    offset2 -= n;
                } else {
                    offset2 += (140 - ThiefMIDlet.contentHeight >> 1);
                }
                int y = 2;
                int first = 2;
                // A type-12 label at index 2 is a heading drawn without a checkbox. It shifts the
                // first list entry to index 3.
                if (ThiefMIDlet.labels[2].type == 12) {
                    ThiefMIDlet.labels[2].draw(g, 28, y + offset2);
                    y += 2 + ThiefMIDlet.labels[2].getHeight();
                    first++;
                }
                int i = first;
                // The list ends at the first label whose successor is null. The label at i, the
                // one before that null, is drawn separately after the loop as a trailing line, so
                // it is never given a box.
                while (i < ThiefMIDlet.labels.length && ThiefMIDlet.labels[i + 1] != null) {
                    if (Thief.flags[11] != 5) {
                        // skillFlags holds two ints per entry. Bit 0x2 of the first one draws the
                        // entry grey with a filled box. Otherwise the box is hollow and light.
                        // Mode 5 always uses the hollow style.
                        if ((Thief.skillFlags[(i - first) * 2 + 0] & 0x2) != 0x0) {
                            g.setColor(6710886);
                            ThiefMIDlet.labels[i].color = 6710886;
                            // The 4 px box is centred on the font's line height so it lines up
                            // with the label text.
                            g.fillRect(28, y + offset2 + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
                        } else {
                            g.setColor(15658717);
                            ThiefMIDlet.labels[i].color = 15658717;
                            g.drawRect(28, y + offset2 + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
                        }
                    } else {
                        g.setColor(15658717);
                        g.drawRect(28, y + offset2 + (ThiefMIDlet.font.getHeight() >> 1) - 2, 4, 4);
                        ThiefMIDlet.labels[i].color = 15658717;
                    }
                    ThiefMIDlet.labels[i].draw(g, 36, y + offset2);
                    y += 2 + ThiefMIDlet.labels[i++].getHeight();
                }
                g.setColor(15658717);
                ThiefMIDlet.labels[i].draw(g, 28, y + offset2);
                ThiefMIDlet.labels[i].getHeight();
                // Labels 0 and 1 form the scrollbar: the track at x 151 and the thumb. The thumb
                // travel is 116 minus the thumb height, scaled the same way as the content offset.
                if (ThiefMIDlet.labels[0] != null) {
                    ThiefMIDlet.labels[0].draw(g, 151, 52);
                    int maxb = 116 - ThiefMIDlet.labels[1].getHeight();
                    int thumb = ThiefMIDlet.scrollOffset * maxb / (ThiefMIDlet.contentHeight - 4 - 3);
                    if (thumb > maxb) {
                        thumb = maxb;
                    }
                    ThiefMIDlet.labels[1].draw(g, 151, 64 + thumb);
                    break;
                }
                break;
            }
            case 6:
            case 7: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                final int by = ThiefMIDlet.font.getHeight() + 2 + Thief.images2[0][40].getHeight();
                final int bx = 176 - Thief.images2[0][40].getWidth() >> 1;
                g.drawImage(Thief.images2[0][40], bx, ThiefMIDlet.font.getHeight() + 2, 20);
                ThiefMIDlet.labels[3].getHeight();
                // The clip windows are placed relative to image 40's left edge (bx). The top of
                // the window is the font height plus the fixed 26+13 px offsets.
                g.setClip(bx + 88, ThiefMIDlet.font.getHeight() + 2 + 26 + 13, 55, 55);
                g.drawImage(Thief.images2[0][38], bx + 88, ThiefMIDlet.font.getHeight() + 2 + 26 + 13, 20);
                g.setClip(bx + 88 + 24, ThiefMIDlet.font.getHeight() + 2 + 26 + 13 + 40, 19, 15);
                // animState bits 2 and up pick a 19 px column in image 39. When the low two bits
                // equal 1, two small dark rectangles are drawn over it.
                g.drawImage(Thief.images2[0][39], bx + 88 + 24 - (Thief.animState >> 2) * 19, ThiefMIDlet.font.getHeight() + 2 + 26 + 13 + 40, 20);
                if ((Thief.animState & 0x3) == 0x1) {
                    g.setColor(0);
                    g.setClip(0, 0, 176, 208);
                    g.drawRect(bx + 88 + 25, ThiefMIDlet.font.getHeight() + 2 + 26 + 13 + 9, 2, 1);
                    g.drawRect(bx + 88 + 25 + 6, ThiefMIDlet.font.getHeight() + 2 + 26 + 13 + 9, 2, 1);
                }
                g.setClip(0, 0, 176, 208);
                // Each of these branches ends the frame early. Label 5, then a message in mode 6,
                // take priority over the mode-7 grid.
                if (ThiefMIDlet.labels[5] != null) {
                    ThiefMIDlet.labels[5].draw(g, 0, 208 - ThiefMIDlet.labels[5].getHeight());
                    break;
                }
                if (Thief.activeMessage != null && Thief.flags[11] == 6) {
                    Thief.activeMessage.draw(g, 0, 0);
                    break;
                }
                if (Thief.flags[11] == 7) {
                    int i = 0;
                    // The mode-7 grid is 3 columns by 2 rows with a 24 px pitch. Image 41 holds a
                    // normal and a highlighted 20 px frame, and the cursor slot shifts left 20 px
                    // to show the second.
                    while (i < 6) {
                        final int x2 = bx + 17 + 24 * (i % 3);
                        final int y2 = ThiefMIDlet.font.getHeight() + 2 + 26 + 11 + 24 * (i / 3);
                        g.setClip(x2, y2, 20, 20);
                        g.drawImage(Thief.images2[0][41], x2 - ((i == Thief.cursor) ? 20 : 0), y2, 20);
                        // high byte picks the image strip, low byte the 16 px column in it
                        final int iconCode = 0 | i + 1;
                        g.setClip(x2 + 2, y2 + 2, 16, 16);
                        final int px2 = iconCode >> 8 & 0xFF;
                        final int py2 = iconCode & 0xFF;
                        g.drawImage(Thief.images2[0][px2], x2 + 2 - py2 * 16, y2 + 2, 20);
                        ++i;
                    }
                    // The seventh slot (index 6, i after the loop) sits alone on a third row. Its
                    // icon column comes from the low byte of inventory[12] in image 1.
                    final int x2 = bx + 17;
                    final int y2 = ThiefMIDlet.font.getHeight() + 2 + 26 + 11 + 24 * 2;
                    g.setClip(x2, y2, 20, 20);
                    g.drawImage(Thief.images2[0][41], x2 - ((i == Thief.cursor) ? 20 : 0), y2, 20);
                    g.setClip(x2 + 2, y2 + 2, 16, 16);
                    g.drawImage(Thief.images2[0][1], x2 + 2 - (inventory[12] & 255) * 16, y2 + 2, 20);
                    g.setClip(0, 0, 176, 208);
                    final String ts = midlet.readString(127);
                    final int tw = g.getFont().stringWidth(ts);
                    // itemCounts stores two bytes per cursor slot. A first byte of -1 hides the
                    // price and stock lines, and the second byte is the count shown at the bottom.
                    if (Thief.itemCounts[Thief.cursor << 1] != -1) {
                        ThiefMIDlet.labels[0].draw(g, 1, ThiefMIDlet.font.getHeight() + 2 - ThiefMIDlet.labels[0].getHeight() - 1);
                        g.setColor(15658717);
                        g.drawString(Integer.toString(Thief.costs[Thief.cursor + 1]), 1 + ThiefMIDlet.labels[0].getWidth(), ThiefMIDlet.font.getHeight() + 2 - ThiefMIDlet.labels[0].getHeight() - 1, 20);
                        // The right-hand labels are placed from a width reserved for three digits
                        // plus the suffix string, so they do not move as the number changes.
                        final int itw = tw + g.getFont().stringWidth("000");
                        ThiefMIDlet.labels[1].draw(g, 176 - itw - 2 - ThiefMIDlet.labels[1].getWidth(), ThiefMIDlet.font.getHeight() + 2 - ThiefMIDlet.labels[1].getHeight() - 1);
                        g.setColor(15658717);
                        // Anchor 24 is TOP|RIGHT. The number is drawn ending at 175 - tw so that
                        // the suffix string ts fits after it.
                        g.drawString(Integer.toString(Thief.coins), 175 - tw, ThiefMIDlet.font.getHeight() + 2 - ThiefMIDlet.labels[1].getHeight() - 1, 24);
                        g.drawString(ts, 175, ThiefMIDlet.font.getHeight() + 2 - ThiefMIDlet.labels[1].getHeight() - 1, 24);
                        ThiefMIDlet.labels[2].draw(g, 176 - itw - 2 - ThiefMIDlet.labels[2].getWidth(), by + 1);
                        g.setColor(15658717);
                        g.drawString(Integer.toString(Thief.itemCounts[(Thief.cursor << 1) + 1]), 175 - tw, by + 2, 24);
                        g.drawString(ts, 175, by + 2, 24);
                    }
                    if (ThiefMIDlet.labels[3] != null) {
                        ThiefMIDlet.labels[3].draw(g, 1, by + 1);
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
                final int yy = scrollY;
                final int xofs2 = scrollX;
                int screenY = 58;
                // the first half of cellFlags2 marks visible cells, the second half holds each cell's image column
                final int imageSetStride = mapWidth * mapHeight;
                // The map starts at screen position (20,58). Cells are only drawn while they start
                // on screen. Anything that lands in the margins is painted over by the four border
                // rectangles afterwards.
                for (int y3 = yy; y3 != mapHeight; ++y3) {
                    int i2 = xofs2 + y3 * mapWidth;
                    int screenX = 20;
                    for (int x3 = xofs2; x3 != mapWidth; ++x3) {
                        if (screenX < 176 && screenY < 208) {
                            if ((cellFlags2[i2] & 0x80) != 0x0) {
                                g.setClip(screenX, screenY, 8, 8);
                                int dx2 = 8 * (cellFlags2[i2 + imageSetStride] & 0x7F);
                                int trans2 = 0;
                                // 8192 is DirectGraphics.FLIP_HORIZONTAL. The mirrored copy is
                                // addressed from the other side, so column c is found at 200 - 8c
                                // instead of 8c.
                                if ((cellFlags2[i2 + imageSetStride] & 0x80) != 0x0) {
                                    trans2 = 8192;
                                    dx2 = 200 - 8 * (cellFlags2[i2 + imageSetStride] & 0x7F);
                                }
                                if (trans2 != 0) {
                                    dg.drawImage(Thief.images2[0][20], screenX - dx2, screenY, 20, trans2);
                                } else {
                                    g.drawImage(Thief.images2[0][20], screenX - dx2, screenY, 20);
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
                // The background scrolls at a quarter of the map speed: >>4 turns the scroll into
                // pixels and the extra >>2 divides it by 4. When flags[0] bit 0x80 is set, a
                // different backdrop (image 36) is used and kept still.
                int dx2 = -Thief.cameraState[9] >> 6;
                Image spr2 = Thief.images2[0][(Thief.flags[0] & 0x80) != 0 ? 36 : 35];
                if ((Thief.flags[0] & 0x80) != 0) {
                    dx2 = 0;
                }
                // The offset is first folded into (-width, 0], then the image is tiled rightward
                // until the 176 px screen is covered.
                while (dx2 < -spr2.getWidth()) {
                    dx2 += spr2.getWidth();
                }
                while (dx2 > 0) {
                    dx2 -= spr2.getWidth();
                }
                while (dx2 < 176) {
                    g.drawImage(spr2, 0 + dx2, 40, 20);
                    dx2 += spr2.getWidth();
                }
                // tileFlags: bits 24-31 back layer, 16-23 middle layer, 8-15 front layer image; low byte holds the mirror bits
                int dy2 = 0;
                // The first layer converts scroll with *tileSize>>8, and the later layers use >>4.
                // These give the same result only while tileSize is 16.
                dy2 = (0 - Thief.cameraState[10]) * Thief.tileSize >> 8;
                dy2 += draw_y_start * Thief.tileSize;
                for (int j = draw_y_start; j != draw_y_end; j += draw_y_inc) {
                    // Rows are skipped unless at least part of them lies inside the 128 px play
                    // field. The same test on dx3 limits columns to the 176 px width.
                    if (dy2 >= -Thief.tileSize) {
                        if (dy2 < 128) {
                            int k2 = j * Thief.cameraState[11] + draw_x_start;
                            int dx3 = (0 - Thief.cameraState[9] >> 4) + (draw_x_start << 4);
                            for (int i2 = draw_x_start; i2 != draw_x_end; i2 += draw_x_inc) {
                                if (dx3 >= -Thief.tileSize) {
                                    if (dx3 < 176) {
                                        final int imageCode = Thief.tileFlags[k2] >> 24 & 0xFF;
                                        final int dataCode = Thief.tileFlags[k2] & 0xFF;
                                        if (imageCode != 255) {
                                            int trans3 = 0;
                                            if ((dataCode >> 7 & 0x1) == 0x1) {
                                                trans3 = 8192;
                                            }
                                            if (Thief.sprites[imageCode] != null) {
                                                if (trans3 != 0) {
                                                    dg.drawImage(Thief.sprites[imageCode], dx3, dy2 + 40, 20, trans3);
                                                } else {
                                                    g.drawImage(Thief.sprites[imageCode], dx3, dy2 + 40, 20);
                                                }
                                            }
                                        }
                                    }
                                }
                                k2 += draw_x_inc;
                                dx3 += rdx;
                            }
                        }
                    }
                    dy2 += rdy;
                }
                dy2 = (0 - Thief.cameraState[10] >> 4) + (draw_y_start << 4);
                for (int j = draw_y_start; j != draw_y_end; j += draw_y_inc) {
                    if (dy2 >= -Thief.tileSize) {
                        if (dy2 < 128) {
                            int k2 = j * Thief.cameraState[11] + draw_x_start;
                            int dx3 = (0 - Thief.cameraState[9] >> 4) + (draw_x_start << 4);
                            for (int i2 = draw_x_start; i2 != draw_x_end; i2 += draw_x_inc) {
                                if (dx3 >= -Thief.tileSize) {
                                    if (dx3 < 176) {
                                        final int imageCode = Thief.tileFlags[k2] >> 16 & 0xFF;
                                        final int dataCode = Thief.tileFlags[k2] & 0xFF;
                                        if (imageCode != 255) {
                                            int trans3 = 0;
                                            if ((dataCode >> 6 & 0x1) == 0x1) {
                                                trans3 = 8192;
                                            }
                                            if (Thief.sprites[imageCode] != null) {
                                                if (trans3 != 0) {
                                                    dg.drawImage(Thief.sprites[imageCode], dx3, dy2 + 40, 20, trans3);
                                                } else {
                                                    g.drawImage(Thief.sprites[imageCode], dx3, dy2 + 40, 20);
                                                }
                                            }
                                        }
                                    }
                                }
                                k2 += draw_x_inc;
                                dx3 += rdx;
                            }
                        }
                    }
                    dy2 += rdy;
                }
                // This converts map coordinates in 8.8 fixed point to screen pixels: the
                // whole-tile part of the scroll is subtracted and the sub-tile part is already in
                // scrollShiftX/Y.
                final int doors_dx = scrollShiftX - ((Thief.cameraState[9] & 0xFFFFFF00) * Thief.tileSize >> 8);
                final int doors_dy = scrollShiftY - ((Thief.cameraState[10] & 0xFFFFFF00) * Thief.tileSize >> 8);
                // These are the right and bottom culling limits in map units: one screen plus one
                // tile beyond the scroll position. Objects within 256 (one tile) of either side
                // are still drawn, so partly visible ones do not pop.
                final int borderX2 = Thief.cameraState[9] + ((176 + Thief.tileSize) << 8) / Thief.tileSize;
                final int borderY2 = Thief.cameraState[10] + ((128 + Thief.tileSize) << 8) / Thief.tileSize;
                // doorData holds 4 ints per entry (flags, x, y, tile) and is walked from the last
                // entry down to 0. Entries with bit 0x8 clear are drawn here, behind the actors.
                // Entries with bit 0x8 set are drawn after the actors. Entries with bit 0x1 or 0x2
                // set, or with x equal to -256, are never drawn.
                int j = Thief.doorData.length - 4;
                while (j != -4) {
                    final int x3 = (Thief.doorData[j + 1] * Thief.tileSize >> 8) + doors_dx;
                    // The 15 px lift moves these tiles up from their map position.
                    final int y4 = (Thief.doorData[j + 2] * Thief.tileSize >> 8) + doors_dy - 15;
                    if ((Thief.doorData[j + 0] & 0x8) == 0x0) {
                        if ((Thief.doorData[j + 0] & 0x1) == 0x0) {
                            if ((Thief.doorData[j + 0] & 0x2) == 0x0) {
                                if (Thief.doorData[j + 1] != -256) {
                                    if (Thief.doorData[j + 1] >= Thief.cameraState[9] - 256) {
                                        if (Thief.doorData[j + 1] <= borderX2 + 256) {
                                            if (Thief.doorData[j + 2] >= Thief.cameraState[10] - 256) {
                                                if (Thief.doorData[j + 2] <= borderY2 + 256) {
                                                    drawTile(g, Thief.doorData[j + 3], x3, y4, true);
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
                // cellFlags holds 7 ints per entry. Entries with bit 0x1 set are skipped.
                j = Thief.cellFlags.length - 7;
                while (j != -7) {
                    if ((Thief.cellFlags[j + 0] & 0x1) == 0x0) {
                        if (Thief.cellFlags[j + 1] >= Thief.cameraState[9] - 256) {
                            if (Thief.cellFlags[j + 1] <= borderX2 + 256) {
                                if (Thief.cellFlags[j + 2] >= Thief.cameraState[10] - 256) {
                                    if (Thief.cellFlags[j + 2] <= borderY2 + 256) {
                                        // Slot j+3 picks a packed frame word: bits 2-5 choose one
                                        // of the words at j+4 onwards, and the low byte chooses
                                        // which byte of it to read, counting from the top byte.
                                        // Bits 16-23 offset the sprite set from 8.
                                        final int frame = Thief.cellFlags[j + 4 + (Thief.cellFlags[j + 3] >> 2 & 0xF)] >> 24 - ((Thief.cellFlags[j + 3] & 0xFF) << 3) & 0xFF;
                                        drawSprite(g, dg, 3, 8 + (Thief.cellFlags[j + 3] >> 16 & 0xFF), frame + 1, doors_dx, doors_dy, Thief.cellFlags[j + 1], Thief.cellFlags[j + 2], false, 0, 0, 0, 0);
                                    }
                                }
                            }
                        }
                    }
                    j -= 7;
                }
                // actors holds 18 ints per entry and is walked backwards, so entry 0 is drawn
                // last, on top. Only entry 0 gets the camera offsets cameraState[0] and [1]. Only
                // the other entries can be scaled vertically, using slot 8 when bit 0x400000 is
                // set.
                j = Thief.actors.length - 18;
                while (j != -18) {
                    boolean flipX = (Thief.actors[j + 4] & 0x100) == 0x100;
                    // Slot 3 selects the animation set, and the low byte of slot 4 selects the
                    // animation. The even table gives the body frame from bits 4-7 of slot 5, and
                    // the odd table gives the overlay frame from bits 0-3. Bit 0x100 of slot 4
                    // mirrors the actor.
                    byte frame = Thief.animFrames2[Thief.actors[j + 3]][(Thief.actors[j + 4] & 0xFF) << 1][Thief.actors[j + 5] >> 4 & 0xF];
                    if (Thief.actors[j + 1] >= Thief.cameraState[9] - 256) {
                        if (Thief.actors[j + 1] <= borderX2 + 256) {
                            if (Thief.actors[j + 2] >= Thief.cameraState[10] - 256) {
                                if (Thief.actors[j + 2] <= borderY2 + 256) {
                                    // Bit 0x10000000 hides an actor while it still stays in the
                                    // list.
                                    if ((Thief.actors[j + 0] & 0x10000000) == 0x0) {
                                        int scaleY = 0;
                                        if (j != 0 && (Thief.actors[j + 0] & 0x400000) != 0x0) {
                                            scaleY = Thief.actors[j + 8] >> 2;
                                        }
                                        drawSprite(g, dg, Thief.actors[j + 3], (Thief.actors[j + 3] << 1) + 1, frame, doors_dx, doors_dy, Thief.actors[j + 1], Thief.actors[j + 2], flipX, Thief.actors[j + 14], scaleY, (j != 0) ? 0 : Thief.cameraState[0], (j != 0) ? 0 : Thief.cameraState[1]);
                                        final byte weapon = Thief.animFrames2[Thief.actors[j + 3]][((Thief.actors[j + 4] & 0xFF) << 1) + 1][Thief.actors[j + 5] & 0xF];
                                        // Overlay codes of 100 and up are indexes into
                                        // frameRanges, and each one draws two frames. For example,
                                        // code 101 draws frameRanges[set][2] and [3].
                                        if ((weapon & 0x7F) >= 100) {
                                            drawSprite(g, dg, Thief.actors[j + 3], Thief.actors[j + 3] << 1, Thief.frameRanges[Thief.actors[j + 3]][weapon - 100 << 1], doors_dx, doors_dy, Thief.actors[j + 1], Thief.actors[j + 2], flipX, Thief.actors[j + 14], scaleY, (j != 0) ? 0 : Thief.cameraState[0], (j != 0) ? 0 : Thief.cameraState[1]);
                                            drawSprite(g, dg, Thief.actors[j + 3], Thief.actors[j + 3] << 1, Thief.frameRanges[Thief.actors[j + 3]][(weapon - 100 << 1) + 1], doors_dx, doors_dy, Thief.actors[j + 1], Thief.actors[j + 2], flipX, Thief.actors[j + 14], scaleY, (j != 0) ? 0 : Thief.cameraState[0], (j != 0) ? 0 : Thief.cameraState[1]);
                                        } else {
                                            drawSprite(g, dg, Thief.actors[j + 3], Thief.actors[j + 3] << 1, weapon, doors_dx, doors_dy, Thief.actors[j + 1], Thief.actors[j + 2], flipX, Thief.actors[j + 14], scaleY, (j != 0) ? 0 : Thief.cameraState[0], (j != 0) ? 0 : Thief.cameraState[1]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    j -= 18;
                }
                j = doorData.length - 4;
                while (j != -4) {
                    final int x3 = (Thief.doorData[j + 1] * Thief.tileSize >> 8) + scrollShiftX - ((Thief.cameraState[9] & 0xFFFFFF00) * Thief.tileSize >> 8);
                    final int y4 = (Thief.doorData[j + 2] * Thief.tileSize >> 8) + scrollShiftY - ((Thief.cameraState[10] & 0xFFFFFF00) * Thief.tileSize >> 8) - 15;
                    if ((Thief.doorData[j + 0] & 0x8) != 0x0) {
                        if ((Thief.doorData[j + 0] & 0x1) == 0x0) {
                            if ((Thief.doorData[j + 0] & 0x2) == 0x0) {
                                if (Thief.doorData[j + 1] != -256) {
                                    if (Thief.doorData[j + 1] >= Thief.cameraState[9] - 256) {
                                        if (Thief.doorData[j + 1] <= borderX2 + 256) {
                                            if (Thief.doorData[j + 2] >= Thief.cameraState[10] - 256) {
                                                if (Thief.doorData[j + 2] <= borderY2 + 256) {
                                                    drawTile(g, Thief.doorData[j + 3], x3, y4, true);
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
                // Either of bits 0x3000 on the player draws a two-colour line with arrowhead
                // strokes from (cameraState[14],[15]), offset by (cameraState[18],[19]). The head
                // strokes are 1/8 of the vector, rotated ±90 degrees.
                if ((Thief.actors[0] & 0x3000) != 0x0) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(2230794);
                    final int x3 = (Thief.cameraState[14] * Thief.tileSize >> 8) + scrollShiftX - ((Thief.cameraState[9] & 0xFFFFFF00) * Thief.tileSize >> 8);
                    final int y5 = (Thief.cameraState[15] * Thief.tileSize >> 8) + scrollShiftY - ((Thief.cameraState[10] & 0xFFFFFF00) * Thief.tileSize >> 8);
                    g.drawLine(x3, y5, x3 - Thief.cameraState[18], y5 - Thief.cameraState[19]);
                    final int xw = Thief.cameraState[18] >> 3;
                    final int yw = Thief.cameraState[19] >> 3;
                    g.drawLine(x3 + xw - Thief.cameraState[18], y5 + yw - Thief.cameraState[19], x3 - yw - Thief.cameraState[18], y5 + xw - Thief.cameraState[19]);
                    g.drawLine(x3 + xw - Thief.cameraState[18], y5 + yw - Thief.cameraState[19], x3 + yw - Thief.cameraState[18], y5 - xw - Thief.cameraState[19]);
                    g.setColor(7405567);
                    g.drawLine(x3 + xw, y5 + yw, x3 - yw, y5 + xw);
                    g.drawLine(x3 + xw, y5 + yw, x3 + yw, y5 - xw);
                    // Both bits 0x402000 must be set. Bits 17-18 of cameraState[13] then pick a
                    // frame in image 34, and its top bits raise or lower it.
                    if ((Thief.actors[0] & 0x402000) == 0x402000) {
                        g.setClip(x3 - 4, y5 - 4 + (Thief.cameraState[13] >> 14), 8, 8);
                        final int imax = Thief.cameraState[13] >> 17 & 0x3;
                        g.drawImage(Thief.images2[0][34], x3 - 4 - (imax + 1) * 8, y5 - 4 + (Thief.cameraState[13] >> 14), 20);
                    }
                }
                // The front tile layer is drawn after the actors so that it can cover them.
                g.setClip(0, 40, 176, 128);
                int scrollShiftX2 = -((Thief.cameraState[9] & 0xFF) >> 4) + 0;
                int scrollShiftY2 = -((Thief.cameraState[10] & 0xFF) >> 4) + 40;
                int dy3 = (0 - Thief.cameraState[10] >> 4) + (draw_y_start << 4);
                for (int j2 = draw_y_start; j2 != draw_y_end; j2 += draw_y_inc) {
                    if (dy3 >= -Thief.tileSize) {
                        if (dy3 < 128) {
                            int k = j2 * Thief.cameraState[11] + draw_x_start;
                            int dx4 = (0 - Thief.cameraState[9] >> 4) + (draw_x_start << 4);
                            for (int l = draw_x_start; l != draw_x_end; l += draw_x_inc) {
                                if (dx4 >= -Thief.tileSize) {
                                    if (dx4 < 176) {
                                        final int imageCode = Thief.tileFlags[k] >> 8 & 0xFF;
                                        final int dataCode = Thief.tileFlags[k] & 0xFF;
                                        if (imageCode != 255) {
                                            int trans4 = 0;
                                            if ((dataCode >> 5 & 0x1) == 0x1) {
                                                trans4 = 8192;
                                            }
                                            if (Thief.sprites[imageCode] != null) {
                                                if (trans4 != 0) {
                                                    dg.drawImage(Thief.sprites[imageCode], dx4, dy3 + 40, 20, trans4);
                                                } else {
                                                    g.drawImage(Thief.sprites[imageCode], dx4, dy3 + 40, 20);
                                                }
                                            }
                                        }
                                    }
                                }
                                k += draw_x_inc;
                                dx4 += rdx;
                            }
                        }
                    }
                    dy3 += rdy;
                }
                // The held-item icon above the player is drawn only when slot type 8 refers to a
                // non-zero inventory index. The inventory word gives the image in its high byte
                // and the 16 px column in its low 5 bits.
                if ((Thief.actors[0] & 0x20000) == 0x0 && (Thief.flags[0] & 0x80) == 0x0) {
                    if ((Thief.cameraState[2] & 0x1F) == 8) {
                        if (Thief.cameraState[2] >> 16 != 0) {
                            final int x5 = (Thief.actors[1] * Thief.tileSize >> 8) - 8 + scrollShiftX2;
                            final int y6 = (Thief.actors[2] * Thief.tileSize >> 8) - 24 - 25 + scrollShiftY2;
                            final int fx = x5 - ((Thief.cameraState[9] & 0xFFFFFF00) * Thief.tileSize >> 8);
                            final int fy = y6 - ((Thief.cameraState[10] & 0xFFFFFF00) * Thief.tileSize >> 8);
                            final int flipx = Thief.inventory[Thief.cameraState[2] >> 16] >> 8 & 0xFF;
                            g.setClip(fx, fy, 16, 16);
                            g.drawImage(Thief.images2[0][flipx], fx - (Thief.inventory[Thief.cameraState[2] >> 16] & 0x1F) * 16, fy, 20);
                        }
                    }
                }
                if ((Thief.actors[0] & 0x20000) != 0x0) {
                    // The health row reads its maximum from armorStats or enemyData, chosen by the
                    // high half of cameraState[26]. The high 16 bits of that value are the number
                    // of 20 px pips.
                    int maxHealth = 0;
                    if (Thief.cameraState[26] >> 16 == 4) {
                        maxHealth = Thief.armorStats[(Thief.cameraState[26] & 0xFFFF) + 4];
                    } else if (Thief.cameraState[26] >> 16 == 6) {
                        maxHealth = Thief.enemyData[(Thief.cameraState[26] & 0xFFFF) + 4];
                    }
                    // With more than 3 pips, the frame in image 33 is split into left and right
                    // caps, and the gap between them is filled with lines. Otherwise the whole
                    // image is used. For example, 5 pips give maxCoins 80 and a row 120 px wide,
                    // centred at x 28.
                    int maxCoins = (maxHealth >> 16 > 3) ? ((maxHealth >> 16) * 20 - 20) : 0;
                    int x3 = (80 + ((maxCoins != 0) ? (maxCoins - 40) : 0));
                    x3 = 176 - x3 >> 1;
                    final Image im = Thief.images2[0][33];
                    if (maxCoins != 0) {
                        g.setClip(x3, 42, im.getWidth() >> 1, im.getHeight());
                        g.drawImage(im, x3, 42, 20);
                        g.setClip(x3 + maxCoins, 42, im.getWidth() >> 1, im.getHeight());
                        g.drawImage(im, x3 + maxCoins - (im.getWidth() >> 1), 42, 20);
                        g.setClip(0, 0, 176, 208);
                        g.setColor(0);
                        maxCoins -= 40;
                        x3 += (im.getWidth() >> 1);
                        g.drawLine(x3, 45, x3 + maxCoins, 45);
                        g.drawLine(x3, 48, x3 + maxCoins, 48);
                        g.drawLine(x3, 42 + im.getHeight() - 4 - 3, x3 + maxCoins, 42 + im.getHeight() - 4 - 3);
                        g.drawLine(x3, 42 + im.getHeight() - 2 - 3 + 1, x3 + maxCoins, 42 + im.getHeight() - 2 - 3 + 1);
                        g.setColor(12303291);
                        g.drawLine(x3, 47, x3 + maxCoins, 47);
                        g.drawLine(x3, 42 + im.getHeight() - 3 - 3, x3 + maxCoins, 42 + im.getHeight() - 3 - 3);
                        g.setColor(-7829368);
                        g.drawLine(x3, 46, x3 + maxCoins, 46);
                        g.drawLine(x3, 42 + im.getHeight() - 2 - 3, x3 + maxCoins, 42 + im.getHeight() - 2 - 3);
                        x3 -= (im.getWidth() >> 1);
                    } else {
                        g.setClip(x3, 42, im.getWidth(), im.getHeight());
                        g.drawImage(im, x3, 42, 20);
                    }
                    final Image im2 = Thief.images2[0][32];
                    if (maxHealth >> 16 == 2) {
                        x3 += 10;
                    }
                    // Pips below the current value (cameraState[25] >> 16) use the filled column,
                    // shifted 5 columns over while bit 0x40000 is set. The pip at the current
                    // value cycles through columns by tick. Higher pips stay empty.
                    for (int i = 0; i < maxHealth >> 16; ++i) {
                        g.setClip(x3 + 10 + 20 * i, 52, 20, 22);
                        if (i < Thief.cameraState[25] >> 16) {
                            g.drawImage(im2, x3 + 10 + 20 * (i - (((Thief.actors[0] & 0x40000) != 0x0) ? 5 : 0)), 52, 20);
                        } else if (i == Thief.cameraState[25] >> 16) {
                            g.drawImage(im2, x3 + 10 + 20 * (i - ((ThiefMIDlet.tick & 0x3) + 1)), 52, 20);
                        } else {
                            g.drawImage(im2, x3 + 10 + 20 * i, 52, 20);
                        }
                    }
                }
                if ((Thief.actors[0] & 0x4000) != 0x0) {
                    scrollShiftX2 -= (Thief.cameraState[9] & 0xFFFFFF00) * Thief.tileSize >> 8;
                    scrollShiftY2 -= (Thief.cameraState[10] & 0xFFFFFF00) * Thief.tileSize >> 8;
                    int px2 = (Thief.cameraState[14] * Thief.tileSize >> 8) + scrollShiftX2;
                    int py2 = (Thief.cameraState[15] * Thief.tileSize >> 8) + scrollShiftY2;
                    // k3 runs 3,2,1,0,1,2,3,4 over eight ticks, so the rectangle inset pulses.
                    int k3 = (ThiefMIDlet.tick & 0x7) - 3;
                    if (k3 < 0) {
                        k3 = -k3;
                    }
                    // When bits 0x18000 are set, up to four markers are drawn from colorTable, in
                    // triples of (state, x, y). State 0 skips the marker, and state s uses column
                    // 5 - s of image 34.
                    if ((Thief.actors[0] & 0x18000) != 0x0) {
                        for (int j3 = 0; j3 < 4; ++j3) {
                            if (Thief.colorTable[j3 * 3 + 0] != 0) {
                                px2 = (Thief.colorTable[j3 * 3 + 1] * Thief.tileSize >> 8) + scrollShiftX2;
                                py2 = (Thief.colorTable[j3 * 3 + 2] * Thief.tileSize >> 8) + scrollShiftY2;
                                g.setClip(px2 - 2, py2 - 2, 8, 8);
                                g.drawImage(Thief.images2[0][34], px2 - 2 - 8 * (5 - Thief.colorTable[j3 * 3 + 0]), py2 - 2, 20);
                            }
                        }
                        if ((Thief.actors[0] & 0x10000) != 0x0) {
                            g.setClip(px2, py2, 4, 4);
                            g.drawImage(Thief.images2[0][34], px2 - 2, py2 - 2, 20);
                        }
                    } else {
                        g.setClip(0, 0, 176, 208);
                        g.setColor(-65281);
                        g.drawRect(px2 + k3, py2 + k3, Thief.tileSize - 1 - (k3 << 1), Thief.tileSize - 1 - (k3 << 1));
                    }
                }
                if ((Thief.actors[0] & 0x20) != 0x0 && (Thief.actors[0] & 0x3000) == 0x0) {
                    final int shiftx = scrollShiftX2 - ((Thief.cameraState[9] & 0xFFFFFF00) * Thief.tileSize >> 8);
                    final int shifty = scrollShiftY2 - ((Thief.cameraState[10] & 0xFFFFFF00) * Thief.tileSize >> 8);
                    int px2 = (Thief.cameraState[20] * Thief.tileSize >> 8) + shiftx - (Thief.tileSize >> 1);
                    int py2 = (Thief.cameraState[21] * Thief.tileSize >> 8) + shifty - (Thief.tileSize >> 1);
                    int k3 = (ThiefMIDlet.tick & 0x7) - 3;
                    if (k3 < 0) {
                        k3 = -k3;
                    }
                    // The marker colour follows cameraState[13] >> 16: green below 20, magenta
                    // below 50, red from 50 up.
                    if (Thief.cameraState[13] >> 16 < 20) {
                        g.setColor(-16711936);
                    } else if (Thief.cameraState[13] >> 16 < 50) {
                        g.setColor(-65281);
                    } else {
                        g.setColor(-65536);
                    }
                    g.setClip(px2, py2, Thief.tileSize, Thief.tileSize);
                    g.drawRect(px2 + k3, py2 + k3, Thief.tileSize - 1 - (k3 << 1), Thief.tileSize - 1 - (k3 << 1));
                }
                // The HUD band colour is a grey built from the low byte of actors[14]. While bit
                // 0x800 is set, cameraState[28] is used instead.
                int light = Thief.actors[14];
                if ((Thief.actors[0] & 0x800) != 0x0) {
                    light = Thief.cameraState[28];
                }
                final int lightcolor = 0xFF000000 | (light & 0xFF) << 16 | (light & 0xFF) << 8 | (light & 0xFF);
                final int shifty3 = -((Thief.cameraState[10] & 0xFF) * Thief.tileSize >> 8) + 40 - ((Thief.cameraState[10] & 0xFFFFFF00) * Thief.tileSize >> 8);
                final int shiftx2 = -((Thief.cameraState[9] & 0xFF) * Thief.tileSize >> 8) + 0 - ((Thief.cameraState[9] & 0xFFFFFF00) * Thief.tileSize >> 8);
                int ypos2 = (Thief.actors[2] * Thief.tileSize >> 8) + shifty3;
                final int xpos2 = (Thief.actors[1] * Thief.tileSize >> 8) + shiftx2;
                // With bit 0x800 set, everything except a cut-out around the player is painted
                // black. The image is centred horizontally at x 88, with its top 50 px above the
                // player.
                if ((Thief.actors[0] & 0x800) != 0x0) {
                    final Image fonarik = Thief.images2[0][31];
                    ypos2 -= 50;
                    g.setColor(0);
                    g.setClip(0, 40, 176, 128);
                    g.fillRect(0, 0, 176, ypos2);
                    g.fillRect(0, ypos2, 60, 128 - ypos2 + 40);
                    g.fillRect(116, ypos2, 88, 128 - ypos2 + 40);
                    g.fillRect(60, ypos2 + 56, 56, 64);
                    g.drawImage(fonarik, 88, ypos2, 17);
                }
                // The black border closes in as actors[8] grows, reaching full at 20. Each edge
                // moves m/20 of its distance to a point 14 px ahead of the player, in the
                // direction the player faces.
                if ((Thief.actors[0] & 0x8000000) != 0x0) {
                    final int m = (Thief.actors[8] < 20) ? Thief.actors[8] : 20;
                    g.setColor(0);
                    g.setClip(0, 0, 176, 208);
                    int v = ((Thief.actors[4] & 0x100) == 0x100) ? (xpos2 - 14) : (xpos2 + 14);
                    int x3 = (v - 2) * m / 20;
                    if (x3 > 0) {
                        g.fillRect(0, 0, x3, 208);
                    }
                    x3 = (ypos2 - 2) * m / 20;
                    if (x3 > 0) {
                        g.fillRect(0, 0, 176, x3);
                    }
                    x3 = (174 - v) * m / 20;
                    if (x3 > 0) {
                        g.fillRect(176 - x3, 0, x3, 208);
                    }
                    x3 = (206 - ypos2) * m / 20;
                    if (x3 > 0) {
                        g.fillRect(0, 208 - x3, 176, x3);
                    }
                }
                g.setClip(0, 0, 176, 208);
                // The top bit of stateFlags overrides the light colour with a fixed colour for
                // both HUD bands.
                if ((ThiefMIDlet.stateFlags & 0x80000000) != 0x0) {
                    g.setColor(-10053257);
                } else {
                    g.setColor(lightcolor);
                }
                g.fillRect(0, 0, 176, 40);
                g.fillRect(0, 168, 176, 40);
                g.drawImage(Thief.images2[0][24], 176 - Thief.images2[0][24].getWidth() >> 1, 40, 36);
                g.drawImage(Thief.images2[0][25], 176 - Thief.images2[0][25].getWidth() >> 1, 168, 20);
                int symbol = 23;
                final boolean isBoss = (Thief.actors[0] & 0x2) != 0x0;
                // Bits 8-15 of actors[14] pick the centre symbol (21, 22 or 23). The 0x02 player
                // bit changes the result for 16384 and 32768.
                switch (Thief.actors[14] & 0xFF00) {
                    case 16384: {
                        if (!isBoss) {
                            symbol = 22;
                            break;
                        }
                        break;
                    }
                    case 32768: {
                        if (isBoss) {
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
                g.drawImage(Thief.images2[0][symbol], 88, 181, 17);
                // The low 4 bits of actors[15] are scaled from 0-15 to 0-6 slots. For example, 15
                // gives 6 and 7 gives 1536*7/15 = 716, then >>8 = 2. One icon is drawn for each
                // empty slot, so a full value draws none.
                final int energyrecv = 1536 * (Thief.actors[15] & 0xF) / 15 >> 8;
                final int energyRecvImageW = Thief.images2[0][30].getWidth();
                for (int k4 = 0; k4 < 6 - energyrecv; ++k4) {
                    final int sx2 = 176 - (176 - Thief.images2[0][25].getWidth() >> 1) - (6 - k4) * energyRecvImageW;
                    g.drawImage(Thief.images2[0][30], sx2, 170, 20);
                }
                g.setClip((176 - Thief.images2[0][25].getWidth() >> 1) + 3, 180, 16, 17);
                int itemcode = Thief.cameraState[2] & 0xFFFF;
                // costs is indexed by the low 5 bits of the item code. Types 0 and 7 hide the
                // count. For type 8, an inventory item with a zero low byte and an image from 2 to
                // 7 reads costs[9..14] instead.
                int count = Thief.costs[itemcode & 0x1F];
                // Bits 5-6 of cameraState[2] give a slide of 0, 4, 8 or 12 px. It goes down when
                // bit 0x80 is set and up otherwise.
                int zoom = (Thief.cameraState[2] & 0x60) >> 3;
                if ((itemcode & 0x80) == 0x0) {
                    zoom = -zoom;
                }
                if ((itemcode & 0x1F) == 8) {
                    if (Thief.cameraState[2] >> 16 != 0) {
                        itemcode = Thief.inventory[Thief.cameraState[2] >> 16];
                        if (itemcode >> 8 >= 2) {
                            if (itemcode >> 8 <= 7) {
                                if ((itemcode & 0xFF) == 0x0) {
                                    count = Thief.costs[(itemcode >> 8) - 2 + 9];
                                }
                            }
                        }
                    }
                }
                if ((itemcode & 0x1F) == 0x0 || (itemcode & 0x1F) == 7) {
                    count = -1;
                }
                final int imagecode = itemcode >> 8 & 0xFF;
                g.setClip((176 - Thief.images2[0][25].getWidth() >> 1) + 3, 180, 16, 17);
                g.drawImage(Thief.images2[0][imagecode], (176 - Thief.images2[0][25].getWidth() >> 1) + 3 - (itemcode & 0x1F) * 16, 181 + zoom, 20);
                itemcode = (Thief.cameraState[4] & 0xFFFF);
                int zoom2 = 0;
                // While sliding, the item from cameraState[4] is also drawn 16 px above or below,
                // so both items show in the 16x17 clip during the change.
                if (zoom != zoom2) {
                    if ((itemcode & 0x1F) == 8) {
                        if (Thief.cameraState[4] >> 16 != 0) {
                            itemcode = Thief.inventory[Thief.cameraState[4] >> 16];
                        }
                    }
                    zoom2 = ((itemcode & 0x80) == 0x0) ? 16 : -16;
                    g.drawImage(Thief.images2[0][imagecode], (176 - Thief.images2[0][25].getWidth() >> 1) + 3 - (itemcode & 0x1F) * 16, 181 + zoom + zoom2, 20);
                }
                g.setClip(0, 0, 176, 208);
                final int sx3 = 176 - (176 - Thief.images2[0][25].getWidth() >> 1) - 6 * energyRecvImageW + 17;
                final int sy2 = 170 + Thief.images2[0][30].getHeight() + 2;
                g.setFont(ThiefMIDlet.font);
                g.setColor(-16777216);
                // Each number is drawn twice, first in black offset by 1 px and then in white, to
                // give a drop shadow.
                g.drawString((Thief.actors[15] >> 4) + "", sx3 + 1, sy2 + 1, 20);
                if (count != -1) {
                    g.drawString(count + "", (176 - Thief.images2[0][25].getWidth() >> 1) + 3 + 19 + 1, 180, 20);
                }
                g.setColor(-1);
                g.drawString((Thief.actors[15] >> 4) + "", sx3, sy2, 20);
                if (count != -1) {
                    g.drawString(count + "", (176 - Thief.images2[0][25].getWidth() >> 1) + 3 + 19, 179, 20);
                }
                // The high nibble of animState2 selects a frames2 sequence. Byte 0 is the image,
                // and each later byte gives one 81x30 cell: bit 0 picks the column and bits 1-4
                // pick the row.
                final byte elements = Thief.frames2[Thief.animState2 >> 4 & 0xF][0];
                final int dx5 = (Thief.frames2[Thief.animState2 >> 4 & 0xF][(Thief.animState2 & 0xF) + 1] & 0x1) * 81;
                final int dy7 = (Thief.frames2[Thief.animState2 >> 4 & 0xF][(Thief.animState2 & 0xF) + 1] >> 1 & 0xF) * 30;
                g.setClip(47, 5, 81, 30);
                g.drawImage(Thief.images2[0][elements], 47 - dx5, 5 - dy7, 20);
                // Sequences 0 and 1 add a 36 px overlay that plays forward for steps 0-2 and back
                // for steps 3-5. Sequences 3 and 4 add a 3 px strip instead.
                if ((Thief.animState2 >> 4 & 0xF) == 0 || (Thief.animState2 >> 4 & 0xF) == 1) {
                    g.setClip(73, 7, 36, 22);
                    g.drawImage(Thief.images2[0][42], 73 - 36 * (((Thief.animState2 & 0xF) < 3) ? (Thief.animState2 & 0xF) : (5 - (Thief.animState2 & 0xF))), 7, 20);
                } else if ((Thief.animState2 >> 4 & 0xF) == 3 || (Thief.animState2 >> 4 & 0xF) == 4) {
                    g.setClip(85, 5, 3, 14);
                    g.drawImage(Thief.images2[0][43], 85 - 3 * (Thief.animState2 & 0xF), 5, 20);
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
}
