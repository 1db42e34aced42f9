/*
 * Runs a phone game application: it loads one packed resource blob, localized text and saved
 * progress, shows a loading bar and splash screens, then runs a table-driven menu system and hands
 * screen 12 to the game canvas. A Timer runs a task every 100 ms. update advances the current
 * screen and paint draws it, and both branch on the static screen number that setScreen changes.
 * Each menu is a list of three-byte rows in menuData, which buildMenu turns into MenuItem slots
 * starting at index 2; slots 0 and 1 hold a scroll bar, a splash image or the loading label.
 * Progress is kept in one record that saveGame writes and loadGame reads in the same byte order,
 * and some images are wrapped in PNG framing built here with computed checksums.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ThiefMIDlet extends MIDlet {
   /**
    * Six RGB triplets used as the PNG palette of the logo; screen 4 changes the third byte of each
    * triplet in place.
    */
   byte[] palette;
   /**
    * Circular buffer of recent key indices, as long as one cheat code (six), read backwards from
    * keyHistoryPos by matchCheatCode.
    */
   public int[] keyHistory;
   public int[] lastKeys;
   public int keyHistoryPos;
   /**
    * Nine six-key sequences that share their first five keys and differ only in the last one, so
    * the index of a match selects one bit of cheats.
    */
   public static final int[][] CHEAT_CODES;
   static Thief thief;
   static ThiefTask task;
   static Timer timer;
   static Display display;
   static boolean appPaused;
   static boolean[] keyPressed;
   static byte screen;
   static Font font;
   static int frameCount;
   static byte[] resourceData;
   /**
    * Slots 0 and 1 hold the scroll bar and its thumb (or a splash image or loading label); slots 2
    * and up hold menu rows in menuData order, so a menu can have at most 14 rows.
    */
   static MenuItem[] items;
   /**
    * Rows of three bytes: a text id (-1 keeps any text set earlier), the screen to open when the
    * row is chosen (-1 makes handleInput return the row index instead), and flags whose low nibble
    * is the row type and whose high nibble is the layout.
    */
   static byte[] menuData;
   static int menuHeight;
   static int slideIn;
   static int slideOut;
   static int column;
   static int scrollPos;
   static int selectedItem;
   static int scrollTarget;
   static int selectedY;
   static int menuTicks;
   static boolean practiceMode;
   /**
    * Slot 0 is the logo, slot 1 the row icon, slots 2 and 3 are horizontally scrolling strips, and
    * slot 5 replaces the logo on screens 25 and 35.
    */
   Image[] images;
   static byte[] textData;
   static short[] textOffsets;
   static boolean genericPlatform;
   static boolean paintLocked;
   static boolean painting;
   static int cheats;
   static byte settings;
   static byte language;
   static byte unlockedStages;
   /**
    * Eleven bytes that map logical keys to keyPressed indices and to keyChars positions; entries 0
    * to 4 are read by handleInput.
    */
   static byte[] keyMap;
   static byte stage;
   static Player[] players;
   int progress;
   String keyChars;
   static final byte[] PNG_HEADER;
   static final byte[] PNG_END;
   static final byte[] PNG_TRNS;

   public ThiefMIDlet() {
      // The palette is set before the first buildPng call, because screen 4 adds to it based on
      // these values.
      this.palette = new byte[]{51, 51, 51, 68, (byte)221, 17, (byte)255, (byte)255, (byte)255, 34, 119, 0, 17, 85, 0, 0, (byte)153, 0};
      this.images = new Image[6];
      this.keyChars = "0123456789#*";
      System.gc();
      String platform = System.getProperty("microedition.platform");
      // On a platform that reports no name or "j2me", updateProgress records the value but does
      // not redraw.
      genericPlatform = platform == null || platform.equals("j2me");
      keyPressed = new boolean[19];
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      thief = new Thief(this);
      display = Display.getDisplay(this);
      task = new ThiefTask(this);

      try {
         // Only the language byte is taken from the saved record here; the rest is read later by
         // loadGame, after the resources are loaded.
         RecordStore store = RecordStore.openRecordStore("Thief1", false);
         ByteArrayInputStream stream;
         try {
            stream = new ByteArrayInputStream(store.getRecord(1));
         } finally {
            store.closeRecordStore();
         }
         if (stream.read() == 1) {
            language = (byte)stream.read();
         }
      } catch (Exception e) {
         // no saved game yet: take the language from the application descriptor
         String lang = this.getAppProperty("lang");
         // A language code not in this list leaves language at 0.
         if (lang != null) {
            if (lang.toLowerCase().equals("en")) {
               language = 0;
            } else if (lang.toLowerCase().equals("fr")) {
               language = 1;
            } else if (lang.toLowerCase().equals("it")) {
               language = 2;
            } else if (lang.toLowerCase().equals("de")) {
               language = 3;
            } else if (lang.toLowerCase().equals("es")) {
               language = 4;
            }
         }
      }

      // Loads just the first two strings, which is enough for the loading screen label (text 0).
      this.reloadText(false);
      this.keyHistory = new int[CHEAT_CODES[0].length];
      this.lastKeys = new int[CHEAT_CODES[0].length];
      // The blob must be loaded before setScreen, because every readBytes and loadImage call
      // copies from resourceData.
      this.loadResource("/r0", 144765);
      this.setScreen(0);
      timer = new Timer();
      // Starts the 100 ms tick with no delay; update waits until frameCount reaches 2 before it
      // does the heavy loading.
      timer.schedule(task, 0L, 100L);
   }

   /**
    * Reads until the buffer is full or the stream ends; on early end the rest of the buffer keeps
    * its zeros and no exception is thrown.
    */
   public void readFully(InputStream stream, byte[] buffer) throws IOException {
      int offset = 0;

      int count;
      for(count = 0; offset != buffer.length && count != -1; offset += count) {
         count = stream.read(buffer, offset, buffer.length - offset);
      }

   }

   public void reloadText(boolean all) {
      System.gc();
      this.loadText(all, true);
      System.gc();
   }

   /**
    * With all false it allocates textData and textOffsets for the current language and decodes
    * only strings 0 and 1. With all true it refills the arrays that already exist with every
    * string, so a false call for the same language has to come first.
    */
   public void loadText(boolean all, boolean showProgress) {
      try {
         InputStream resource = this.getClass().getResourceAsStream("/text" + language);
         DataInputStream stream = new DataInputStream(resource);
         int totalLength = stream.readInt();
         int stringCount = stream.readInt();
         if (!all) {
            textData = new byte[totalLength];
            textOffsets = new short[stringCount + 1];
         }

         // textOffsets[0] stays 0 from the array allocation, so string i occupies textData from
         // textOffsets[i] up to textOffsets[i+1].
         int count = !all ? 2 : stringCount;

         for(int index = 0; index < count; ++index) {
            char[] chars = stream.readUTF().toCharArray();

            for(int pos = 0; pos < chars.length; ++pos) {
               // Each char is cut to its low 8 bits, so the text holds one byte per character.
               textData[textOffsets[index] + pos] = (byte)chars[pos];
            }

            textOffsets[index + 1] = (short)(textOffsets[index] + chars.length);
            // Reports at indices 1, 17, 33 and so on; for example index 17 of 200 strings gives 80
            // + 255/200 = 81.
            if (showProgress && all && (index & 15) == 1) {
               this.updateProgress(80 + 15 * index / count);
            }
         }

         resource.close();
      } catch (Exception e) {
      }

   }

   /**
    * Draws the loading bar between long loading steps by borrowing screen 0 for a single
    * synchronous repaint, then restores the previous screen.
    */
   void updateProgress(int value) {
      if (appPaused) {
         return;
      }

      // The bar is 77 pixels wide, so a repaint happens only when the drawn width changes; going
      // from 2 to 75 changes the width from 1 to 57 pixels.
      if (this.progress * 77 / 100 == value * 77 / 100) {
         return;
      }

      this.progress = value;
      if (genericPlatform) {
         return;
      }

      // paint reads screen and items[0] on screen 0, so both are set only after any paint in
      // progress has finished.
      byte previousScreen = screen;
      screen = 0;
      paintLocked = false;

      while(painting) {
         try {
            Thread.sleep(5L);
         } catch (Exception e) {
         }
      }

      MenuItem item = new MenuItem(this);
      item.setTextId(0, 1, 0, 176);
      item.color = 16777215;

      while(painting) {
         try {
            Thread.sleep(5L);
         } catch (Exception e) {
         }
      }

      items[0] = item;

      try {
         Thread.sleep(15L);
      } catch (InterruptedException e) {
      }

      // serviceRepaints blocks until the paint runs, and paint then draws the bar and sets
      // items[0] to null.
      thief.repaint();
      thief.serviceRepaints();

      // the paint routine clears the slot once the progress bar has been drawn
      try {
         while(items[0] != null) {
            Thread.sleep(5L);
         }
      } catch (InterruptedException e) {
      }

      paintLocked = true;
      screen = previousScreen;
   }

   /**
    * Drops the old blob and collects garbage before allocating the new one, so the two never have
    * to fit in memory together. If loading fails, a zero-filled buffer of the given size is kept.
    */
   public void loadResource(String name, int size) {
      resourceData = null;
      System.gc();
      resourceData = new byte[size];

      try {
         System.gc();
         InputStream stream = this.getClass().getResourceAsStream(name);
         this.readFully(stream, resourceData);
         stream.close();
         System.gc();
      } catch (Exception e) {
      }

   }

   /**
    * Runs only once. The 80 bytes at the table offset hold ten big-endian (offset, length) pairs;
    * a length of 0 leaves that player null, and playTrack then ignores that track.
    */
   public void loadSounds() {
      if (players != null) {
         return;
      }

      players = new Player[10];
      byte[][] sounds = new byte[10][];
      int[] table = this.readInts(141046, 80);

      for(int index = 0; index < 10; ++index) {
         if (table[(index << 1) + 1] != 0) {
            sounds[index] = this.readBytes(table[index << 1], table[(index << 1) + 1]);
         }
      }

      for(int index = 0; index < 10; ++index) {
         try {
            if (sounds[index] != null) {
               ByteArrayInputStream stream = new ByteArrayInputStream(sounds[index]);
               // Tracks 0 to 2 are decoded as WAV and the rest as MIDI; a track that fails to
               // create or prefetch stays null or partly set up, and the failure is swallowed.
               players[index] = Manager.createPlayer(stream, index < 3 ? "audio/x-wav" : "audio/midi");
               players[index].prefetch();
               players[index].setLoopCount(1);
               ((VolumeControl)players[index].getControl("VolumeControl")).setLevel(60);
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Plays one prefetched track unless settings bit 1 is set. It returns without starting anything
    * if any player is already playing, so sounds never overlap.
    */
   public void playTrack(int track) {
      if ((settings & 1) != 0) {
         return;
      }

      if (track != -1 && players[track] == null) {
         return;
      }

      try {
         for(int index = 0; index < 10; ++index) {
            if (players[index] != null && players[index].getState() == Player.STARTED) {
               return;
            }
         }

         if (track == -1) {
            for(int index = 0; index < 10; ++index) {
               if (players[index] != null && players[index].getState() == Player.STARTED) {
                  players[index].stop();
               }
            }
         }
      } catch (Exception e) {
      }

      try {
         players[track].start();
      } catch (Exception e) {
      }

   }

   /**
    * Record layout (version 1): language, settings, unlockedStages, stage, cheats as 4
    * big-endian bytes, Thief.itemsHeld, cashAmount (2 bytes), coins (2 bytes) and lifeCount. This
    * must match saveGame byte for byte. Any other version byte leaves the state unchanged and
    * returns false.
    */
   public boolean loadGame() {
      boolean loaded = false;

      try {
         RecordStore store = RecordStore.openRecordStore("Thief1", false);
         ByteArrayInputStream stream;
         try {
            stream = new ByteArrayInputStream(store.getRecord(1));
         } finally {
            store.closeRecordStore();
         }
         if (stream.read() == 1) {
            language = (byte)stream.read();
            settings = (byte)stream.read();
            unlockedStages = (byte)stream.read();
            stage = (byte)stream.read();
            // The four bytes are combined in big-endian order, the reverse of the shifts in
            // saveGame.
            cheats = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + stream.read();
            // Fills itemsHeld with as many bytes as its length, the same count that saveGame
            // writes.
            stream.read(Thief.itemsHeld);
            Thief.cashAmount = (stream.read() << 8) + stream.read();
            Thief.coins = (stream.read() << 8) + stream.read();
            Thief.lifeCount = stream.read();
            loaded = true;
         }

         stream.close();
      } catch (Exception e) {
      }

      return loaded;
   }

   /**
    * Saves only after the blob has supplied keyMap; while keyMap still holds its initial zeros,
    * entries 0 and 1 are equal and nothing is written.
    */
   public void saveGame() {
      if (thief != null && keyMap[0] != keyMap[1]) {
         try {
            // The whole store is deleted so that addRecord in a fresh store gets record id 1, the
            // id that loadGame and the constructor read.
            RecordStore.deleteRecordStore("Thief1");
         } catch (Exception e) {
         }

         System.gc();

         try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Version byte 1; loadGame and the constructor ignore a record whose first byte
            // differs.
            stream.write(1);
            stream.write(language);
            stream.write(settings);
            stream.write(unlockedStages);
            stream.write(stage);
            stream.write(cheats >> 24 & 255);
            stream.write(cheats >> 16 & 255);
            stream.write(cheats >> 8 & 255);
            stream.write(cheats & 255);
            stream.write(Thief.itemsHeld, 0, Thief.itemsHeld.length);
            stream.write(Thief.cashAmount >> 8 & 255);
            stream.write(Thief.cashAmount & 255);
            stream.write(Thief.coins >> 8 & 255);
            stream.write(Thief.coins & 255);
            stream.write(Thief.lifeCount & 255);
            stream.close();
            byte[] record = stream.toByteArray();
            RecordStore store = RecordStore.openRecordStore("Thief1", true);
            try {
               store.addRecord(record, 0, record.length);
            } finally {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }

         task.tickCount = 0;
      }
   }

   /**
    * Returns the highest pressed key index, or -1 if none, and clears every flag so a press is
    * handled only once.
    */
   public int consumeKeys() {
      int lastKey = -1;

      for(int index = 0; index < 19; ++index) {
         if (keyPressed[index]) {
            lastKey = index;
         }

         keyPressed[index] = false;
      }

      return lastKey;
   }

   public void startApp() {
      display.setCurrent(thief);
      appPaused = false;
   }

   public void pauseApp() {
      appPaused = true;
      // Screen 12 is the running game; when the game is idle, pausing switches to the pause menu
      // (screen 14).
      if (screen == 12 && thief != null && thief.isIdle()) {
         this.showPauseMenu();
      }

   }

   public void showPauseMenu() {
      this.setScreen(14);
   }

   public void destroyApp(boolean unconditional) {
      this.pauseApp();
      timer.cancel();
      this.notifyDestroyed();

      for(int index = 0; players != null && index < 10; ++index) {
         if (players[index] != null) {
            players[index].deallocate();
         }
      }

   }

   /**
    * Clears all item slots and pending keys, builds the target screen, then stores screen. Some
    * cases change target first, so the screen stored can differ from the one asked for, and cases
    * 16 and 20 call setScreen again before returning.
    */
   public void setScreen(int target) {
      byte previousScreen = screen;

      for(int index = 0; index < 16; ++index) {
         items[index] = null;
      }

      System.gc();
      this.consumeKeys();
      switch(target) {
      case 0:
         items[0] = new MenuItem(this);
         items[0].setTextId(0, 1, 0, 176);
         items[0].color = 16777215;
         break;
      case 1:
         frameCount = 0;
         task.tickCount = 0;
         items[0] = new MenuItem(this);
         items[0].setImage(this.loadImage(0, 516));
         break;
      case 2:
         frameCount = 0;
         task.tickCount = 0;
         items[0] = new MenuItem(this);
         items[0].setImage(this.loadImage(516, 808));
         break;
      case 3:
         frameCount = 0;
         task.tickCount = 0;
         items[0] = new MenuItem(this);

         try {
            items[0].setImage(Image.createImage("/s1"));
         } catch (Exception e) {
         }

         items[1] = new MenuItem(this);
         items[1].setText(replaceAll(this.readString(160), "%N", "1"), 1, 0, 176);
         items[1].color = 16777215;
         byte[] png = buildPng(165, 52, 4, resourceData, 1324, 718, this.palette, true, true);
         this.images[0] = this.decodeImage(png, 0, png.length);
         this.images[2] = this.loadImage(2731, 819);
         this.images[3] = this.loadImage(3550, 626);
         this.images[5] = this.loadImage(85841, 2327);
         this.images[1] = Thief.imageSets[0][19];
         this.images[4] = this.loadImage(2497, 234);
         break;
      case 4:
         // Only the step from the third splash screen to the main menu rebuilds the logo with a
         // changed palette.
         if (previousScreen == 3) {
            // Adds 160 to the third byte of each triplet and wraps modulo 256, leaving 255
            // untouched: 51 becomes 211, 17 becomes 177 and 0 becomes 160.
            for(int index = 0; index < this.palette.length; index += 3) {
               if (this.palette[index + 2] != -1) {
                  this.palette[index + 2] = (byte)(this.palette[index + 2] + 160);
               }
            }

            byte[] logo = buildPng(165, 52, 4, resourceData, 1324, 718, this.palette, true, true);
            this.images[0] = this.decodeImage(logo, 0, logo.length);
         }

         if (thief != null) {
            thief.releaseResources();
         }

         menuData = this.readBytes(140809, 15);
         this.buildMenu();
         break;
      case 5:
         menuData = this.readBytes(140956, 12);
         // After the first stage has been reached, row 1 of this menu gets text 23 and type 5,
         // which makes it selectable.
         if (stage != 0) {
            menuData[4] = 23;
            menuData[2] = 5;
         }

         this.buildMenu();
         break;
      case 6:
         menuData = this.readBytes(140824, 15);
         // The label line is text 21 with its %N replaced by text 40 or 39, chosen by settings bit
         // 1; the second line does the same with text 23 and bit 16.
         int soundText = (settings & 1) != 0 ? 40 : 39;
         byte[] value = new byte[textOffsets[soundText + 1] - textOffsets[soundText]];
         System.arraycopy(textData, textOffsets[soundText], value, 0, value.length);
         byte[] line = this.substitutePlaceholder(textData, textOffsets[21], textOffsets[22], value);
         items[2] = new MenuItem(this);
         items[2].setText(new String(line, 0, line.length), 1, 5, 155);
         items[2].icon = this.images[1];
         int hintText = (settings & 16) != 0 ? 40 : 39;
         value = new byte[textOffsets[hintText + 1] - textOffsets[hintText]];
         System.arraycopy(textData, textOffsets[hintText], value, 0, value.length);
         line = this.substitutePlaceholder(textData, textOffsets[23], textOffsets[24], value);
         items[3] = new MenuItem(this);
         items[3].setText(new String(line, 0, line.length), 1, 5, 155);
         items[3].icon = this.images[1];
         this.buildMenu();
         break;
      case 8:
         menuData = this.readBytes(140839, 15);
         byte[] text = this.getAppProperty("MIDlet-Name").getBytes();
         text = this.substitutePlaceholder(textData, textOffsets[59], textOffsets[60], text);
         items[2] = new MenuItem(this);
         items[2].setText(new String(text, 0, text.length), 1, 4, 155);
         text = this.getAppProperty("MIDlet-Vendor").getBytes();
         text = this.substitutePlaceholder(textData, textOffsets[60], textOffsets[61], text);
         items[3] = new MenuItem(this);
         items[3].setText(new String(text, 0, text.length), 1, 4, 155);
         text = "1.3.1 30225 2005-08-04".getBytes();
         text = this.substitutePlaceholder(textData, textOffsets[61], textOffsets[62], text);
         items[4] = new MenuItem(this);
         items[4].setText(new String(text, 0, text.length), 1, 4, 155);
         this.buildMenu();
         break;
      case 9:
         menuData = this.readBytes(140863, 9);
         this.buildMenu();
         break;
      case 10:
         menuData = this.readBytes(140872, 9);
         this.buildMenu();
         break;
      case 11:
         menuData = this.readBytes(140881, 9);
         this.buildMenu();
         break;
      case 12:
         thief.loadStage(stage);
         thief.parseStageData();
         break;
      case 13:
         stage = 0;
         practiceMode = false;
         this.resetProgress();
         this.saveGame();
         // Screen 38 makes the next update call setScreen(12), so the stage loads one tick after
         // the progress is reset and saved.
         target = 38;
         break;
      case 14:
         if (thief != null) {
            menuData = this.readBytes(140983, 15);
            if (thief.isClimbingStage()) {
               menuData[5] = 6;
            }

            this.buildMenu();
            slideIn = 0;
         }
         break;
      case 15:
         thief.restartStage();
         target = 12;
         break;
      // Called when a stage ends: practice play restores the saved game and goes to the menu, the
      // last stage (index 14) goes to screen 25, and any other stage moves on to the next one.
      case 16:
         if (practiceMode) {
            practiceMode = false;
            this.loadGame();
            this.setScreen(4);
            target = 4;
         } else {
            if (stage + 1 == 15) {
               this.setScreen(25);
               this.resetProgress();
               // Every two stages unlock one practice entry: finishing stage 14 sets
               // unlockedStages to 8, and finishing stage 5 raises it to at least 3.
               unlockedStages = (byte)((stage >> 1) + 1);
               stage = 0;
               target = 25;
            } else {
               byte reached = (byte)((stage >> 1) + 1);
               if (reached > unlockedStages) {
                  unlockedStages = reached;
               }

               ++stage;
               // Once stage 3 is reached, settings bit 16 is forced on.
               if (stage >= 3) {
                  settings |= 16;
               }

               this.setScreen(12);
               target = 12;
            }

            this.saveGame();
         }
         break;
      case 17:
         thief.retryFromCheckpoint();
         target = 12;
         break;
      case 18:
         thief.skipStage();
         target = 12;
         break;
      // Both screens reset or reload progress, then go through screen 38 so the stage loads on the
      // next update.
      case 19:
      case 33:
         target = 38;
         if (practiceMode) {
            this.resetProgress();
         } else {
            this.loadGame();
         }
         break;
      case 20:
         this.setScreen(4);
         if (practiceMode) {
            this.loadGame();
            practiceMode = false;
         }

         target = 4;
         break;
      case 21:
         menuData = this.readBytes(141034, 12);
         this.buildMenu();
         break;
      // Cheat bit 4 unlocks all eight practice entries.
      case 22:
         if ((cheats & 16) != 0) {
            unlockedStages = 8;
         }

         if (unlockedStages == 0) {
            menuData = this.readBytes(140968, 6);
         } else {
            byte[] stageTexts = this.readBytes(141126, 8);
            // One selectable row per unlocked entry, with text ids taken from an 8-byte table and
            // target -1 so the index is returned, plus a last row (text 18) that leads back to
            // screen 5.
            menuData = new byte[(unlockedStages + 1) * 3];

            for(int index = 0; index < unlockedStages; ++index) {
               menuData[index * 3] = stageTexts[index];
               menuData[index * 3 + 1] = -1;
               menuData[index * 3 + 2] = 5;
            }

            menuData[unlockedStages * 3] = 18;
            menuData[unlockedStages * 3 + 1] = 5;
            menuData[unlockedStages * 3 + 2] = 5;
         }

         this.buildMenu();
         break;
      // With no stage in progress the game starts at once; otherwise a three-row menu is shown.
      case 23:
         if (stage == 0) {
            practiceMode = false;
            this.setScreen(12);
            target = 12;
         } else {
            menuData = this.readBytes(140974, 9);
            this.buildMenu();
         }
         break;
      case 24:
         menuData = this.readBytes(141007, 9);
         this.buildMenu();
         break;
      case 25:
         menuData = this.readBytes(141016, 6);
         this.buildMenu();
         break;
      case 28:
         menuData = this.readBytes(140854, 9);
         this.buildMenu();
         break;
      case 29:
         menuData = this.readBytes(140890, 27);
         this.buildMenu();
         break;
      case 30:
         menuData = this.readBytes(140917, 9);
         this.buildMenu();
         break;
      case 31:
         menuData = this.readBytes(140926, 9);
         this.buildMenu();
         break;
      case 32:
         menuData = this.readBytes(140935, 9);
         this.buildMenu();
         break;
      case 34:
         menuData = this.readBytes(140944, 12);
         this.buildMenu();
         break;
      case 35:
         menuData = this.readBytes(141022, 6);
         this.buildMenu();
         break;
      // Picks one of four text ids by stage range: as unsigned bytes, -100 to -97 are 156 to 159,
      // for stages 0-3, 4-7, 8-11 and 12-14.
      case 36:
         menuData = this.readBytes(141028, 6);
         if (stage < 4) {
            menuData[0] = -100;
         } else if (stage < 8) {
            menuData[0] = -99;
         } else if (stage < 12) {
            menuData[0] = -98;
         } else if (stage <= 14) {
            menuData[0] = -97;
         }

         this.buildMenu();
         break;
      // Screens 39 and 40 use the same menu, and only the text of row 1 differs.
      case 39:
         menuData = this.readBytes(140998, 9);
         menuData[4] = 19;
         this.buildMenu();
         break;
      case 40:
         menuData = this.readBytes(140998, 9);
         menuData[4] = 20;
         this.buildMenu();
         break;
      default:
         break;
      }

      screen = (byte)target;
   }

   /**
    * Resets only the run values (three lives, no items, cash or coins); stage, unlocks and
    * settings stay as they are.
    */
   public void resetProgress() {
      Thief.lifeCount = 3;

      for(int index = 0; index < Thief.itemsHeld.length; ++index) {
         Thief.itemsHeld[index] = 0;
      }

      Thief.cashAmount = 0;
      Thief.coins = 0;
   }

   /**
    * Fills slots 2 and up from menuData, adds up the menu height, adds a scroll bar if the menu is
    * too tall, and resets scrolling, selection and the slide-in animation.
    */
   public void buildMenu() {
      int index = 0;

      for(int pos = 0; pos < menuData.length; pos += 3) {
         if (items[index + 2] == null) {
            items[index + 2] = new MenuItem(this);
            items[index + 2].icon = this.images[1];
         }

         // The low nibble sets the text width: type 4 gets 159, type 6 gets 155, and type 5 gets
         // 155, or 73 when the row has a layout flag so that two rows fit side by side.
         switch(menuData[pos + 2] & 15) {
         case 4:
            if (menuData[pos] != -1) {
               items[index + 2].setTextId(menuData[pos] & 255, 1, menuData[pos + 2] & 15, 159);
            }
            break;
         case 5:
            if (menuData[pos] != -1) {
               items[index + 2].setTextId(menuData[pos] & 255, 1, menuData[pos + 2] & 15, ((menuData[pos + 2] & 240) == 0 ? 159 : 77) - 4);
            }
            break;
         case 6:
            if (menuData[pos] != -1) {
               items[index + 2].setTextId(menuData[pos] & 255, 1, menuData[pos + 2] & 15, 155);
            }
            break;
         default:
            break;
         }

         ++index;
      }

      menuHeight = 2;
      int item = 0;

      for(int pos = 0; pos < menuData.length; pos += 3) {
         // A row flagged 16 shares its line with the next row, so it adds no height.
         if ((menuData[pos + 2] & 240) != 16) {
            menuHeight += items[item + 2].getHeight() + 2;
         }

         ++item;
      }

      // the menu does not fit the visible area: add a scroll bar
      if (menuHeight > 131) {
         items[0] = new MenuItem(this);
         items[0].style = 7;
         items[0].height = 131;
         items[1] = new MenuItem(this);
         items[1].style = 8;
         // 13362 is 131 × 102, so the thumb scales with the visible fraction of the menu: for a
         // height of 200, 13362/200 = 66, 66 × 3 >> 2 = 49, plus 5 gives a 54-pixel thumb.
         items[1].height = (13362 / menuHeight * 3 >> 2) + 5;
      }

      scrollPos = 0;
      scrollTarget = 0;
      selectedItem = -1;
      column = 0;
      // paint and handleInput count slideIn down from 16 by 2 per tick, so the rows slide in over
      // eight ticks.
      slideIn = 16;
      slideOut = 0;
   }

   /**
    * Draws whichever screen is current on the 176 × 208 display. It waits while another paint runs
    * or while paintLocked is set, and the painting flag lets updateProgress wait for the paint to
    * finish.
    */
   public void paint(Graphics graphics) {
      if (appPaused) {
         return;
      }

      while(paintLocked || painting) {
         try {
            Thread.sleep(5L);
         } catch (Exception e) {
         }
      }

      painting = true;
      graphics.setClip(0, 0, 176, 208);
      Thief.randomInt(2);
      switch(screen) {
      case 0:
         if (items[0] != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            // The label sits above the centre and the bar outline just below it; the fill is 77 ×
            // progress / 100 pixels wide, and items[0] is cleared afterwards to tell
            // updateProgress that the bar was drawn.
            items[0].draw(graphics, 176 - items[0].width >> 1, 208 - items[0].getHeight() - 20 >> 1);
            graphics.drawRect(48, 208 + items[0].getHeight() - 16 >> 1, 80, 16);
            graphics.fillRect(50, (208 + items[0].getHeight() - 16 >> 1) + 2, 77 * this.progress / 100, 13);
            items[0] = null;
         }
         break;
      case 1:
      case 2:
      case 3:
         graphics.setColor(screen == 2 ? 16777215 : (screen == 1 ? 6697864 : 0));
         graphics.fillRect(0, 0, 176, 208);
         int splashY = 208 - items[0].getHeight() >> 1;
         items[0].draw(graphics, 176 - items[0].width >> 1, splashY);
         if (this.images[0] != null) {
            graphics.drawImage(this.images[0], 176 - this.images[0].getWidth() >> 1, splashY + 3, Graphics.TOP | Graphics.LEFT);
         }

         if (screen == 3) {
            items[1].draw(graphics, 176 - items[1].width >> 1, 208 - items[1].getHeight() - 6);
         }
         break;
      case 12:
         thief.render(graphics);
         break;
      case 37:
      case 38:
         break;
      default:
         if (screen != 14 && screen != 39 && screen != 40) {
            graphics.setColor(1052696);
            graphics.fillRect(0, 0, 176, 208);
            // The strips scroll at 1/4 and 1/8 of the frame rate, wrapping at each image's width.
            int groundOffset = (frameCount >> 2) % this.images[2].getWidth();
            int skyOffset = (frameCount >> 3) % this.images[3].getWidth();
            graphics.setColor(1118498);
            graphics.fillRect(0, 62 + this.images[3].getHeight(), 176, 208);
            graphics.drawImage(this.images[2], -groundOffset, 208, Graphics.BOTTOM | Graphics.LEFT);
            // A second copy fills the gap once the strip's right edge comes inside the screen:
            // with a width of 300 and an offset of 200, the copy is drawn at x 100.
            if (groundOffset > this.images[2].getWidth() - 176) {
               graphics.drawImage(this.images[2], -groundOffset + this.images[2].getWidth(), 208, Graphics.BOTTOM | Graphics.LEFT);
            }

            graphics.drawImage(this.images[3], -skyOffset, 62, Graphics.TOP | Graphics.LEFT);
            if (skyOffset > this.images[3].getWidth() - 176) {
               graphics.drawImage(this.images[3], -skyOffset + this.images[3].getWidth(), 62, Graphics.TOP | Graphics.LEFT);
            }

            if (screen != 25 && screen != 35) {
               if (this.images[0] != null) {
                  graphics.drawImage(this.images[0], 176 - this.images[0].getWidth() >> 1, 3, Graphics.TOP | Graphics.LEFT);
               }
            } else if (this.images[5] != null) {
               graphics.drawImage(this.images[5], 176 - this.images[5].getWidth() >> 1, 10, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            graphics.setColor(4437);
            graphics.fillRect(0, 0, 176, 208);
            thief.drawMenuFrame(graphics);
         }

         // Rows get 4 extra pixels of left margin when there is no scroll bar in slot 0.
         int left = 4 + (items[0] == null ? 4 : 0);
         if (scrollPos < 0) {
            scrollPos = 0;
         } else if (scrollPos >= menuHeight) {
            scrollPos = menuHeight - 1;
         }

         int top;
         // A menu taller than 131 pixels is shifted up in proportion to scrollPos and capped at
         // the overflow; a shorter one is centred, so a height of 101 gives a top of 65 + 15 = 80.
         if (menuHeight > 131) {
            int overflow = menuHeight - 131;
            int offset = scrollPos * overflow / (menuHeight - items[menuData.length / 3 + 1].getHeight() - 7);
            if (offset > overflow) {
               offset = overflow;
            }

            top = 65 - offset;
         } else {
            top = 65 + (131 - menuHeight >> 1);
         }

         graphics.setClip(0, 65, 176, 131);
         int direction = -1;
         selectedItem = -1;
         int index = 0;
         int y = 2;

         for(int pos = 0; pos < menuData.length; pos += 3) {
            // items slide in and out horizontally, alternating sides
            int slide = 0;
            if (slideIn != 0) {
               // The offset grows with the row's height in the view and shrinks as the counter
               // falls, so lower rows arrive later. At slideIn 16, a row at the top is 176 pixels
               // away and fully off screen; at slideIn 8 it is in place.
               slide = (y + top - 65) * 176 / 131 - ((8 - slideIn) * 176 >> 3);
            } else if (slideOut != 0) {
               slide = (196 - y - top) * 176 / 131 - ((8 - slideOut) * 176 >> 3);
            }

            if (slide < 0) {
               slide = 0;
            }

            // Rows come in from alternate sides; the side changes after each row that advances the
            // line, so the two halves of a shared line come from the same side.
            int x = slide * direction;
            if ((menuData[pos + 2] & 240) != 16) {
               direction = -direction;
            }

            // A row flagged 32 is the right half of a shared line and is moved 85 pixels to the
            // right.
            if ((menuData[pos + 2] & 240) == 32) {
               x += 85;
            }

            items[index + 2].draw(graphics, left + x + (items[index + 2].style == 1 ? 155 - items[index + 2].width >> 1 : 0), y + top);
            // The selection is the last selectable row at or above scrollPos, or the first
            // selectable row if no row matches. Column 1 skips rows flagged 32 and column 0 skips
            // rows flagged 16.
            if ((scrollPos >= y || selectedItem == -1) && (menuData[pos + 2] & 15) == 5) {
               int layout = menuData[pos + 2] & 240;
               if (column == 1 && layout != 32 || column == 0 && layout != 16) {
                  selectedItem = index;
                  selectedY = y;
               }
            }

            if ((menuData[pos + 2] & 240) != 16) {
               y += items[index + 2].getHeight() + 2;
            }

            ++index;
         }

         int item = 0;

         for(int pos = 0; pos < menuData.length; pos += 3) {
            items[item + 2].selected = selectedItem == item;
            ++item;
         }

         if (items[0] != null) {
            // The scroll bar slides out to the right together with the rows, 9/16 of a pixel per
            // counter step.
            int shift = (slideIn + slideOut) * 9 >> 4;
            items[0].draw(graphics, 167 + shift, 65);
            int track = 107 - items[1].getHeight();
            // The thumb travels over a 107-pixel track minus its own height, in proportion to
            // scrollPos, and is clamped at the end.
            int thumb = scrollPos * track / (menuHeight - items[menuData.length / 3 + 1].getHeight() - 4 - 3);
            if (thumb > track) {
               thumb = track;
            }

            items[1].draw(graphics, 167 + shift, 77 + thumb);
         }
         break;
      }

      painting = false;
   }

   /**
    * Keeps appPaused in step with whether the canvas is shown, then advances the current screen by
    * one tick.
    */
   public void update() {
      if (!appPaused) {
         if (!thief.isShown()) {
            this.pauseApp();
         }
      } else if (thief.isShown()) {
         this.startApp();
      }

      if (appPaused) {
         return;
      }

      ++frameCount;
      int choice;
      switch(screen) {
      case 0:
         // Waits until frameCount reaches 2 so the loading screen can be painted before the long
         // loading steps that follow.
         if (frameCount >= 2) {
            keyMap = this.readBytes(140798, 11);
            this.updateProgress(2);
            thief.loadResources();
            this.updateProgress(75);
            System.gc();
            this.loadGame();
            task.tickCount = 0;
            this.loadSounds();
            this.reloadText(true);
            this.updateProgress(100);
            System.gc();
            this.setScreen(1);
         }
         break;
      case 1:
      case 2:
      case 3:
         // Each splash screen moves to the next one after more than 30 updates, or sooner when a
         // key is pressed.
         if (frameCount > 30 || this.consumeKeys() != -1) {
            this.setScreen(screen + 1);
         }
         break;
      case 6:
         if ((choice = this.handleInput()) != -1) {
            if (choice == 0) {
               // Bits 1 and 2 are always toggled together.
               if ((settings & 1) != 0) {
                  settings &= -3;
                  settings &= -2;
               } else {
                  settings |= 2;
                  settings |= 1;
               }

               // Pointing the chosen row back at screen 6 makes the slide-out rebuild this menu,
               // which refreshes the On/Off text that setScreen picks.
               menuData[choice * 3 + 1] = 6;
               slideOut = 2;
               this.saveGame();
            }

            if (choice == 1) {
               if ((settings & 16) != 0) {
                  settings &= -17;
               } else {
                  settings |= 16;
               }

               menuData[choice * 3 + 1] = 6;
               slideOut = 2;
               this.saveGame();
            }
         }
         break;
      case 8:
         // matchCheatCode returns 1-based codes, so code is a bit index from 0 to 8 and -1 means
         // no match. A match toggles that bit in cheats.
         int code = this.matchCheatCode() - 1;
         if (code != -1) {
            // Bit 1 blocks playTrack, so it is cleared just for this call so that the confirmation
            // track plays anyway.
            byte savedSettings = settings;
            settings &= -2;
            this.playTrack(3);
            settings = savedSettings;
            cheats ^= 1 << code;
            this.saveGame();
         }

         this.handleInput();
         break;
      case 12:
         thief.update();
         break;
      case 14:
         // Row 0 resumes by setting screen directly rather than through setScreen, so the stage is
         // not loaded again.
         if (this.handleInput() == 0) {
            screen = 12;
            this.consumeKeys();
         }
         break;
      case 22:
         if ((choice = this.handleInput()) != -1) {
            // Practice entry n starts at stage 2n: choice 2 gives stage 4.
            stage = (byte)((choice + 1) * 2 - 2);
            practiceMode = true;
            this.resetProgress();
            this.setScreen(12);
         }
         break;
      case 24:
         if ((choice = this.handleInput()) != -1) {
            // Row 1 deletes the saved record and clears every setting and all progress.
            if (choice == 1) {
               try {
                  RecordStore.deleteRecordStore("Thief1");
               } catch (Exception e) {
               }

               settings = 0;
               cheats = 0;
               unlockedStages = 0;
               stage = 0;
               this.resetProgress();
            }

            this.setScreen(6);
         }
         break;
      case 34:
         if ((choice = this.handleInput()) != -1) {
            // Maps rows to language codes 0, 2, 3 and 4; code 1 is not offered in this menu.
            language = (new byte[]{0, 2, 3, 4})[choice];
            // The false call allocates arrays sized for the new language, which the true call then
            // fills completely.
            this.loadText(false, false);
            this.loadText(true, false);
            this.saveGame();
            this.setScreen(6);
         }
         break;
      case 35:
         this.handleInput();
         // Bit 32 is set once this screen has been left through its menu.
         if (screen != 35) {
            settings |= 32;
         }
         break;
      case 37:
         this.destroyApp(true);
         return;
      // Loads the stage one tick after the screen that requested it.
      case 38:
         this.setScreen(12);
         break;
      default:
         this.handleInput();
         break;
      }

   }

   /**
    * Runs one tick of menu animation and input. It returns the index of a chosen row whose target
    * is -1 and -1 in all other cases; a row with a target starts the slide-out instead.
    */
   public int handleInput() {
      int result = -1;
      menuTicks += 2;
      if (slideIn != 0) {
         slideIn -= 2;
      } else if (slideOut != 0) {
         // When the slide-out counter reaches 16, the screen named in the selected row's target
         // byte opens.
         slideOut += 2;
         if (slideOut == 16) {
            this.setScreen(menuData[selectedItem * 3 + 1]);
         }
      } else {
         // Select is keyMap[4] or key index 16 or 18, and it works only when a row is selected.
         if ((keyPressed[keyMap[4]] || keyPressed[16] || keyPressed[18]) && selectedItem != -1) {
            if (menuData[selectedItem * 3 + 1] != -1) {
               slideOut = 2;
            } else {
               result = selectedItem;
            }

            this.playTrack(9);
            return result;
         }

         // step is -1 for keyMap[0] or index 12, +1 for keyMap[1] or index 13, and 0 when both or
         // neither are pressed.
         int step = (keyPressed[keyMap[0]] || keyPressed[12] ? -1 : 0) + (keyPressed[keyMap[1]] || keyPressed[13] ? 1 : 0);
         if (step != 0) {
            int found = 0;
            // It looks for a row to jump to only while the view is near the current selection;
            // otherwise the view just scrolls.
            if (selectedItem != -1 && scrollPos >= selectedY - 16 && scrollPos <= selectedY + items[selectedItem + 2].getHeight() + 18) {
               // look for the next selectable item within reach
               int y = selectedY;
               int index = selectedItem;

               // Walks row by row and tracks the y position, stopping 104 pixels from the
               // selection, so a selectable row further away is reached by plain scrolling.
               while(index >= 0 && index < menuData.length / 3 && found == 0 && y > selectedY - 104 && y < selectedY + 104) {
                  if (step == -1) {
                     // The halves of a shared line have the same y, so crossing between them does
                     // not move y.
                     if ((menuData[index * 3 + 2] & 240) != 32) {
                        y -= items[index + 2].getHeight() + 2;
                     }
                  } else if ((menuData[index * 3 + 2] & 240) != 16) {
                     y += items[index + 2].getHeight() + 2;
                  }

                  index += step;
                  if (index >= 0 && index < menuData.length / 3 && found == 0 && y > selectedY - 104 && y < selectedY + 104) {
                     // A candidate must be selectable and on a different line, so the other half
                     // of the current line is never chosen.
                     found = (menuData[index * 3 + 2] & 15) == 5 && y != selectedY ? 1 : 0;
                  }
               }

               if (found != 0) {
                  scrollTarget = y;
                  this.playTrack(8);
               }
            }

            if (found == 0) {
               // With no row in reach, the view scrolls 12 pixels in the step direction.
               scrollTarget = scrollPos + step * 12;
            }
         }

         // Moves scrollPos toward scrollTarget by at most 12 pixels per tick: from 0 to 30 it goes
         // 12, 24, 30.
         if (scrollTarget > scrollPos) {
            if (scrollTarget > scrollPos + 12) {
               scrollPos += 12;
            } else {
               scrollPos = scrollTarget;
            }
         } else if (scrollTarget < scrollPos) {
            if (scrollTarget < scrollPos - 12) {
               scrollPos -= 12;
            } else {
               scrollPos = scrollTarget;
            }
         }

         // keyMap[2] or index 14 chooses column 1, and keyMap[3] or index 15 chooses column 0.
         if (keyPressed[keyMap[2]] || keyPressed[14]) {
            column = 1;
         }

         if (keyPressed[keyMap[3]] || keyPressed[15]) {
            column = 0;
         }
      }

      return -1;
   }

   /**
    * Decodes an encoded image from the given slice of the resource blob.
    */
   public Image loadImage(int offset, int length) {
      return Image.createImage(this.readBytes(offset, length), 0, length);
   }

   /**
    * Copies a slice of resourceData; a range outside the blob throws from System.arraycopy.
    */
   public byte[] readBytes(int offset, int length) {
      byte[] bytes = new byte[length];
      System.arraycopy(resourceData, offset, bytes, 0, length);
      return bytes;
   }

   /**
    * Decodes big-endian 32-bit values; length should be a multiple of 4, and for example 80 bytes
    * give 20 ints.
    */
   public int[] readInts(int offset, int length) {
      byte[] bytes = this.readBytes(offset, length);
      int[] values = new int[length >> 2];

      for(int pos = 0; pos < length; pos += 4) {
         values[pos >> 2] = ((bytes[pos] & 255) << 24) + ((bytes[pos + 1] & 255) << 16) + ((bytes[pos + 2] & 255) << 8) + (bytes[pos + 3] & 255);
      }

      return values;
   }

   /**
    * The layout is a count byte, then for each chunk a size byte followed by that many bytes.
    */
   public byte[][] readChunks(int offset, int length) {
      int pos = offset;
      byte[][] chunks = new byte[resourceData[pos++]][];

      for(int index = 0; index < chunks.length; ++index) {
         byte size = resourceData[pos++];
         chunks[index] = this.readBytes(pos, size);
         pos += size;
      }

      return chunks;
   }

   public Image createBlankImage(int width, int height) {
      return Image.createImage(width, height);
   }

   /**
    * Tries the decode up to three times, collecting garbage after an exception and sleeping 20 ms
    * after a null result, and returns null if every attempt fails.
    */
   public Image decodeImage(byte[] data, int offset, int length) {
      Image image = null;

      for(int attempt = 0; attempt < 3; ++attempt) {
         try {
            // The first byte is always set to the signature's first byte before decoding.
            data[offset] = PNG_HEADER[0];
            image = Image.createImage(data, offset, length);
            if (image != null) {
               attempt = 3;
            } else {
               Thread.sleep(20L);
            }
         } catch (Exception e) {
            System.gc();
         }
      }

      return image;
   }

   /**
    * Returns string index as bytes decoded with the platform's default encoding.
    */
   public String readString(int index) {
      byte[] bytes = new byte[textOffsets[index + 1] - textOffsets[index]];
      System.arraycopy(textData, textOffsets[index], bytes, 0, bytes.length);
      return new String(bytes, 0, bytes.length);
   }

   /**
    * Copies source from start to end and replaces %N with value.
    */
   public byte[] substitutePlaceholder(byte[] source, int start, int end, byte[] value) {
      int length = end - start;
      // The size allows for exactly one placeholder: "Sound %N" with "On" gives 8 - 2 + 2 = 8
      // bytes.
      byte[] result = new byte[length - 2 + value.length];
      int out = 0;

      for(int pos = 0; pos < length; ++pos) {
         // The check for the last position stops the two-byte match from reading past end.
         if (pos == length - 1 || source[start + pos] != '%' || source[start + pos + 1] != 'N') {
            result[out++] = source[start + pos];
         } else {
            System.arraycopy(value, 0, result, out, value.length);
            out += value.length;
            ++pos;
         }
      }

      return result;
   }

   /**
    * Rescans from the start after each replacement until search no longer occurs.
    */
   public static String replaceAll(String text, String search, String replacement) {
      int found;
      do {
         found = text.indexOf(search);
         if (found >= 0) {
            text = new StringBuffer().append(text.substring(0, found)).append(replacement).append(text.substring(found + search.length())).toString();
         }
      } while(found >= 0);

      return text;
   }

   /**
    * Replaces each three-character "%K" plus digit d with the keyChars character at keyMap[d]:
    * "%K4" with keyMap[4] equal to 5 becomes "5". The result is two characters shorter for each
    * placeholder.
    */
   public char[] expandKeyCodes(char[] text) {
      char[] result = text;

      for(int pos = 0; pos < result.length; ++pos) {
         // The check on the length makes sure a digit follows the "%K".
         if (pos < result.length - 2 && result[pos] == '%' && result[pos + 1] == 'K') {
            char[] expanded = new char[result.length - 2];
            if (pos != 0) {
               System.arraycopy(result, 0, expanded, 0, pos);
            }

            expanded[pos] = this.keyChars.charAt(keyMap[result[pos + 2] - 48]);
            if (pos != result.length - 3) {
               System.arraycopy(result, pos + 3, expanded, pos + 1, result.length - pos - 3);
            }

            result = expanded;
         }
      }

      return result;
   }

   /**
    * Returns the 1-based index of the cheat code that matches the last six keys, or 0 when none
    * matches.
    */
   public int matchCheatCode() {
      int pos = this.keyHistoryPos;

      // Copies the history oldest first, walking back from keyHistoryPos and wrapping at the
      // buffer length.
      for(int index = 0; index < 6; ++index) {
         this.lastKeys[6 - index - 1] = this.keyHistory[pos];
         if (--pos < 0) {
            pos = this.keyHistory.length - 1;
         }
      }

      int match = 0;

      for(int code = 0; code < CHEAT_CODES.length; ++code) {
         match = code + 1;

         for(int index = 0; index < 6; ++index) {
            if (this.lastKeys[index] != CHEAT_CODES[code][index]) {
               match = 0;
               break;
            }
         }

         if (match != 0) {
            break;
         }
      }

      // Clearing the history stops the same sequence from matching again on the next update.
      if (match != 0) {
         for(int index = 0; index < 6; ++index) {
            this.keyHistory[index] = -1;
         }
      }

      return match;
   }

   /**
    * Builds an indexed-colour PNG in memory: the fixed header with the given size and bit depth, a
    * palette chunk, an optional transparency chunk, the image data, and the end chunk. With
    * rawData the slice is copied as it is; otherwise the pixel rows are wrapped in a zlib stream
    * without compression.
    */
   public static byte[] buildPng(int width, int height, int bitDepth, byte[] source, int offset, int length, byte[] palette, boolean transparent, boolean rawData) {
      // Bytes per row, rounded up: 165 pixels at 4 bits give 667 >> 3 = 83, and with one filter
      // byte per row, 52 rows give 84 × 52 = 4368 data bytes.
      int rowBytes = width * bitDepth + 7 >> 3;
      int dataLength = (rowBytes + 1) * height;
      byte[] png = new byte[69 + (rawData ? length : dataLength + 11) + palette.length + (transparent ? 13 : 0)];
      // Bytes 18 to 24 of the copied header receive width, height and bit depth in big-endian
      // order.
      System.arraycopy(PNG_HEADER, 0, png, 0, 29);
      png[18] = (byte)(width >> 8);
      png[19] = (byte)width;
      png[22] = (byte)(height >> 8);
      png[23] = (byte)height;
      png[24] = (byte)bitDepth;
      // The header chunk's CRC covers the 17 bytes before position 29 (chunk type and data); then
      // the palette length and the chunk type constant are written.
      int pos = writeInt(png, writeInt(png, writeInt(png, 29, crc32(png, 29, 17)), palette.length), 1347179589);
      System.arraycopy(palette, 0, png, pos, palette.length);
      pos += palette.length;
      pos = writeInt(png, pos, crc32(png, pos, palette.length + 4));
      // The transparency chunk is copied from a fixed table, checksum included.
      if (transparent) {
         System.arraycopy(PNG_TRNS, 0, png, pos, 13);
         pos += 13;
      }

      if (rawData) {
         System.arraycopy(source, offset, png, pos, length);
         pos += length;
      } else {
         pos = writeInt(png, writeInt(png, pos, dataLength + 11), 1229209940);
         // zlib header followed by a single stored block
         png[pos++] = 120;
         png[pos++] = -38;
         png[pos++] = 1;
         // The length and its one's complement, both little-endian, as a stored block requires;
         // only one block is written, so dataLength must stay below 65536.
         png[pos++] = (byte)dataLength;
         png[pos++] = (byte)(dataLength >> 8);
         png[pos++] = (byte)(~dataLength);
         png[pos++] = (byte)(~dataLength >> 8);

         // Each row is preceded by a filter byte of 0, so the rows are stored without filtering.
         for(int row = 0; row < height; ++row) {
            png[pos++] = 0;
            System.arraycopy(source, offset + row * rowBytes, png, pos, rowBytes);
            pos += rowBytes;
         }

         // The Adler-32 covers only the uncompressed rows; the chunk CRC then covers the type and
         // all 11 + dataLength bytes of the data.
         pos = writeInt(png, pos, adler32(png, pos, dataLength));
         pos = writeInt(png, pos, crc32(png, pos, 15 + dataLength));
      }

      System.arraycopy(PNG_END, 0, png, pos, 12);
      return png;
   }

   /**
    * Writes value in big-endian order and returns the position after it, which lets calls be
    * chained.
    */
   public static int writeInt(byte[] buffer, int pos, int value) {
      buffer[pos++] = (byte)(value >> 24);
      buffer[pos++] = (byte)(value >> 16);
      buffer[pos++] = (byte)(value >> 8);
      buffer[pos++] = (byte)value;
      return pos;
   }

   /**
    * Computes the standard reflected CRC-32 one bit at a time over the length bytes that end just
    * before end; note that the second argument is the end, not the start.
    */
   public static int crc32(byte[] buffer, int end, int length) {
      int crc = -1;

      for(int pos = end - length; pos < end; ++pos) {
         int value = (crc ^ buffer[pos]) & 255;

         for(int bit = 0; bit < 8; ++bit) {
            if ((value & 1) == 1) {
               value = -306674912 ^ value >>> 1;
            } else {
               value >>>= 1;
            }
         }

         crc = value ^ crc >>> 8;
      }

      return ~crc;
   }

   /**
    * Computes an Adler-32 checksum over the length bytes that end just before end, reducing both
    * sums modulo 65521 after each byte.
    */
   public static int adler32(byte[] buffer, int end, int length) {
      int sum1 = 1;
      int sum2 = 0;

      for(int pos = end - length; pos < end; ++pos) {
         sum1 = (sum1 + (buffer[pos] & 255)) % 65521;
         sum2 = (sum2 + sum1) % 65521;
      }

      return (sum2 << 16) + sum1;
   }

   static {
      CHEAT_CODES = new int[][]{{7, 8, 3, 8, 3, 0}, {7, 8, 3, 8, 3, 1}, {7, 8, 3, 8, 3, 2}, {7, 8, 3, 8, 3, 3}, {7, 8, 3, 8, 3, 4}, {7, 8, 3, 8, 3, 5}, {7, 8, 3, 8, 3, 6}, {7, 8, 3, 8, 3, 7}, {7, 8, 3, 8, 3, 8}};
      // Starting paused keeps paint and update idle until startApp; screen -1 matches no case
      // until the constructor calls setScreen(0).
      appPaused = true;
      screen = -1;
      items = new MenuItem[16];
      menuData = new byte[0];
      keyMap = new byte[11];
      PNG_HEADER = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
      PNG_END = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
      PNG_TRNS = new byte[]{0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
   }
}
