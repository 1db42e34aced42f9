/*
 * Holds one menu or message entry, either word-wrapped text lines or a single image, and paints it
 * at a given origin. setText and setImage do all layout work up front: line breaks, each line's x
 * offset, the text's y offset and the item's height. draw then only reads these fields. The style
 * field chooses the drawing: 1 is an image; 2, 3 and 15 are framed boxes with an optional 16 px
 * icon; 5 can show a selection icon; 6 is grey text; 7 and 8 are bars. Call setId before setText,
 * because setText reads id to decide whether an icon takes room.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuItem {
   // Padding inside the message boxes (styles 2, 3, 15).
   static final int PAD = 4;
   // Room a box icon takes from the text: the 16 px cell and a 4 px gap.
   static final int ICON_ROOM = 20;

   ThiefMIDlet midlet;
   /**
    * Chooses the branch in draw: 1 image, 2/3/15 framed box, 5 text with selection icon, 6 grey
    * text, 7 scroll track with arrows, 8 solid bar.
    */
   int style;
   int height;
   /**
    * The layout width given to setText. For boxes this is the inner text area, and the drawn frame
    * extends PAD beyond it on each side.
    */
   int width;
   int color;
   Image icon;
   boolean selected;
   int ticks;
   int progress;
   int speed;
   Image image;
   /**
    * Icon reference for boxes. Bits 8-15 pick the sheet in Thief.imageSets[0] and the low byte
    * picks a 16 px cell. 0 means no icon.
    */
   int id;
   String[] lines;
   /**
    * Each line's x offset from draw's x, already including any centring and icon room.
    */
   int[] lineX;
   int textY;
   int textWidth;
   /**
    * Character count after key-code expansion, returned by length(); setImage sets it to 0.
    */
   int chars;

   MenuItem(ThiefMIDlet m) {
      this.midlet = m;
      this.color = 0xFFFFFF;
      this.speed = 64;
   }

   void setTextId(int id, int align, int style, int width) {
      this.setText(this.midlet.readString(id), align, style, width);
   }

   /**
    * Wraps the text greedily at spaces to the layout width ('\n' forces a break, a word wider than
    * the width is broken by characters) and computes every line's position, so draw only draws.
    * The lines are published last, in one assignment, for the painting thread.
    */
   void setText(String text, int align, int style, int width) {
      // Null text becomes empty text, which still yields one empty line, because the outer loop
      // runs once with start 0 and n 0.
      char[] c = this.midlet.expandKeyCodes((text == null ? "" : text).toCharArray());
      Font font = ThiefMIDlet.font;
      int n = c.length;
      boolean box = style == 2 || style == 3 || style == 15;
      boolean withIcon = box && this.id != 0;
      int wrap = withIcon ? width - ICON_ROOM : width;
      // Box lines are placed relative to the box, which is centred on the 176 px screen.
      int left = box ? (176 - width) / 2 + (withIcon ? ICON_ROOM : 0) : 0;
      Vector found = new Vector();
      int start = 0;

      // The test is <= rather than <, so a trailing '\n' produces a final empty line and empty
      // text produces one line.
      while(start <= n) {
         int end = start;
         int space = -1;

         // Grows the line while the prefix still fits the wrap width. It stops at the end of the
         // text, at a newline, or at the first character that would overflow.
         while(end < n && c[end] != '\n' && font.charsWidth(c, start, end + 1 - start) <= wrap) {
            if (c[end] == ' ') {
               space = end;
            }

            ++end;
         }

         // By default the next line starts after the stopping character, which skips a newline or
         // an overflowing space. When end reached n, next becomes n+1 and the loop ends.
         int next = end + 1;
         if (end < n && c[end] != '\n' && c[end] != ' ') {
            // Breaks after the last space seen; the space is dropped from both lines. A space at
            // the line's first position does not count.
            if (space > start) {
               end = space;
               next = space + 1;
            } else {
               // If not even one character fits, one is taken anyway so every pass advances and
               // the loop cannot spin.
               if (end == start) {
                  ++end;
               }

               // Breaks mid-word, so the overflowing character starts the next line.
               next = end;
            }
         }

         found.addElement(new String(c, start, end - start));
         start = next;
      }

      String[] l = new String[found.size()];
      int[] lx = new int[l.length];
      int widest = 0;

      for(int i = 0; i < l.length; ++i) {
         l[i] = (String)found.elementAt(i);
         int w = font.stringWidth(l[i]);
         if (w > widest) {
            widest = w;
         }

         lx[i] = left + ((align & Graphics.HCENTER) != 0 ? (wrap - w) / 2 : 0);
      }

      // Example for a box with an icon and one 12 px line: top = 4 + (16-12)/2 = 6, and h = 16 + 8
      // = 24.
      int h = l.length * font.getHeight();
      int top = 0;
      if (box) {
         top = PAD;
         if (withIcon && h < 16) {
            top += (16 - h) / 2;
            h = 16;
         }

         h += 2 * PAD;
      }

      this.style = style;
      this.width = width;
      this.height = h;
      this.textY = top;
      this.textWidth = widest;
      this.chars = n;
      this.image = null;
      this.lineX = lx;
      this.lines = l;
   }

   void setImage(Image img) {
      // Clearing lines stops draw from painting the old text over the image.
      this.lines = null;
      this.image = img;
      this.style = 1;
      this.width = img == null ? 0 : img.getWidth();
      this.height = img == null ? 0 : img.getHeight();
      this.textWidth = this.width;
      this.chars = 0;
   }

   void setId(int id) {
      this.id = id;
   }

   void draw(Graphics g, int x, int y) {
      // Reads both arrays once into locals. The loop is bounded by both lengths, so arrays from
      // two different setText calls cannot index past either.
      String[] l = this.lines;
      int[] lx = this.lineX;
      int h = this.height;
      g.setFont(ThiefMIDlet.font);
      switch(this.style) {
      case 1:
         if (this.image != null) {
            g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
         }
         break;
      case 7:
         // The thumb travels between the 12 px end caps, which hold the arrows.
         g.setColor(0x555555);
         // The track runs from y+12 to y+h-12, between the two arrow caps.
         g.fillRect(x + 2, y + 12, 3, h - 24);
         g.setColor(this.color);
         g.fillTriangle(x + 3, y + 3, x, y + 9, x + 6, y + 9);
         g.fillTriangle(x + 3, y + h - 4, x, y + h - 10, x + 6, y + h - 10);
         break;
      case 8:
         g.setColor(this.color);
         g.fillRect(x + 1, y, 5, h);
         break;
      case 2:
      case 3:
      case 15:
         // Left edge of the frame: the box is centred on the screen and extends PAD outside the
         // text area. Example: width 140 gives x+14 and a frame 148 wide.
         int bx = x + (176 - this.width) / 2 - PAD;
         g.setColor(0x101020);
         g.fillRect(bx, y, this.width + 2 * PAD, h);
         g.setColor(this.color);
         g.drawRect(bx, y, this.width + 2 * PAD - 1, h - 1);
         Image[][] sheets = Thief.imageSets;
         int sheet = this.id >> 8 & 0xFF;
         // The icon is drawn only when id is set and the referenced sheet exists.
         if (this.id != 0 && sheets != null && sheets[0] != null && sheet < sheets[0].length && sheets[0][sheet] != null) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            int ix = bx + PAD;
            int iy = y + (h - 16) / 2;
            // Clips to one 16x16 cell and shifts the sheet left by 16 px per cell. Example: id
            // 0x0203 draws sheet 2 at ix-48, then the caller's clip is restored.
            g.clipRect(ix, iy, 16, 16);
            g.drawImage(sheets[0][sheet], ix - (this.id & 0xFF) * 16, iy, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
         }
         break;
      default:
         break;
      }

      if (l != null && lx != null) {
         int fh = ThiefMIDlet.font.getHeight();
         // Starts at the layout width and drops to the smallest line offset, so the selection icon
         // sits 2 px left of the leftmost line.
         int textLeft = this.width;
         g.setColor(this.style == 6 ? 0x666666 : this.color);

         for(int i = 0; i < l.length && i < lx.length; ++i) {
            g.drawString(l[i], x + lx[i], y + this.textY + i * fh, Graphics.TOP | Graphics.LEFT);
            if (lx[i] < textLeft) {
               textLeft = lx[i];
            }
         }

         if (this.style == 5 && this.selected && this.icon != null) {
            g.drawImage(this.icon, x + textLeft - this.icon.getWidth() - 2, y + (h - this.icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         }
      }

      g.setColor(this.color);
   }

   int getHeight() {
      return this.height;
   }

   int getWidth() {
      // Returns the widest line, or the image width, not the layout width.
      return this.textWidth;
   }

   int length() {
      return this.chars;
   }
}
