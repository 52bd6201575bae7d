/*
 * Runs the game's main canvas: a dedicated thread paints a frame at most every 71 ms, and each
 * paint turns raw key callbacks into per-frame pressed and released bit masks before handing
 * control to gameData.update(). Around that loop sit static services the rest of the game calls:
 * music playback through MMAPI players, a forward-only reader for packed resource files, and text
 * tables stored as byte arrays with a small markup that is laid out into lines and height-limited
 * blocks. It also holds a wrap-around off-screen tile image that is redrawn only where the map
 * scrolls, a record-store save of options and progress, and a stack-based menu and dialog system.
 * Nearly all state is static and shared, so layout caches, line arrays and the open resource
 * stream must be used by one caller at a time, in the order the methods expect.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Key callbacks arrive on the system event thread while gameThread calls paint, and both touch the
 * same static key fields; the callbacks write keyState and releasedKeys, and paint consumes them
 * once per frame.
 */
public final class Display2 extends GameCanvas implements Runnable, PlayerListener {
   /**
    * Code of the last key pressed while gameMode is 13, from keyToPendingKey; bits are cleared on
    * release and the value is consumed by handleKeyChoice.
    */
   static int pendingKey;
   static Thread gameThread;
   static Graphics screenGraphics;
   static AppLifecycle gameData;
   private static String recordStoreName;
   static boolean restartRequested;
   static boolean waitingForRelease;
   static boolean shuttingDown;
   static boolean paused;
   /**
    * Set for the whole of paint so a call that arrives while one is running returns at once;
    * volatile so the flag is seen across threads.
    */
   static volatile boolean painting;
   static boolean running;
   /**
    * Numeric state read by input and menu code; 13 routes keys to pendingKey, and 8 returns to
    * AppLifecycle.savedMode on confirm.
    */
   static byte gameMode;
   static int frameCount;
   /**
    * Start time of the current frame; setting it to 0 makes the pacing wait in run end
    * immediately.
    */
   static long frameStartTime;
   /**
    * Key mask seen by the previous frame, used for edge detection in paint.
    */
   static int prevKeys;
   static int keysPressed;
   static int keysReleased;
   /**
    * Current key mask, one bit per key from keyToMask; key callbacks overwrite it rather than OR
    * into it, so only the latest key is held.
    */
   static int keyState;
   /**
    * Releases that arrived before any frame saw the press; applied at the end of the next paint so
    * a quick tap still lasts one frame.
    */
   static int releasedKeys;
   /**
    * Frames left during which presses and repeats are ignored; counted down at the top of each
    * loop pass in run.
    */
   static int keyDelay;
   static boolean soundOn;
   static boolean introPending;
   static boolean exitOnPlayerDone;
   static boolean showHints;
   static int languageIndex;
   static byte musicTrack;
   static int randomSeed;
   /**
    * Travel range of the sliding menu animation; sliderValue runs from 0 to sliderMax and rests at
    * half.
    */
   static int sliderMax;
   static int sliderValue;
   /**
    * Steps of the slide on the menu base screen, multiplied by sliderStep and moved one step
    * toward 0 per drawMenu call.
    */
   static int sliderOffset;
   static int sliderStep;
   /**
    * Holds a screen id, not a track: the screen pushScreen treats as the stack bottom and the Back
    * target from screens 2 and 5; starts at 12 and becomes 1 once saved progress passes level 1.
    */
   static byte menuMusic;
   static int dialogTextId;
   /**
    * Action id that opened confirmation screen 13; decides what its yes (24) and no (25) answers
    * do.
    */
   static int dialogKind;
   static int maxSlots;
   /**
    * Step counter of the loading sequence in updateScreen, reset to 0 when the sequence ends.
    */
   static int stateTicks;
   static boolean continueAvailable;
   static byte[] variableChars;
   static boolean initialized;
   /**
    * Raw audio bytes per track slot, 19 slots; filled by loadMusic and turned into players by
    * createPlayer.
    */
   static byte[][] musicData;
   private static int currentTrack;
   /**
    * Loop events still expected for the current track; counted down in playerUpdate.
    */
   private static int loopsRemaining;
   public static boolean trackEnded;
   /**
    * Gate for track 1: cleared when it starts, and set again by stopMusic only if the track was
    * stopped before reaching its end.
    */
   public static boolean musicAllowed;
   private static Player currentPlayer;
   /**
    * Parallel to mimeSignatures: a four-byte header at mimeSignatures[i] selects the content type
    * at mimeTypes[i].
    */
   private static String[] mimeTypes;
   private static int[][] mimeSignatures;
   /**
    * Up to eight text tables, each a byte array of entries; walkableTiles[i] holds the byte offset
    * just past each entry of tileData[i].
    */
   static byte[][] tileData;
   static short[][] walkableTiles;
   /**
    * Table and entry the current line and block layout belongs to; a change resets the layout, and
    * -1 forces a fresh one.
    */
   static int lastTileX;
   static int lastTileY;
   /**
    * Font index in effect while laying out or drawing; font markup can change it mid-text.
    */
   static byte styleIndex;
   static byte styleOffset;
   /**
    * Next argValues slot consumed by number and icon markup.
    */
   static byte charIndex;
   static int lineHeight;
   /**
    * Per-line layout results: index of the byte ending the line, its pixel width, and the font
    * index with the tallest first metric on it; lineCount is the slot of the line being filled.
    */
   static int[] lineEnds;
   static int[] lineWidths;
   static byte[] lineStyles;
   static int lineCount;
   /**
    * Per-block layout results: first text byte, first line, accumulated height (kept in
    * blockWidths), widest line, and the argument, font and palette state at the block start so
    * drawing can resume mid-text.
    */
   static int[] blockStarts;
   static int[] blockFirstLines;
   static int[] blockWidths;
   static int[] blockMaxWidths;
   static int maxBlockWidth;
   static byte[] blockArgIndexes;
   static byte[] blockFonts;
   static byte[] blockPalettes;
   static byte blockIndex;
   /**
    * Values substituted by number and icon markup, set through setArgument.
    */
   static int[] argValues;
   /**
    * Output of digitsOf: character codes of the digits, most significant first.
    */
   static byte[] numberDigits;
   /**
    * Character code per digit value, indexed by value % radix in digitsOf.
    */
   static final byte[] digitChars;
   /**
    * Offset table and stream of the file opened by openStream; resourceCursor is the next entry
    * the stream sits at, so entries can only be read in ascending order.
    */
   static int[] resourceOffsets;
   static int resourceCount;
   static int resourceCursor;
   static DataInputStream resourceStream;
   /**
    * Off-screen tile image used as a wrap-around buffer; viewX and viewY are the map position last
    * drawn into it, -1 until the first full draw.
    */
   static Image viewImage;
   static Graphics viewGraphics;
   static int viewWidth;
   static int viewHeight;
   static int viewX;
   static int viewY;
   /**
    * Eight-deep stack of gameMode, screenId and cursor saved by pushState; stackDepth is -1 when
    * empty.
    */
   static byte[] savedModes;
   static byte[] savedScreens;
   static byte[] savedCursors;
   static byte stackDepth;
   static byte screenId;
   static byte cursor;
   /**
    * Cursor before the last move; its difference with cursor gives the scroll direction in
    * drawMenu and drawDialog.
    */
   static byte lastCursor;
   /**
    * Rows hidden above and below the visible window of a scrolling list.
    */
   static int scrollTop;
   static int scrollBottom;
   /**
    * Definition of the current screen, one row of menuDefinitions.
    */
   static byte[] menuItems;
   static byte visibleItems;
   static byte selectableItems;
   static int menuFocus;
   static byte[][] menuDefinitions;
   /**
    * Second resource format: header read by openResource and kept for readCachedResource, which
    * serves entries from resourceCache or reopens resourcePath.
    */
   static String resourcePath;
   static int resourceTableSize;
   static int[] resourceTable;
   static byte[][] resourceCache;

   static {
      String[] languageCodes = new String[]{"EN", "DE", "FR", "IT", "SP", "PT", "BR"};
      recordStoreName = "ROEUNLOCK";
      restartRequested = false;
      waitingForRelease = false;
      running = true;
      introPending = true;
      exitOnPlayerDone = false;
      showHints = true;
      languageIndex = 1;
      // Seed for nextRandom, taken from the clock so each run gives a different sequence.
      randomSeed = (int) System.currentTimeMillis();
      sliderMax = 110;
      // Rest position of the slide, half of 110, so 55.
      sliderValue = sliderMax >> 1;
      sliderOffset = 0;
      sliderStep = 22;
      menuMusic = 12;
      dialogTextId = 0;
      dialogKind = 0;
      maxSlots = 14;
      stateTicks = 0;
      continueAvailable = true;
      initialized = false;
      musicData = new byte[19][];
      currentTrack = -1;
      loopsRemaining = 0;
      musicAllowed = true;
      currentPlayer = null;
      mimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg"};
      mimeSignatures = new int[][]{{77, 84, 104, 100}, {82, 73, 70, 70}, {35, 33, 65, 77}, {73, 68, 51, 3}};
      tileData = new byte[8][];
      walkableTiles = new short[8][];
      // Line arrays start at 30 slots and block arrays at 10; growLineArrays and growBlockArrays
      // enlarge them as layout needs.
      lineEnds = new int[30];
      lineWidths = new int[30];
      lineStyles = new byte[30];
      blockStarts = new int[10];
      blockFirstLines = new int[10];
      blockWidths = new int[10];
      blockMaxWidths = new int[10];
      maxBlockWidth = 0;
      blockArgIndexes = new byte[10];
      blockFonts = new byte[10];
      blockPalettes = new byte[10];
      argValues = new int[10];
      numberDigits = new byte[10];
      digitChars = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
      savedModes = new byte[8];
      savedScreens = new byte[8];
      savedCursors = new byte[8];
      // No saved states yet; the first pushState writes slot 0.
      stackDepth = -1;
      lastCursor = 2;
      // Each screen definition: byte 0 is the table passed to drawTileRun, byte 1 a title entry or
      // -1, bytes 2 to length-3 the item action ids, and the last two the left and right soft key
      // actions, -1 meaning none. Negative item bytes sign-extend into the hidden and disabled
      // flag bits, so setScreen skips them. Row 8 is empty.
      menuDefinitions = new byte[][]{{1, 17, 25, 24, 34, -1}, {1, 0, 36, 37, 75, 4, 64, 5, 51, 34, -1}, {1, 38, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 34, 35}, {1, -1, 40, 52, 4, 64, 55, 54, 51, 34, 35}, {1, 33, 35, -1, -1}, {1, 39, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 34, 35}, {1, 4, 17, 61, 76, 34, 35}, {1, -1, 65, 66, 67, 68, 69, 70, 71, 72, 73, 34, 35}, new byte[0], {1, -1, 80, 82, 34, -1}, {1, -1, 81, 82, 34, -1}, {1, 4, 17, 61, 76, 34, 35}, {1, 0, 36, 75, 4, 64, 5, 51, 34, -1}, {1, -1, 24, 25, 34, 35}};
   }

   /**
    * Builds the canvas, makes it current on the MIDlet's display, allocates the 208 by 191 map
    * view and only then starts the game thread, so run starts with the canvas ready.
    */
   Display2() {
      super(false);
      soundOn = true;
      gameData = new AppLifecycle();
      gameMode = 11;
      System.currentTimeMillis();
      this.enterFullScreen();
      Display.getDisplay(GloftROLE.instance).setCurrent(this);
      gameThread = new Thread(this);
      // 208 by 191 gives a 240 by 216 image; see createViewImage.
      createViewImage(208, 191);
      gameThread.start();
   }

   /**
    * Interruptions and other exceptions are swallowed, so the call may return early.
    */
   public static void sleepMillis(int millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
      }

   }

   private void enterFullScreen() {
      this.setFullScreenMode(true);
   }

   /**
    * Body of gameThread: loads settings once, then paints and flushes frames, pads each to at
    * least 71 ms, and destroys the MIDlet once running is cleared.
    */
   public final void run() {
      if (!initialized) {
         AppSettings.load();
         // Without media support, action 75 is replaced by -1 in menus 1 and 12, which setScreen
         // then treats as hidden.
         if (!AppSettings.mediaEnabled) {
            menuDefinitions[1][4] = -1;
            menuDefinitions[12][3] = -1;
         }

         initialized = true;
      }

      while (running) {
         // Counts the input block set by setKeyDelay down by one per frame.
         if (keyDelay > 0) {
            --keyDelay;
         }

         frameStartTime = System.currentTimeMillis();
         // paint is called directly with the GameCanvas off-screen graphics; flushGraphics then
         // copies the finished frame to the display.
         this.paint(this.getGraphics());
         this.flushGraphics();

         // wait until at least 71 ms have passed since the frame started
         long elapsed;
         // Busy-waits with yield until 71 ms have passed, about 14 frames per second; a negative
         // elapsed time, as when the clock moves back, also ends the wait so the loop cannot
         // stall. Example: a frame that took 30 ms waits about 41 more.
         do {
            elapsed = System.currentTimeMillis() - frameStartTime;
            Thread.yield();
         } while (elapsed >= 0L && elapsed < 71L);

         // With native audio present and exitOnPlayerDone set, the loop marks shutdown, which also
         // makes paint return at once.
         if (AppSettings.nativeAudio != null && exitOnPlayerDone) {
            gameMode = 3;
            shuttingDown = true;
            running = false;
         }
      }

      // Reached only after running is cleared; destroys the MIDlet from the game thread.
      GloftROLE.instance.destroyApp(true);
   }

   /**
    * Advances a loading sequence by one step per call, drawing the first stateTicks bytes of
    * AppLifecycle.stageData centred at (104, 114) as progress. Steps: stop music, load tables 4
    * and 3, load stages 2 and 3, build three sprite fonts, collect garbage, then start menu music
    * and open the menu base screen. Cases that break out of the switch reset stateTicks to 0 to
    * end the sequence; plain returns keep counting.
    */
   static void updateScreen() {
      ++stateTicks;
      AppLifecycle.prepareFrame();
      drawTextBlock(screenGraphics, AppLifecycle.fonts[0], AppLifecycle.stageData, 0, stateTicks, 104, 114, 1, true);
      switch (stateTicks) {
      case 1:
         stopMusic();
         return;
      case 2:
         AppLifecycle.loadedFont = null;
         // Entries are read in ascending order 4, 5, 12, 13 because the resource stream only moves
         // forward.
         AppLifecycle.loadStage(1);
         openStream("/t0");
         loadTileLayer(4, readResourceEntry(4), readResourceEntry(5));
         loadTileLayer(3, readResourceEntry(12), readResourceEntry(13));
         closeResource();
         return;
      case 3:
         AppLifecycle.loadStage(2);
         AppLifecycle.loadStage(3);
         return;
      case 4:
         // A pending restart skips the remaining loading and sets mode 1; the break then resets
         // the counter.
         if (restartRequested) {
            gameMode = 1;
            restartRequested = false;
            break;
         }

         openStream("/dd11");
         // Each sprite font is built once and kept across later runs; its palette reference is
         // dropped once the images exist.
         if (AppLifecycle.sprites[0] == null) {
            AppLifecycle.sprites[0] = new Font();
            AppLifecycle.sprites[0].load(readResourceEntry(0), 0);
            AppLifecycle.sprites[0].buildImages(0, 0, -1, -1);
            AppLifecycle.sprites[0].palette = null;
         }

         AppLifecycle.collectGarbage();
         if (AppLifecycle.sprites[2] == null) {
            AppLifecycle.sprites[2] = new Font();
            AppLifecycle.sprites[2].load(readResourceEntry(2), 0);
            AppLifecycle.sprites[2].buildImages(0, 0, -1, -1);
            AppLifecycle.sprites[2].palette = null;
         }

         AppLifecycle.collectGarbage();
         if (AppLifecycle.sprites[3] == null) {
            AppLifecycle.sprites[3] = new Font();
            AppLifecycle.sprites[3].load(readResourceEntry(3), 0);
            AppLifecycle.sprites[3].buildImages(0, 0, -1, -1);
            AppLifecycle.sprites[3].palette = null;
         }

         AppLifecycle.collectGarbage();
         closeResource();
         return;
      case 5:
         AppLifecycle.collectGarbage();
         return;
      case 6:
         openStream("/dd8");
         // Entry 1 of /dd8 goes to music slot 1 while the stream is open, then plays with a loop
         // count of 50.
         loadMusic(1, 1);
         closeResource();
         playMusic(1, 50);
         gameMode = 5;
         pushScreen(menuMusic);
         break;
      default:
         return;
      }

      stateTicks = 0;
   }

   protected final void hideNotify() {
      AppLifecycle.onHide();
   }

   protected final void showNotify() {
      AppLifecycle.onShow();
   }

   public static int getCurrentTrack() {
      return currentTrack;
   }

   /**
    * Returns currentTrack only while its player is in the STARTED state (400), otherwise -1;
    * playMusic uses it to avoid restarting a track already running.
    */
   private static int getPlayingTrack() {
      return currentTrack >= 0 && currentPlayer != null && currentPlayer.getState() == 400 ? currentTrack : -1;
   }

   public static void playMusicOnce(int track) {
      playMusic(track, 1);
   }

   /**
    * Starts track 0..18 with the given loop count when sound is on; loops 0 keeps the player's
    * default count. A track already playing is left alone, a different one is stopped first, and
    * any failure closes the player. Example: playMusic(1, 50) while track 3 plays stops 3, builds
    * a player from musicData[1] and records loopsRemaining 50.
    */
   public static void playMusic(int track, int loops) {
      if (track >= 0 && track < 19 && soundOn) {
         // Track 1 is refused while musicAllowed is false; starting it clears the flag, see
         // stopMusic.
         if (track == 1 && !musicAllowed) {
            return;
         }

         try {
            if (getPlayingTrack() == track) {
               return;
            }

            if (track != currentTrack) {
               stopMusic();
            }

            // createPlayer closes the previous player before building the new one.
            createPlayer(track);
            if (currentPlayer != null) {
               currentPlayer.addPlayerListener(GloftROLE.game);
               if (loops != 0) {
                  currentPlayer.setLoopCount(loops);
               }

               currentPlayer.start();
               currentTrack = track;
               loopsRemaining = loops;
            } else {
               // No data for this slot, so nothing counts as playing.
               currentTrack = -1;
            }

            if (track == 1) {
               musicAllowed = false;
            }
         } catch (Exception e) {
            closePlayer();
         }
      }

   }

   /**
    * Stops and unregisters the current player but keeps it open; only closePlayer releases it. On
    * failure the track state is reset and the player closed.
    */
   public static void stopMusic() {
      if (currentTrack >= 0 && currentPlayer != null) {
         try {
            if (currentPlayer != null) {
               currentPlayer.removePlayerListener(GloftROLE.game);
               currentPlayer.stop();
            }

            if (currentTrack == 1) {
               // Track 1 may be started again only if it was stopped before reaching its end.
               musicAllowed = !trackEnded;
            }

            currentTrack = -1;
            loopsRemaining = 0;
            trackEnded = false;
         } catch (Exception e) {
            currentTrack = -1;
            loopsRemaining = 0;
            trackEnded = true;
            closePlayer();
         }

      } else {
         currentTrack = -1;
      }
   }

   /**
    * Stops the track, closes the player and drops the reference. A player still in the REALIZED
    * state (200) is prefetched before closing; errors there are printed and ignored.
    */
   private static void closePlayer() {
      if (currentPlayer != null) {
         stopMusic();

         try {
            if (currentPlayer.getState() == 200) {
               currentPlayer.prefetch();
            }
         } catch (Exception e) {
            Exception inner = e;
            e.printStackTrace();
         }

         currentPlayer.close();
      }

      currentPlayer = null;
      AppLifecycle.collectGarbage();
   }

   /**
    * Calls closePlayer once per slot in the range chosen by group, 19 times for group 0 and five
    * for group 2, then collects garbage; there is a single player, so the first call releases it.
    */
   public static void releasePlayers(int group) {
      if (group >= 0 && group <= 2) {
         int unusedFirst = 0;
         int unusedLast = 0;
         int first;
         int last;
         if (group == 0) {
            first = 0;
            last = 19;
         } else if (group == 2) {
            first = 0;
            last = 5;
         } else {
            first = 5;
            last = 0;
         }

         int end = last;

         for (int i = first; i < end; ++i) {
            closePlayer();
         }

         AppLifecycle.collectGarbage();
      }
   }

   // matches the first four bytes against the known audio headers
   private static int findMimeType(byte[] data) {
      int found = -1;
      int unused = 0;

      for (int i = 0; i < 4; ++i) {
         if (data[0] == mimeSignatures[i][0] && data[1] == mimeSignatures[i][1] && data[2] == mimeSignatures[i][2] && data[3] == mimeSignatures[i][3]) {
            found = i;
            break;
         }
      }

      // -1 when no signature matches.
      return found;
   }

   /**
    * Builds and realizes a player over musicData[track], with the content type chosen from the
    * data's first four bytes. Returns false when the slot is empty or creation fails, leaving
    * currentPlayer null.
    */
   private static boolean createPlayer(int track) {
      closePlayer();
      if (musicData != null && musicData[track] != null && currentPlayer == null) {
         ByteArrayInputStream stream = new ByteArrayInputStream(musicData[track]);
         String type = mimeTypes[findMimeType(musicData[track])];

         try {
            currentPlayer = Manager.createPlayer(stream, type);
            if (currentPlayer != null) {
               currentPlayer.realize();
            }

            stream.close();
            return true;
         } catch (Exception e) {
            currentPlayer = null;
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Reads one entry of the open resource stream into music slot index, only when that slot is
    * empty, and prepares a player for it at once. Failures are ignored.
    */
   static void loadMusic(int index, int entry) {
      if (musicData != null && musicData[index] == null) {
         try {
            musicData[index] = readResourceEntry(entry);
            createPlayer(index);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Reacts only to end-of-media and error events. With loopsRemaining above 1 each event counts
    * down; at 0 or 1 the track is stopped, and a normal end also sets trackEnded. Example: started
    * with 50 loops, the first 49 events count down to 1 and the 50th stops it.
    */
   public final void playerUpdate(Player player, String event, Object data) {
      try {
         if (!event.equals("endOfMedia") && !event.equals("error")) {
            return;
         }

         if (loopsRemaining != 0 && loopsRemaining != 1) {
            if (loopsRemaining > 1) {
               --loopsRemaining;
            }

            return;
         }

         if (event.equals("endOfMedia")) {
            trackEnded = true;
         }

         stopMusic();
      } catch (Exception e) {
         closePlayer();
      }

   }

   /**
    * Per-frame step on the game thread: derives edge masks from the key state, runs
    * gameData.update(), starts music requested through AppLifecycle.pendingScreen and applies
    * deferred releases. Returns at once if another paint is running or the game is shutting down.
    */
   public final void paint(Graphics g) {
      ++frameCount;
      if (painting) {
         return;
      }

      painting = true;
      if (shuttingDown) {
         painting = false;
         return;
      }

      // Bits set now but not last frame are presses; bits set last frame but not now are releases.
      // Example: prevKeys 0x20 and keyState 0x4020 give keysPressed 0x4000 and keysReleased 0.
      keysPressed = ~prevKeys & keyState;
      keysReleased = prevKeys & ~keyState;
      prevKeys = keyState;
      screenGraphics = g;

      try {
         // Exceptions from the update are swallowed so one failing frame does not end the loop.
         gameData.update();
      } catch (Exception e) {
      }

      // Requests 1 to 3 loop 50 times, 0 and 4 play once, others start nothing; the request is
      // cleared either way.
      if (AppLifecycle.pendingScreen >= 0) {
         if (AppLifecycle.pendingScreen != 1 && AppLifecycle.pendingScreen != 2 && AppLifecycle.pendingScreen != 3) {
            if (AppLifecycle.pendingScreen == 0 || AppLifecycle.pendingScreen == 4) {
               playMusic(AppLifecycle.pendingScreen, 1);
            }
         } else {
            playMusic(AppLifecycle.pendingScreen, 50);
         }

         AppLifecycle.pendingScreen = -1;
      }

      // A release that came before any frame saw its key is applied only now, after this frame has
      // seen the press once.
      if (releasedKeys != 0) {
         keyState &= ~releasedKeys;
      }

      releasedKeys = 0;
      painting = false;
   }

   /**
    * Writes value little-endian at pos and returns the position after it. Example: 0x01020304
    * becomes bytes 04 03 02 01.
    */
   private static int writeInt(byte[] data, int pos, int value) {
      data[pos++] = (byte)(value & 255);
      data[pos++] = (byte)(value >>> 8 & 255);
      data[pos++] = (byte)(value >>> 16 & 255);
      data[pos++] = (byte)(value >>> 24 & 255);
      return pos;
   }

   /**
    * Little-endian 16-bit read, sign-extended to short; callers mask with 0xffff for offsets above
    * 32767.
    */
   private static short readShort(byte[] data, int pos) {
      return (short)((data[pos++] & 255) | (data[pos] & 255) << 8);
   }

   /**
    * Little-endian 32-bit read, the inverse of writeInt.
    */
   private static int readInt(byte[] data, int pos) {
      return data[pos++] & 255 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos] & 255) << 24;
   }

   /**
    * Linear congruential step on randomSeed; returning the upper 16 bits gives values 0..65535.
    */
   static int nextRandom() {
      randomSeed = 1664525 * randomSeed + 1013904223;
      return randomSeed >>> 16;
   }

   private static int abs(int value) {
      return value > 0 ? value : -value;
   }

   /**
    * Blocks key input for the given number of frames and clears every key mask, so a key held
    * across a screen change does not count as a new press or release.
    */
   static void setKeyDelay(int frames) {
      keyDelay = frames;
      prevKeys = keysPressed = keyState = keysReleased = 0;
   }

   /**
    * In mode 13 the key goes to pendingKey; otherwise it replaces keyState unless keyDelay is
    * still counting.
    */
   protected final void keyPressed(int scan) {
      if (gameMode == 13) {
         setPendingKey(scan);
      } else if (keyDelay <= 0) {
         keyState = keyToMask(scan);
      }

   }

   /**
    * Repeats reassert the held key outside mode 13, which reads presses only.
    */
   protected final void keyRepeated(int scan) {
      if (gameMode == 13) {
         return;
      }

      if (keyDelay <= 0) {
         keyState = keyToMask(scan);
      }
   }

   /**
    * If the previous frame already saw the key it is cleared now; otherwise the release is
    * deferred through releasedKeys so the press is seen for one frame.
    */
   protected final void keyReleased(int scan) {
      if (gameMode == 13) {
         clearPendingKey(scan);
      } else {
         int mask = keyToMask(scan);
         if ((prevKeys & mask) != 0) {
            keyState &= ~mask;
         } else {
            releasedKeys |= mask;
         }
      }

   }

   /**
    * Maps a key code to one bit: codes 48..57 to bits 0..9, scan codes -1..-7 to bits 10..16, 42
    * to bit 18 and 35 to bit 19. Other codes give 0, so pressing one clears keyState.
    */
   private static int keyToMask(int scan) {
      switch (scan) {
      case -7:
         return 65536;
      case -6:
         return 32768;
      case -5:
         return 16384;
      case -4:
         return 8192;
      case -3:
         return 4096;
      case -2:
         return 2048;
      case -1:
         return 1024;
      case 35:
         return 524288;
      case 42:
         return 262144;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      default:
         return 0;
      }
   }

   private static void setPendingKey(int scan) {
      pendingKey = keyToPendingKey(scan);
   }

   /**
    * Removes the bits of the released key's code from pendingKey.
    */
   private static void clearPendingKey(int scan) {
      int key = keyToPendingKey(scan);
      pendingKey &= ~key;
   }

   /**
    * Maps key codes to the codes handleKeyChoice knows: 48..57 to 1..10, 35 and 42 both to 11,
    * scan codes to 21..32, with -5 and -6 sharing 25.
    */
   private static int keyToPendingKey(int scan) {
      switch (scan) {
      case -7:
         return 26;
      case -6:
         return 25;
      case -5:
         return 25;
      case -4:
         return 24;
      case -3:
         return 23;
      case -2:
         return 32;
      case -1:
         return 21;
      case 35:
      case 42:
         return 11;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 3;
      case 51:
         return 4;
      case 52:
         return 5;
      case 53:
         return 6;
      case 54:
         return 7;
      case 55:
         return 8;
      case 56:
         return 9;
      case 57:
         return 10;
      default:
         return 0;
      }
   }

   /**
    * Installs a text table and its entry index. The index data is a little-endian count followed
    * by that many little-endian end offsets; without it, offsets are rebuilt by scanning for zero
    * bytes.
    */
   static void loadTileLayer(int index, byte[] tiles, byte[] walkable) {
      tileData[index] = tiles;
      if (walkable == null) {
         buildWalkable(index);
      } else {
         short count = readShort(walkable, 0);
         walkableTiles[index] = new short[count];

         for (int i = 0; i < count; ++i) {
            // i + 1 << 1 is (i + 1) * 2, skipping the two count bytes: entry 0 is read at byte 2,
            // entry 1 at byte 4.
            walkableTiles[index][i] = readShort(walkable, i + 1 << 1);
         }
      }

   }

   static void unloadTileLayer(int index) {
      walkableTiles[index] = null;
      tileData[index] = null;
      AppLifecycle.collectGarbage();
   }

   /**
    * Two passes over the table: count zero bytes to size the array, then store each zero's
    * position plus one, the start of the following entry. Example: zeros at 2 and 6 give {3, 7}.
    */
   private static void buildWalkable(int index) {
      int length = tileData[index].length;
      int count = 0;

      for (int i = 0; i < length; ++i) {
         if (tileData[index][i] == 0) {
            ++count;
         }
      }

      walkableTiles[index] = new short[count];
      int pos = 0;

      for (int i = 0; i < length; ++i) {
         if (tileData[index][i] == 0) {
            walkableTiles[index][pos++] = (short)(i + 1);
         }
      }

   }

   /**
    * Start offset of entry col: 0 for the first, otherwise the end offset stored for the entry
    * before it. Returns -1 for an unloaded table or an out-of-range entry.
    */
   private static int getTileValue(int index, int col) {
      if (index >= 0 && index < 8 && tileData[index] != null && walkableTiles[index] != null && col >= 0 && col < walkableTiles[index].length) {
         if (col == 0) {
            return 0;
         }

         return walkableTiles[index][col - 1] & 0xffff;
      }

      return -1;
   }

   /**
    * Length of entry col given its start row: end offset minus start minus one, dropping the
    * separator byte. With offsets {3, 7}, entry 0 is 2 bytes long and entry 1 is 7 - 3 - 1 = 3.
    */
   private static int getTileDistance(int index, int col, int row) {
      if (index >= 0 && index < 8 && tileData[index] != null && walkableTiles[index] != null && col >= 0 && col < walkableTiles[index].length && row >= 0) {
         return (walkableTiles[index][col] & 0xffff) - row - 1;
      }

      return -1;
   }

   /**
    * Indexes of 10 and above are ignored.
    */
   static void setArgument(int index, int value) {
      if (index < 10) {
         argValues[index] = value;
      }

   }

   /**
    * Lays out the entry up to the requested block without drawing, then sets maxBlockWidth to the
    * widest line in any block slot. Layout is cached per table and entry; repeated calls for the
    * same entry only extend it when block has not been reached yet.
    */
   static void layoutText(Font[] fonts, Font icons, int table, int entry, int font, int width, int height, int block) {
      if (table != lastTileX || entry != lastTileY) {
         blockIndex = 0;
         lineCount = 0;
      }

      lastTileX = table;
      lastTileY = entry;
      styleIndex = (byte)font;
      lineHeight = fonts[font].getLineHeight();
      styleOffset = 0;
      charIndex = 0;
      int offset = getTileValue(table, entry);
      int length = getTileDistance(table, entry, offset);
      // Resumes after what is already laid out: from the entry start when no block exists,
      // otherwise one byte past lineEnds of the current block's first line, with the remaining
      // length shortened to match.
      if (block >= blockIndex) {
         int start = blockIndex == 0 ? offset : lineEnds[blockFirstLines[blockIndex]] + 1;
         int remaining = blockIndex == 0 ? length : offset + length - start;
         layoutLines(fonts, icons, tileData[table], start, remaining, width, height, block);
      }

      maxBlockWidth = 0;

      // Scans the whole blockMaxWidths array, including slots left from earlier layouts.
      for (int i = 0; i < blockMaxWidths.length; ++i) {
         if (maxBlockWidth < blockMaxWidths[i]) {
            maxBlockWidth = blockMaxWidths[i];
         }
      }

   }

   /**
    * Same cache handling as layoutText, then draws the block through drawLines; returns true when
    * it is the entry's last block.
    */
   static boolean drawLaidOutText(Graphics g, Font[] fonts, Font icons, int table, int entry, int font, int x, int y, int width, int height, int block, int anchor) {
      if (table != lastTileX || entry != lastTileY) {
         blockIndex = 0;
         lineCount = 0;
      }

      lastTileX = table;
      lastTileY = entry;
      styleIndex = (byte)font;
      lineHeight = fonts[font].getLineHeight();
      styleOffset = 0;
      charIndex = 0;
      int offset = getTileValue(table, entry);
      int length = getTileDistance(table, entry, offset);
      return drawLines(g, fonts, icons, tileData[table], offset, length, x, y, width, height, block, anchor);
   }

   /**
    * Makes sure the block is laid out, then draws its lines. Anchor bit 2 centres the block
    * vertically in height, bit 8 right-aligns each line against the centred block's right edge,
    * and bit 1 centres each line. The block's saved font, palette and argument index are applied
    * first so markup state matches the block start; the caller's font and argument index are put
    * back afterwards.
    */
   private static boolean drawLines(Graphics g, Font[] fonts, Font icons, byte[] text, int offset, int length, int x, int y, int width, int height, int block, int anchor) {
      int left = x;
      if (block >= blockIndex) {
         int start = blockIndex == 0 ? offset : lineEnds[blockFirstLines[blockIndex]] + 1;
         int remaining = blockIndex == 0 ? length : offset + length - start;
         layoutLines(fonts, icons, text, start, remaining, width, height, block);
      }

      int margin = width - blockMaxWidths[block] >> 1;
      if ((anchor & 2) != 0) {
         y += height - blockWidths[block] >> 1;
      }

      byte savedArg = charIndex;
      charIndex = blockArgIndexes[block];
      byte savedFont = styleIndex;
      styleIndex = blockFonts[block];
      fonts[styleIndex].selectStyle(blockPalettes[block]);
      // The next block's first line bounds this one; layoutLines always records one extra block
      // after the last, so block + 1 exists.
      int lastLine = blockFirstLines[block + 1];

      for (int line = blockFirstLines[block]; line < lastLine; ++line) {
         if ((anchor & 8) != 0) {
            x = left + width - margin - lineWidths[line];
         } else if ((anchor & 1) != 0) {
            x = left + (width - lineWidths[line] >> 1);
         }

         int lineStart = line == 0 ? offset : lineEnds[line - 1] + 1;
         // Lines with a taller font than the block font are shifted down by the difference of
         // first metrics so glyphs share a baseline.
         drawTextLine(g, fonts, icons, text, lineStart, lineEnds[line] - lineStart, x, y + ((fonts[lineStyles[line]].metrics[0] & 255) - (fonts[styleIndex].metrics[0] & 255)));
         if (line < lastLine - 1) {
            y += lineHeight + (fonts[lineStyles[line]].metrics[0] & 255);
         }
      }

      charIndex = savedArg;
      styleIndex = savedFont;
      // True when the next block starts at the end of the entry's text, so nothing follows this
      // block.
      return blockStarts[block + 1] == offset + length;
   }

   // splits the text into lines no wider than maxWidth and blocks no taller than maxHeight
   private static void layoutLines(Font[] fonts, Font icons, byte[] text, int start, int length, int maxWidth, int maxHeight, int targetBlock) {
      // Markup starts with byte 37; the next byte picks the command: 110 inserts the next argument
      // as a number, 118 the variableChars text, 105 an icon frame given by following digits or
      // the next argument, 102 and 112 switch font and palette by following digits, and a second
      // 37 is a literal. Each glyph adds its frame width minus its left offset plus the font
      // spacing.
      int end = start + length;
      int breakPos = 0;
      int breakWidth = 0;
      byte breakStyle = 0;
      byte breakArg = 0;
      // Font, palette and argument state at the start of the current line; copied into a new block
      // if this line starts one.
      byte blockFont = styleIndex;
      byte blockPalette = styleOffset;
      byte blockArg = charIndex;
      boolean lineDone = false;
      boolean firstLine = false;
      if (lineCount == 0) {
         lineWidths[0] = 0;
         blockStarts[0] = 0;
         blockFirstLines[0] = 0;
         blockFonts[0] = blockFont;
         blockArgIndexes[0] = 0;
         lineStyles[0] = blockFont;
         blockPalettes[0] = blockPalette;
         firstLine = true;
      }

      for (int pos = start; pos < end; ++pos) {
         int ch = text[pos] & 255;
         if (ch > 32) {
            if (ch == 37) {
               ++pos;
               ch = text[pos] & 255;
               if (ch == 110) {
                  // Measures the number with the same digits drawTextLine prints and consumes one
                  // argument.
                  int digits = digitsOf(argValues[charIndex], 10, -1);

                  for (int i = 0; i < digits; ++i) {
                     int glyph = Font.charMap[numberDigits[i]] & 255;
                     int frame = fonts[styleIndex].offsets[glyph << 2] & 255;
                     lineWidths[lineCount] += (fonts[styleIndex].widths[frame] & 255) - fonts[styleIndex].offsets[(glyph << 2) + 1] + fonts[styleIndex].offsets[1];
                  }

                  ++charIndex;
               } else if (ch == 118) {
                  int count = variableChars.length;

                  for (int i = 0; i < count; ++i) {
                     int glyph = Font.charMap[variableChars[i]] & 255;
                     int frame = fonts[styleIndex].offsets[glyph << 2] & 255;
                     lineWidths[lineCount] += (fonts[styleIndex].widths[frame] & 255) - fonts[styleIndex].offsets[(glyph << 2) + 1] + fonts[styleIndex].offsets[1];
                  }
               } else if (ch == 105) {
                  int frameId;
                  // Digits directly after the code give the frame; a space, newline or end of text
                  // next means the frame comes from the next argument instead.
                  if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32) {
                     ++pos;
                     frameId = text[pos] - 48;
                     while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32) {
                        ++pos;
                        frameId = frameId * 10 + text[pos] - 48;
                     }
                  } else {
                     frameId = argValues[charIndex];
                     ++charIndex;
                  }

                  if (icons != null && frameId < icons.glyphs.length) {
                     lineWidths[lineCount] += icons.getFrameWidth(frameId) + fonts[styleIndex].offsets[1];
                  }
               } else if (ch == 102) {
                  ++pos;
                  int fontId = text[pos] - 48;
                  while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32) {
                     ++pos;
                     fontId = fontId * 10 + text[pos] - 48;
                  }

                  if (fontId < fonts.length) {
                     // The line remembers its tallest font, so its height and baseline follow the
                     // largest glyphs.
                     if (fonts[fontId].metrics[0] > fonts[lineStyles[lineCount]].metrics[0]) {
                        lineStyles[lineCount] = (byte)fontId;
                     }

                     styleIndex = (byte)fontId;
                     styleOffset = 0;
                  }

                  // Skips the byte after the digits and makes it a break point, so a long line can
                  // wrap right after a font change.
                  ++pos;
                  breakPos = pos;
                  breakWidth = lineWidths[lineCount];
                  breakStyle = lineStyles[lineCount];
                  breakArg = charIndex;
               } else if (ch == 112) {
                  ++pos;
                  int paletteId = text[pos] - 48;
                  while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32) {
                     ++pos;
                     paletteId = paletteId * 10 + text[pos] - 48;
                  }

                  if (paletteId < fonts[styleIndex].styleCount) {
                     styleOffset = (byte)paletteId;
                  }

                  ++pos;
               } else if (ch == 37) {
                  int glyph = Font.charMap[ch] & 255;
                  int frame = fonts[styleIndex].offsets[glyph << 2] & 255;
                  lineWidths[lineCount] += (fonts[styleIndex].widths[frame] & 255) - fonts[styleIndex].offsets[(glyph << 2) + 1] + fonts[styleIndex].offsets[1];
               }
            } else {
               int glyph = Font.charMap[ch == 94 ? 169 : ch] & 255;
               int frame = fonts[styleIndex].offsets[glyph << 2] & 255;
               lineWidths[lineCount] += (fonts[styleIndex].widths[frame] & 255) - fonts[styleIndex].offsets[(glyph << 2) + 1] + fonts[styleIndex].offsets[1];
            }

            // Line too wide and a break point exists: roll back to it, restoring width, tallest
            // font and argument index from just before it; the loop's increment then continues
            // after the break, which becomes the line's end. With no break point yet, the line
            // keeps growing.
            if (lineWidths[lineCount] > maxWidth && breakPos > 0) {
               lineEnds[lineCount] = breakPos;
               lineWidths[lineCount] = breakWidth;
               lineStyles[lineCount] = breakStyle;
               charIndex = breakArg;
               pos = breakPos;
               lineDone = true;
            }
         } else if (ch == 32) {
            // Records this space as the latest break point before adding its width.
            breakPos = pos;
            breakWidth = lineWidths[lineCount];
            breakStyle = lineStyles[lineCount];
            breakArg = charIndex;
            lineWidths[lineCount] += (fonts[styleIndex].widths[0] & 255) + fonts[styleIndex].offsets[1];
         } else if (ch == 10) {
            lineEnds[lineCount] = pos;
            lineDone = true;
         }

         // The last byte always ends the line, even without a newline.
         if (pos == end - 1) {
            lineEnds[lineCount] = end;
            lineDone = true;
         }

         if (lineDone) {
            // Removes the spacing added after the line's last glyph.
            lineWidths[lineCount] -= fonts[styleIndex].offsets[1];
            if (firstLine) {
               blockWidths[blockIndex] = fonts[lineStyles[lineCount]].metrics[0] & 255;
               blockMaxWidths[blockIndex] = lineWidths[lineCount];
               firstLine = false;
            } else {
               // Each further line adds line height plus its tallest font's first metric. Example:
               // line height 3 and metric 11 add 14 per line.
               int step = lineHeight + (fonts[lineStyles[lineCount]].metrics[0] & 255);
               blockWidths[blockIndex] += step;
               // Adding the line would pass maxHeight, so it moves to a new block: the old block
               // gets its height back, and the new block starts at this line with the state
               // captured at this line's start.
               if (blockWidths[blockIndex] > maxHeight) {
                  blockWidths[blockIndex] -= step;
                  growBlockArrays();
                  blockStarts[blockIndex] = lineEnds[lineCount - 1] + 1;
                  blockFirstLines[blockIndex] = lineCount;
                  blockWidths[blockIndex] = fonts[lineStyles[lineCount]].metrics[0] & 255;
                  blockMaxWidths[blockIndex] = lineWidths[lineCount];
                  blockArgIndexes[blockIndex] = blockArg;
                  blockFonts[blockIndex] = blockFont;
                  blockPalettes[blockIndex] = blockPalette;
               } else if (lineWidths[lineCount] > blockMaxWidths[blockIndex]) {
                  blockMaxWidths[blockIndex] = lineWidths[lineCount];
               }
            }

            // A following line is opened only if text remains.
            if (pos < end - 1) {
               growLineArrays();
               lineWidths[lineCount] = 0;
               lineStyles[lineCount] = styleIndex;
               breakPos = 0;
            }

            // Stops once a block past the requested one has begun, leaving the rest for a later
            // call.
            if (targetBlock < blockIndex) {
               return;
            }

            blockFont = styleIndex;
            blockPalette = styleOffset;
            blockArg = charIndex;
            lineDone = false;
         }
      }

      // Closing record after the last block: its start is the text end and its first line one past
      // the last, so drawLines can bound and detect the final block.
      growBlockArrays();
      blockStarts[blockIndex] = end;
      blockFirstLines[blockIndex] = lineCount + 1;
   }

   /**
    * Draws length bytes as one line with the same markup and advance rules layoutLines used to
    * measure it, so measured widths match drawn positions. y is the line top; the font's
    * offsets[2] moves it to the drawing origin.
    */
   private static void drawTextLine(Graphics g, Font[] fonts, Font icons, byte[] text, int offset, int length, int x, int y) {
      int penX = x;
      int penY = y - fonts[styleIndex].offsets[2];
      int end = offset + length;

      for (int pos = offset; pos < end; ++pos) {
         int ch = text[pos] & 255;
         if (ch > 32) {
            int glyph;
            if (ch == 37) {
               ++pos;
               int code = text[pos] & 255;
               if (code == 110) {
                  int digits = digitsOf(argValues[charIndex], 10, -1);

                  for (int i = 0; i < digits; ++i) {
                     int digit = Font.charMap[numberDigits[i]] & 255;
                     int frame = fonts[styleIndex].offsets[digit << 2] & 255;
                     fonts[styleIndex].drawGlyph(g, 0, digit, penX, penY, 0, 0, 0);
                     penX += (fonts[styleIndex].widths[frame] & 255) - fonts[styleIndex].offsets[(digit << 2) + 1] + fonts[styleIndex].offsets[1];
                  }

                  ++charIndex;
                  continue;
               }

               if (code == 118) {
                  int count = variableChars.length;

                  for (int i = 0; i < count; ++i) {
                     int varGlyph = Font.charMap[variableChars[i]] & 255;
                     int frame = fonts[styleIndex].offsets[varGlyph << 2] & 255;
                     fonts[styleIndex].drawGlyph(g, 0, varGlyph, penX, penY, 0, 0, 0);
                     penX += (fonts[styleIndex].widths[frame] & 255) - fonts[styleIndex].offsets[(varGlyph << 2) + 1] + fonts[styleIndex].offsets[1];
                  }
                  continue;
               }

               if (code == 105) {
                  int frameId;
                  if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32) {
                     ++pos;
                     frameId = text[pos] - 48;
                     while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32) {
                        ++pos;
                        frameId = frameId * 10 + text[pos] - 48;
                     }
                  } else {
                     frameId = argValues[charIndex];
                     ++charIndex;
                  }

                  if (icons == null || frameId >= icons.glyphs.length) {
                     continue;
                  }

                  icons.drawFrame(g, frameId, penX, penY, 0, 0, 0);
                  penX += icons.getFrameWidth(frameId) + fonts[styleIndex].offsets[1];
                  continue;
               }

               if (code == 102) {
                  ++pos;
                  int fontId = text[pos] - 48;
                  while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32) {
                     ++pos;
                     fontId = fontId * 10 + text[pos] - 48;
                  }

                  if (fontId < fonts.length) {
                     // Keeps the baseline steady when the new font's first metric differs.
                     penY += (fonts[styleIndex].metrics[0] & 255) - (fonts[fontId].metrics[0] & 255);
                     styleIndex = (byte)fontId;
                     fonts[fontId].selectStyle(0);
                  }

                  ++pos;
                  continue;
               }

               if (code == 112) {
                  ++pos;
                  int paletteId = text[pos] - 48;
                  while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32) {
                     ++pos;
                     paletteId = paletteId * 10 + text[pos] - 48;
                  }

                  if (paletteId < fonts[styleIndex].styleCount) {
                     fonts[styleIndex].selectStyle(paletteId);
                  }

                  ++pos;
                  continue;
               }

               // Codes after 37 other than those above draw nothing.
               if (code != 37) {
                  continue;
               }

               glyph = Font.charMap[code] & 255;
            } else {
               // '^' is drawn with the glyph stored at 169
               glyph = Font.charMap[ch == 94 ? 169 : ch] & 255;
            }

            int frame = fonts[styleIndex].offsets[glyph << 2] & 255;
            fonts[styleIndex].drawGlyph(g, 0, glyph, penX, penY, 0, 0, 0);
            penX += (fonts[styleIndex].widths[frame] & 255) - fonts[styleIndex].offsets[(glyph << 2) + 1] + fonts[styleIndex].offsets[1];
         } else if (ch == 32 || ch == 10) {
            penX += (fonts[styleIndex].widths[0] & 255) + fonts[styleIndex].offsets[1];
         }
      }

   }

   /**
    * Moves to the next line slot, growing all three line arrays by 30 when it reaches their end;
    * the old arrays are dropped and garbage collected before the copies are installed.
    */
   private static void growLineArrays() {
      ++lineCount;
      int length = lineEnds.length;
      if (lineCount >= length) {
         int[][] ints = new int[2][length + 30];
         byte[] styles = new byte[length + 30];

         for (int i = 0; i < length; ++i) {
            ints[0][i] = lineEnds[i];
            ints[1][i] = lineWidths[i];
            styles[i] = lineStyles[i];
         }

         lineEnds = null;
         lineWidths = null;
         lineStyles = null;
         AppLifecycle.collectGarbage();
         lineEnds = ints[0];
         lineWidths = ints[1];
         lineStyles = styles;
      }

   }

   /**
    * Moves to the next block slot, growing all seven block arrays by 10 when it reaches their end,
    * in the same way as growLineArrays.
    */
   private static void growBlockArrays() {
      ++blockIndex;
      int length = blockStarts.length;
      if (blockIndex >= length) {
         int[][] ints = new int[4][length + 10];
         byte[][] bytes = new byte[3][length + 10];

         for (int i = 0; i < length; ++i) {
            ints[0][i] = blockStarts[i];
            ints[1][i] = blockFirstLines[i];
            ints[2][i] = blockWidths[i];
            ints[3][i] = blockMaxWidths[i];
            bytes[0][i] = blockArgIndexes[i];
            bytes[1][i] = blockFonts[i];
            bytes[2][i] = blockPalettes[i];
         }

         blockStarts = null;
         blockFirstLines = null;
         blockWidths = null;
         blockMaxWidths = null;
         blockArgIndexes = null;
         blockFonts = null;
         blockPalettes = null;
         AppLifecycle.collectGarbage();
         blockStarts = ints[0];
         blockFirstLines = ints[1];
         blockWidths = ints[2];
         blockMaxWidths = ints[3];
         blockArgIndexes = bytes[0];
         blockFonts = bytes[1];
         blockPalettes = bytes[2];
      }

   }

   /**
    * Draws or measures the entry as plain text through drawTextBlock. It reuses lineWidths from
    * slot 0, so it resets lineCount and sets lastTileX to -1, forcing the next layoutText or
    * drawLaidOutText to lay out from scratch.
    */
   static int drawTileRun(Graphics g, Font font, int table, int entry, int x, int y, int anchor, boolean render) {
      int offset = getTileValue(table, entry);
      int length = getTileDistance(table, entry, offset);
      lineCount = 0;
      charIndex = 0;
      lastTileX = -1;
      return drawTextBlock(g, font, tileData[table], offset, length, x, y, anchor, render);
   }

   /**
    * Draws text with newlines but no wrapping or font markup. Bits 8 and 1 right-align or centre
    * each line, 0x20 and 2 put y at the bottom or middle of the whole text. Returns the height
    * advanced past the first line, so a single line gives 0; with render false it only measures.
    */
   public static int drawTextBlock(Graphics gfx, Font font, byte[] data, int offset, int length, int x, int y, int align,
                                   boolean render) {
      int penX = x;
      int top = y - font.offsets[2];
      // 0x2b is 1 | 2 | 8 | 0x20, the alignment bits that need line widths or total height.
      if ((align & 0x2b) != 0) {
         lineCount = 0;
         lastTileX = -1;
         measureLines(font, data, offset, length);
         if ((align & 8) != 0) {
            penX -= lineWidths[0];
         } else if ((align & 1) != 0) {
            penX -= lineWidths[0] >> 1;
         }

         if ((align & 0x20) != 0) {
            top -= Font.textHeight;
         } else if ((align & 2) != 0) {
            top -= Font.textHeight >> 1;
         }
      }

      int line = 1;
      int penY = top;
      int end = offset + length;

      for (int pos = offset; pos < end; ++pos) {
         int ch = data[pos] & 255;
         if (ch > 32) {
            int glyph;
            // Only code 118 is special here; any other byte after 37 is used directly as the glyph
            // index.
            if (ch == 37) {
               ++pos;
               glyph = data[pos] & 255;
               if (glyph == 118) {
                  int count = variableChars.length;

                  for (int i = 0; i < count; ++i) {
                     int varGlyph = Font.charMap[variableChars[i]] & 255;
                     int frame = font.offsets[varGlyph << 2] & 255;
                     if (render && varGlyph >= 0) {
                        font.drawGlyph(gfx, 0, varGlyph, penX, penY, 0, 0, 0);
                     }

                     penX += (font.widths[frame] & 255) - font.offsets[(varGlyph << 2) + 1] + font.offsets[1];
                  }
                  continue;
               }
            } else {
               glyph = Font.charMap[ch] & 255;
            }

            int frame = font.offsets[glyph << 2] & 255;
            if (render && glyph >= 0) {
               font.drawGlyph(gfx, 0, glyph, penX, penY, 0, 0, 0);
            }

            penX += (font.widths[frame] & 255) - font.offsets[(glyph << 2) + 1] + font.offsets[1];
         } else if (ch == 32) {
            penX += (font.widths[0] & 255) + font.offsets[1];
         } else if (ch == 10) {
            // Each newline restarts at x and aligns using the next measured line's width.
            penX = x;
            if ((align & 8) != 0) {
               penX -= lineWidths[line];
            } else if ((align & 1) != 0) {
               penX -= lineWidths[line] >> 1;
            }

            ++line;
            penY += font.getLineHeight() + (font.metrics[0] & 255);
         }
      }

      // Example: three lines return twice (line height + first metric).
      return penY - top;
   }

   /**
    * Fills lineWidths from slot lineCount, one per newline-separated line, and sets
    * Font.textHeight to the total height: the first metric for the first line plus line height and
    * metric per newline. drawTextBlock resets lineCount first.
    */
   private static void measureLines(Font font, byte[] text, int offset, int length) {
      Font.textHeight = font.metrics[0] & 255;
      int width = 0;
      int end = offset + length;

      for (int pos = offset; pos < end; ++pos) {
         int ch = text[pos] & 255;
         if (ch > 32) {
            int glyph = Font.charMap[ch] & 255;
            int frame = font.offsets[glyph << 2] & 255;
            width += (font.widths[frame] & 255) - font.offsets[(glyph << 2) + 1] + font.offsets[1];
         } else if (ch == 32) {
            width += (font.widths[0] & 255) + font.offsets[1];
         } else if (ch == 10) {
            lineWidths[lineCount] = width - font.offsets[1];
            growLineArrays();
            width = 0;
            Font.textHeight += font.getLineHeight() + (font.metrics[0] & 255);
         }
      }

      lineWidths[lineCount] = width - font.offsets[1];
   }

   // writes the digits of value into numberDigits and returns the digit count
   private static int digitsOf(int value, int radix, int digits) {
      // A negative digits means count them; zero counts as one digit. Example: 305 in radix 10
      // gives 3, and the loop below stores 5, then 0, then 3 from the last slot back.
      if (digits < 0) {
         int rest = value;
         digits = 0;
         while (rest >= 1) {
            rest /= radix;
            ++digits;
         }

         if (value == 0) {
            digits = 1;
         }
      }

      // A given digits count pads with leading zeros or keeps only the low digits. Example: 42
      // with 5 digits gives 00042.
      int pos = digits;
      while (pos != 0) {
         numberDigits[pos - 1] = digitChars[value % radix];
         --pos;
         value /= radix;
      }

      return digits;
   }

   /**
    * Drops all eight text tables and reloads seven from /t0, each from a pair of table and index
    * entries. Entries are read in ascending order 0 to 13 because the stream only moves forward;
    * the tables they fill are not in that order.
    */
   static void reloadLevel() {
      if (walkableTiles != null) {
         for (int i = 0; i < walkableTiles.length; ++i) {
            unloadTileLayer(i);
         }
      }

      openStream("/t0");
      loadTileLayer(0, readResourceEntry(0), readResourceEntry(1));
      loadTileLayer(1, readResourceEntry(2), readResourceEntry(3));
      loadTileLayer(4, readResourceEntry(4), readResourceEntry(5));
      loadTileLayer(2, readResourceEntry(6), readResourceEntry(7));
      loadTileLayer(5, readResourceEntry(8), readResourceEntry(9));
      loadTileLayer(6, readResourceEntry(10), readResourceEntry(11));
      loadTileLayer(3, readResourceEntry(12), readResourceEntry(13));
      closeResource();
   }

   private static void readBytes(byte[] buffer) throws Exception {
      resourceStream.readFully(buffer);
   }

   private static void skipBytes(int count) throws Exception {
      resourceStream.skip((long)count);
   }

   /**
    * Opens a packed resource: a count byte (two little-endian bytes for /dataIGP), then count
    * little-endian 32-bit offsets, then the data. Offsets are relative to the data start and
    * include a closing offset, so count offsets give count - 1 entries. Returns false on any
    * failure, such as a missing resource.
    */
   static boolean openStream(String path) {
      closeResource();

      try {
         resourceStream = new DataInputStream("".getClass().getResourceAsStream(path));
         Thread.yield();
         resourceCount = resourceStream.read();
         if (path.equals("/dataIGP")) {
            resourceCount += resourceStream.read() << 8;
         }

         Thread.yield();
         resourceOffsets = new int[resourceCount];

         for (int i = 0; i < resourceCount; ++i) {
            resourceOffsets[i] = resourceStream.read() & 255;
            resourceOffsets[i] |= (resourceStream.read() & 255) << 8;
            resourceOffsets[i] |= (resourceStream.read() & 255) << 16;
            resourceOffsets[i] |= (resourceStream.read() & 255) << 24;
         }

         resourceCursor = 0;
      } catch (Exception e) {
         return false;
      }

      AppLifecycle.collectGarbage();
      return true;
   }

   /**
    * Returns entry index of the open stream, skipping forward to it from the current position.
    * Returns null for an empty entry, an index out of range, or one the stream has already passed;
    * read errors also give null.
    */
   static byte[] readResourceEntry(int index) {
      byte[] data = null;
      if (index >= 0 && index < resourceCount - 1) {
         int size = resourceOffsets[index + 1] - resourceOffsets[index];
         if (size == 0) {
            return null;
         }

         try {
            if (index < resourceCursor) {
               return null;
            }

            // Offsets are relative, so the gap from the current entry's start is what to skip.
            // Example: offsets {0, 40, 100}, cursor 0, index 1: skip 40 bytes, then read 60.
            int skip = resourceOffsets[index] - resourceOffsets[resourceCursor];
            if (skip > 0) {
               skipBytes(skip);
            }

            data = new byte[size];
            readBytes(data);
            resourceCursor = index + 1;
         } catch (Exception e) {
         }

         AppLifecycle.collectGarbage();
         return data;
      } else {
         return null;
      }
   }

   /**
    * Closes the stream and forgets the offset table; also usable when nothing is open, as
    * openStream does before every open.
    */
   static void closeResource() {
      if (resourceStream != null) {
         try {
            resourceStream.close();
            resourceStream = null;
            Thread.yield();
         } catch (Exception e) {
         }
      }

      resourceOffsets = null;
      resourceCount = 0;
      AppLifecycle.collectGarbage();
   }

   /**
    * Turns the row-major tile bytes into a [col][row] array and unpacks the two-bit tile flags
    * into AppLifecycle.mapHeader, after two bytes holding the column and row counts. Each packed
    * byte holds four tiles, highest bits first.
    */
   static byte[][] buildTileMap(byte[] tiles, byte[] size, byte[] packedFlags) {
      byte cols = size[0];
      byte rows = size[1];
      // Four flags per byte; when cols * rows is not a multiple of 4 the last flags stay 0.
      // Example: 10 by 7 reads 17 bytes for 68 of 70 tiles.
      int packedCount = cols * rows >> 2;
      AppLifecycle.mapHeader = new byte[cols * rows + 2];
      AppLifecycle.mapHeader[0] = (byte)(cols & 255);
      AppLifecycle.mapHeader[1] = (byte)(rows & 255);
      byte[][] map = new byte[cols][rows];

      for (int row = 0; row < rows; ++row) {
         for (int col = 0; col < cols; ++col) {
            map[col][row] = tiles[row * cols + col];
         }
      }

      for (int i = 0; i < packedCount; ++i) {
         // Example: a byte with bit pairs 11, 01, 00, 10 from high to low gives flags 3, 1, 0, 2.
         AppLifecycle.mapHeader[(i << 2) + 2] = (byte)(packedFlags[i] >> 6 & 3);
         AppLifecycle.mapHeader[(i << 2) + 3] = (byte)(packedFlags[i] >> 4 & 3);
         AppLifecycle.mapHeader[(i << 2) + 4] = (byte)(packedFlags[i] >> 2 & 3);
         AppLifecycle.mapHeader[(i << 2) + 5] = (byte)(packedFlags[i] & 3);
      }

      return map;
   }

   /**
    * Allocates the wrap-around map image, rounding each side up to whole 24-pixel tiles and adding
    * one tile, and resets viewX and viewY so the next drawMap redraws everything. Example: 208 by
    * 191 gives 10 by 9 tiles, 240 by 216 pixels.
    */
   static void createViewImage(int width, int height) {
      if (viewImage != null) {
         disposeViewImage();
      }

      viewWidth = width;
      viewHeight = height;
      viewX = -1;
      viewY = -1;
      viewImage = Image.createImage(((width % 24 == 0 ? width / 24 : width / 24 + 1) + 1) * 24, ((height % 24 == 0 ? height / 24 : height / 24 + 1) + 1) * 24);
      viewGraphics = viewImage.getGraphics();
   }

   static void disposeViewImage() {
      viewImage = null;
      viewGraphics = null;
      AppLifecycle.collectGarbage();
   }

   // redraws only the strips uncovered since the last scroll position when possible
   static void drawMap(byte[][] tiles, byte[] flags, Font font, int x, int y) {
      // Partial redraw applies only after a first draw and when the move is less than one view in
      // each direction; otherwise the whole view is drawn.
      if (viewX >= 0 && abs(x - viewX) < viewWidth && abs(y - viewY) < viewHeight) {
         int minX = x > viewX ? viewX : x;
         int minY = y > viewY ? viewY : y;
         int maxX = x + viewX - minX;
         int maxY = y + viewY - minY;
         // Example: moving from (0, 0) to (24, 0) with a 208-wide view draws the strip from x 208
         // to 232 over the view height; the second rectangle has no height and is skipped.
         int stripLeft = x > viewX ? minX + viewWidth : minX;
         int stripTop = y > viewY ? maxY : minY;
         drawMapRect(tiles, flags, font, stripLeft, stripTop, stripLeft + (maxX - minX), stripTop + viewHeight, false);
         drawMapRect(tiles, flags, font, maxX, y > viewY ? minY + viewHeight : minY, minX + viewWidth, y > viewY ? maxY + viewHeight : maxY, false);
      } else {
         drawMapRect(tiles, flags, font, x, y, x + viewWidth, y + viewHeight, false);
      }

      viewX = x;
      viewY = y;
   }

   /**
    * Repaints every tile touching the map-pixel rectangle into viewImage at its position modulo
    * the image size: the tile with its transform from flags, neighbouring multi-tile objects, a
    * unit on it and a wall overlay. When the wall mask is 15 and the fog entry is not 0 or no fog
    * map exists, the tile is filled with a plain colour instead.
    */
   private static void drawMapRect(byte[][] tiles, byte[] flags, Font font, int left, int top, int right, int bottom, boolean single) {
      if (left != right && top != bottom) {
         ++AppLifecycle.callCounts[3];
         int firstCol = left / 24;
         int firstRow = top / 24;
         // An edge on an exact tile boundary excludes the next tile. Example: right 48 makes
         // column 1 the last.
         int lastCol = right % 24 == 0 ? right / 24 - 1 : right / 24;
         int lastRow = bottom % 24 == 0 ? bottom / 24 - 1 : bottom / 24;
         int width = viewImage.getWidth();
         int height = viewImage.getHeight();
         // flags is laid out like mapHeader: column count at byte 0, tile flags from byte 2.
         byte mapCols = flags[0];

         for (int row = firstRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
               int py = row * 24;
               int px = col * 24;
               if (AppLifecycle.fogMap != null && AppLifecycle.fogMap[col][row] == 0 || GameWorld.wallMask(col, row) != 15) {
                  // Clipping to the tile lets objects and units anchored elsewhere be drawn whole
                  // while only their part over this tile shows.
                  AppLifecycle.setClip(viewGraphics, px % width, py % height, 24, 24);
                  font.drawFrame(viewGraphics, tiles[col][row] & 255, px % width, py % height, flags[row * mapCols + col + 2] & 3, 0, 0);

                  for (int dy = -1; dy <= 1; ++dy) {
                     for (int dx = -1; dx <= 1; ++dx) {
                        // Checks this tile and its neighbours, except the two diagonals where dx
                        // equals dy, for object markers 12000..12999, and draws each from its
                        // origin so its part over this tile appears.
                        if ((dx != dy || dx == 0) && col + dx >= 0 && col + dx < AppLifecycle.mapWidth && row + dy >= 0 && row + dy < AppLifecycle.mapHeight && AppLifecycle.tileFlags[col + dx][row + dy] >= 12000 && AppLifecycle.tileFlags[col + dx][row + dy] < 13000) {
                           int objectId = AppLifecycle.tileFlags[col + dx][row + dy] - 12000;
                           drawTileObject(viewGraphics, col, row, px % width, py % height, objectId);
                        }
                     }
                  }

                  // Unit markers 11000..11999 count only on the tile itself.
                  if (col >= 0 && col < AppLifecycle.mapWidth && row >= 0 && row < AppLifecycle.mapHeight && AppLifecycle.tileFlags[col][row] >= 11000 && AppLifecycle.tileFlags[col][row] < 12000) {
                     int unitId = AppLifecycle.tileFlags[col][row] - 11000;
                     drawMenuItem(viewGraphics, col, row, px % width, py % height, unitId);
                  }

                  if ((AppLifecycle.fogMap == null || AppLifecycle.fogMap[col][row] != 0) && GameWorld.wallMask(col, row) != 15 && GameWorld.wallMask(col, row) != 0) {
                     AppLifecycle.hudFonts[0].drawFrame(viewGraphics, GameWorld.wallMask(col, row), px % width, py % height, 0, 0, 0);
                  }

                  // Restores the clip to the whole image for later drawing.
                  AppLifecycle.setClip(viewGraphics, 0, 0, width, height);
               } else {
                  AppLifecycle.fillRect(viewGraphics, 8806, px % width, py % height, 24, 24);
               }
            }
         }
      }
   }

   /**
    * Draws the object's animation shifted by its origin tile (tileTable fields 1 and 2) relative
    * to col and row, from the font at field 3 and animation at field 4; skipped when field 5 is
    * non-zero.
    */
   private static void drawTileObject(Graphics g, int col, int row, int x, int y, int objectId) {
      if (AppLifecycle.tileTable[objectId][5] == 0) {
         AppLifecycle.tileFonts[AppLifecycle.tileTable[objectId][3]].drawAnimFrame(g, AppLifecycle.tileTable[objectId][4], 0, x - (col - AppLifecycle.tileTable[objectId][1]) * 24, y - (row - AppLifecycle.tileTable[objectId][2]) * 24, 0, 0, 0);
      }

   }

   /**
    * Draws a unit from its origin tile: frame 5 when field 3 is set, else 4 when field 7 is 2,
    * else 0, from the font picked by unitIndex[0][20]. When field 3 is set and field 8 is at most
    * 1, the animation of that field-3 entry is drawn over it.
    */
   private static void drawMenuItem(Graphics g, int col, int row, int x, int y, int unitId) {
      int frame;
      if (AppLifecycle.unitData[unitId][3] != 0) {
         frame = 5;
      } else if (AppLifecycle.unitData[unitId][7] == 2) {
         frame = 4;
      } else {
         frame = 0;
      }

      AppLifecycle.levelFonts[AppLifecycle.unitIndex[0][20]].drawFrame(g, frame, x - (col - AppLifecycle.unitData[unitId][1]) * 24, y - (row - AppLifecycle.unitData[unitId][2]) * 24, 0, 0, 0);
      if (AppLifecycle.unitData[unitId][8] <= 1 && AppLifecycle.unitData[unitId][3] != 0) {
         AppLifecycle.levelFonts[AppLifecycle.unitIndex[AppLifecycle.unitData[unitId][3]][20]].drawAnimFrame(g, AppLifecycle.unitIndex[AppLifecycle.unitData[unitId][3]][21], 0, x - (col - AppLifecycle.unitData[unitId][1]) * 24, y - (row - AppLifecycle.unitData[unitId][2]) * 24, 0, 0, 0);
      }

   }

   /**
    * Draws one animation frame at map pixel (x, y) into the view image, only where the fog map
    * holds 0; the fog map must exist.
    */
   public static void drawMapTile(Font font, int animId, int frame, int x, int y) {
      int width = viewImage.getWidth();
      int height = viewImage.getHeight();
      ++AppLifecycle.callCounts[4];
      if (AppLifecycle.fogMap[x / 24][y / 24] == 0) {
         font.drawAnimFrame(viewGraphics, animId, frame, x % width, y % height, 0, 0, 0);
      }

   }

   /**
    * Redraws one tile only when it lies in the tile window the view image covers, starting at
    * AppLifecycle.viewTileX and viewTileY.
    */
   public static void drawMapTileIfVisible(byte[][] tiles, byte[] flags, Font font, int col, int row) {
      if (col >= AppLifecycle.viewTileX && col < AppLifecycle.viewTileX + viewImage.getWidth() / 24 && row >= AppLifecycle.viewTileY && row < AppLifecycle.viewTileY + viewImage.getHeight() / 24) {
         int py = row * 24;
         int px = col * 24;
         drawMapRect(tiles, flags, font, px, py, px + 24, py + 24, true);
      }

   }

   // the view image wraps around, so it is drawn in up to four pieces
   static void drawViewport(Graphics g, int mapX, int mapY, int screenX, int screenY, boolean whole) {
      int width = viewImage.getWidth();
      int height = viewImage.getHeight();
      // The map position modulo the image size is where the view starts inside the image. Example:
      // image width 240 and mapX 300 give offset 60, a first piece 180 wide and a second 28 wide,
      // together the 208-wide view.
      int offsetX = mapX % width;
      int offsetY = mapY % height;
      int firstWidth = width - offsetX;
      if (firstWidth > viewWidth) {
         firstWidth = viewWidth;
      }

      int secondWidth = viewWidth - firstWidth;
      int firstHeight = height - offsetY;
      if (firstHeight > viewHeight) {
         firstHeight = viewHeight;
      }

      int secondHeight = viewHeight - firstHeight;
      // whole draws the entire image at the origin instead of the four pieces.
      if (whole) {
         AppLifecycle.drawImage(g, viewImage, 0, 0, 0);
      } else {
         AppLifecycle.drawImageRegion(g, viewImage, screenX, screenY, firstWidth, firstHeight, screenX - offsetX, screenY - offsetY, 20);
         if (secondWidth > 0) {
            AppLifecycle.drawImageRegion(g, viewImage, screenX + firstWidth, screenY, secondWidth, firstHeight, screenX + firstWidth, screenY - offsetY, 20);
         }

         if (secondHeight > 0) {
            AppLifecycle.drawImageRegion(g, viewImage, screenX, screenY + firstHeight, firstWidth, secondHeight, screenX - offsetX, screenY + firstHeight, 20);
            if (secondWidth > 0) {
               AppLifecycle.drawImageRegion(g, viewImage, screenX + firstWidth, screenY + firstHeight, secondWidth, secondHeight, screenX + firstWidth, screenY + firstHeight, 20);
            }
         }
      }

      // Leaves the clip at the full 208 by 208 screen.
      AppLifecycle.setClip(g, 0, 0, 208, 208);
   }

   /**
    * Saves or loads options and progress in the first record of the store, creating the store when
    * missing. The record is 10 single bytes followed by a 20 by 5 table of little-endian ints, 10
    * + 400 = 410 bytes. Errors are ignored; closing has its own try so it runs even after a failed
    * read or write.
    */
   static void accessSettings(boolean save) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(recordStoreName, true);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         if (save) {
            byte[] data = new byte[410];
            int pos = 0;
            data[pos++] = soundOn ? (byte)1 : (byte)0;
            data[pos++] = continueAvailable ? (byte)1 : (byte)0;
            data[pos++] = introPending ? (byte)1 : (byte)0;
            data[pos++] = musicTrack;
            data[pos++] = (byte)(showHints ? 1 : 0);
            data[pos++] = (byte)languageIndex;
            data[pos++] = AppLifecycle.unlockedLevel;
            data[pos++] = AppLifecycle.unlockedStage;
            data[pos++] = AppLifecycle.difficulty;
            data[pos++] = (byte)AppLifecycle.partySize;

            for (int i = 0; i < 20; ++i) {
               for (int j = 0; j < 5; ++j) {
                  pos = writeInt(data, pos, AppLifecycle.statTable[i][j]);
               }
            }

            // Overwrites the first record when one exists, so the store holds a single save.
            if (records.hasNextElement()) {
               store.setRecord(records.nextRecordId(), data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }
         } else if (records.hasNextElement()) {
            byte[] data = store.getRecord(records.nextRecordId());
            int pos = 0;
            soundOn = data[pos++] != 0;
            continueAvailable = data[pos++] != 0;
            introPending = data[pos++] != 0;
            musicTrack = data[pos++];
            showHints = data[pos++] != 0;
            languageIndex = data[pos++];
            AppLifecycle.unlockedLevel = data[pos++];
            // A stored level of 0 is raised to 1 so the first level is always open.
            if (AppLifecycle.unlockedLevel == 0) {
               AppLifecycle.unlockedLevel = 1;
            }

            AppLifecycle.unlockedStage = data[pos++];
            AppLifecycle.difficulty = data[pos++];
            AppLifecycle.partySize = data[pos++];

            for (int i = 0; i < 20; ++i) {
               for (int j = 0; j < 5; ++j) {
                  AppLifecycle.statTable[i][j] = readInt(data, pos);
                  pos += 4;
               }
            }

            // Progress beyond level 1 makes screen 1 the menu base instead of 12.
            if (AppLifecycle.unlockedLevel > 1) {
               menuMusic = 1;
            }
         }

         records.destroy();
      } catch (Exception e) {
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      AppLifecycle.collectGarbage();
   }

   /**
    * Saves mode, screen and cursor on the stack and puts the cursor on the first selectable slot.
    * Zeroing frameStartTime ends the current frame's wait early.
    */
   private static void pushState() {
      ++stackDepth;
      savedModes[stackDepth] = gameMode;
      savedScreens[stackDepth] = screenId;
      savedCursors[stackDepth] = cursor;
      cursor = 1;
      frameStartTime = 0L;
   }

   /**
    * Restores the saved mode, screen and cursor. Leaving screen 2 or 5 sets sliderOffset to -4 or
    * 4 so the base menu slides in from that side.
    */
   private static void popState() {
      if (screenId == 2) {
         sliderOffset = -4;
      }

      if (screenId == 5) {
         sliderOffset = 4;
      }

      gameMode = savedModes[stackDepth];
      // setScreen runs before the depth drops, reading the entry at the current depth.
      setScreen(savedScreens[stackDepth], savedCursors[stackDepth]);
      --stackDepth;
      frameStartTime = 0L;
   }

   /**
    * Makes screen current, counts its visible and selectable items, then moves the cursor forward,
    * wrapping to item 2, until it rests on a selectable one. Screens 1 and 12 also reset menuFocus
    * and start track 1 when nothing plays; screens 2, 5 and dialog 36 on screen 13 keep the music;
    * all others stop it.
    */
   static void setScreen(byte screen, byte initialCursor) {
      screenId = screen;
      cursor = initialCursor;
      menuItems = menuDefinitions[screen];
      visibleItems = 0;
      selectableItems = 0;

      for (int i = 2; i <= menuItems.length - 3; ++i) {
         // Item bytes are sign-extended, so a negative entry such as -1 has both 0x20000 and
         // 0x10000 set and counts as hidden; positive entries never do.
         if ((menuItems[i] & 0x20000) == 0) {
            ++visibleItems;
            if ((menuItems[i] & 0x10000) == 0) {
               ++selectableItems;
            }
         }
      }

      // The cursor search runs only when some item is selectable; otherwise it would not end.
      if (selectableItems > 0) {
         while ((menuItems[cursor] & 0x30000) != 0) {
            ++cursor;
            if (cursor > menuItems.length - 3) {
               cursor = 2;
            }
         }
      }

      if (screen != 1 && screen != 12) {
         if (screen != 2 && screen != 5 && (screen != 13 || dialogKind != 36)) {
            stopMusic();
         }
      } else {
         menuFocus = 2;
         if (getCurrentTrack() == -1) {
            playMusic(1, 50);
         }
      }

   }

   /**
    * Pushes the current state and opens screen with the cursor on item 2. Opening the menu base
    * screen empties the stack first, so it is always at the bottom.
    */
   static void pushScreen(byte screen) {
      if (screen == menuMusic) {
         stackDepth = -1;
      }

      if (screen == 13) {
         AppLifecycle.stateFrame = -1;
      }

      pushState();
      setScreen(screen, (byte)2);
   }

   /**
    * Passes the pending code, if known (1..11, 21, 23..26, 32), to AppSettings.checkSlot; unknown
    * codes pass 0. A true result switches to mode 9 and keeps pendingKey; otherwise it is cleared.
    */
   public static void handleKeyChoice() {
      int key = 0;
      switch (pendingKey) {
      case 21:
         key = 21;
         break;
      case 23:
         key = 23;
         break;
      case 24:
         key = 24;
         break;
      case 25:
         key = 25;
         break;
      case 26:
         key = 26;
         break;
      case 32:
         key = 32;
         break;
      default:
         if (pendingKey == 11) {
            key = 11;
         } else if (pendingKey >= 1 && pendingKey <= 10) {
            key = 1 + (pendingKey - 1);
         }
      }

      boolean result;
      if (result = AppSettings.checkSlot(key)) {
         gameMode = 9;
         return;
      }

      pendingKey = 0;
   }

   /**
    * Turns this frame's key edges into menu moves and actions. Masks pair a digit key with a scan
    * code from keyToMask: 0x404 (50, -1) moves the cursor back, 0x900 (56, -2) forward, 0x4020
    * (53, -5) selects, 0x2040 (54, -4) and 0x1010 (52, -3) go sideways, and presses of 0x8000 (-6)
    * and 0x10000 (-7) run the soft key actions.
    */
   static void handleInput() {
      if (gameMode == 13) {
         handleKeyChoice();
         return;
      }

      if (gameMode == 0) {
         return;
      }

      if (screenId == 3) {
         // entering the key sequence in toggleMasks unlocks the switches below
         if (AppLifecycle.menuStep < AppLifecycle.toggleMasks.length) {
            if (keysReleased > 0) {
               // Each release matching the expected mask advances the step; any other release
               // starts over.
               AppLifecycle.menuStep = (keysReleased & AppLifecycle.toggleMasks[AppLifecycle.menuStep]) != 0 ? AppLifecycle.menuStep + 1 : 0;
            }
         } else if (AppLifecycle.menuStep == AppLifecycle.toggleMasks.length) {
            // After the full sequence, releasing digit key n (bits 0..9) flips toggles[n] and
            // resets the sequence; some toggles also apply an immediate effect.
            if ((keysReleased & 1) != 0) {
               AppLifecycle.toggles[0] = !AppLifecycle.toggles[0];
               AppLifecycle.menuStep = 0;
            } else if ((keysReleased & 2) != 0) {
               AppLifecycle.toggles[1] = !AppLifecycle.toggles[1];
               AppLifecycle.menuStep = 0;
            } else if ((keysReleased & 4) != 0) {
               AppLifecycle.toggles[2] = !AppLifecycle.toggles[2];
               AppLifecycle.menuStep = 0;
            } else if ((keysReleased & 8) != 0) {
               AppLifecycle.toggles[3] = !AppLifecycle.toggles[3];
               AppLifecycle.menuStep = 0;
               if (AppLifecycle.fogMap != null) {
                  for (int col = 0; col < AppLifecycle.fogMap.length; ++col) {
                     for (int row = 0; row < AppLifecycle.fogMap[0].length; ++row) {
                        GameWorld.revealTiles(col, row);
                        AppLifecycle.updateTile(col, row);
                     }
                  }
               }

               // Toggle 3 acts once: the whole fog map is revealed and the flag is cleared again.
               AppLifecycle.toggles[3] = false;
            } else if ((keysReleased & 0x10) != 0) {
               AppLifecycle.toggles[4] = !AppLifecycle.toggles[4];
               AppLifecycle.menuStep = 0;
            } else if ((keysReleased & 0x20) != 0) {
               AppLifecycle.toggles[5] = !AppLifecycle.toggles[5];
               AppLifecycle.menuStep = 0;
            } else if ((keysReleased & 0x40) != 0) {
               if (AppLifecycle.visitedFlags != null) {
                  for (int i = 0; i < AppLifecycle.visitedFlags.length; ++i) {
                     AppLifecycle.visitedFlags[i] = 1;
                  }
               }

               AppLifecycle.toggles[6] = !AppLifecycle.toggles[6];
               AppLifecycle.menuStep = 0;
            } else if ((keysReleased & 0x80) != 0) {
               AppLifecycle.toggles[7] = !AppLifecycle.toggles[7];
               AppLifecycle.menuStep = 0;
            } else if ((keysReleased & 0x100) != 0) {
               AppLifecycle.toggles[8] = !AppLifecycle.toggles[8];
               AppLifecycle.unlockedLevel = 11;
               AppLifecycle.unlockedStage = 2;
               AppLifecycle.difficulty = 12;
               AppLifecycle.partySize = 9;
               menuMusic = 1;
               AppLifecycle.menuStep = 0;
            } else if ((keysReleased & 0x200) != 0) {
               AppLifecycle.toggles[9] = !AppLifecycle.toggles[9];
               AppLifecycle.menuStep = 0;
            }
         }
      }

      // While a prompt waits, only a select release clears it; nothing else is handled that frame.
      if (waitingForRelease) {
         if ((keysReleased & 0x4020) != 0) {
            waitingForRelease = false;
         }

         return;
      }

      if (selectableItems > 0) {
         if ((keysReleased & 0x404) != 0) {
            lastCursor = cursor;
            // Also steps AppLifecycle.unitCursor back to the previous unit whose field 4 is not 3
            // and focuses it.
            if (AppLifecycle.unitCursor > 0) {
               for (int i = AppLifecycle.unitCursor - 1; i >= 0; --i) {
                  --AppLifecycle.unitCursor;
                  if (AppLifecycle.unitList[i][4] != 3) {
                     Events.focusUnit();
                     break;
                  }
               }
            }

            if (gameMode != 8) {
               do {
                  // On screen 7, moving back from the first item wraps to the last party member,
                  // item partySize + 1. Below item 2 the cursor wraps to the last unlocked entry
                  // on screens 2 and 5 (at most item 11) or to the last item elsewhere. Example:
                  // unlockedLevel 4 on screen 2 wraps to item 5.
                  cursor = (byte)(screenId == 7 && cursor <= 2 ? AppLifecycle.partySize + 1 : cursor - 1);
                  if (cursor <= 1) {
                     cursor = (byte)(screenId == 2 ? (AppLifecycle.unlockedLevel > 9 ? 11 : AppLifecycle.unlockedLevel + 1) : (screenId == 5 ? (AppLifecycle.unlockedStage > 9 ? 11 : AppLifecycle.unlockedStage + 1) : menuItems.length - 3));
                  }
               } while ((menuItems[cursor] & 0x30000) != 0);
            }
         } else if ((keysReleased & 0x900) != 0) {
            lastCursor = cursor;
            if (AppLifecycle.unitDir == 1) {
               for (int i = AppLifecycle.unitCursor + 1; i < AppLifecycle.unitList.length; ++i) {
                  ++AppLifecycle.unitCursor;
                  if (AppLifecycle.unitList[i][4] != 3) {
                     Events.focusUnit();
                     break;
                  }
               }
            }

            if (screenId == 2) {
               do {
                  ++cursor;
                  // Screen 2 lists only unlocked levels, items 2 to unlockedLevel + 1 and never
                  // past 11; screen 5 does the same with unlockedStage.
                  if (cursor > AppLifecycle.unlockedLevel + 1 || cursor > 11) {
                     cursor = 2;
                  }
               } while ((menuItems[cursor] & 0x30000) != 0);
            } else if (screenId == 5) {
               do {
                  ++cursor;
                  if (cursor > AppLifecycle.unlockedStage + 1 || cursor > 11) {
                     cursor = 2;
                  }
               } while ((menuItems[cursor] & 0x30000) != 0);
            } else if (gameMode != 8) {
               do {
                  // On screen 7, moving past the last party member wraps to item 2.
                  cursor = (byte)(screenId == 7 && cursor - 1 >= AppLifecycle.partySize ? 2 : cursor + 1);
                  if (cursor > menuItems.length - 3) {
                     cursor = 2;
                  }
               } while ((menuItems[cursor] & 0x30000) != 0);
            }
         }
      }

      // Soft keys act on press rather than release and use the last two entries of the screen
      // definition.
      if ((keysPressed & 0x8000) != 0 && gameMode != 8) {
         if (menuItems[menuItems.length - 2] == -1) {
            return;
         }

         applyMenuAction(menuItems[menuItems.length - 2]);
      } else if ((keysPressed & 0x10000) != 0 && gameMode != 8) {
         if (menuItems[menuItems.length - 1] == -1) {
            return;
         }

         applyMenuAction(menuItems[menuItems.length - 1]);
      } else {
         if (gameMode == 7 && (keysReleased & 0x4020) != 0) {
            applyMenuAction(menuItems[cursor]);
            gameMode = 5;
            return;
         }

         // In mode 8 a select release, or the 0x40000 key when the saved mode is 2, returns to the
         // saved mode; returning to mode 6 also requests a screen change.
         if (gameMode == 8 && ((keysReleased & 0x4020) != 0 || (keysPressed & 0x40000) != 0)) {
            if ((keysReleased & 0x4020) == 0 && AppLifecycle.savedMode != 2) {
               return;
            }

            gameMode = AppLifecycle.savedMode;
            if (AppLifecycle.savedMode == 6) {
               AppLifecycle.returnTo = 1;
               AppLifecycle.pendingScreenChange = true;
            }

            AppLifecycle.needRedraw = true;
            return;
         }

         if ((keysReleased & 0x4020) != 0) {
            if (selectableItems <= 0) {
               return;
            }
         } else {
            // Sideways on screen 2 moves to screen 5 once a stage is unlocked; from screen 5 it
            // returns to screen 2.
            if ((keysReleased & 0x2040) != 0 && screenId == 2) {
               if (AppLifecycle.unlockedStage > 0) {
                  setScreen((byte)5, (byte)2);
               }

               return;
            }

            if ((keysReleased & 0x1010) != 0 && screenId == 5) {
               setScreen((byte)2, (byte)2);
               return;
            }

            // left and right also switch the toggle entries
            boolean toggleItem = menuItems[cursor] == 61 || menuItems[cursor] == 17 || menuItems[cursor] == 76;
            if ((keysReleased & 0x2040) != 0 && toggleItem) {
               if (selectableItems <= 0) {
                  return;
               }
            } else if ((keysReleased & 0x1010) == 0 || !toggleItem || selectableItems <= 0) {
               return;
            }
         }

         applyMenuAction(menuItems[cursor]);
      }
   }

   /**
    * Runs the action id of a menu entry or soft key. Entries with the 0x10000 bit, which includes
    * every negative byte, do nothing, and screen 7 with an empty party accepts only 35. Cases that
    * break out of the switch end by popping back to the previous screen.
    */
   private static void applyMenuAction(int action) {
      if ((action & 0x10000) != 0) {
         return;
      }

      // ignore actions while the menu is still sliding
      if (sliderValue < sliderMax && sliderValue > 0 && (screenId == 2 || screenId == 5 || sliderOffset != 0)) {
         return;
      }

      int id = action & 0xffff;
      if (screenId == 7 && AppLifecycle.partySize == 0 && id != 35) {
         return;
      }

      if (menuItems[0] == 1) {
         switch (id) {
         case 4:
            if (screenId == 3) {
               AppLifecycle.stateFrame = -1;
               pushScreen((byte)11);
               return;
            }

            pushScreen((byte)6);
            return;
         case 5:
            AppLifecycle.stateFrame = -1;

            for (int i = 0; i < AppLifecycle.slotRects.length; ++i) {
               // Measures each slot's two text entries without drawing, stores their combined
               // extra height plus 20, and parks every slot at y 208 before switching to mode 14.
               AppLifecycle.slotRects[i][2] = drawTileRun(screenGraphics, AppLifecycle.fonts[3], 3, i * 2, 20, 20, 4, false);
               AppLifecycle.slotRects[i][2] += drawTileRun(screenGraphics, AppLifecycle.fonts[0], 3, i * 2 + 1, 20, 20, 4, false) + 20;
               AppLifecycle.slotRects[i][1] = 208;
            }

            AppLifecycle.slotIndex = 0;
            AppLifecycle.slotRow = 0;
            AppLifecycle.slotCol = 0;
            AppLifecycle.slotStep = 1;
            gameMode = 14;
            stopMusic();
            return;
         case 17:
            soundOn = !soundOn;
            if (!soundOn) {
               stopMusic();
               return;
            }

            if (gameMode == 5) {
               playMusic(1, 50);
               return;
            }

            // Plays a short cue, 13 in chapter 0 and 17 otherwise, then spins for 800 ms on the
            // calling thread, so no frame is drawn meanwhile.
            playMusicOnce(AppLifecycle.chapter == 0 ? 13 : 17);
            long started = System.currentTimeMillis();
            while (System.currentTimeMillis() - started < 800L) {
            }
            return;
         case 18:
            pushScreen((byte)8);
            return;
         case 24:
            // On confirmation screen 13, 24 is yes: the dialog is closed first (except for 51,
            // which only changes mode) and then the action recorded in dialogKind runs.
            if (screenId == 13) {
               if (dialogKind != 51) {
                  popState();
               }

               switch (dialogKind) {
               case 36:
                  // Confirmed reset: back to chapter 1, level 1 and no stage, saved, then the
                  // level list is opened as the new stack base.
                  AppLifecycle.selectedChapter = 1;
                  AppLifecycle.unlockedLevel = 1;
                  AppLifecycle.unlockedStage = 0;
                  accessSettings(true);
                  sliderValue = sliderMax >> 1;
                  menuMusic = 12;
                  stackDepth = -1;
                  pushScreen((byte)2);
                  break;
               case 51:
                  gameMode = 3;
                  return;
               case 54:
                  gameMode = 9;
                  return;
               case 55:
                  gameMode = 9;
                  restartRequested = true;
                  return;
               default:
                  break;
               }

               return;
            }

            // Outside the dialog, 24 and 25 turn sound on or off; from mode 5 they open the menu
            // base behind a prompt.
            soundOn = true;
            if (gameMode == 5) {
               waitingForRelease = true;
               pushScreen(menuMusic);
               AppLifecycle.stateFrame = 0;
               return;
            }

            AppLifecycle.returnTo = 0;
            AppLifecycle.needRedraw = true;
            return;
         case 25:
            if (screenId == 13) {
               switch (dialogKind) {
               case 36:
               case 51:
               case 54:
               case 55:
                  AppLifecycle.stateFrame = -1;
                  popState();
                  break;
               default:
                  break;
               }

               return;
            }

            soundOn = false;
            if (gameMode == 5) {
               pushScreen(menuMusic);
               AppLifecycle.stateFrame = 0;
               waitingForRelease = true;
               return;
            }

            AppLifecycle.returnTo = 0;
            AppLifecycle.needRedraw = true;
            return;
         case 26:
            // Actions 26 to 32 each store a different musicTrack value, reload all tables, open
            // screen 0 on the first run or the menu base later, and save.
            musicTrack = 0;
            reloadLevel();
            pushScreen(continueAvailable ? (byte)0 : menuMusic);
            continueAvailable = false;
            accessSettings(true);
            return;
         case 27:
            musicTrack = 5;
            reloadLevel();
            pushScreen(continueAvailable ? (byte)0 : menuMusic);
            continueAvailable = false;
            accessSettings(true);
            return;
         case 28:
            musicTrack = 1;
            reloadLevel();
            pushScreen(continueAvailable ? (byte)0 : menuMusic);
            continueAvailable = false;
            accessSettings(true);
            return;
         case 29:
            musicTrack = 3;
            reloadLevel();
            pushScreen(continueAvailable ? (byte)0 : menuMusic);
            continueAvailable = false;
            accessSettings(true);
            return;
         case 30:
            musicTrack = 4;
            reloadLevel();
            pushScreen(continueAvailable ? (byte)0 : menuMusic);
            continueAvailable = false;
            accessSettings(true);
            return;
         case 31:
            musicTrack = 6;
            reloadLevel();
            pushScreen(continueAvailable ? (byte)0 : menuMusic);
            continueAvailable = false;
            accessSettings(true);
            return;
         case 32:
            musicTrack = 2;
            reloadLevel();
            pushScreen(continueAvailable ? (byte)0 : menuMusic);
            continueAvailable = false;
            accessSettings(true);
            return;
         case 34:
            // 34 re-runs the entry under the cursor, so the soft key does what select does.
            applyMenuAction(menuItems[cursor]);
            return;
         case 35:
            // 35 leaves the screen: from screen 3 back to play, from 2 or 5 to the menu base, and
            // from other screens through popState, saving first on 11 and 6.
            if (screenId == 3) {
               AppLifecycle.stateFrame = -1;
               gameMode = 2;
               AppLifecycle.needRedraw = true;
               AppLifecycle.returnTo = 0;
               setKeyDelay(2);
               return;
            }

            if (screenId != 2 && screenId != 5) {
               if (screenId == 11 || screenId == 6) {
                  accessSettings(true);
               }

               AppLifecycle.stateFrame = -1;
               break;
            }

            AppLifecycle.stateFrame = -1;
            pushScreen(menuMusic);
            return;
         case 36:
            // From screen 1 a new game first asks for confirmation, with the cursor on item 3.
            if (screenId == 1) {
               dialogTextId = 103;
               dialogKind = 36;
               pushScreen((byte)13);
               cursor = 3;
               return;
            }

            AppLifecycle.selectedChapter = 1;
            AppLifecycle.unlockedLevel = 1;
            AppLifecycle.unlockedStage = 0;
            sliderValue = sliderMax >> 1;
            pushScreen((byte)2);
            return;
         case 37:
            sliderValue = sliderMax >> 1;
            pushScreen((byte)2);
            return;
         case 40:
            AppLifecycle.returnTo = 0;
            gameMode = 2;
            AppLifecycle.needRedraw = true;
            setKeyDelay(2);
            return;
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
            if (screenId == 2) {
               // Entries 41..50 select chapters 1..10 on screen 2 and 11..20 elsewhere. Example:
               // 43 on screen 5 gives 13.
               AppLifecycle.selectedChapter = (byte)(id - 41 + 1);
               Events.startChapter();
               gameMode = 1;
               return;
            }

            AppLifecycle.selectedChapter = (byte)(10 + (id - 41 + 1));
            Events.startChapter();
            gameMode = 1;
            return;
         case 51:
            if (screenId == 3) {
               AppLifecycle.stateFrame = -1;
               pushScreen((byte)13);
               dialogTextId = 104;
               dialogKind = 51;
               cursor = 3;
               return;
            }

            pushScreen((byte)13);
            dialogTextId = 105;
            dialogKind = 51;
            cursor = 3;
            return;
         case 52:
            AppLifecycle.returnTo = 0;
            if (gameMode != 8) {
               // Keeps the mode to return to, unless already in mode 8.
               AppLifecycle.savedMode = gameMode;
            }

            GameWorld.prepareOverview();
            gameMode = 8;
            AppLifecycle.pendingScreenChange = true;
            return;
         case 54:
         case 82:
            if (screenId == 3) {
               AppLifecycle.stateFrame = -1;
               pushScreen((byte)13);
               dialogTextId = 104;
               dialogKind = 54;
               cursor = 3;
               return;
            }

            gameMode = 9;
            return;
         case 55:
            AppLifecycle.stateFrame = -1;
            pushScreen((byte)13);
            dialogTextId = 104;
            dialogKind = 55;
            cursor = 3;
            return;
         case 61:
            showHints = !showHints;
            return;
         case 64:
            AppLifecycle.stateFrame = -1;
            pushScreen((byte)7);
            return;
         case 65:
            if (AppLifecycle.partySize > 0) {
               AppLifecycle.needRedraw = true;
               AppLifecycle.partyIndex = 0;
               AppLifecycle.stateFrame = 0;
               gameMode = 12;
               return;
            }

            return;
         case 66:
         case 67:
         case 68:
         case 69:
         case 70:
         case 71:
         case 72:
         case 73:
            AppLifecycle.needRedraw = true;
            // Entries 66..73 pick party members 1..8; 65 picks member 0 only when the party is not
            // empty.
            AppLifecycle.partyIndex = 0 + (id - 65);
            AppLifecycle.stateFrame = 0;
            gameMode = 12;
            return;
         case 75:
            stopMusic();
            // The first time this entry is chosen its blinking marker is turned off for good and
            // saved.
            if (introPending) {
               introPending = false;
               accessSettings(true);
            }

            gameMode = 13;
            AppSettings.launch("", musicTrack);
            return;
         case 76:
            // Cycles 0, 1, 2.
            languageIndex = (languageIndex + 1) % 3;
            return;
         case 80:
         case 81:
            AppLifecycle.endFlag = 1;
            AppLifecycle.prepareFrame();
            AppLifecycle.returnTo = 0;
            return;
         default:
            // Any other id switches to mode 7.
            gameMode = 7;
            return;
         }
      } else {
         // Definitions without 1 in byte 0 know only select-again (34) and back (35).
         switch (id) {
         case 34:
            applyMenuAction(menuItems[cursor]);
            return;
         case 35:
            break;
         default:
            return;
         }
      }

      // Reached by 35 and the cases that break: returns to the screen below on the stack.
      popState();
   }

   /**
    * Draws the main menu and the level and stage lists on the 208 by 208 screen and advances their
    * slide and scroll animations by one frame; while a prompt waits it draws only that.
    */
   static void drawMenu(Font font, Graphics g) {
      int fontHeight = font.metrics[0] & 255;
      int spacing = font.getLineHeight() + 5;
      // Centred box for the items. Example: 6 entries, first metric 10 and line height 2 give
      // spacing 7, height 2 * 10 + 3 * 7 = 41 and top 83.
      int boxHeight = (menuItems.length - 4) * fontHeight + spacing * (menuItems.length - 3);
      int boxTop = 208 - boxHeight >> 1;
      if (waitingForRelease) {
         Events.drawPrompt();
         return;
      }

      // Screen 2 slides from 55 down to 0 in steps of 10, screen 5 up to 110; the base menu
      // follows sliderOffset. Example: after leaving screen 2, offset -4 gives 55 - 88 = -33, then
      // -11, 11, 33 and 55 as the offset returns to 0.
      if (screenId == 2) {
         if (sliderValue > 0) {
            sliderValue -= 10;
         }

         if (sliderValue < 0) {
            sliderValue = 0;
         }
      } else if (screenId == 5) {
         if (sliderValue < sliderMax) {
            sliderValue += 10;
         }

         if (sliderValue > sliderMax) {
            sliderValue = sliderMax;
         }
      } else if (screenId == menuMusic) {
         sliderValue = (sliderMax >> 1) + sliderOffset * sliderStep;
      }

      Font background = AppLifecycle.sprites[3];
      AppLifecycle.fillRect(g, 0, 0, 0, 208, 208);
      background.drawFrame(g, 0, 104, 104, 0, 0, 0);
      if (screenId != 2 && screenId != 5) {
         AppLifecycle.sprites[2].drawFrame(screenGraphics, 0, 104, 45, 0, 0, 0);
      }

      if (menuItems[1] > -1) {
         if (screenId == 2) {
            AppLifecycle.sprites[0].drawFrame(g, 7, 104, 15, 0, 0, 0);
            drawTileRun(g, font, menuItems[0], menuItems[1], 104, 8, 17, true);
         } else if (screenId == 5) {
            AppLifecycle.sprites[0].drawFrame(g, 8, 104, 15, 0, 0, 0);
            drawTileRun(g, font, menuItems[0], menuItems[1], 104, 8, 17, true);
         }
      } else {
         g.drawRect(36, boxTop - 1, 135, boxHeight + 1);
         g.setColor(68);
         g.fillRect(37, boxTop, 134, boxHeight);
      }

      if (screenId == 2 || screenId == 5) {
         drawLaidOutText(g, AppLifecycle.fonts, AppLifecycle.fonts[0], 1, 37, 0, 67, 188, 74, 24, 0, 17);
      }

      if (screenId == 2) {
         if (AppLifecycle.unlockedStage > 0) {
            AppLifecycle.sprites[4].drawAnimFrame(g, 0, AppLifecycle.stateFrame % AppLifecycle.sprites[4].frameCounts[0], 178, 180, 0, 0, 0);
         }
      } else if (screenId == 5) {
         AppLifecycle.sprites[4].drawAnimFrame(g, 1, AppLifecycle.stateFrame % AppLifecycle.sprites[4].frameCounts[0], 30, 180, 0, 0, 0);
      }

      int itemY = boxTop + (spacing + 0);
      if (screenId == 1 || screenId == 12) {
         itemY += 0;
      }

      font.selectStyle(0);
      int direction = cursor - lastCursor;
      // Level lists show at most 10 entries, six at a time.
      byte levels = AppLifecycle.unlockedLevel;
      if (levels > 10) {
         levels = 10;
      }

      int itemEnd = levels + 4;
      if (screenId != 5 && screenId != 2) {
         scrollBottom = 0;
         scrollTop = 0;
         itemEnd = menuItems.length;
      } else {
         itemY += 24;
         // With more than six, scrollTop and scrollBottom count hidden rows; moving onto the row
         // past the window shifts it by one, and wrapping to either end resets it.
         if (levels > 6) {
            if (direction > 0) {
               if (cursor - 2 == 6 + scrollTop) {
                  ++scrollTop;
                  --scrollBottom;
               } else if (cursor - 1 == levels) {
                  scrollBottom = 0;
                  scrollTop = levels - 6;
               }
            } else if (cursor - 1 == levels - 6 - scrollBottom) {
               --scrollTop;
               ++scrollBottom;
            } else if (cursor == 2) {
               scrollBottom = levels - 6;
               scrollTop = 0;
            }
         }
      }

      // On screens 1 and 12 menuFocus follows the cursor and wraps between 2 and length - 2.
      if (screenId == 1 || screenId == 12) {
         if (cursor == menuItems.length - 3) {
            menuFocus = menuItems.length - 0 - 2;
         } else if (cursor == 2) {
            menuFocus = 2;
         } else if (cursor < menuFocus) {
            --menuFocus;
         } else if (cursor > menuFocus + 0 - 1) {
            ++menuFocus;
         }

         if (menuFocus < 2) {
            menuFocus = menuItems.length - 0 - 2;
         } else if (menuFocus > menuItems.length - 0 - 2) {
            menuFocus = 2;
         }
      }

      for (int item = 2 + scrollTop; item < itemEnd - 2 - scrollBottom; ++item) {
         boolean markNew = false;
         if (item == cursor) {
            g.setColor(12281344);
            if (screenId == 2) {
               AppLifecycle.sprites[0].drawFrame(g, 3, 160 + sliderValue - 9, itemY, 0, 0, 0);
               drawTileRun(g, font, menuItems[0], menuItems[item], 148 + sliderValue - 9, itemY + 2, 17, true);
               itemY += fontHeight + spacing;
               // The selected level also shows its description, entry 83 + item - 2 on screen 2
               // and 83 + item + 8 on screen 5. Example: item 3 gives 84 and 93.
               drawTileRun(g, font, menuItems[0], 83 + item - 2, 148 + sliderValue - 9, itemY + 0, 17, true);
               itemY += 0;
            } else if (screenId == 5) {
               AppLifecycle.sprites[0].drawFrame(g, 1, 56 + sliderValue - 0 - 115, itemY, 0, 0, 0);
               drawTileRun(g, font, menuItems[0], menuItems[item], 71 + sliderValue - 0 - 115, itemY + 2, 17, true);
               itemY += fontHeight + spacing;
               drawTileRun(g, font, menuItems[0], 83 + item + 10 - 2, 71 + sliderValue - 0 - 115, itemY + 0, 17, true);
               itemY += 0;
            } else if (sliderOffset != 0) {
               // Entry 17 shows 59 or 60 depending on soundOn.
               byte label = menuItems[item] == 17 ? (soundOn ? (byte)59 : (byte)60) : menuItems[item];
               AppLifecycle.sprites[0].drawFrame(g, 4, 56 + sliderOffset * sliderStep + sliderValue, itemY + 30, 0, 0, 0);
               drawTileRun(g, font, menuItems[0], label, 56 + sliderOffset * sliderStep + sliderValue, itemY + 30 + 0, 17, true);
            } else {
               byte label = menuItems[item] == 17 ? (soundOn ? (byte)59 : (byte)60) : menuItems[item];
               AppLifecycle.sprites[0].drawFrame(g, 5, 56 + sliderOffset * sliderStep + sliderValue, itemY + 30, 0, 0, 0);
               font.selectStyle(label == 75 ? 1 : 0);
               drawTileRun(g, font, menuItems[0], label, 56 + sliderOffset * sliderStep + sliderValue, itemY + 30 + 0, 17, true);
               // Blinks on for two frames and off for two while the entry has not been opened.
               markNew = label == 75 && introPending && AppLifecycle.stateFrame % 4 < 2;
            }
         } else if (screenId == 2) {
            if (item - 1 <= AppLifecycle.unlockedLevel) {
               AppLifecycle.sprites[0].drawFrame(g, 2, 160 + sliderValue - 9, itemY + 0, 0, 0, 0);
               drawTileRun(g, font, menuItems[0], menuItems[item], 160 + sliderValue - 9, itemY + 0 + 1, 17, true);
            }
         } else if (screenId == 5) {
            if (item - 1 <= AppLifecycle.unlockedStage) {
               AppLifecycle.sprites[0].drawFrame(g, 0, 56 + sliderValue - 115, itemY + 0, 0, 0, 0);
               drawTileRun(g, font, menuItems[0], menuItems[item], 60 + sliderValue - 115, itemY + 0 + 1, 17, true);
            }
         } else if (screenId == menuMusic) {
            byte label = menuItems[item] == 17 ? (soundOn ? (byte)59 : (byte)60) : menuItems[item];
            if (menuItems[item] != -1) {
               AppLifecycle.sprites[0].drawFrame(g, 4, 56 + sliderOffset * sliderStep + sliderValue, itemY + 30, 0, 0, 0);
               font.selectStyle(label == 75 ? 1 : 0);
               // drawTileRun returns extra height for multi-line labels, which pushes later rows
               // down.
               itemY += drawTileRun(g, font, menuItems[0], label, 56 + sliderOffset * sliderStep + sliderValue, itemY + 30 + 0, 17, true);
               markNew = label == 75 && introPending && AppLifecycle.stateFrame % 4 < 2;
            }
         }

         // blinking marker next to the entry that has not been opened yet
         if (markNew) {
            AppLifecycle.sprites[0].drawFrame(g, 6, 116 + sliderOffset * sliderStep + sliderValue, itemY + 30 - 5, 0, 0, 0);
         }

         if (menuItems[item] != -1) {
            itemY += fontHeight + spacing + 2;
         }
      }

      // Scroll arrows when the level list does not fit.
      if (menuItems.length - 2 - scrollBottom - 2 - scrollTop < AppLifecycle.unlockedLevel && screenId == 2) {
         AppLifecycle.iconFont.drawFrame(screenGraphics, 0, 140, 40, 0, 0, 0);
         AppLifecycle.iconFont.drawFrame(screenGraphics, 2, 140, 165, 0, 0, 0);
      }

      // Soft key icons: 150 for action 34, 151 for 35; the last entry goes in the right corner and
      // the one before it in the left.
      if (menuItems[menuItems.length - 1] > -1) {
         if (menuItems[menuItems.length - 1] == 34) {
            AppLifecycle.iconFont.drawFrame(g, 150, 192, 206, 0, 0, 0);
         } else if (menuItems[menuItems.length - 1] == 35) {
            AppLifecycle.iconFont.drawFrame(g, 151, 192, 206, 0, 0, 0);
         }
      }

      if (menuItems[menuItems.length - 2] > -1) {
         if (menuItems[menuItems.length - 2] == 34) {
            AppLifecycle.iconFont.drawFrame(g, 150, 1, 206, 0, 0, 0);
         } else if (menuItems[menuItems.length - 2] == 35) {
            AppLifecycle.iconFont.drawFrame(g, 151, 1, 206, 0, 0, 0);
         }
      }

      // One step of the slide per frame toward 0.
      if (sliderOffset > 0) {
         --sliderOffset;
      } else if (sliderOffset < 0) {
         ++sliderOffset;
      }
   }

   /**
    * Draws list-style screens, such as option lists, the party list (screen 7), the confirmation
    * dialog (13) and screens 9 and 10, sizing a centred panel from the items plus any extra text
    * and scrolling when rows exceed the visible count.
    */
   static void drawDialog(Font font, Graphics g) {
      int visibleRows;
      switch (screenId) {
      case 7:
         visibleRows = 7;
         break;
      default:
         visibleRows = 10;
         break;
      }

      int fontHeight = font.metrics[0] & 255;
      int spacing;
      if (menuItems[1] == -1) {
         if (screenId == 7) {
            spacing = font.getLineHeight() + 4;
         } else {
            spacing = font.getLineHeight() + 4;
         }
      } else {
         spacing = font.getLineHeight() + 5;
      }

      int itemCount = menuItems.length;
      if (screenId == 7) {
         // The party list has one row per member, so its length comes from partySize rather than
         // the definition.
         itemCount = AppLifecycle.partySize + 4;
      }

      // Rows that do not fit: 7 visible on screen 7, 10 elsewhere. Example: partySize 9 gives 13 -
      // 4 - 7 = 2 hidden rows.
      int hiddenRows = itemCount - 4 - visibleRows;
      if (hiddenRows < 0) {
         hiddenRows = 0;
      }

      int contentHeight = (itemCount - hiddenRows - 4) * fontHeight + spacing * (itemCount - hiddenRows - 3);

      for (int i = 2; i < menuItems.length - 2; ++i) {
         if (menuItems[i] == 61 || menuItems[i] == 76) {
            // Toggle labels may span lines; measuring without drawing adds their extra height.
            contentHeight += drawTileRun(g, font, menuItems[0], menuItems[i], 104, 0, 17, false);
         }
      }

      if (screenId != 9 && screenId != 10) {
         if (screenId == 13) {
            // The dialog text is laid out 188 wide with blocks up to 60 high, and the first
            // block's height is reserved above the items.
            layoutText(AppLifecycle.fonts, AppLifecycle.textFont, 1, dialogTextId, 0, 188, 60, 0);
            contentHeight += blockWidths[0] + 20;
         }
      } else {
         contentHeight += 23;
      }

      // Top of the panel that centres contentHeight on the 208-pixel screen.
      int top = 208 - contentHeight >> 1;
      int shift = 0;
      if (screenId == 3) {
         top += 0;
         shift = 0;
      } else if (screenId == 7) {
         if (AppLifecycle.saveData != null) {
            top += 10;
            shift = 5;
         } else {
            top += 5;
         }
      }

      g.setColor(0);
      if (menuItems[1] > -1) {
         spacing = font.getLineHeight() + (menuItems[1] == 17 ? 6 : 3);
         AppLifecycle.setClip(g, 0, 0, 208, 208);
         AppLifecycle.fillRect(g, 0, 0, 0, 208, 208);
         drawTileRun(g, font, menuItems[0], menuItems[1], 104, (208 - contentHeight >> 1) - 24, 17, true);
         if (menuItems[menuItems.length - 1] > -1) {
            if (menuItems[menuItems.length - 1] == 34) {
               AppLifecycle.iconFont.drawFrame(g, 150, 192, 206, 0, 0, 0);
            } else if (menuItems[menuItems.length - 1] == 35) {
               AppLifecycle.iconFont.drawFrame(g, 151, 192, 206, 0, 0, 0);
            }
         }

         if (menuItems[menuItems.length - 2] > -1) {
            if (menuItems[menuItems.length - 2] == 34) {
               AppLifecycle.iconFont.drawFrame(g, 150, 1, 206, 0, 0, 0);
            } else if (menuItems[menuItems.length - 2] == 35) {
               AppLifecycle.iconFont.drawFrame(g, 151, 1, 206, 0, 0, 0);
            }
         }
      } else {
         if (screenId != 9 && screenId != 10) {
            if (screenId == 13) {
               // In the first frames after the dialog opens, clearSaveData is called and the title
               // background is drawn beneath it.
               if (AppLifecycle.stateFrame <= 2) {
                  if (AppLifecycle.saveData != null) {
                     AppLifecycle.clearSaveData();
                  }

                  AppLifecycle.setClip(screenGraphics, 0, 191, 208, 17);
                  AppLifecycle.fillRect(screenGraphics, 0, 0, 191, 208, 17);
                  AppLifecycle.setClip(g, 0, 0, 208, 208);
                  AppLifecycle.titleImage.drawFrame(g, 0, 104, 104, 0, 0, 0);
               }

               g.setColor(0);
               g.fillRect(0, top - 1, 208, contentHeight + 2);
               AppLifecycle.textFont.drawFrame(g, 27, 104, top - 5, 0, 0, 0);
               AppLifecycle.textFont.drawFrame(g, 17, 104, top + contentHeight - 1, 0, 0, 0);
               AppLifecycle.iconFont.drawFrame(g, 150, 1, 206, 0, 0, 0);
               drawLaidOutText(g, AppLifecycle.fonts, AppLifecycle.textFont, 1, dialogTextId, 0, 10, top + 10, 188, 60, 0, 1);
               top += blockWidths[0] + 20;
            } else {
               AppLifecycle.setClip(screenGraphics, 0, 191, 208, 17);
               AppLifecycle.fillRect(screenGraphics, 0, 0, 191, 208, 17);
               AppLifecycle.setClip(screenGraphics, 0, 0, 208, 208);
               if (AppLifecycle.stateFrame <= 2) {
                  if (AppLifecycle.saveData != null) {
                     AppLifecycle.clearSaveData();
                  }

                  AppLifecycle.setClip(screenGraphics, 0, 0, 208, 208);
                  if (gameMode == 6) {
                     AppLifecycle.titleImage.drawFrame(g, 0, 104, 104, 0, 0, 0);
                  }
               }

               if (screenId == 7) {
                  screenGraphics.setColor(0);
                  screenGraphics.fillRect(0, 38 + shift, 208, 138);
                  screenGraphics.fillRect(70, 11 + shift, 67, 19);
                  drawLaidOutText(screenGraphics, AppLifecycle.fonts, AppLifecycle.textFont, 1, 64, 0, 73, 15 + shift, 61, 21, 0, 1);
                  AppLifecycle.textFont.drawFrame(screenGraphics, 16, 104, 34 + shift, 0, 0, 0);
                  AppLifecycle.textFont.drawFrame(screenGraphics, 17, 104, 176 + shift, 0, 0, 0);
               } else {
                  screenGraphics.setColor(0);
                  screenGraphics.fillRect(70, 28 + shift, 67, 19);
                  screenGraphics.fillRect(0, 55 + shift, 208, 103);
                  drawLaidOutText(screenGraphics, AppLifecycle.fonts, AppLifecycle.textFont, 1, 19, 0, 73, 32 + shift, 61, 21, 0, 1);
                  AppLifecycle.textFont.drawFrame(screenGraphics, 16, 104, 51 + shift, 0, 0, 0);
                  AppLifecycle.textFont.drawFrame(screenGraphics, 17, 104, 158 + shift + 0, 0, 0, 0);
               }
            }
         } else {
            // For the first six frames of screens 9 and 10 the level is restored, the game reset
            // and settings applied before the panel is drawn.
            if (AppLifecycle.stateFrame <= 5) {
               AppLifecycle.setClip(screenGraphics, 0, 0, 208, 208);
               AppLifecycle.clearSaveData();
               AppLifecycle.needRedraw = true;
               AppLifecycle.restoreLevel();
               AppLifecycle.resetGame();
               AppLifecycle.applySettings(true);
            }

            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, top - 5, 208, contentHeight + 10);
            AppLifecycle.textFont.drawFrame(screenGraphics, 27, 104, top - 5, 0, 0, 0);
            AppLifecycle.textFont.drawFrame(screenGraphics, 17, 104, top + contentHeight + 7, 0, 0, 0);
            if (screenId == 9) {
               drawLaidOutText(screenGraphics, AppLifecycle.fonts, AppLifecycle.textFont, 2, 10, 3, 0, top + 4, 208, 20, 0, 1);
            } else {
               drawLaidOutText(screenGraphics, AppLifecycle.fonts, AppLifecycle.textFont, 2, 11, 3, 0, top + 4, 208, 20, 0, 1);
            }

            top += 23;
         }

         if (menuItems[menuItems.length - 1] > -1) {
            if (menuItems[menuItems.length - 1] == 34) {
               AppLifecycle.iconFont.drawFrame(g, 150, 192, 206, 0, 0, 0);
            } else if (menuItems[menuItems.length - 1] == 35) {
               AppLifecycle.iconFont.drawFrame(g, 151, 192, 206, 0, 0, 0);
            }
         }

         if (menuItems[menuItems.length - 2] > -1) {
            if (menuItems[menuItems.length - 2] == 34) {
               if (screenId != 7 || AppLifecycle.partySize > 0) {
                  AppLifecycle.iconFont.drawFrame(g, 150, 1, 206, 0, 0, 0);
               }
            } else if (menuItems[menuItems.length - 2] == 35) {
               AppLifecycle.iconFont.drawFrame(g, 151, 1, 206, 0, 0, 0);
            }
         }
      }

      int savedLineHeight = font.getLineHeight();
      savedLineHeight += 2;
      // Passes the line height plus 2 to setWrapWidth while the rows are drawn and the original
      // value afterwards.
      font.setWrapWidth(savedLineHeight);
      int itemY = top + (spacing + 0);
      font.selectStyle(0);
      int direction = cursor - lastCursor;
      // Same scroll tracking as drawMenu, with visibleRows rows in the window.
      if (hiddenRows != 0) {
         if (direction > 0) {
            if (cursor - 2 == scrollTop + visibleRows) {
               ++scrollTop;
               --scrollBottom;
            } else if (cursor - 1 == itemCount - 4) {
               scrollBottom = 0;
               scrollTop = itemCount - 4 - visibleRows;
            }
         } else if (cursor - 1 == itemCount - 4 - visibleRows - scrollBottom) {
            --scrollTop;
            ++scrollBottom;
         } else if (cursor == 2) {
            scrollBottom = itemCount - 4 - visibleRows;
            scrollTop = 0;
         }

         if (screenId != 7) {
            AppLifecycle.iconFont.drawFrame(screenGraphics, 0, 102, 5, 0, 0, 0);
            AppLifecycle.iconFont.drawFrame(screenGraphics, 2, 102, 193, 0, 0, 0);
         }

         if (screenId == 7 && AppLifecycle.partySize > 7) {
            AppLifecycle.iconFont.drawFrame(screenGraphics, 0, 99, itemY - 15, 0, 0, 0);
            AppLifecycle.iconFont.drawFrame(screenGraphics, 2, 99, itemY + 88, 0, 0, 0);
         }
      } else {
         scrollBottom = 0;
         scrollTop = 0;
      }

      for (int item = 2 + scrollTop; item < itemCount - 2 - scrollBottom; ++item) {
         // Party rows past partySize are skipped.
         if (screenId != 7 || item - 2 < AppLifecycle.partySize) {
            if (item == cursor) {
               // The highlight bar is moved down by the label's extra height, so it lines up with
               // a multi-line label's last line.
               int textHeight = drawTileRun(g, font, menuItems[0], menuItems[cursor], 104, itemY, 17, false);
               int highlightTop = itemY - (fontHeight >> 1) + textHeight;
               int highlightBottom = itemY + textHeight + (fontHeight >> 1);
               g.setColor(4663787);
               g.fillRect(28, highlightTop + 1 - 1, 152, 15);
               g.setColor(16641600);
               g.drawLine(28, highlightTop + 0 - 1, 180, highlightTop + 0 - 1);
               g.drawLine(28, highlightBottom + 6 + 1, 180, highlightBottom + 6 + 1);
               AppLifecycle.sprites[4].drawFrame(g, 2, 104, highlightTop + 6, 0, 0, 0);
            }

            // Toggle labels show their state: 17 by soundOn (59/60), 61 by showHints (62/63), 76
            // by languageIndex (77, 78, 79).
            byte label = menuItems[item] == 17 ? (soundOn ? (byte)59 : (byte)60) : (menuItems[item] == 61 ? (showHints ? (byte)62 : (byte)63) : (menuItems[item] == 76 ? (languageIndex == 0 ? (byte)77 : (languageIndex == 1 ? (byte)78 : (byte)79)) : menuItems[item]));
            itemY += fontHeight + spacing + drawTileRun(g, font, menuItems[0], label, 104, itemY + 0, 17, true);
         }
      }

      savedLineHeight -= 2;
      font.setWrapWidth(savedLineHeight);
      if (screenId == 7 && AppLifecycle.partySize == 0) {
         // Empty party: a message from entry 165 of table 2 fills the list area.
         drawLaidOutText(g, AppLifecycle.fonts, font, 2, 165, 0, 10, 84, 188, 50, 0, 17);
      }

      if (menuItems[1] > -1) {
         AppLifecycle.textFont.drawFrame(g, 14, 104, (208 - contentHeight >> 1) - 6, 0, 0, 0);
         AppLifecycle.textFont.drawFrame(g, 17, 104, itemY + 3, 0, 0, 0);
      }

   }

   /**
    * Clears the view image and lays out entry 33 of table 1 centred in a 150 by 100 box on it.
    */
   static void drawSplash(Font font) {
      AppLifecycle.fillRect(viewGraphics, 0, 0, 0, 208, 208);
      drawLaidOutText(viewGraphics, AppLifecycle.fonts, font, 1, 33, 0, 29, 60, 150, 100, 0, 17);
   }

   /**
    * Opens a second resource format: a two-byte little-endian count, count little-endian 32-bit
    * offsets, then the data. With readEntries every non-empty entry is read into resourceCache in
    * order; otherwise only the header is kept and readCachedResource reopens the file per entry.
    * Returns false on any error.
    */
   static boolean openResource(String path, boolean readEntries) {
      clearResourceTable();
      resourcePath = path;

      try {
         AppLifecycle.collectGarbage();
         DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(path));
         AppLifecycle.collectGarbage();
         resourceTableSize = stream.read() & 255;
         resourceTableSize += (stream.read() & 255) << 8;
         resourceTable = new int[resourceTableSize];

         for (int i = 0; i < resourceTableSize; ++i) {
            resourceTable[i] = stream.read() & 255;
            resourceTable[i] += (stream.read() & 255) << 8;
            resourceTable[i] += (stream.read() & 255) << 16;
            resourceTable[i] += (stream.read() & 255) << 24;
         }

         if (readEntries) {
            resourceCache = new byte[resourceTableSize][];

            for (int i = 0; i < resourceTableSize - 1; ++i) {
               int size = resourceTable[i + 1] - resourceTable[i];
               if (size > 0) {
                  resourceCache[i] = new byte[size];
                  stream.readFully(resourceCache[i]);
               }
            }
         }

         stream.close();
         AppLifecycle.collectGarbage();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   static void clearResourceTable() {
      resourcePath = null;
      resourceTable = null;
      resourceCache = (byte[][])null;
      resourceTableSize = 0;
      AppLifecycle.collectGarbage();
   }

   /**
    * Returns entry index of the file opened by openResource, or null for an empty or out-of-range
    * entry. From the cache it returns the shared array or, when copy is set, a fresh copy; without
    * a cache it skips the header and entry offset and reads the bytes, giving null on failure.
    * Example: with 5 offsets and entry offset 100 it skips 2 + 20 + 100 = 122 bytes.
    */
   static byte[] readCachedResource(int index, boolean copy) {
      if (index >= 0 && index < resourceTableSize - 1) {
         int size = resourceTable[index + 1] - resourceTable[index];
         if (size == 0) {
            return null;
         }

         if (resourceCache != null) {
            if (copy) {
               byte[] data = new byte[size];
               System.arraycopy(resourceCache[index], 0, data, 0, size);
               return data;
            }

            return resourceCache[index];
         }

         byte[] data = null;
         try {
            Object unusedStream = null;
            DataInputStream stream;
            (stream = new DataInputStream("a".getClass().getResourceAsStream(resourcePath))).skip((long)(2 + 4 * resourceTableSize + resourceTable[index]));
            data = new byte[size];
            stream.readFully(data);
            stream.close();
         } catch (Exception e) {
         }

         AppLifecycle.collectGarbage();
         return data;
      } else {
         return null;
      }
   }
}
