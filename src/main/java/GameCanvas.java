/*
 * Runs a shooter game on a fixed 176×220 canvas. A thread started by the constructor loops in
 * run(), where the byte state picks the screen and reads input; repaint() then has paint() draw
 * the same state. Key events set bits in keyState and pointer events set pointerState and
 * coordinates, and the loop polls them through isKeyPressed, isTouched, isTouchedIn, isZoneTapped
 * and isButtonTapped, any of which may consume a press so it acts once. During play, shots,
 * explosions, particles and bonus items live in fixed static pools that hold 240×320 world
 * positions multiplied by 256, and toScreenX and toScreenY turn these into screen pixels. Screens
 * change through showMainMenu, enterState, changeScreen and the other show methods, which read
 * localized text files line by line into textLines and lay out rowX and rowY. changeScreen must
 * run with load true before state 12, because play code and paint need the images and sprites it
 * creates.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements RecordComparator so the score record store can be listed best score first. Nearly all
 * game data sits in static fields shared by the loop thread and the event callbacks, so the
 * callbacks and run() read and write the same values without any locking.
 */
public final class GameCanvas extends Canvas implements Runnable, RecordComparator {
   /**
    * Owning application, set by the constructor. exitGame destroys it, and the pause menu's
    * main-menu entry calls its start().
    */
   private static NabunaMIDlet midlet;
   private static Random random = new Random();
   private static Image menuImage;
   public static byte language;
   private static boolean bossExploding;
   private static byte bossWaves = 0;
   /**
    * Screen code read by both run() and paint(): 1 logo, 2 language list, 3 sound choice, 4 main
    * menu, 5 and 6 prologue pages, 7 stage intro, 8 stage clear, 9 options, 10 ranking, 11
    * credits, 12 play, 13 game over, 14 ending, 15 name entry, 16 pause, 17 help.
    */
   private static byte state = 1;
   /**
    * Incremented once per pass of the run() loop. Fire intervals, the player's shot rate and the
    * cursor animation are counted in these passes, not in milliseconds.
    */
   static int frameCount;
   /**
    * Order of screen-edge touches tested on the credits screen: 0 top band, 1 bottom band, 2 left
    * band, 3 right band, as the regions in state 11 define them.
    */
   private static int[] cheatEdges = new int[]{0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
   /**
    * Position in cheatEdges of the next touch expected; showMainMenu(11) sets it back to 0 when
    * the credits screen is left.
    */
   private static int cheatIndex;
   private static boolean cheatUnlocked = false;
   private static int helpIndex;
   private static short[][] helpPages = new short[][]{{0, 1, 2, 3, 4}, {5, 6, 7, 8}};
   /**
    * Set while a finger rests on a menu row. The first frame with no touch turns it into a
    * selection, so a row is chosen on release rather than on press.
    */
   private static boolean itemTouched;
   private int pendingCount = 0;
   private char[] nameChars = new char[8];
   private static boolean running = true;
   /**
    * Pattern last drawn by setStageObjects; each new draw repeats until it differs from this
    * value.
    */
   private static byte lastPattern;
   /**
    * Whole frame periods that passed since lastFrameTime, from 1 to 5, computed at the end of each
    * loop pass.
    */
   private static int tickMultiplier;
   private static long frameStartTime;
   /**
    * Scheduled start of the current frame. It advances by tickMultiplier × frameDelay rather than
    * jumping to the clock, so any time under one period carries into the next measurement.
    */
   private static long lastFrameTime;
   private static int fps = 30;
   /**
    * 33 ms per frame, since 1000 / 30 truncates.
    */
   private static int frameDelay = 1000 / fps;
   private static InputStream musicStream;
   private static Player player;
   private byte index;
   /**
    * Clock time of the last life lost. Once lives reaches 0, play ends one second after this time
    * so the final explosion can show.
    */
   private static long lifeLostTime;
   /**
    * Clock time of the boss's destruction; run() opens the stage-clear screen 2000 ms later.
    */
   private static long bossDeathTime;
   /**
    * Number of PathMover ships: 4 in stages 1–2, 6 in stages 3–4 and 8 in stages 5–6. changeScreen
    * sets it.
    */
   private byte enemyCount;
   /**
    * Current stage, 1 to 6. changeScreen raises it on the way to the stage-clear screen, so a
    * value above 6 there means the ending follows.
    */
   static byte stage = 1;
   /**
    * Lives left, 3 at a new game. Shown at the top right during play.
    */
   static byte lives = 3;
   /**
    * Ships that must be destroyed or escape before the boss appears: 12 per ship in stages 1–2
    * (48), 10 in 3–4 (60) and 9 in 5–6 (72). All of these fit in a byte.
    */
   private static byte shipQuota;
   private int shipsGone = 0;
   /**
    * Gains 20 per ship destroyed and triples when a boss dies. It is kept through game over for
    * name entry and reset when a new game or the main menu clears it.
    */
   private static int score;
   static Image airshipImage;
   static Image shieldImage;
   static Image shieldImpactImage;
   static Image shipImage;
   /**
    * Indexed by enemy shot type plus an animation frame. Slot 3 shares slot 2's image.
    */
   private static Image[] shotImages = new Image[4];
   static Image bossImage;
   private static Image playerShotImage;
   private static Image bombImage;
   private static Image backgroundImage;
   /**
    * Indexed by explosion kind. Each image is a horizontal strip of square frames as wide as the
    * image is tall.
    */
   private static Image[] explosionImages = new Image[3];
   private static Image statusSpeedImage;
   private static Image statusDamageImage;
   private static Image statusIdImage;
   private static Image smallItemsImage;
   private static Image largeItemsImage;
   private static Image propulsorImage;
   private static Image interiorLifeBar;
   private static Image exteriorLifeBar;
   private static Image cursorImage;
   /**
    * Created by setStageObjects only when a stage loads and set to null when a stage is torn down,
    * so every use in play and in paint case 12 needs a loaded stage.
    */
   private static PlayerSprite playerShip;
   /**
    * Boss sprite for the stage. The static Mover.onScreen says whether the boss fight is running.
    */
   private Mover boss;
   /**
    * Enemy ships, one per enemyCount slot, rebuilt by setStageObjects for each stage.
    */
   private PathMover[] ships;
   private int reserved1 = 0;
   private int reserved2 = 0;
   private int reserved3 = 0;
   private int reserved4 = 0;
   /**
    * Incremented on every paint in play and used modulo the tile height, so the star field scrolls
    * one pixel per paint.
    */
   private static int backgroundScroll;
   /**
    * Player shot pool: x, y, x velocity and y velocity, in world units × 256. playerShotActive
    * marks the slots in use.
    */
   private static int[][] playerShots = new int[50][4];
   private static boolean[] playerShotActive = new boolean[50];
   /**
    * True while a collected item waits to be used. The player can hold only one item, and the next
    * pickup overwrites bonusType.
    */
   static boolean actionPending;
   /**
    * Kind 0 to 3 of the held item. It also picks the 30-pixel cell of largeItemsImage drawn at the
    * bottom left.
    */
   private static byte bonusType;
   private static Image logoImage;
   private long splashStartTime;
   /**
    * Reader on the current text resource. Each show method reopens it and usually sets it to null
    * afterwards.
    */
   private InputStreamReader textReader;
   /**
    * Scratch buffers, one per line of the text file being read. The 30 entries limit a language
    * file to 30 lines.
    */
   private StringBuffer[] textLines = new StringBuffer[30];
   private static Image backImage;
   private static Image nextImage;
   /**
    * Layout of the current screen's rows. cursorY always equals one rowY entry, so the handlers
    * find the selected row by testing equality with each entry.
    */
   private static int[] rowX = new int[30];
   private static int[] rowY = new int[30];
   /**
    * Gap between rows: the height of font set 2, doubled when touch is available so that rows are
    * easier to tap.
    */
   private static int rowSpacing;
   private static int cursorX;
   private static int cursorY;
   /**
    * Cursor move per key press. It is computed the same way as rowSpacing, so one step lands
    * exactly on the next row.
    */
   private static int cursorStep;
   /**
    * Display names of the languages, which also serve as folder names under /lang/ for every text
    * file. language indexes this array.
    */
   private final String[] languageNames = new String[]{"english", "spanish", "french", "italian", "portuguese", "portuguese(BR)"};
   private final String[] soundMenuItems = new String[2];
   private final String[] mainMenuItems = new String[6];
   /**
    * Entries 0 to 3 hold the top four ranking lines, and entry 4 holds the title drawn above them.
    */
   private final String[] rankingLines = new String[]{"", "", "", "", "RANKING"};
   /**
    * Names for the four seed records written when the score store is empty.
    */
   private final String[] defaultNames = new String[]{"AAAAAA", "BBBBBB", "CCCCCC", "DDDDDD", "RANKING"};
   /**
    * Entry 0 shows the name being typed and entry 1 the score, on the name-entry screen.
    */
   private final String[] scoreLines = new String[]{"", ""};
   private final String[] optionMenuItems = new String[]{"", "", "", "", "", ""};
   /**
    * Labels of the first five pause-menu lines, filled by showPauseMenu.
    */
   private final String[] pauseMenuItems = new String[5];
   private final String[] helpLines = new String[12];
   /**
    * Story screen lines, one array per state (intro, clear, game over, ending, two prologue
    * pages), filled by enterState and drawn by paint.
    */
   private final String[] stageIntroLines = new String[30];
   private final String[] stageClearLines = new String[30];
   private final String[] gameOverLines = new String[30];
   private final String[] endingLines = new String[30];
   private final String[] prologue1Lines = new String[30];
   private final String[] prologue2Lines = new String[30];
   /**
    * Row count of the current screen. run() and paint() both read it, and several handlers reset
    * it each frame.
    */
   private byte itemCount = 0;
   /**
    * Six-character name typed on the name-entry screen. It starts as "PLAYER", and the whole
    * buffer is saved with the score.
    */
   private static StringBuffer playerName;
   /**
    * Position 0 to 5 inside playerName that the next character or deletion affects.
    */
   private static byte nameCursor;
   /**
    * Index into the character table of the digit key pressed. All digit keys share this one index.
    */
   private static byte nameCharIndex;
   /**
    * Whether music plays. The sound menu, the options menu and the pause menu toggle it.
    */
   private boolean musicOn = false;
   /**
    * Held-key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 and 64 for the -6 and -7 soft keys,
    * and 1024 up to 524288 for digits 0 to 9. isKeyPressed tests a bit by its number.
    */
   private static int keyState;
   // Characters cycled by the number keys 1 to 9 during name entry
   private static char[] key1Chars = new char[9];
   private static char[] key2Chars = new char[9];
   private static char[] key3Chars = new char[8];
   private static char[] key4Chars = new char[8];
   private static char[] key5Chars = new char[8];
   private static char[] key6Chars = new char[10];
   private static char[] key7Chars = new char[9];
   private static char[] key8Chars = new char[8];
   private static char[] key9Chars = new char[9];
   /**
    * Character '0', written by the digit 0 key during name entry.
    */
   private static char defaultChar = 48;
   /**
    * Passed to setCharset when the options menu closes; true selects the lower-case tables.
    */
   private static boolean latinAlphabet = true;
   /**
    * True only when the device reports both pointer press and pointer motion events. Every touch
    * test returns false without it.
    */
   private static boolean touchEnabled = false;
   /**
    * Last pointer position in screen pixels, updated by all three pointer callbacks.
    */
   private static int pointerX;
   private static int pointerY = 0;
   /**
    * Where the current touch began. isZoneTapped requires the press point to lie in the corner as
    * well as the current point.
    */
   private static int pressX;
   private static int pressY;
   /**
    * 0 released, 1 pressed, 2 dragged. The touch tests and consuming calls reset it to 0.
    */
   private static int pointerState = 0;
   /**
    * 0 at each press and 5 once a touch test has consumed the touch. No other value is assigned in
    * this class, so "pointerHold < 5" means that this touch has not been used yet.
    */
   private static int pointerHold = 0;
   /**
    * True while a drag steers the ship. anchorX and anchorY hold the world position × 256 that the
    * finger stood for after the last move.
    */
   private static boolean dragging;
   private static int anchorX;
   private static int anchorY;
   private static int dragX;
   private static int dragY;
   /**
    * Clamped movement applied this frame. It is also added to the anchor, so the next frame
    * measures only new finger travel.
    */
   private static int panX;
   private static int panY;
   /**
    * Armed while a touch rests in the bottom-left or bottom-right corner. isZoneTapped reports the
    * tap once after release and then disarms it.
    */
   private static boolean leftTapArmed;
   private static boolean rightTapArmed;
   /**
    * Sound setting, toggled and shown in the pause menu.
    */
   static boolean soundOn = true;
   private static boolean pendingFlag = false;
   /**
    * Number of live particles, kept below 100.
    */
   private static int particleCount = 0;
   /**
    * Permutation of the 100 particle slots. The first particleCount entries name the live slots,
    * and the rest name the free ones.
    */
   private static char[] particleOrder = new char[100];
   private static int[] particleAge;
   private static int[] particleLife;
   private static int[] particleX;
   private static int[] particleY;
   private static int[] particleVelX;
   private static int[] particleVelY;
   private static int[] particleAccX;
   private static int[] particleAccY;
   private static int[] particleWidth;
   private static int[] particleHeight;
   private static int[][] particleColors;
   /**
    * Drawing style of each particle: 0 a filled rectangle, 1 a line along its velocity.
    */
   private static byte[] particleType;
   /**
    * Per explosion: x, y, x velocity and y velocity (world units × 256), strip frame, a constant
    * set at spawn, frames of delay left, and kind.
    */
   private static int[][] explosionData;
   private static boolean[] explosionActive;
   /**
    * Clock time of the last frame advance. Explosions change frame every 100 ms, whatever the
    * frame rate.
    */
   private static long[] explosionTimes;
   /**
    * Burst settings per row: position spread, speed spread, an unread value, count and
    * per-explosion delay step. Row 0 is a hit spark, row 1 a destroyed ship, and row 2 a lost life
    * or a destroyed boss.
    */
   private static int[][] burstConfigs;
   private static int dropCount;
   /**
    * Slots in the bonus pool, fixed at class load from stage.
    */
   private static int bonusCount;
   /**
    * Per bonus item: x, y, x velocity, y velocity (world units × 256), type, phase (0 drifting, 1
    * collected and rising) and age in frames.
    */
   private static int[][] bonusItems;
   private static boolean[] bonusActive;
   /**
    * Enemy shot pool of 128: x, y, x velocity, y velocity (world units × 256), type and age in
    * frames. The age drives the pop animation of dead shots.
    */
   private static int[][] enemyShots;
   /**
    * Direction of each shot in Trig's angle units, set when the shot is fired.
    */
   private static long[] enemyShotAngle;
   private static boolean[] enemyShotActive;
   /**
    * A dead shot no longer moves or hurts the player. It shows a 10-frame pop and then frees its
    * slot.
    */
   private static boolean[] enemyShotDead;
   /**
    * Trig angle units per degree, multiplied by scaleAngle.
    */
   private static long angleScale;
   public static boolean debugMode;
   /**
    * Guards hideNotify and showNotify so that repeated calls pause or resume only once.
    */
   private boolean wasHidden = false;
   static Hashtable configHashTable;
   static MIDlet vservMidlet;
   /**
    * Set when exitGame first starts the end display, so that a second exit call does not start it
    * again.
    */
   static boolean isEndInstanceRunning;

   static {
      // Starts with the identity permutation, so every slot is free and slot i sits at position i.
      for(int i = 0; i < 100; ++i) {
         particleOrder[i] = (char)i;
      }

      particleAge = new int[100];
      particleLife = new int[100];
      particleX = new int[100];
      particleY = new int[100];
      particleVelX = new int[100];
      particleVelY = new int[100];
      particleAccX = new int[100];
      particleAccY = new int[100];
      particleWidth = new int[100];
      particleHeight = new int[100];
      particleColors = new int[100][2];
      particleType = new byte[100];
      explosionData = new int[32][8];
      explosionActive = new boolean[32];
      explosionTimes = new long[32];
      // Example for row 1, a destroyed ship: 12 explosions, each offset by 1500 - randomInt(3000)
      // on each axis (-1499 to 1500, about six world pixels), with a speed of 4 - randomInt(8) (-3
      // to 4) and delays of 0, 2, 4 … 22 frames.
      burstConfigs = new int[][]{{1000, 2, 0, 8, 1}, {1500, 4, 1, 12, 2}, {2000, 8, 2, 12, 2}};
      // stage is 1 at class load, so the pool has 8 slots for the whole run.
      bonusItems = new int[bonusCount = 7 + stage][7];
      bonusActive = new boolean[bonusCount];
      enemyShots = new int[128][6];
      enemyShotAngle = new long[128];
      enemyShotActive = new boolean[128];
      enemyShotDead = new boolean[128];
      // Computed once, so scaleAngle turns degrees into Trig units with a single multiplication.
      angleScale = 52707178L / Trig.fromInt(180);
      debugMode = false;
   }

   public GameCanvas(NabunaMIDlet app) {
      for(int i = 0; i < 8; ++i) {
         this.nameChars[i] = ' ';
      }

      // The loop thread starts here. run() reads SaveData.dataLoaded only when the logo screen
      // ends, three seconds into the loop.
      midlet = app;
      this.setTitle(null);
      (new Thread(this)).start();
      SaveData.load(1);
   }

   public final void run() {
      // The first frame counts as one period; later frames take their value from the timing code
      // at the end of the loop.
      tickMultiplier = 1;
      lastFrameTime = System.currentTimeMillis();
      BitmapFont.buildCharTable();
      // Touch is used only when both press and drag events are reported, because steering the ship
      // depends on drag positions.
      touchEnabled = this.hasPointerEvents() && this.hasPointerMotionEvents();

      try {
         // Image of font set 2, used by all on-screen text. A load failure is ignored and leaves
         // the slot as it was.
         BitmapFont.glyphImages[2][0] = Image.createImage("/fnt_menu.png");
      } catch (Exception e) {
      }

      // On first run this seeds the score store with four default records, and it fills
      // rankingLines. It sets state 10, so the next line puts the loop back on the logo screen.
      this.showRanking();
      state = 1;

      while(running) {
         ++frameCount;
         switch(state) {
         case 1:
            // The first pass loads the logo and stamps the time; later passes only wait.
            if(logoImage == null) {
               try {
                  logoImage = Image.createImage("/logo.png");
               } catch (IOException e) {
                  e.printStackTrace();
               }

               this.splashStartTime = System.currentTimeMillis();
            } else if(System.currentTimeMillis() - this.splashStartTime > 3000L) {
               // After 3000 ms the logo is released, and the soft-key and cursor images used by
               // every later screen are loaded.
               logoImage = null;

               try {
                  backImage = Image.createImage("/sk_back.png");
                  nextImage = Image.createImage("/sk_next.png");
                  cursorImage = Image.createImage("/cursor.png");
               } catch (IOException e) {
                  e.printStackTrace();
               }

               // With saved settings the language list is skipped and the sound menu opens at
               // once.
               if(SaveData.dataLoaded) {
                  this.showSoundMenu();
               } else {
                  state = 2;
                  this.itemCount = 6;
                  if(touchEnabled) {
                     // Touch screens double both the cursor step and the row spacing. The two must
                     // stay equal, or a cursor step would no longer land on a row.
                     cursorStep = BitmapFont.setHeights[2] << 1;
                  } else {
                     cursorStep = BitmapFont.setHeights[2];
                  }

                  if(touchEnabled) {
                     rowSpacing = BitmapFont.setHeights[2] << 1;
                  } else {
                     rowSpacing = BitmapFont.setHeights[2];
                  }

                  for(byte row = 0; row < this.itemCount; ++row) {
                     rowX[row] = 22;
                     // 6 >> 2 is 1, so the rows start one spacing above y 110. With a spacing of
                     // 12 the six rows sit at y 98, 110, 122, 134, 146 and 158.
                     rowY[row] = 110 - rowSpacing * (this.itemCount >> 2) + rowSpacing * row;
                  }

                  cursorX = rowX[0];
                  cursorY = rowY[0];
               }
            }
            break;
         case 2: {
            this.itemCount = 6;
            boolean touchSelected = false;
            // While the finger is down, the row under it is highlighted and itemTouched is set.
            // The first frame without a touch turns that into touchSelected.
            if(isTouched(false, true)) {
               itemTouched = false;

               for(byte row = 0; row < this.itemCount; ++row) {
                  if(isTouchedIn(44, rowY[row], 132, rowY[row] + rowSpacing, false, true)) {
                     cursorX = rowX[row];
                     cursorY = rowY[row];
                     itemTouched = true;
                     break;
                  }
               }
            } else if(itemTouched) {
               itemTouched = false;
               touchSelected = true;
            }

            if(isKeyPressed((byte)12, true) || isKeyPressed((byte)0, true)) {
               // Up on the first row jumps five steps down to the last row, and any other row
               // moves up one step.
               cursorX = cursorX == rowX[0]?cursorX + cursorStep * 5:cursorX - cursorStep;
               cursorY = cursorY == rowY[0]?cursorY + cursorStep * 5:cursorY - cursorStep;
            }

            if(isKeyPressed((byte)18, true) || isKeyPressed((byte)1, true)) {
               cursorX = cursorX == rowX[5]?cursorX - cursorStep * 5:cursorX + cursorStep;
               cursorY = cursorY == rowY[5]?cursorY - cursorStep * 5:cursorY + cursorStep;
            }

            // Fire, digit 5, the -7 soft key, the bottom-right button or a touch release picks the
            // language of the row whose y the cursor holds.
            if(isKeyPressed((byte)6, true) || isKeyPressed((byte)4, true) || isKeyPressed((byte)15, true) || isButtonTapped(1, true) || touchSelected) {
               if(cursorY == rowY[0]) {
                  language = 0;
               } else if(cursorY == rowY[1]) {
                  language = 1;
               } else if(cursorY == rowY[2]) {
                  language = 2;
               } else if(cursorY == rowY[3]) {
                  language = 3;
               } else if(cursorY == rowY[4]) {
                  language = 4;
               } else if(cursorY == rowY[5]) {
                  language = 5;
               }

               // The choice is saved before the sound menu opens, so later launches skip this
               // list.
               SaveData.save(1);
               this.showSoundMenu();
            }
            break;
         }
         case 3:
            // Two rows: row 0 turns music on, row 1 leaves it off. Either choice opens the main
            // menu.
            this.itemCount = 2;
            if(isTouched(false, false)) {
               itemTouched = false;

               for(byte row = 0; row < this.itemCount; ++row) {
                  if(isTouchedIn(44, rowY[row], 132, rowY[row] + rowSpacing, false, true)) {
                     cursorX = rowX[row];
                     cursorY = rowY[row];
                     itemTouched = true;
                     break;
                  }
               }
            } else if(itemTouched) {
               itemTouched = false;
               this.musicOn = cursorY == rowY[0];
               // showMainMenu(3) sets musicOn from the cursor row again and frees the reader and
               // menu image before it loads the main menu.
               this.showMainMenu((byte)3);
               if(this.musicOn) {
                  this.playMusic(4);
               }
            }

            // Highlights the row under a resting finger even when isTouched returned false above,
            // so the cursor follows the touch.
            for(byte row = 0; row < this.itemCount; ++row) {
               if(isTouchedIn(44, rowY[row], 132, rowY[row] + rowSpacing, false, true)) {
                  cursorX = rowX[row];
                  cursorY = rowY[row];
                  break;
               }
            }

            if(isKeyPressed((byte)12, true) || isKeyPressed((byte)0, true)) {
               cursorX = cursorX == rowX[0]?cursorX + cursorStep:cursorX - cursorStep;
               cursorY = cursorY == rowY[0]?cursorY + cursorStep:cursorY - cursorStep;
            }

            if(isKeyPressed((byte)18, true) || isKeyPressed((byte)1, true)) {
               cursorX = cursorX == rowX[1]?cursorX - cursorStep:cursorX + cursorStep;
               cursorY = cursorY == rowY[1]?cursorY - cursorStep:cursorY + cursorStep;
            }

            if(isKeyPressed((byte)6, true) || isKeyPressed((byte)4, true) || isKeyPressed((byte)15, true) || isButtonTapped(1, true)) {
               this.musicOn = cursorY == rowY[0];
               this.showMainMenu((byte)3);
               if(this.musicOn) {
                  this.playMusic(4);
               }
            }
            break;
         case 4:
            this.itemCount = 6;
            if(isTouched(false, true)) {
               itemTouched = false;

               for(byte row = 0; row < this.itemCount; ++row) {
                  // Main menu rows are drawn around x 132 and accept touches between x 88 and 176.
                  if(isTouchedIn(88, rowY[row], 176, rowY[row] + rowSpacing, false, true)) {
                     cursorX = rowX[row];
                     cursorY = rowY[row];
                     itemTouched = true;
                     break;
                  }
               }
            } else if(itemTouched) {
               itemTouched = false;
               // A finger lifted after resting on a row selects that row, in the same way as the
               // keys below.
               this.selectMainMenuItem();
            }

            if(isKeyPressed((byte)12, true) || isKeyPressed((byte)0, true)) {
               cursorX = cursorX == rowX[0]?cursorX + cursorStep * 5:cursorX - cursorStep;
               cursorY = cursorY == rowY[0]?cursorY + cursorStep * 5:cursorY - cursorStep;
            }

            if(isKeyPressed((byte)18, true) || isKeyPressed((byte)1, true)) {
               cursorX = cursorX == rowX[5]?cursorX - cursorStep * 5:cursorX + cursorStep;
               cursorY = cursorY == rowY[5]?cursorY - cursorStep * 5:cursorY + cursorStep;
            }

            if(isKeyPressed((byte)6, true) || isKeyPressed((byte)4, true) || isKeyPressed((byte)15, true) || isButtonTapped(1, true)) {
               this.selectMainMenuItem();
            }
            break;
         case 5:
            // First prologue page: back returns to the main menu, and next loads the second page.
            if(isKeyPressed((byte)5, true) || isButtonTapped(0, true)) {
               this.showMainMenu((byte)5);
            }

            if(isKeyPressed((byte)6, true) || isKeyPressed((byte)4, true) || isKeyPressed((byte)15, true) || isButtonTapped(1, true)) {
               this.enterState((byte)5, (byte)6);
            }
            break;
         case 6:
            // Second prologue page: back reloads the first page, and next shows the intro of the
            // current stage.
            if(isKeyPressed((byte)5, true) || isButtonTapped(0, true)) {
               this.enterState((byte)6, (byte)5);
            }

            if(isKeyPressed((byte)6, true) || isKeyPressed((byte)4, true) || isKeyPressed((byte)15, true) || isButtonTapped(1, true)) {
               this.enterState((byte)5, (byte)7);
            }
            break;
         case 7:
            // Stage intro: back shows the second prologue page before stage 1 and the last clear
            // screen for later stages.
            if(isKeyPressed((byte)5, true) || isButtonTapped(0, true)) {
               if(stage == 1) {
                  this.enterState((byte)7, (byte)6);
               } else {
                  this.enterState((byte)7, (byte)8);
               }
            }

            if(isKeyPressed((byte)6, true) || isKeyPressed((byte)4, true) || isKeyPressed((byte)15, true) || isButtonTapped(1, true)) {
               // Next starts play. changeScreen with load true loads the stage and sets state 12,
               // and the stage track replaces the menu music.
               this.changeScreen((byte)7, (byte)12, true);
               if(this.musicOn) {
                  stopMusic();
                  this.playMusic(12);
               }
            }
            break;
         case 8:
            // Back from the clear screen returns to the main menu, and showMainMenu(8) resets
            // stage, score and lives, so the game is abandoned.
            if(isKeyPressed((byte)5, true) || isButtonTapped(0, true)) {
               this.showMainMenu((byte)8);
            }

            if(isKeyPressed((byte)6, true) || isKeyPressed((byte)4, true) || isKeyPressed((byte)15, true) || isButtonTapped(1, true)) {
               // stage was already raised when this screen opened, so stage > 6 means the last
               // stage is done and the ending plays with the win track.
               if(stage > 6) {
                  this.enterState((byte)15, (byte)14);
                  if(this.musicOn) {
                     stopMusic();
                     this.playMusic(8);
                  }
               } else {
                  this.enterState((byte)15, (byte)7);
               }
            }
            break;
         case 9: {
            // Options rows 0 and 3 can be selected; rows 1 and 4 show their current values, and
            // row 2 stays empty as a gap.
            this.itemCount = 2;
            boolean touchSelected = false;
            if(isTouched(false, true)) {
               itemTouched = false;

               for(byte row = 0; row < this.itemCount; ++row) {
                  if((row == 0 || row == 3) && isTouchedIn(44, rowY[row], 132, rowY[row] + rowSpacing, false, true)) {
                     cursorX = rowX[row];
                     cursorY = rowY[row];
                     itemTouched = true;
                     break;
                  }

                  if(itemTouched) {
                     itemTouched = false;
                     touchSelected = true;
                  }
               }
            }

            if(isKeyPressed((byte)12, true) || isKeyPressed((byte)0, true) || isKeyPressed((byte)18, true) || isKeyPressed((byte)1, true)) {
               // Any vertical key moves the cursor three steps, between row 0 (music) and row 3
               // (language).
               cursorX = cursorX == rowX[0]?cursorX + cursorStep * 3:cursorX - cursorStep * 3;
               cursorY = cursorY == rowY[0]?cursorY + cursorStep * 3:cursorY - cursorStep * 3;
            }

            if(isKeyPressed((byte)4, true) || isKeyPressed((byte)15, true) || touchSelected) {
               if(cursorY == rowY[0]) {
                  if(this.musicOn) {
                     this.optionMenuItems[1] = this.textLines[2].toString();
                     this.musicOn = false;
                  } else {
                     this.optionMenuItems[1] = this.textLines[1].toString();
                     this.musicOn = true;
                  }

                  if(this.musicOn) {
                     this.playMusic(4);
                  } else {
                     stopMusic();
                  }
               } else {
                  // Cycles through the six names. Example: language 5 gives (5 + 1 + 6) % 6 = 0,
                  // back to the first.
                  language = (byte)((language + 1 + this.languageNames.length) % this.languageNames.length);
                  this.optionMenuItems[4] = this.languageNames[language].toString();
               }
            }

            // Back saves the settings with SaveData.save(1), rebuilds the main menu in the chosen
            // language and resets the name-entry tables to lower case.
            if(isKeyPressed((byte)5, true) || isButtonTapped(0, true)) {
               SaveData.save(1);
               this.showMainMenu((byte)9);
               setCharset(latinAlphabet);
            }
            break;
         }
         case 10:
            // Ranking screen: only back is handled, and it returns to the main menu.
            if(isKeyPressed((byte)5, true) || isButtonTapped(0, true)) {
               this.showMainMenu((byte)10);
            }
            break;
         case 11:
            if(!cheatUnlocked) {
               // Touching the screen edges in cheatEdges order, twelve touches in all, sets
               // cheatUnlocked. Each frame the left key is held also advances the index.
               if(pointerHold < 5 && (isTouchedIn(44, 0, 132, 55, true, false) && cheatEdges[cheatIndex] == 0 || isTouchedIn(44, 165, 132, 220, true, false) && cheatEdges[cheatIndex] == 1 || isTouchedIn(0, 55, 44, 165, true, false) && cheatEdges[cheatIndex] == 2 || isTouchedIn(132, 55, 176, 165, true, false) && cheatEdges[cheatIndex] == 3)) {
                  ++cheatIndex;
               }

               if(isKeyPressed((byte)2, false) && cheatEdges[cheatIndex] == 0 || isKeyPressed((byte)2, false) && cheatEdges[cheatIndex] == 1 || isKeyPressed((byte)2, false) && cheatEdges[cheatIndex] == 2 || isKeyPressed((byte)2, false) && cheatEdges[cheatIndex] == 3) {
                  ++cheatIndex;
               }

               if(cheatIndex == cheatEdges.length) {
                  cheatUnlocked = true;
               }
            }

            // Leaving the credits screen clears cheatUnlocked, so the stage selection below works
            // only while this screen is open.
            if(isKeyPressed((byte)5, true) || isButtonTapped(0, true)) {
               if(cheatUnlocked) {
                  cheatUnlocked = false;
               }

               this.showMainMenu((byte)11);
            }
            break;
         case 12: {
            // Input is read only while the ship is active and not flying in.
            if(playerShip.active && !playerShip.flyingIn) {
               // Direction and the moved flag are cleared at the start of each frame, so they
               // reflect only this frame's input.
               if(playerShip.getDirection() != 0) {
                  playerShip.setDirection(0);
               }

               if(playerShip.moved) {
                  playerShip.moved = false;
               }

               // The collected item is used by a bottom-left tap, the -6 soft key, fire or digit
               // 5. Type 0 dashes and turns all enemy shots into dying puffs, 1 starts the shield, 2
               // turns the beam on and 3 sets tripleShot. actionPending is then cleared.
               if((isZoneTapped(0) || isKeyPressed((byte)5, true) || isKeyPressed((byte)4, true) || isKeyPressed((byte)15, true)) && actionPending) {
                  switch(bonusType) {
                  case 0:
                     playerShip.startDash();
                     explodeEnemyShots();
                     break;
                  case 1:
                     playerShip.startShield();
                     break;
                  case 2:
                     if(!playerShip.beamOn) {
                        playerShip.startBeam();
                     }
                     break;
                  case 3:
                     playerShip.tripleShot = true;
                     break;
                  default:
                     break;
                  }

                  actionPending = false;
               }

               if(!dragging) {
                  if(isTouched(false, false) || isTouched(false, true)) {
                     // A new touch sets the anchor to the finger's world position: screen x ×
                     // 240/176 and y × 320/220, both × 256. Example: pointerX 88 gives (88 << 8) ×
                     // 240 / 176 = 30720, world x 120.
                     anchorX = (pointerX << 8) * 240 / 176;
                     anchorY = (pointerY << 8) * 320 / 220;
                     dragging = true;
                  }
               } else if(isTouched(false, true)) {
                  // Together the two branches give panX = dragX - anchorX clamped to ±4096, so
                  // the ship moves at most 16 world pixels per frame. Example: anchor 30720 and
                  // pointerX 100 give dragX 34909, a difference of 4189, clamped to 4096.
                  if((dragX = (pointerX << 8) * 240 / 176) < anchorX + 4096) {
                     panX = -Math.min(4096, anchorX - dragX);
                  } else if(dragX > anchorX - 4096) {
                     panX = Math.min(4096, dragX - anchorX);
                  }

                  if((dragY = (pointerY << 8) * 320 / 220) < anchorY + 4096) {
                     panY = -Math.min(4096, anchorY - dragY);
                  } else if(dragY > anchorY - 4096) {
                     panY = Math.min(4096, dragY - anchorY);
                  }

                  playerShip.moveBy(panX, panY);
               } else {
                  // Lifting the finger ends the drag, so the next touch sets a fresh anchor
                  // instead of jumping the ship to it.
                  dragging = false;
               }

               // The anchor moves by the applied amount, so a finger held still stops the ship
               // after the clamped catch-up.
               if(dragging) {
                  anchorX += panX;
                  anchorY += panY;
               }

               // Arrows or digits 6, 4, 2 and 8 move the ship. These tests do not consume the key,
               // so movement repeats every frame while a key is held.
               if(frameCount < 4 || isKeyPressed((byte)3, false) || isKeyPressed((byte)16, false)) {
                  playerShip.moveRight();
               }

               if(frameCount < 4 || isKeyPressed((byte)2, false) || isKeyPressed((byte)14, false)) {
                  playerShip.moveLeft();
               }

               if(frameCount < 4 || isKeyPressed((byte)0, false) || isKeyPressed((byte)12, false)) {
                  playerShip.moveUp();
               }

               if(frameCount < 4 || isKeyPressed((byte)1, false) || isKeyPressed((byte)18, false)) {
                  playerShip.moveDown();
               }

               if((isKeyPressed((byte)4, true) || isKeyPressed((byte)15, true)) && actionPending) {
                  switch(bonusType) {
                  case 0:
                     playerShip.startDash();
                     explodeEnemyShots();
                     break;
                  case 1:
                     playerShip.startShield();
                     break;
                  case 2:
                     if(!playerShip.beamOn) {
                        playerShip.startBeam();
                     }
                     break;
                  case 3:
                     playerShip.tripleShot = true;
                     break;
                  default:
                     break;
                  }

                  actionPending = false;
               }
            }

            // A ship flying in runs its fly-in step, and an inactive one tries to start again each
            // frame.
            if(playerShip.flyingIn) {
               playerShip.updateFlyIn();
            } else if(!playerShip.active) {
               playerShip.tryStart();
            }

            // Counts ships that are inactive or frozen during the fly-in. The wave test below runs
            // only on the ship whose count reaches enemyCount.
            byte inactiveShips = 0;

            for(byte ship = 0; ship < this.enemyCount; ++ship) {
               if(this.ships[ship].active && !playerShip.flyingIn) {
                  this.ships[ship].move();
                  PathMover mover = this.ships[ship];
                  // The ship has left the field: below world y 320, right of x 252 or left of x
                  // -12. An escaped ship also counts toward shipQuota.
                  if(mover.getPosY() > 81920 || mover.getPosX() > 64512 || mover.getPosX() < -3072) {
                     this.ships[ship].reset();
                     ++this.shipsGone;
                  }
               } else if(++inactiveShips == this.enemyCount && !bossExploding && !Mover.onScreen && this.shipsGone < shipQuota) {
                  byte pattern = (byte)randomRange(0, 7);

                  for(byte other = 0; other < this.enemyCount; ++other) {
                     this.ships[other].setPattern(pattern);
                     this.ships[other].updateLevel();
                  }
               }
            }

            // shipsGone counts ships destroyed or escaped, and reaching shipQuota brings the boss.
            // bossWaves counts these boss waves and is cleared only when a boss is destroyed.
            if(this.shipsGone >= shipQuota && !Mover.onScreen) {
               ++bossWaves;
               this.shipsGone = 0;
               this.boss.reset();
            }

            // The boss moves only while its fight runs; boss.reset() above starts the fight.
            if(Mover.onScreen) {
               this.boss.update();
            }

            // Without a boss, each active ship may fire one aimed shot per frame. Two random draws
            // must both pass, so the chance grows slowly with the stage.
            if(!Mover.onScreen) {
               switch(stage) {
               case 1:
                  for(byte ship = 0; ship < this.enemyCount; ++ship) {
                     // Stage 1 draws from 0 to 178 twice. The shot needs the first draw above 0
                     // and the second at most 1, about 178/179 × 2/179, or roughly 1.1% per ship
                     // per frame.
                     if(this.ships[ship].active && randomRange(0, 180 - stage) > 0 && randomRange(0, 180 - stage) <= 1) {
                        fireEnemyShot(0, this.ships[ship].getPosX(), this.ships[ship].getPosY(), 1023, true, 0L);
                     }
                  }
                  break;
               case 2:
                  for(byte ship = 0; ship < this.enemyCount; ++ship) {
                     // Stages 2 to 6 use 180 - 2 × stage. Stage 6 draws from 0 to 167, about
                     // 2/168, or roughly 1.2% per ship per frame.
                     if(this.ships[ship].active && randomRange(0, 180 - (stage + stage)) > 0 && randomRange(0, 180 - (stage + stage)) <= 1) {
                        fireEnemyShot(0, this.ships[ship].getPosX(), this.ships[ship].getPosY(), 1023, true, 0L);
                     }
                  }
                  break;
               case 3:
                  for(byte ship = 0; ship < this.enemyCount; ++ship) {
                     if(this.ships[ship].active && randomRange(0, 180 - (stage + stage)) > 0 && randomRange(0, 180 - (stage + stage)) <= 1) {
                        fireEnemyShot(0, this.ships[ship].getPosX(), this.ships[ship].getPosY(), 1023, true, 0L);
                     }
                  }
                  break;
               case 4:
                  for(byte ship = 0; ship < this.enemyCount; ++ship) {
                     if(this.ships[ship].active && randomRange(0, 180 - (stage + stage)) > 0 && randomRange(0, 180 - (stage + stage)) <= 1) {
                        fireEnemyShot(0, this.ships[ship].getPosX(), this.ships[ship].getPosY(), 1023, true, 0L);
                     }
                  }
                  break;
               case 5:
                  for(byte ship = 0; ship < this.enemyCount; ++ship) {
                     if(this.ships[ship].active && randomRange(0, 180 - (stage + stage)) > 0 && randomRange(0, 180 - (stage + stage)) <= 1) {
                        fireEnemyShot(0, this.ships[ship].getPosX(), this.ships[ship].getPosY(), 1023, true, 0L);
                     }
                  }
                  break;
               case 6:
                  for(byte ship = 0; ship < this.enemyCount; ++ship) {
                     if(this.ships[ship].active && randomRange(0, 180 - (stage + stage)) > 0 && randomRange(0, 180 - (stage + stage)) <= 1) {
                        fireEnemyShot(0, this.ships[ship].getPosX(), this.ships[ship].getPosY(), 1023, true, 0L);
                     }
                  }
                  break;
               default:
                  break;
               }
            } else {
               switch(stage) {
               case 1:
               case 2:
               case 3:
                  // boss.hitsLeft holds the boss's remaining hits. While it has hits left, the boss
                  // fires a ring of 12 shots, 30 degrees apart, every 30 frames.
                  if(this.boss.hitsLeft > 0 && frameCount % 30 == 0) {
                     // Boss shots are type 2 and fire at a fixed angle rather than at the player,
                     // since aimAtPlayer is false.
                     for(int angle = 0; angle < 360; angle += 30) {
                        fireEnemyShot(2, this.boss.getX(), this.boss.getY(), 1023, false, scaleAngle(angle));
                     }
                  }
                  break;
               case 4:
               case 5:
                  if(this.boss.hitsLeft > 0 && frameCount % 30 == 0) {
                     for(int angle = 0; angle < 360; angle += 30) {
                        fireEnemyShot(2, this.boss.getX(), this.boss.getY(), 1023, false, scaleAngle(angle));
                     }

                     // Stages 4 and 5 add two shots at 45 and 135 degrees, fired from lower on the
                     // boss by half its posY.
                     fireEnemyShot(2, this.boss.getX(), this.boss.getY() + (this.boss.posY >> 1), 1023, false, scaleAngle(45));
                     fireEnemyShot(2, this.boss.getX(), this.boss.getY() + (this.boss.posY >> 1), 1023, false, scaleAngle(135));
                  }
                  break;
               case 6:
                  if(this.boss.hitsLeft > 0 && frameCount % 30 == 0) {
                     for(int angle = 0; angle < 360; angle += 30) {
                        fireEnemyShot(2, this.boss.getX(), this.boss.getY() + (this.boss.posY >> 1), 1023, false, scaleAngle(angle));
                     }

                     // Stage 6 fires a second ring offset by 15 degrees, so 24 shots leave the
                     // boss 15 degrees apart every 30 frames.
                     for(int angle = 15; angle < 360; angle += 30) {
                        fireEnemyShot(2, this.boss.getX(), this.boss.getY() + (this.boss.posY >> 1), 1023, false, scaleAngle(angle));
                     }
                  }
                  break;
               default:
                  break;
               }
            }

            // Every active shot ages by one each frame. Live shots move by their velocity; dead
            // ones stay in place until their age reaches 10.
            for(int shot = 0; shot < 128; ++shot) {
               if(enemyShotActive[shot]) {
                  ++enemyShots[shot][5];
                  if(!enemyShotDead[shot]) {
                     enemyShots[shot][0] += enemyShots[shot][2];
                     enemyShots[shot][1] += enemyShots[shot][3];
                     // A live shot is freed once it leaves world y 0 to 320 or x -32 to 272; the
                     // side margins allow for shots entering at an angle.
                     if(enemyShots[shot][1] >> 8 < 0 || enemyShots[shot][1] >> 8 > 320 || enemyShots[shot][0] >> 8 < -32 || enemyShots[shot][0] >> 8 > 272) {
                        enemyShotActive[shot] = false;
                     }
                  } else if(enemyShots[shot][5] == 10) {
                     enemyShotActive[shot] = false;
                  }
               }
            }

            // Every third frame the ship fires one shot straight up at 12 pixels per frame (-12 <<
            // 8). With tripleShot set, it also fires two shots at x ±1 and y -10.
            if(!playerShip.beamOn && !playerShip.flyingIn && playerShip.active && frameCount % 3 == 0) {
               firePlayerShot(0, -12);
               if(playerShip.tripleShot) {
                  firePlayerShot(-1, -10);
                  firePlayerShot(1, -10);
               }
            }

            if(playerShip.shielded) {
               playerShip.updateShield();
            }

            if(playerShip.beamOn) {
               playerShip.checkBeamTimeout();
            }

            if(playerShip.dashing) {
               playerShip.updateDash();
            }

            // Shots move by their own velocity. The centre shot climbs 12 world pixels per frame,
            // and side shots drift one pixel sideways per frame.
            for(int bullet = 0; bullet < 50; ++bullet) {
               if(playerShotActive[bullet]) {
                  playerShots[bullet][0] += playerShots[bullet][2];
                  playerShots[bullet][1] += playerShots[bullet][3];
                  // The x limit is toScreenX(122880) = 90112, about world x 352. The y test frees
                  // a shot once it passes the top.
                  if(playerShots[bullet][0] < 0 || playerShots[bullet][0] > toScreenX(122880)) {
                     playerShotActive[bullet] = false;
                  }

                  if(playerShots[bullet][1] < 0) {
                     playerShotActive[bullet] = false;
                  }
               }
            }

            if(playerShip.active) {
               for(byte ship = 0; ship < this.enemyCount; ++ship) {
                  if(this.ships[ship].active) {
                     int playerX = playerShip.getPosX();
                     int playerY = playerShip.getPosY();
                     int left = this.ships[ship].getPosX() - (PathMover.getWidthFixed() >> 1);
                     int right = this.ships[ship].getPosX() + (PathMover.getWidthFixed() >> 1);
                     int top = this.ships[ship].getPosY() - (PathMover.getHeightFixed() >> 1);
                     int bottom = this.ships[ship].getPosY() + (PathMover.getHeightFixed() >> 1);
                     // The contact box is PathMover's image size centred on the ship, with exclusive
                     // bounds. Contact always destroys the ship. Unless shielded is set, it also adds
                     // one to damage, and the fourth point costs a life.
                     if(playerX > left && playerX < right && playerY > top && playerY < bottom) {
                        this.explodeShip(ship);
                        if(!playerShip.shielded) {
                           if(++playerShip.damage == 4) {
                              loseLife();
                           } else {
                              playerShip.impactShown = true;
                           }
                        }
                     }
                  }
               }

               int playerX = playerShip.getPosX();
               int playerY = playerShip.getPosY();

               for(int shot = 0; shot < 128; ++shot) {
                  // A shot hits when it lies within ±4096 (16 world pixels) of the ship's position
                  // on both axes. The shot is freed after one hit. While shielded is set, it only
                  // makes sparks.
                  if(enemyShotActive[shot] && !enemyShotDead[shot] && !playerShip.flyingIn && playerShip.active && enemyShots[shot][0] - playerX < 4096 && enemyShots[shot][0] - playerX > -4096 && enemyShots[shot][1] - playerY < 4096 && enemyShots[shot][1] - playerY > -4096) {
                     if(!playerShip.shielded) {
                        if(++playerShip.damage == 4) {
                           loseLife();
                        } else {
                           playerShip.impactShown = true;
                           playerShip.impactFrame = frameCount;

                           // Burst row 0: eight kind-0 explosions within about ±1000 of the ship,
                           // with speeds from -1 to 2 and delays one frame apart.
                           for(int i = 0; i < burstConfigs[0][3]; ++i) {
                              spawnExplosion(playerX + (burstConfigs[0][0] - randomInt(burstConfigs[0][0] << 1)), playerY + (burstConfigs[0][0] - randomInt(burstConfigs[0][0] << 1)), burstConfigs[0][1] - randomInt(burstConfigs[0][1] << 1), burstConfigs[0][1] - randomInt(burstConfigs[0][1] << 1), i * burstConfigs[0][4], 0);
                           }
                        }
                     } else {
                        for(int i = 0; i < burstConfigs[0][3]; ++i) {
                           spawnExplosion(playerX + (burstConfigs[0][0] - randomInt(burstConfigs[0][0] << 1)), playerY + (burstConfigs[0][0] - randomInt(burstConfigs[0][0] << 1)), burstConfigs[0][1] - randomInt(burstConfigs[0][1] << 1), burstConfigs[0][1] - randomInt(burstConfigs[0][1] << 1), i * burstConfigs[0][4], 0);
                        }
                     }

                     enemyShotActive[shot] = false;
                  }
               }

               // Touching the boss costs a life only when the ship's box, a quarter of its size on
               // each side, lies fully inside a box from the boss position to half the boss
               // image's width and height.
               if(!playerShip.shielded && Mover.onScreen) {
                  int left = playerShip.getPosX() - (PlayerSprite.getWidthFixed() >> 2);
                  int right = playerShip.getPosX() + (PlayerSprite.getWidthFixed() >> 2);
                  int top = playerShip.getPosY() - (PlayerSprite.getHeightFixed() >> 2);
                  int bottom = playerShip.getPosY() + (PlayerSprite.getHeightFixed() >> 2);
                  int bossLeft = this.boss.posX;
                  int bossRight = this.boss.posX + (Mover.getImageWidthFixed() >> 1);
                  int bossTop = this.boss.posY;
                  int bossBottom = this.boss.posY + (Mover.getImageHeightFixed() >> 1);
                  if(left > bossLeft && right < bossRight && top > bossTop && bottom < bossBottom) {
                     loseLife();
                  }
               }
            }

            // Each active shot is tested against a ±3072 box (12 world pixels) around each active
            // ship. A hit costs the ship one level and frees the shot.
            for(byte ship = 0; ship < this.enemyCount; ++ship) {
               for(byte bullet = 0; bullet < 50; ++bullet) {
                  if(playerShotActive[bullet] && playerShip.shooting && this.ships[ship].active) {
                     int left = this.ships[ship].getPosX() - 3072;
                     int right = this.ships[ship].getPosX() + 3072;
                     int top = this.ships[ship].getPosY() - 3072;
                     int bottom = this.ships[ship].getPosY() + 3072;
                     int bulletX = playerShots[bullet][0];
                     int bulletY = playerShots[bullet][1];
                     if(bulletX > left && bulletX < right && bulletY > top && bulletY < bottom) {
                        this.hitShip(ship);
                        playerShotActive[bullet] = false;
                        randomRange(-1280, 1280);
                        randomInt(2560);

                        for(int i = 0; i < 3; ++i) {
                           randomInt(1024);
                           randomInt(512);
                           randomRange(512, 1024);
                        }
                     }
                  }
               }

               // Early in a dash, while timer is under 400, every active ship loses one level each
               // frame.
               if(playerShip.dashing && playerShip.timer < 400L && this.ships[ship].active) {
                  this.hitShip(ship);
               }

               // With beamOn set, a ship within 12 world pixels horizontally whose box bottom
               // lies above the player is hit every frame and sprays white particles. hitX and
               // hitY record it. altColor ends up reflecting the last active ship checked.
               if(playerShip.beamOn && this.ships[ship].active) {
                  int left = this.ships[ship].getPosX() - 3072;
                  int right = this.ships[ship].getPosX() + 3072;
                  int bottom = this.ships[ship].getPosY() + 3072;
                  int playerX = playerShip.getPosX();
                  int playerY = playerShip.getPosY();
                  if(playerX > left && playerX < right) {
                     if(playerY > bottom) {
                        playerShip.altColor = true;
                        this.hitShip(ship);
                        playerShip.hitX = this.ships[ship].getPosX();
                        playerShip.hitY = this.ships[ship].getPosY();
                        int offsetX = randomRange(-1280, 1280);
                        int offsetY = randomInt(2560);

                        for(int i = 0; i < 5; ++i) {
                           int velX = -512 + randomInt(1024);
                           int velY = 256 + randomInt(512);
                           int size = randomRange(512, 1024);
                           spawnParticle(this.ships[ship].getPosX() + offsetX, this.ships[ship].getPosY() + offsetY, velX, velY, 0, 0, size, size, (byte)10, 16777215, (byte)0);
                        }
                     } else {
                        playerShip.altColor = false;
                     }
                  } else {
                     playerShip.altColor = false;
                  }
               }
            }

            // updateBoss tests player shots, the dash and the beam against the boss only while the
            // fight runs.
            if(Mover.onScreen) {
               this.updateBoss();
            }

            // Moves drifting items, checks pickups, ages them and lets collected ones rise off the
            // top.
            updateBonuses();

            // An explosion first waits out its delay in frames. It then moves by its velocity and
            // steps one strip frame each 100 ms, and it ends after frame 5, so about half a second
            // shows.
            for(int i = 0; i < 32; ++i) {
               if(explosionActive[i]) {
                  if(explosionData[i][6] > 0) {
                     --explosionData[i][6];
                  } else {
                     explosionData[i][0] += explosionData[i][2];
                     explosionData[i][1] += explosionData[i][3];
                     if(System.currentTimeMillis() - explosionTimes[i] > 100L) {
                        ++explosionData[i][4];
                        explosionTimes[i] = System.currentTimeMillis();
                        if(explosionData[i][4] >= 6) {
                           explosionActive[i] = false;
                        }
                     }
                  }
               }
            }

            // After the 2-second boss blast, items still on the field vanish, and showLevelClear
            // raises stage, unloads the stage and opens the clear screen with the win track.
            if(bossExploding && System.currentTimeMillis() - bossDeathTime > 2000L) {
               bossExploding = false;
               bossDeathTime = 0L;

               for(int i = 0; i < bonusActive.length; ++i) {
                  bonusActive[i] = false;
               }

               this.showLevelClear((byte)12);
               if(this.musicOn) {
                  stopMusic();
                  this.playMusic(8);
               }
            }

            // Play ends one second after the last life is lost. enterState(12, 13) unloads the
            // stage and opens the game-over text; score survives, since only a next state of 4
            // resets it, so name entry can record it.
            if(lives <= 0 && System.currentTimeMillis() - lifeLostTime > 1000L) {
               Mover.onScreen = false;
               lifeLostTime = 0L;
               this.enterState((byte)12, (byte)13);
               if(this.musicOn) {
                  stopMusic();
                  this.playMusic(13);
               }
            }

            // The -7 soft key or a tap in the bottom-right corner opens the pause menu; hideNotify
            // also opens it when the canvas is hidden.
            if(isKeyPressed((byte)6, true) || isZoneTapped(1)) {
               this.showPauseMenu();
            }
            break;
         }
         case 13:
         case 14:
            // Game over and ending: the -7 soft key or the bottom-right button moves on to name
            // entry and restarts the menu track.
            if(isTouched(true, false) && (isKeyPressed((byte)6, true) || isKeyPressed((byte)4, true) || isKeyPressed((byte)15, true) || isButtonTapped(1, true))) {
               this.enterNameEntry();
               if(this.musicOn) {
                  stopMusic();
                  this.playMusic(4);
               }
            }

            if(isKeyPressed((byte)6, true) || isButtonTapped(1, true)) {
               this.enterNameEntry();
               if(this.musicOn) {
                  stopMusic();
                  this.playMusic(4);
               }
            }
            break;
         case 15:
            // Name entry always uses the upper-case tables, whatever the options chose.
            setCharset(false);
            // Left and right move the edit position within the six characters, and the position
            // stops at either end.
            if(isKeyPressed((byte)2, true) && nameCursor > 0) {
               --nameCursor;
            }

            if(isKeyPressed((byte)3, true) && nameCursor < 5) {
               ++nameCursor;
            }

            // The -6 soft key deletes the character at the cursor and shifts the rest left,
            // padding with a space. Example: "PLAYER" with cursor 1 becomes "PAYER ".
            if(isKeyPressed((byte)5, true)) {
               playerName.setCharAt(nameCursor, ' ');

               for(byte pos = nameCursor; pos < playerName.length() - 1; ++pos) {
                  playerName.setCharAt(pos, playerName.charAt(pos + 1));
                  playerName.setCharAt(pos + 1, ' ');
               }
            }

            // The -7 soft key or the bottom-right button saves the name and score and returns to
            // the main menu, which resets the game.
            if(isKeyPressed((byte)6, true) || isButtonTapped(1, true)) {
               this.saveScore();
               this.showMainMenu((byte)15);
            }

            if(isTouched(true, false) && (isKeyPressed((byte)6, true) || isKeyPressed((byte)4, true) || isButtonTapped(1, true))) {
               this.saveScore();
               this.showMainMenu((byte)15);
            }

            // Each digit key writes the next character of its table at the cursor without moving
            // the cursor, so repeated presses cycle through the table. The shared index wraps to 0
            // first if the new table is shorter.
            if(isKeyPressed((byte)11, true)) {
               if(nameCharIndex >= key1Chars.length) {
                  nameCharIndex = 0;
               }

               this.setNameChar(key1Chars[nameCharIndex], key1Chars.length);
            } else if(isKeyPressed((byte)12, true)) {
               if(nameCharIndex >= key2Chars.length) {
                  nameCharIndex = 0;
               }

               this.setNameChar(key2Chars[nameCharIndex], key2Chars.length);
            } else if(isKeyPressed((byte)13, true)) {
               if(nameCharIndex >= key3Chars.length) {
                  nameCharIndex = 0;
               }

               this.setNameChar(key3Chars[nameCharIndex], key3Chars.length);
            } else if(isKeyPressed((byte)14, true)) {
               if(nameCharIndex >= key4Chars.length) {
                  nameCharIndex = 0;
               }

               this.setNameChar(key4Chars[nameCharIndex], key4Chars.length);
            } else if(isKeyPressed((byte)15, true)) {
               if(nameCharIndex >= key5Chars.length) {
                  nameCharIndex = 0;
               }

               this.setNameChar(key5Chars[nameCharIndex], key5Chars.length);
            } else if(isKeyPressed((byte)16, true)) {
               if(nameCharIndex >= key6Chars.length) {
                  nameCharIndex = 0;
               }

               this.setNameChar(key6Chars[nameCharIndex], key6Chars.length);
            } else if(isKeyPressed((byte)17, true)) {
               if(nameCharIndex >= key7Chars.length) {
                  nameCharIndex = 0;
               }

               this.setNameChar(key7Chars[nameCharIndex], key7Chars.length);
            } else if(isKeyPressed((byte)18, true)) {
               if(nameCharIndex >= key8Chars.length) {
                  nameCharIndex = 0;
               }

               this.setNameChar(key8Chars[nameCharIndex], key8Chars.length);
            } else if(isKeyPressed((byte)19, true)) {
               if(nameCharIndex >= key9Chars.length) {
                  nameCharIndex = 0;
               }

               this.setNameChar(key9Chars[nameCharIndex], key9Chars.length);
            } else if(isKeyPressed((byte)10, true)) {
               this.setNameChar(defaultChar, 0);
            }
            break;
         case 16: {
            // Five rows: resume, sound, music, main menu, exit.
            this.itemCount = 5;
            state = 16;
            boolean touchSelected = false;
            if(isTouched(false, true)) {
               itemTouched = false;

               for(byte row = 0; row < this.itemCount; ++row) {
                  if(isTouchedIn(44, rowY[row], 132, rowY[row] + rowSpacing, false, true)) {
                     cursorY = rowY[row];
                     itemTouched = true;
                     break;
                  }
               }
            } else if(itemTouched) {
               itemTouched = false;
               touchSelected = true;
            }

            if(isKeyPressed((byte)12, true) || isKeyPressed((byte)0, true)) {
               // Up on the first row jumps four steps to the last row, and down on the last row
               // jumps back to the first.
               cursorY = cursorY == rowY[0]?cursorY + (cursorStep << 2):cursorY - cursorStep;
            }

            if(isKeyPressed((byte)18, true) || isKeyPressed((byte)1, true)) {
               cursorY = cursorY == rowY[4]?cursorY - 4 * cursorStep:cursorY + cursorStep;
            }

            // Only one branch matches, since cursorY equals a single row's y. Resuming sets state
            // 12 and leaves the stage loaded as it was.
            if(isKeyPressed((byte)6, true) || isKeyPressed((byte)4, true) || isKeyPressed((byte)15, true) || isButtonTapped(1, true) || touchSelected) {
               if(cursorY == rowY[0]) {
                  state = 12;
               }

               if(cursorY == rowY[1]) {
                  soundOn = !soundOn;
               }

               if(cursorY == rowY[2]) {
                  this.musicOn = !this.musicOn;
                  if(this.musicOn) {
                     // state is still 16 here, so turning music on from the pause menu always
                     // starts the stage track.
                     if(state != 12 && state != 16) {
                        this.playMusic(4);
                     } else {
                        this.playMusic(12);
                     }
                  } else {
                     stopMusic();
                  }
               }

               if(cursorY == rowY[3]) {
                  state = 4;
                  if(this.musicOn) {
                     stopMusic();
                     this.playMusic(4);
                  }

                  // midlet.start() runs on the way back to the main menu. textLines 0 to 6, filled
                  // from the pause file, are then released, and showMainMenu(12) tears down the
                  // stage.
                  midlet.start();
                  this.textReader = null;

                  for(byte line = 0; line < this.itemCount + 2; ++line) {
                     this.textLines[line] = null;
                  }

                  this.showMainMenu((byte)12);
               }

               // Exit stops music and leaves through exitGame, which destroys the application.
               if(cursorY == rowY[4]) {
                  if(this.musicOn) {
                     stopMusic();
                  }

                  this.exitGame();
               }
            }
            break;
         }
         case 17:
            // The -7 soft key or the bottom-right button turns the page. A press on the last page
            // (index 1) returns to the main menu.
            if(isKeyPressed((byte)6, true) || isButtonTapped(1, true)) {
               if(helpIndex++ == helpPages.length - 1) {
                  this.showMainMenu((byte)17);
               }
            }
            break;
         default:
            break;
         }

         if(cheatUnlocked && state != 12) {
            // While unlocked and outside play, digit 0 or an unused tap in the screen centre
            // raises stage, wrapping after 6 back to 1. Leaving the credits screen does not reset
            // stage, so the next game from the main menu starts at the chosen stage.
            if(isKeyPressed((byte)10, true) || pointerHold < 5 && isTouchedIn(66, 83, 110, 132, true, false)) {
               ++stage;
            }

            if(stage > 6) {
               stage = 1;
            }
         }

         this.repaint();
         frameStartTime = System.currentTimeMillis();
         // Frame periods since lastFrameTime, capped at 5. Example: 70 ms gives 70 / 33 = 2, and
         // lastFrameTime then moves on 66 ms, carrying 4 ms into the next frame.
         tickMultiplier = (int)((frameStartTime - lastFrameTime) / frameDelay);
         if(tickMultiplier > 5) {
            tickMultiplier = 5;
         }

         if(tickMultiplier == 0) {
            // A pass shorter than one period spins with Thread.yield until 33 ms have passed and
            // then counts as one tick. This keeps the loop near 30 passes a second.
            for(tickMultiplier = 1; System.currentTimeMillis() - lastFrameTime < frameDelay; Thread.yield()) {
               ;
            }
         }

         try {
            Thread.sleep(5L);
         } catch (InterruptedException e) {
         }

         lastFrameTime += tickMultiplier * frameDelay;
      }

   }

   /**
    * Plays one MIDI resource through a new Player. Track codes match the states they serve: 12 the
    * current stage's music, 4 the main menu, 8 the win tune and 13 the lose tune.
    */
   private void playMusic(int track) {
      if(track == 12) {
         if(stage == 1) {
            musicStream = this.getClass().getResourceAsStream("nabuna_stage1_bgmusic.mid");
         } else if(stage == 2) {
            musicStream = this.getClass().getResourceAsStream("nabuna_stage2_bgmusic.mid");
         } else if(stage == 3) {
            musicStream = this.getClass().getResourceAsStream("nabuna_stage3_bgmusic.mid");
         } else if(stage == 4) {
            musicStream = this.getClass().getResourceAsStream("nabuna_stage4_bgmusic.mid");
         } else if(stage == 5) {
            musicStream = this.getClass().getResourceAsStream("nabuna_stage5_bgmusic.mid");
         } else if(stage == 6) {
            musicStream = this.getClass().getResourceAsStream("nabuna_stage6_bgmusic.mid");
         }
      } else if(track == 4) {
         musicStream = this.getClass().getResourceAsStream("nabuna_mainmenu_bgmusic.mid");
      } else if(track == 8) {
         musicStream = this.getClass().getResourceAsStream("navesespaciales_sfx_win.mid");
      } else if(track == 13) {
         musicStream = this.getClass().getResourceAsStream("navesespaciales_sfx_lose.mid");
      }

      try {
         player = Manager.createPlayer(musicStream, "audio/midi");
         player.realize();
         player.prefetch();
         player.getControl("VolumeControl");
         // Stage and menu music loop until stopMusic closes the player; the win and lose tunes
         // play once.
         if(track == 12 || track == 4) {
            player.setLoopCount(-1);
         } else {
            player.setLoopCount(1);
         }

         player.start();
      } catch (IOException e) {
         System.err.print("Falha ao tentar localizar arquivo de midia!");
      } catch (MediaException e) {
         System.err.print("Erro ao reproduzir midia!");
      }

   }

   /**
    * Releases the player made by the last playMusic call; most track changes call this first.
    */
   public static void stopMusic() {
      if(player != null) {
         player.close();
      }

   }

   public final void paint(Graphics graphics) {
      graphics.setColor(0);
      // Every paint starts from a black 176×220 fill, and all layout below uses these fixed
      // dimensions.
      graphics.fillRect(0, 0, 176, 220);
      switch(state) {
      case 1:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 220);
         // The logo is drawn centred on (88, 110) once loaded.
         if(logoImage != null) {
            graphics.drawImage(logoImage, 88 - (logoImage.getWidth() >> 1), 110 - (logoImage.getHeight() >> 1), 0);
            return;
         }
         break;
      case 2:
         graphics.drawImage(nextImage, 176 - backImage.getWidth(), 220 - backImage.getHeight(), 0);
         this.drawCursor(graphics);

         // Language names are drawn centred at x 88 on the rows set when the list opened.
         for(int i = 0; i < this.languageNames.length; ++i) {
            BitmapFont.drawText(graphics, 2, this.languageNames[i].toString(), 88, rowY[i], 0, 1, -1);
         }
         return;
      case 3:
         graphics.drawImage(nextImage, 176 - backImage.getWidth(), 220 - backImage.getHeight(), 0);
         this.drawCursor(graphics);

         for(int i = 0; i < this.soundMenuItems.length; ++i) {
            BitmapFont.drawText(graphics, 2, this.soundMenuItems[i].toString(), 88, rowY[i], 0, 1, -1);
         }
         return;
      case 4:
         graphics.drawImage(menuImage, 0, 0, 0);
         this.drawCursor(graphics);

         for(int i = 0; i < this.mainMenuItems.length; ++i) {
            BitmapFont.drawText(graphics, 2, this.mainMenuItems[i].toString(), 132, rowY[i], 0, 1, -1);
         }
         return;
      case 5:
      case 6:
      case 7:
      case 8:
      case 13:
      case 14:
         // Text screens show back and next soft-key images and draw each line with a leading space
         // at the rows enterState laid out.
         graphics.drawImage(backImage, 0, 220 - backImage.getHeight(), 0);
         graphics.drawImage(nextImage, 176 - nextImage.getWidth(), 220 - nextImage.getHeight(), 0);
         this.index = 0;

         while(this.index < this.itemCount) {
            switch(state) {
            case 5:
               if(this.prologue1Lines[0] != null) {
                  BitmapFont.drawText(graphics, 2, (new StringBuffer()).append(" ").append(this.prologue1Lines[this.index]).toString(), 88, rowY[this.index], 0, 1, -1);
               }
               break;
            case 6:
               if(this.prologue2Lines[0] != null) {
                  BitmapFont.drawText(graphics, 2, (new StringBuffer()).append(" ").append(this.prologue2Lines[this.index]).toString(), 88, rowY[this.index], 0, 1, -1);
               }
               break;
            case 7:
               if(this.stageIntroLines[0] != null) {
                  BitmapFont.drawText(graphics, 2, (new StringBuffer()).append(" ").append(this.stageIntroLines[this.index]).toString(), 88, rowY[this.index], 0, 1, -1);
               }
               break;
            case 8:
               if(this.stageClearLines[0] != null) {
                  BitmapFont.drawText(graphics, 2, (new StringBuffer()).append(" ").append(this.stageClearLines[this.index]).toString(), 88, rowY[this.index], 0, 1, -1);
               }
               break;
            case 13:
               if(this.gameOverLines[0] != null) {
                  BitmapFont.drawText(graphics, 2, (new StringBuffer()).append(" ").append(this.gameOverLines[this.index]).toString(), 88, rowY[this.index], 0, 1, -1);
               }
               break;
            case 14:
               if(this.endingLines[0] != null) {
                  BitmapFont.drawText(graphics, 2, (new StringBuffer()).append(" ").append(this.endingLines[this.index]).toString(), 88, rowY[this.index], 0, 1, -1);
               }
               break;
            default:
               break;
            }

            ++this.index;
         }
         break;
      case 9:
         graphics.drawImage(menuImage, 0, 0, 0);
         graphics.drawImage(backImage, 0, 220 - backImage.getHeight(), 0);
         this.index = 0;

         while(this.index < this.itemCount) {
            switch(this.index) {
            case 0:
            case 1:
            case 3:
            case 4:
               this.drawCursor(graphics);

               // Options draws every option slot; the empty strings in rows 2 and 5 leave gaps.
               for(int i = 0; i < this.optionMenuItems.length; ++i) {
                  BitmapFont.drawText(graphics, 2, this.optionMenuItems[i].toString(), 88, rowY[i], 0, 1, -1);
               }
               break;
            default:
               break;
            }

            ++this.index;
         }
         break;
      case 10:
         graphics.drawImage(backImage, 0, 220 - backImage.getHeight(), 0);
         // The title from rankingLines[4] goes above the four ranked lines, which use the row
         // positions left by the main menu; empty lines are skipped.
         BitmapFont.drawText(graphics, 2, this.rankingLines[4].toString(), 88, 110 - rowY[0], 0, 1, -1);
         this.index = 0;

         while(this.index <= 3) {
            if(!this.rankingLines[this.index].equals("")) {
               BitmapFont.drawText(graphics, 2, this.rankingLines[this.index], 88, rowY[this.index], 0, 1, -1);
            }

            ++this.index;
         }
         break;
      case 11:
         graphics.setColor(16777215);
         // Credits: menuImage holds the logo here, because selectMainMenuItem loaded it, and the
         // version and credit text is drawn below it.
         graphics.drawImage(menuImage, 88 - (menuImage.getWidth() >> 1), 55 - (menuImage.getHeight() >> 1), 0);
         graphics.drawImage(backImage, 0, 220 - backImage.getHeight(), 0);
         BitmapFont.drawText(graphics, 2, "NABUNA", 88, 128, 0, 1, -1);
         BitmapFont.drawText(graphics, 2, "VERSION 1.0.0", 88, 143, 0, 1, -1);
         BitmapFont.drawText(graphics, 2, "Copyright 2012", 88, 188, 0, 1, -1);
         BitmapFont.drawText(graphics, 2, "All rights reserved", 88, 173, 0, 1, -1);
         BitmapFont.drawText(graphics, 2, "Bluefin Studios", 88, 158, 0, 1, -1);
         graphics.setClip(0, 0, 176, 220);
         if(cheatUnlocked) {
            BitmapFont.drawText(graphics, 2, "CHEAT OK!", 1, 1, 1, 20, -1);
            return;
         }
         break;
      case 12: {
         // Background tiles repeat vertically, offset by the scroll modulo the tile height.
         // Example: tile height 100 and scroll 250 draw tiles at y -50, 50 and 150.
         ++backgroundScroll;
         int tileHeight = backgroundImage.getHeight();

         for(int y = -tileHeight; y < 220; y += tileHeight) {
            graphics.drawImage(backgroundImage, 0, y + backgroundScroll % tileHeight, 0);
         }

         if(playerShip.beamOn) {
            graphics.drawImage(bombImage, 0, 0, 0);
         }

         if(playerShip.beamOn) {
            graphics.drawImage(bombImage, 0, 0, 0);
         }

         this.index = 0;

         // Each active ship is drawn at the screen position its mover computed.
         while(this.index < this.enemyCount) {
            if(this.ships[this.index].active) {
               // hitFlash marks a ship hit since the last paint. It is drawn once as a white
               // silhouette, and the flag is then cleared.
               if(this.ships[this.index].hitFlash) {
                  drawImageAlpha(graphics, shipImage, this.ships[this.index].screenX, this.ships[this.index].screenY, -1);
                  this.ships[this.index].hitFlash = false;
               } else {
                  graphics.drawImage(shipImage, this.ships[this.index].screenX, this.ships[this.index].screenY, 0);
               }
            }

            ++this.index;
         }

         if(Mover.onScreen) {
            graphics.setColor(16777215);
            graphics.drawRect(44, 13, 88, 5);
            // The health bar is 86 pixels scaled by the hits left over the stage maximum
            // Mover.stageHits[stage - 1]; with half the hits left it is 43 pixels wide. stage must be
            // 1 to 6.
            graphics.fillRect(45, 15, 86 * this.boss.hitsLeft / Mover.stageHits[stage - 1], 2);
            // hitFlash works as for a ship: one white frame after a hit.
            if(this.boss.hitFlash) {
               drawImageAlpha(graphics, bossImage, this.boss.screenX, this.boss.screenY, -1);
               this.boss.hitFlash = false;
            } else {
               graphics.drawImage(bossImage, this.boss.screenX, this.boss.screenY, 0);
            }

            // After its last hit before the final wave, the boss is marked released and shows an
            // explosion at a random spot on its image every 6 frames.
            if(this.boss.released && frameCount % 6 == 0) {
               if(stage == 1 || stage == 4) {
                  int offsetX = randomRange(-(bossImage.getWidth() >> 2) << 8, bossImage.getWidth() >> 2 << 8);
                  int offsetY = randomInt(bossImage.getHeight() >> 1 << 8);
                  spawnExplosion(this.boss.posX + offsetX, this.boss.posY + offsetY, 0, 0, 0, 0);
               } else if(stage == 3 || stage == 5 || stage == 6) {
                  int offsetX = randomRange(-(bossImage.getWidth() >> 2) << 8, bossImage.getWidth() >> 2 << 8);
                  int offsetY = randomInt(bossImage.getHeight() >> 1 << 8);
                  spawnExplosion(this.boss.posX + offsetX, this.boss.posY + offsetY, 0, 0, 0, 0);
               } else if(stage == 2) {
                  int offsetX = randomRange(-(bossImage.getWidth() >> 2) << 8, bossImage.getWidth() >> 2 << 8);
                  int offsetY = randomRange(0, bossImage.getWidth() >> 1 << 8);
                  spawnExplosion(this.boss.posX + offsetX, this.boss.posY + offsetY, 0, 0, 0, 0);
               }
            }
         }

         // Explosions are drawn through a clip one frame wide, with the strip shifted left by
         // frame × size.
         for(int i = 0; i < 32; ++i) {
            if(explosionActive[i]) {
               int x = toScreenX(explosionData[i][0] >> 8);
               int y = toScreenY(explosionData[i][1] >> 8);
               // Delayed explosions stay hidden until their countdown ends.
               if(explosionData[i][6] <= 0) {
                  int size = explosionImages[explosionData[i][7]].getHeight();
                  // Example: a 16-pixel strip at frame 3 is drawn 48 pixels left, so only the
                  // fourth cell shows through the clip.
                  int frameOffset = size * explosionData[i][4];
                  graphics.setClip(x - (size >> 1), y - (size >> 1), size, size);
                  graphics.drawImage(explosionImages[explosionData[i][7]], x - (size >> 1) - frameOffset, y - (size >> 1), 0);
                  graphics.setClip(0, 0, 176, 220);
               }
            }
         }

         for(int i = 0; i < 50; ++i) {
            if(playerShotActive[i]) {
               // Player shots are centred on their world position converted to screen pixels.
               graphics.drawImage(playerShotImage, toScreenX(playerShots[i][0] >> 8) - (playerShotImage.getWidth() >> 1), toScreenY(playerShots[i][1] >> 8) - (playerShotImage.getHeight() >> 1), 0);
            }
         }

         int pos = 0;

         // Walks the live part of particleOrder. A dead particle swaps with the last live entry
         // and the count drops without advancing pos, so the swapped-in particle is drawn at the
         // same position in this pass.
         while(pos < particleCount) {
            char slot = particleOrder[pos];
            int x = toScreenX(particleX[slot] >> 8);
            int y = toScreenY(particleY[slot] >> 8);
            if(particleType[slot] == 0) {
               // Sizes convert from world × 256 to screen pixels. Example: a width of 768 gives
               // 768 × 176 / 240 = 563, and 563 >> 8 = 2 pixels.
               int width = particleWidth[slot] * 176 / 240 >> 8;
               int height = particleHeight[slot] * 176 / 320 >> 8;
               graphics.setColor(particleColors[slot][0]);
               graphics.fillRect(x, y, width, height);
               // A particle dies when it has no velocity or once its age passes its life; it moves
               // and accelerates only after it has been drawn.
               if(particleVelX[slot] == 0 && particleVelY[slot] == 0 || particleAge[slot]++ > particleLife[slot]) {
                  char swap = particleOrder[pos];
                  particleOrder[pos] = particleOrder[particleCount - 1];
                  particleOrder[particleCount - 1] = swap;
                  --particleCount;
                  continue;
               }

               particleX[slot] += particleVelX[slot];
               particleY[slot] += particleVelY[slot];
               particleVelX[slot] += particleAccX[slot];
               particleVelY[slot] += particleAccY[slot];
            } else if(particleType[slot] == 1) {
               int endX = (particleX[slot] + particleVelX[slot]) * 176 / 240 >> 8;
               int endY = (particleY[slot] + particleVelY[slot]) * 176 / 320 >> 8;
               graphics.setColor(particleColors[slot][0]);
               graphics.drawLine(x, y, endX, endY);
               if(particleVelX[slot] == 0 && particleVelY[slot] == 0 || particleAge[slot]++ > particleLife[slot]) {
                  char swap = particleOrder[pos];
                  particleOrder[pos] = particleOrder[particleCount - 1];
                  particleOrder[particleCount - 1] = swap;
                  --particleCount;
                  continue;
               }

               particleX[slot] += particleVelX[slot];
               particleY[slot] += particleVelY[slot];
               particleVelX[slot] += particleAccX[slot];
               particleVelY[slot] += particleAccY[slot];
            }

            ++pos;
         }

         for(int i = 0; i < 128; ++i) {
            if(enemyShotActive[i]) {
               // Shots are centred using the image width for both axes.
               int width = shotImages[enemyShots[i][4]].getWidth();
               int x = toScreenX(enemyShots[i][0] >> 8) - (width >> 1);
               int y = toScreenY(enemyShots[i][1] >> 8) - (width >> 1);
               int frame = 0;
               // Ship shots (types 0 and 1) alternate with the next image in two-frame halves;
               // boss shots keep one image.
               if(frameCount % 4 < 2 && enemyShots[i][4] < 2) {
                  frame = 1;
               }

               if(!enemyShotDead[i]) {
                  graphics.drawImage(shotImages[enemyShots[i][4] + frame], x, y, 0);
               } else {
                  // Dead shots pop: the inner disc shrinks as 10 - age and the outer ring grows as
                  // 5 + age. Example: age 4 draws a 6-pixel disc and a 9-pixel ring.
                  int inner = 10 - enemyShots[i][5];
                  graphics.setColor(16317030);
                  graphics.fillRoundRect(x - (inner >> 1), y - (inner >> 1), inner, inner, inner, inner);
                  graphics.setColor(14891778);
                  graphics.drawRoundRect(x - (inner >> 1), y - (inner >> 1), inner, inner, inner, inner);
                  int outer = 5 + enemyShots[i][5];
                  graphics.drawRoundRect(x - (outer >> 1), y - (outer >> 1), outer, outer, outer, outer);
               }
            }
         }

         // Engine flames show under the ship only on frames in which it moved.
         if(playerShip.moved) {
            graphics.drawImage(propulsorImage, playerShip.getScreenX() + (PlayerSprite.getFrameHeight() >> 1), playerShip.getScreenY() + airshipImage.getHeight(), 0);
            graphics.drawImage(propulsorImage, playerShip.getScreenX() + (PlayerSprite.getFrameHeight() >> 2), playerShip.getScreenY() + airshipImage.getHeight(), 0);
         }

         // Status icons sit along the top corners and the bottom right of the screen.
         graphics.drawImage(statusSpeedImage, 22 - (statusSpeedImage.getWidth() >> 1), 0, 0);
         graphics.drawImage(statusDamageImage, 154 - (statusDamageImage.getWidth() >> 1), 13 - (statusDamageImage.getHeight() >> 1), 0);
         graphics.drawImage(statusIdImage, 165 - statusIdImage.getHeight(), 220 - statusIdImage.getHeight(), 0);
         graphics.drawImage(exteriorLifeBar, 55, 215, 0);
         // The clip starts 20 pixels further right for each point of damage (x 96 at damage
         // 2). Only the part of the inner bar right of that point shows.
         graphics.setClip(56 + 20 * playerShip.damage, 217, 64, 3);
         graphics.drawImage(interiorLifeBar, 56, 217, 0);
         graphics.setClip(0, 0, 176, 220);
         // Item cells are squares as wide as the strip is tall. Only drifting items are drawn; a
         // collected item shows as the large icon instead.
         int itemSize = smallItemsImage.getHeight();

         for(int i = 0; i < bonusCount; ++i) {
            if(bonusActive[i]) {
               int x = toScreenX(bonusItems[i][0] >> 8);
               int y = toScreenY(bonusItems[i][1] >> 8);
               // The cell for item type t is exposed by shifting the strip t cell widths to the
               // left.
               if(bonusItems[i][5] == 0) {
                  graphics.setClip(x, y + itemSize, itemSize, itemSize);
                  graphics.drawImage(smallItemsImage, x - itemSize * bonusItems[i][4], y + itemSize, 0);
                  graphics.setClip(0, 0, 176, 220);
               }
            }
         }

         if(actionPending) {
            // The held item's large icon is drawn inside a 30×60 clip at the bottom left, one
            // 30-pixel cell per type.
            graphics.setClip(2, 220 - (largeItemsImage.getHeight() << 1), 30, 60);
            graphics.drawImage(largeItemsImage, 1 - 30 * bonusType, 190, 0);
            graphics.setClip(0, 0, 176, 220);
         }

         graphics.setClip(0, 0, 176, 220);
         // Score at the top left and lives at the top right, in font set 2.
         BitmapFont.drawText(graphics, 2, Integer.toString(score), 22, 13, 0, 1, -1);
         BitmapFont.drawText(graphics, 2, Integer.toString(lives), 154, 13, 0, 1, -1);
         // The player ship is drawn last, above everything else, and only while it is active.
         if(playerShip.active) {
            playerShip.paint(graphics);
            return;
         }
         break;
      }
      case 15:
         graphics.setColor(2168823);
         // Highlights the character being edited with a 6×12 box at x 70 + 6 × nameCursor.
         switch(nameCursor) {
         case 0:
            graphics.fillRect(70, rowY[0], 6, 12);
            break;
         case 1:
            graphics.fillRect(76, rowY[0], 6, 12);
            break;
         case 2:
            graphics.fillRect(82, rowY[0], 6, 12);
            break;
         case 3:
            graphics.fillRect(88, rowY[0], 6, 12);
            break;
         case 4:
            graphics.fillRect(94, rowY[0], 6, 12);
            break;
         case 5:
            graphics.fillRect(100, rowY[0], 6, 12);
            break;
         default:
            break;
         }

         graphics.drawImage(backImage, 0, 220 - backImage.getHeight(), 0);
         graphics.drawImage(nextImage, 176 - nextImage.getWidth(), 220 - nextImage.getHeight(), 0);
         BitmapFont.drawText(graphics, 2, this.scoreLines[0], 88, rowY[0], 0, 1, -1);
         BitmapFont.drawText(graphics, 2, (new StringBuffer()).append("SCORE: ").append(this.scoreLines[1]).toString(), 88, rowY[1], 0, 1, -1);
         return;
      case 16:
         // The pause screen shows the stage background.
         this.itemCount = 5;
         graphics.drawImage(backgroundImage, 0, 0, 0);
         this.drawCursor(graphics);
         BitmapFont.drawText(graphics, 2, this.pauseMenuItems[0].toString(), 88, rowY[0], 0, 1, -1);
         if(soundOn) {
            // Sound and music rows add textLines[5] when the setting is on and textLines[6] when
            // it is off; showPauseMenu leaves those lines in textLines.
            BitmapFont.drawText(graphics, 2, (new StringBuffer()).append(this.pauseMenuItems[1].toString()).append(" ").append(this.textLines[5].toString()).toString(), 88, rowY[1], 0, 1, -1);
         } else {
            BitmapFont.drawText(graphics, 2, (new StringBuffer()).append(this.textLines[1].toString()).append(" ").append(this.textLines[6].toString()).toString(), 88, rowY[1], 0, 1, -1);
         }

         if(this.musicOn) {
            BitmapFont.drawText(graphics, 2, (new StringBuffer()).append(this.pauseMenuItems[2].toString()).append(" ").append(this.textLines[5].toString()).toString(), 88, rowY[2], 0, 1, -1);
         } else {
            BitmapFont.drawText(graphics, 2, (new StringBuffer()).append(this.textLines[2].toString()).append(" ").append(this.textLines[6].toString()).toString(), 88, rowY[2], 0, 1, -1);
         }

         BitmapFont.drawText(graphics, 2, this.pauseMenuItems[3].toString(), 88, rowY[3], 0, 1, -1);
         BitmapFont.drawText(graphics, 2, this.pauseMenuItems[4].toString(), 88, rowY[4], 0, 1, -1);
         graphics.drawImage(nextImage, 176 - nextImage.getWidth(), 220 - nextImage.getHeight(), 0);
         break;
      case 17: {
         graphics.setColor(0);
         graphics.setClip(0, 0, 176, 220);
         graphics.fillRect(0, 0, 176, 220);
         graphics.drawImage(nextImage, 176 - backImage.getWidth(), 220 - backImage.getHeight(), 0);
         // The page is centred vertically on y 110. Example: page 0 has 5 lines, so with a font
         // height of 10 the top is 110 - (6 × 10 >> 1) = 80.
         int top = 110 - ((helpPages[helpIndex].length + 1) * BitmapFont.setHeights[2] >> 1);
         BitmapFont.drawWrappedLines(graphics, helpPages[helpIndex], this.helpLines, 88, top, 169, 2, 0, -1024, 1, 9999, true);
         return;
      }
      default:
         break;
      }

   }

   /**
    * Stops music, asks for garbage collection and destroys the application, then starts the end
    * display with its settings table.
    */
   private void exitGame() {
      if(this.musicOn) {
         stopMusic();
      }

      System.gc();
      midlet.destroyApp(true);
      vservMidlet = midlet;
      // The flag keeps a second exit call from starting the end display again.
      if(!isEndInstanceRunning) {
         isEndInstanceRunning = true;
         configHashTable = new Hashtable();
         configHashTable.put("staticAdOnlyOnFailure", "false");
         configHashTable.put("zoneId", "YOUR_ZONE_ID");
         configHashTable.put("viewMandatory", "true");
         configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
         configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
         configHashTable.put("staticAdPosition", "0");
         configHashTable.put("staticAdTemplate", "staticAd_end.txt");
         configHashTable.put("showAds", "true");
         (new VservManager(vservMidlet, configHashTable)).showAtEnd();
      }
   }

   /**
    * Costs one life and resets the ship's state, then shows a large kind-2 explosion and a burst
    * from row 2 at the ship's position.
    */
   private static void loseLife() {
      lifeLostTime = System.currentTimeMillis();
      playerShip.resetState();
      --lives;
      int x = playerShip.getPosX();
      int y = playerShip.getPosY();
      spawnExplosion(x, y, 0, 0, 0, 2);

      // Burst row 2: twelve kind-2 explosions within about ±2000, with speeds from -7 to 8 and
      // delays of 0 to 22 frames.
      for(int i = 0; i < burstConfigs[2][3]; ++i) {
         spawnExplosion(x + (burstConfigs[2][0] - randomInt(burstConfigs[2][0] << 1)), y + (burstConfigs[2][0] - randomInt(burstConfigs[2][0] << 1)), burstConfigs[2][1] - randomInt(burstConfigs[2][1] << 1), burstConfigs[2][1] - randomInt(burstConfigs[2][1] << 1), i * burstConfigs[2][4], 2);
      }

   }

   /**
    * Destroys one ship: resets it, shows a burst from row 1, counts it toward shipsGone, may drop
    * an item and adds 20 to the score.
    */
   private void explodeShip(byte ship) {
      this.ships[ship].reset();
      int x = this.ships[ship].posX;
      int y = this.ships[ship].posY;

      for(int i = 0; i < burstConfigs[1][3]; ++i) {
         spawnExplosion(x + (burstConfigs[1][0] - randomInt(burstConfigs[1][0] << 1)), y + (burstConfigs[1][0] - randomInt(burstConfigs[1][0] << 1)), burstConfigs[1][1] - randomInt(burstConfigs[1][1] << 1), burstConfigs[1][1] - randomInt(burstConfigs[1][1] << 1), i * burstConfigs[1][4], 1);
      }

      // Every 23rd destroyed ship drops a bonus item
      if(++this.shipsGone % 23 == 0) {
         // shipsGone also grows when a ship escapes, so the drop happens when a destruction
         // brings the combined count to a multiple of 23.
         boolean chosen = false;
         // Type is 0 to 3. A player with tripleShot never gets type 3, since that type only sets it.
         int type = randomRange(0, 4);

         while(!chosen) {
            if(!playerShip.tripleShot) {
               chosen = true;
            } else if(type != 3) {
               chosen = true;
            } else {
               type = randomRange(0, 4);
            }
         }

         int bonusX = this.ships[ship].posX;
         int bonusY = this.ships[ship].posY;

         for(int slot = 0; slot < bonusCount; ++slot) {
            if(!bonusActive[slot]) {
               bonusItems[slot][6] = 0;
               bonusItems[slot][5] = 0;
               bonusItems[slot][4] = type;
               bonusItems[slot][0] = bonusX;
               bonusItems[slot][1] = bonusY;
               // dropCount picks the diagonal in the order down-right, down-left, up-right,
               // up-left, then repeats. Each drift step is 2 world pixels per frame.
               bonusItems[slot][2] = dropCount % 2 == 0?512:-512;
               bonusItems[slot][3] = dropCount % 4 < 2?512:-512;
               bonusActive[slot] = true;
               ++dropCount;
               break;
            }
         }
      }

      // Each destroyed ship adds 20 points, and a new total that is an exact multiple of 30000
      // triggers the milestone check.
      score += 20;
      checkScoreMilestone();
   }

   /**
    * Adds one to damage whenever score is an exact multiple of 30000, zero included. A boss
    * destroyed at score 0 triples it to 0 and also triggers this.
    */
   private static void checkScoreMilestone() {
      if(score % 30000 == 0) {
         ++playerShip.damage;
      }

   }

   /**
    * Clears every pool, sets the ship count and quota for the current stage, then loads or
    * releases all stage images and sprites. It ends in play when load is true and in state next
    * otherwise.
    */
   private void changeScreen(byte from, byte next, boolean load) {
      if(from == 7) {
         this.textReader = null;
      }

      // Enemy shots, items, explosions, the held item and the quota progress all reset, so nothing
      // carries from one stage or game into the next.
      for(int i = 0; i < 128; ++i) {
         if(enemyShotActive[i]) {
            enemyShotActive[i] = false;
         }
      }

      for(int i = 0; i < bonusActive.length; ++i) {
         bonusActive[i] = false;
      }

      for(int i = 0; i < 32; ++i) {
         explosionActive[i] = false;
      }

      actionPending = false;
      this.shipsGone = 0;
      // The counts come from stage as it is at the call. When next is 8, the stage is raised
      // afterwards, and the following changeScreen(7, 12, true) computes the counts for the new
      // stage.
      switch(stage) {
      case 1:
      case 2:
         this.enemyCount = 4;
         shipQuota = (byte)(this.enemyCount * 12);
         break;
      case 3:
      case 4:
         this.enemyCount = 6;
         shipQuota = (byte)(this.enemyCount * 10);
         break;
      case 5:
      case 6:
         this.enemyCount = 8;
         shipQuota = (byte)(this.enemyCount * 9);
         break;
      default:
         break;
      }

      try {
         // With load false each image becomes null so its memory can be reclaimed. With load true
         // each is read from the application's resources, and the boss and ship images are picked
         // by stage number.
         backgroundImage = load?Image.createImage("/stars1.png"):null;
         bombImage = load?Image.createImage("/bomb.png"):null;
         explosionImages[0] = load?Image.createImage("/explosion_damage.png"):null;
         explosionImages[1] = load?Image.createImage("/explosion_normal.png"):null;
         explosionImages[2] = load?Image.createImage("/explosion_main.png"):null;
         statusSpeedImage = load?Image.createImage("/statusSI.png"):null;
         statusDamageImage = load?Image.createImage("/statusSD.png"):null;
         statusIdImage = load?Image.createImage("/statusID.png"):null;
         bossImage = load?Image.createImage((new StringBuffer()).append("/boss").append(Integer.toString(stage)).append(".png").toString()):null;
         airshipImage = load?Image.createImage("/airship.png"):null;
         shieldImage = load?Image.createImage("/airshipShield.png"):null;
         shieldImpactImage = load?Image.createImage("/airshipShieldImpact.png"):null;
         largeItemsImage = load?Image.createImage("/items_large2.png"):null;
         smallItemsImage = load?Image.createImage("/items_small.png"):null;
         exteriorLifeBar = load?Image.createImage("/exterior_life_bar.png"):null;
         interiorLifeBar = load?Image.createImage("/interior_life_bar.png"):null;
         shipImage = load?Image.createImage((new StringBuffer()).append("/ship").append(Integer.toString(stage)).append(".png").toString()):null;
         shotImages[0] = load?Image.createImage("/shot_enemy.png"):null;
         shotImages[1] = load?Image.createImage("/shot_enemy2.png"):null;
         shotImages[2] = load?Image.createImage("/shot_boss.png"):null;
         // Slot 3 shares the boss shot image, so a shot type plus frame index stays within the
         // array.
         shotImages[3] = shotImages[2];
         playerShotImage = load?Image.createImage("/shot_hero.png"):null;
         propulsorImage = load?Image.createImage("/propulsor.png"):null;
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Creates or releases the ships, boss and player sprite to match the images just loaded or
      // released.
      this.setStageObjects(load);
      // A next state of 4, the main menu, starts a fresh game at stage 1 with score 0 and 3 lives;
      // a next state of 8, stage clear, moves on one stage.
      switch(next) {
      case 4:
         stage = 1;
         score = 0;
         lives = 3;
         break;
      case 8:
         ++stage;
         if(this.musicOn) {
            stopMusic();
         }
         break;
      default:
         break;
      }

      // Particles and player shots are dropped in every case.
      particleCount = 0;
      clearPlayerShots();
      state = load?12:next;
   }

   /**
    * Builds or releases the stage's sprites, and replaces the background with the star field for
    * the current stage.
    */
   private void setStageObjects(boolean load) {
      // The array is rebuilt even when unloading; with load false its entries stay null.
      this.ships = new PathMover[this.enemyCount];
      if(stage == 1) {
         try {
            backgroundImage = load?Image.createImage("/stars1.png"):null;
         } catch (IOException e) {
            e.printStackTrace();
         }
      } else if(stage == 2) {
         try {
            backgroundImage = load?Image.createImage("/stars2.png"):null;
         } catch (IOException e) {
            e.printStackTrace();
         }
      } else if(stage == 3) {
         try {
            backgroundImage = load?Image.createImage("/stars3.png"):null;
         } catch (IOException e) {
            e.printStackTrace();
         }
      } else if(stage == 4) {
         try {
            backgroundImage = load?Image.createImage("/stars4.png"):null;
         } catch (IOException e) {
            e.printStackTrace();
         }
      } else if(stage == 5) {
         try {
            backgroundImage = load?Image.createImage("/stars5.png"):null;
         } catch (IOException e) {
            e.printStackTrace();
         }
      } else if(stage == 6) {
         try {
            backgroundImage = load?Image.createImage("/stars6.png"):null;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.boss = load?new Mover():null;
      playerShip = load?new PlayerSprite():null;
      // Draws patterns from 0 to 6 until one differs from lastPattern, then stores it.
      byte pattern = (byte)randomRange(0, 7);
      if(lastPattern == pattern) {
         while(lastPattern == pattern) {
            pattern = (byte)randomRange(0, 7);
         }
      }

      lastPattern = pattern;

      // Each ship gets its slot index, so every PathMover knows its place within the wave.
      for(byte ship = 0; ship < this.enemyCount; ++ship) {
         this.ships[ship] = load?new PathMover(ship, 1):null;
      }

   }

   /**
    * Fires from the first free of the 50 slots at the ship's position, with the velocity given in
    * whole world pixels per frame. When every slot is busy, no shot fires.
    */
   private static void firePlayerShot(int velX, int velY) {
      for(int i = 0; i < 50; ++i) {
         if(!playerShotActive[i]) {
            playerShots[i][0] = playerShip.getPosX();
            playerShots[i][1] = playerShip.getPosY();
            playerShots[i][2] = velX << 8;
            playerShots[i][3] = velY << 8;
            playerShotActive[i] = true;
            return;
         }
      }

   }

   /**
    * Frees every player shot slot.
    */
   private static void clearPlayerShots() {
      for(int i = 0; i < 50; ++i) {
         playerShotActive[i] = false;
      }

   }

   /**
    * Draws the animated menu cursor left of the rows of the current menu, vertically centred on
    * cursorY.
    */
   private void drawCursor(Graphics graphics) {
      int transform = Sprite.TRANS_NONE;
      // The transform changes every 4 frames and repeats every 16. Example: frameCount 9 gives (9
      // >> 2) % 4 = 2, the mirrored 180-degree turn.
      int phase = (frameCount >> 2) % 4;
      if(phase == 1) {
         transform = Sprite.TRANS_MIRROR_ROT90;
      } else if(phase == 2) {
         transform = Sprite.TRANS_MIRROR_ROT180;
      } else if(phase == 3) {
         transform = Sprite.TRANS_MIRROR_ROT270;
      }

      // x is the smallest rowX of the menu's rows, less a fraction of the glyph size that depends
      // on the state.
      int minX;
      if(state == 4) {
         minX = rowX[0];

         for(int i = 0; i < this.mainMenuItems.length; ++i) {
            if(minX > rowX[i]) {
               minX = rowX[i];
            }
         }

         graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), transform, minX, cursorY - (BitmapFont.glyphSizes[2] >> 1), 0);
      } else if(state == 9) {
         minX = rowX[0];

         for(int i = 0; i < this.optionMenuItems.length; ++i) {
            if(minX > rowX[i]) {
               minX = rowX[i];
            }
         }

         graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), transform, minX - (BitmapFont.glyphSizes[2] >> 1), cursorY - (BitmapFont.glyphSizes[2] >> 1), 0);
      } else if(state == 16) {
         minX = rowX[0];

         for(int i = 0; i < this.pauseMenuItems.length; ++i) {
            if(minX > rowX[i]) {
               minX = rowX[i];
            }
         }

         graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), transform, minX - (BitmapFont.glyphSizes[2] >> 2), cursorY - (BitmapFont.glyphSizes[2] >> 1), 0);
      } else if(state == 2) {
         minX = rowX[0];

         for(int i = 0; i < this.languageNames.length; ++i) {
            if(minX > rowX[i]) {
               minX = rowX[i];
            }
         }

         graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), transform, minX - (BitmapFont.glyphSizes[2] >> 2), cursorY - (BitmapFont.glyphSizes[2] >> 1), 0);
      } else if(state == 3) {
         minX = rowX[0];

         for(int i = 0; i < this.soundMenuItems.length; ++i) {
            if(minX > rowX[i]) {
               minX = rowX[i];
            }
         }

         graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), transform, minX - (BitmapFont.glyphSizes[2] >> 2), cursorY - (BitmapFont.glyphSizes[2] >> 1), 0);
      }

   }

   /**
    * Takes one level from a ship. At 0 the ship is destroyed; otherwise it flashes white for one
    * paint and a small explosion appears on it.
    */
   private void hitShip(byte ship) {
      if(--this.ships[ship].level == 0) {
         this.explodeShip(ship);
      } else {
         this.ships[ship].hitFlash = true;
         spawnExplosion(this.ships[ship].screenX + randomInt(PlayerSprite.getSpriteHeight()) << 8, this.ships[ship].screenY + randomInt(PlayerSprite.getFrameHeight()) << 8, 0, 0, 0, 0);
      }

   }

   /**
    * Player shots against the boss use a ±10240 box (40 world pixels). A dash hits the boss every
    * frame. With beamOn set and a horizontal overlap, the boss is hit every second frame.
    */
   private void updateBoss() {
      for(byte bullet = 0; bullet < 50; ++bullet) {
         if(playerShotActive[bullet] && playerShip.shooting) {
            int left = this.boss.posX - 10240;
            int right = this.boss.posX + 10240;
            int top = this.boss.posY - 10240;
            int bottom = this.boss.posY + 10240;
            int bulletX = playerShots[bullet][0];
            int bulletY = playerShots[bullet][1];
            if(bulletX > left && bulletX < right && bulletY > top && bulletY < bottom) {
               this.bossHit();
               playerShotActive[bullet] = false;
               int offsetX = randomRange(-1280, 1280);
               int offsetY = randomRange(0, 2560);

               for(int i = 0; i < 3; ++i) {
                  int velX = -512 + randomInt(1024);
                  int velY = 256 + randomInt(512);
                  int size = randomRange(512, 1024);
                  spawnParticle(bulletX + offsetX, bottom + offsetY, velX, velY, 0, 0, size, size, (byte)10, 16777215, (byte)0);
               }
            }
         }
      }

      if(playerShip.dashing) {
         this.bossHit();
      }

      int left = this.boss.posX - 10240;
      int right = this.boss.posX + 10240;
      if(right >= playerShip.posX + (PlayerSprite.getSpriteHeight() >> 1) && left < playerShip.posX + (PlayerSprite.getFrameHeight() >> 1) && playerShip.beamOn) {
         playerShip.altColor = true;
         playerShip.hitX = this.boss.posX;
         playerShip.hitY = (this.boss.getScreenY() << 8) + (Mover.getImageHeightFixed() - (Mover.getImageHeightFixed() >> 2));
         if(frameCount % 2 == 0) {
            this.bossHit();
         }

         int offsetX = randomRange(-768, 1536);
         int offsetY = randomRange(0, 1280);

         for(int i = 0; i < 6; ++i) {
            int velX = -1024 + randomInt(1024);
            int velY = 256 + randomInt(512);
            int size = randomRange(512, 1024);
            spawnParticle(playerShip.hitX + (playerShip.posX - playerShip.hitX) - offsetX, playerShip.hitY - offsetY, velX, velY, 0, 0, size, size, (byte)10, 16777215, (byte)0);
         }
      } else {
         playerShip.hitX = 0;
         playerShip.hitY = 0;
         playerShip.altColor = false;
      }

   }

   /**
    * Takes one hit off boss.hitsLeft. At zero the boss is destroyed only once bossWaves has
    * reached 4: enemy shots pop, score triples and bossExploding starts the 2-second wait in
    * run(). Earlier waves only set released. Any other hit flashes the boss and adds an explosion.
    */
   private void bossHit() {
      if(--this.boss.hitsLeft == 0) {
         if(bossWaves >= 4) {
            bossWaves = 0;
            explodeEnemyShots();
            int x = this.boss.posX >> 8;
            int y = this.boss.posY >> 8;
            spawnExplosion(x << 8, y << 8, 0, 0, 0, 2);

            for(int i = 0; i < burstConfigs[2][3]; ++i) {
               spawnExplosion((x << 8) + (burstConfigs[2][0] - randomInt(burstConfigs[2][0] << 1)), (y << 8) + (burstConfigs[2][0] - randomInt(burstConfigs[2][0] << 1)), burstConfigs[2][1] - randomInt(burstConfigs[2][1] << 1), burstConfigs[2][1] - randomInt(burstConfigs[2][1] << 1), i * burstConfigs[2][4], 2);
            }

            Mover.onScreen = false;
            bossExploding = true;
            bossDeathTime = System.currentTimeMillis();
            score *= 3;
            checkScoreMilestone();
         } else {
            this.boss.released = true;
         }
      } else {
         this.boss.hitFlash = true;
         int offsetX = randomRange(-(bossImage.getWidth() >> 2) << 8, bossImage.getWidth() >> 2 << 8);
         int offsetY = randomRange(0, bossImage.getHeight() >> 2 << 8);
         spawnExplosion(this.boss.posX + offsetX, this.boss.posY + offsetY, 0, 0, 0, 0);
      }
   }

   /**
    * Opens name entry with "PLAYER" and the cursor on the first character, and copies the name and
    * score into scoreLines for display.
    */
   private void enterNameEntry() {
      backgroundImage = null;
      state = 15;
      playerName = new StringBuffer("PLAYER");
      this.pendingCount = 0;
      nameCursor = 0;
      this.scoreLines[0] = playerName.toString();
      this.scoreLines[1] = Integer.toString(score);
   }

   /**
    * Opens the two-row sound menu from the chosen language's sound_menu.txt.
    */
   private void showSoundMenu() {
      cursorX = rowX[0];
      cursorY = rowY[0];
      if(touchEnabled) {
         cursorStep = BitmapFont.setHeights[2] << 1;
      } else {
         cursorStep = BitmapFont.setHeights[2];
      }

      // The main menu image is released here and loaded again by showMainMenu.
      menuImage = null;

      try {
         state = 3;

         try {
            this.textReader = new InputStreamReader(this.getClass().getResourceAsStream((new StringBuffer()).append("/lang/").append(this.languageNames[language]).append("/sound_menu.txt").toString()));
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.itemCount = 0;
         this.textLines[0] = new StringBuffer();
         int read;

         // Splits the file on '\n' into textLines. A '\r' before a newline would stay in the line,
         // and the file must stay within 30 lines.
         while((read = this.textReader.read()) != -1) {
            if((char)read == '\n') {
               ++this.itemCount;
               this.textLines[this.itemCount] = new StringBuffer();
               continue;
            }

            this.textLines[this.itemCount].append((char)read);
         }
         this.textReader.close();

         ++this.itemCount;
         if(touchEnabled) {
            rowSpacing = BitmapFont.setHeights[2] << 1;
         } else {
            rowSpacing = BitmapFont.setHeights[2];
         }

         // Only the first two lines become rows, whatever the file holds.
         this.itemCount = 2;

         for(byte row = 0; row < this.itemCount; ++row) {
            this.soundMenuItems[row] = this.textLines[row].toString();
            this.textLines[row] = null;
            rowX[row] = 22;
            // 2 >> 2 is 0, so the rows sit at y 110 and 110 + rowSpacing, left-aligned at x 22.
            rowY[row] = 110 - rowSpacing * (this.itemCount >> 2) + rowSpacing * row;
         }

         cursorX = rowX[0];
         cursorY = rowY[0];
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Opens the main menu. screen names the screen being left, and picks what is released or reset
    * first.
    */
   private void showMainMenu(byte screen) {
      switch(screen) {
      case 3:
         // Leaving the sound menu sets musicOn from the cursor row and releases the reader and the
         // menu image.
         this.musicOn = cursorY == rowY[0];
         this.textReader = null;
         menuImage = null;
         System.gc();
         break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 13:
      case 14:
      case 15:
         // Leaving a story, result or name screen releases its background image.
         if(backgroundImage != null) {
            backgroundImage = null;
         }

         switch(screen) {
         case 8:
         case 13:
         case 14:
         case 15:
            // Leaving stage clear, game over, ending or name entry ends the game: stage 1, score 0
            // and 3 lives.
            stage = 1;
            score = 0;
            lives = 3;
            break;
         default:
            break;
         }

         switch(screen) {
         case 15:
            // Leaving name entry drops the typed name and restarts the menu music.
            playerName = null;
            this.scoreLines[0] = "";
            this.scoreLines[1] = "";
            if(this.musicOn) {
               stopMusic();
               this.playMusic(4);
            }
            break;
         default:
            break;
         }
         break;
      case 11:
         // Leaving the credits screen swaps the logo back for the menu image and restarts the
         // touch sequence there.
         try {
            menuImage = null;
            System.gc();
            menuImage = Image.createImage("/main_menu.png");
            cheatIndex = 0;
         } catch (IOException e) {
            e.printStackTrace();
         }
         break;
      case 12:
         // Leaving the pause menu unloads the stage; with next 4, changeScreen also resets stage,
         // score and lives.
         this.changeScreen((byte)12, (byte)4, false);
         break;
      default:
         break;
      }

      state = 4;
      // Loads the menu background only if no earlier step left it in memory.
      if(menuImage == null) {
         try {
            menuImage = Image.createImage("/main_menu.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      try {
         this.textReader = new InputStreamReader(this.getClass().getResourceAsStream((new StringBuffer()).append("/lang/").append(this.languageNames[language]).append("/main_menu.txt").toString()));
      } catch (Exception e) {
         e.printStackTrace();
      }

      int lines = 0;
      this.textLines[0] = new StringBuffer();

      try {
         int read;

         // Reads main_menu.txt into textLines, one entry per line.
         while((read = this.textReader.read()) != -1) {
            if((char)read == '\n') {
               ++lines;
               this.textLines[lines] = new StringBuffer();
               continue;
            }

            this.textLines[lines].append((char)read);
         }
         this.textReader.close();

         this.textReader = null;
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Counts the last line, which has no newline after it.
      ++lines;
      if(touchEnabled) {
         rowSpacing = BitmapFont.setHeights[2] << 1;
      } else {
         rowSpacing = BitmapFont.setHeights[2];
      }

      for(byte row = 0; row < lines; ++row) {
         this.mainMenuItems[row] = this.textLines[row].toString();
         this.textLines[row] = null;
         rowX[row] = 88;
         // Rows at x 88, starting one spacing above y 110 per four lines. Example: 6 lines with a
         // spacing of 12 sit at y 98 up to 158.
         rowY[row] = 110 - rowSpacing * (lines >> 2) + rowSpacing * row;
      }

      cursorX = rowX[0];
      cursorY = rowY[0];
      // One more than the line count.
      this.itemCount = (byte)(lines + 1);
   }

   /**
    * Loads help.txt into helpLines and opens the help screen at page 0.
    */
   private void showHelp() {
      helpIndex = 0;
      if(touchEnabled) {
         rowSpacing = BitmapFont.setHeights[2] << 1;
      } else {
         rowSpacing = BitmapFont.setHeights[2];
      }

      this.textReader = null;
      state = 17;

      try {
         this.textReader = new InputStreamReader(this.getClass().getResourceAsStream((new StringBuffer()).append("/lang/").append(this.languageNames[language]).append("/help.txt").toString()));
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.itemCount = 0;
      this.textLines[0] = new StringBuffer();

      try {
         int read;

         while((read = this.textReader.read()) != -1) {
            if((char)read == '\n') {
               ++this.itemCount;
               this.textLines[this.itemCount] = new StringBuffer();
               continue;
            }

            this.textLines[this.itemCount].append((char)read);
         }
         this.textReader.close();

         this.textReader = null;
      } catch (IOException e) {
         e.printStackTrace();
      }

      if(touchEnabled) {
         rowSpacing = BitmapFont.setHeights[2] << 1;
      } else {
         rowSpacing = BitmapFont.setHeights[2];
      }

      // Copies every line read. helpLines has 12 entries, so help.txt must have no more than 12
      // lines.
      for(int line = 0; line <= this.itemCount; ++line) {
         this.helpLines[line] = this.textLines[line].toString();
      }

      cursorX = rowX[0];
      cursorY = rowY[0];
   }

   /**
    * Moves from state from to state next. It releases what from held, then loads next's story text
    * and, for results screens, a background image.
    */
   private void enterState(byte from, byte next) {
      String textPath = null;
      String imagePath = null;
      // Leaving the menu releases its image, leaving stage clear releases its background, and
      // leaving play unloads the stage through changeScreen.
      switch(from) {
      case 4:
         menuImage = null;
         System.gc();
         break;
      case 8:
         backgroundImage = null;
         break;
      case 12:
         this.changeScreen(from, next, false);
         break;
      default:
         break;
      }

      state = next;
      switch(next) {
      case 5:
         textPath = (new StringBuffer()).append("/lang/").append(this.languageNames[language]).append("/prologue_1.txt").toString();
         break;
      case 6:
         textPath = (new StringBuffer()).append("/lang/").append(this.languageNames[language]).append("/prologue_2.txt").toString();
         break;
      case 7:
         textPath = (new StringBuffer()).append("/lang/").append(this.languageNames[language]).append("/level").append(Integer.toString(stage)).append("_intro.txt").toString();
         break;
      case 8:
         imagePath = "/win.jpg";
         // stage was already raised when play ended, so the clear text of the stage just won is
         // level stage - 1.
         textPath = (new StringBuffer()).append("/lang/").append(this.languageNames[language]).append("/level").append(Integer.toString(stage - 1)).append("_clear.txt").toString();
         break;
      case 13:
         imagePath = "/game_over.jpg";
         textPath = (new StringBuffer()).append("/lang/").append(this.languageNames[language]).append("/game_over.txt").toString();
         // Game over stops the player even with music off, so no track carries over from play.
         if(!this.musicOn) {
            stopMusic();
         }
         break;
      case 14:
         imagePath = "/ending.jpg";
         textPath = (new StringBuffer()).append("/lang/").append(this.languageNames[language]).append("/ending.txt").toString();
         break;
      default:
         break;
      }

      try {
         if(imagePath != null) {
            backgroundImage = Image.createImage(imagePath);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      try {
         this.textReader = new InputStreamReader(this.getClass().getResourceAsStream(textPath));
      } catch (Exception e) {
         e.printStackTrace();
      }

      int lines = 0;
      this.textLines[0] = new StringBuffer();

      try {
         int read;

         while((read = this.textReader.read()) != -1) {
            if((char)read == '\n') {
               ++lines;
               this.textLines[lines] = new StringBuffer();
               continue;
            }

            this.textLines[lines].append((char)read);
         }
         this.textReader.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.textReader = null;
      // Counts the last line, which has no newline after it.
      ++lines;
      // Story screens use the plain font height even on touch screens, since they have no rows to
      // tap.
      rowSpacing = BitmapFont.setHeights[2];

      for(byte row = 0; row < lines; ++row) {
         rowX[row] = 88 - (this.textLines[row].length() * BitmapFont.setHeights[2] >> 1);
         // Lines start near y 55 and move up one spacing per four lines. Example: 8 lines with a
         // spacing of 10 start at 55 - 20 = 35.
         rowY[row] = 55 - rowSpacing * (lines >> 2) + rowSpacing * row;
         switch(next) {
         case 5:
            this.prologue1Lines[row] = this.textLines[row].toString();
            break;
         case 6:
            this.prologue2Lines[row] = this.textLines[row].toString();
            break;
         case 7:
            this.stageIntroLines[row] = this.textLines[row].toString();
            break;
         case 8:
            this.stageClearLines[row] = this.textLines[row].toString();
            break;
         case 13:
            this.gameOverLines[row] = this.textLines[row].toString();
            break;
         case 14:
            this.endingLines[row] = this.textLines[row].toString();
            break;
         default:
            break;
         }

         this.textLines[row] = null;
      }

      // paint draws exactly this many lines.
      this.itemCount = (byte)lines;
   }

   /**
    * Turns a key press into a keyState bit; run() reads and clears the bits through isKeyPressed.
    */
   public final void keyPressed(int keyCode) {
      int action = 0;

      try {
         // Canvas.getGameAction throws IllegalArgumentException for an invalid key code; the catch
         // leaves the action at 0, so no direction bit is set.
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      // Soft keys match on their raw codes -6 and -7 and digits on the Canvas KEY_NUM constants,
      // so only other keys fall through to game actions. The first match wins, so digit 2 sets its
      // digit bit rather than up.
      if(keyCode == -6) {
         keyState |= 32;
      } else if(keyCode == -7) {
         keyState |= 64;
      } else if(keyCode == KEY_NUM0) {
         keyState |= 1024;
      } else if(keyCode == KEY_NUM1) {
         keyState |= 2048;
      } else if(keyCode == KEY_NUM2) {
         keyState |= 4096;
      } else if(keyCode == KEY_NUM3) {
         keyState |= 8192;
      } else if(keyCode == KEY_NUM4) {
         keyState |= 16384;
      } else if(keyCode == KEY_NUM5) {
         keyState |= 32768;
      } else if(keyCode == KEY_NUM6) {
         keyState |= 65536;
      } else if(keyCode == KEY_NUM7) {
         keyState |= 131072;
      } else if(keyCode == KEY_NUM8) {
         keyState |= 262144;
      } else if(keyCode == KEY_NUM9) {
         keyState |= 524288;
      } else if(action == UP) {
         keyState |= 1;
      } else if(action == DOWN) {
         keyState |= 2;
      } else if(action == LEFT) {
         keyState |= 4;
      } else if(action == RIGHT) {
         keyState |= 8;
      } else if(action == FIRE && keyCode != KEY_NUM5) {
         keyState |= 16;
      }

   }

   public final void keyReleased(int keyCode) {
      int action = this.getGameAction(keyCode);
      // Math.abs makes both -6 and 6 clear the -6 soft-key bit.
      if(Math.abs(keyCode) == Math.abs(-6)) {
         keyState &= -33;
      } else if(keyCode == -7) {
         keyState &= -65;
      } else if(keyCode == KEY_NUM0) {
         keyState &= -1025;
      } else if(keyCode == KEY_NUM1) {
         keyState &= -2049;
      } else if(keyCode == KEY_NUM2) {
         keyState &= -4097;
      } else if(keyCode == KEY_NUM3) {
         keyState &= -8193;
      } else if(keyCode == KEY_NUM4) {
         keyState &= -16385;
      } else if(keyCode == KEY_NUM5) {
         keyState &= -32769;
      } else if(keyCode == KEY_NUM6) {
         keyState &= -65537;
      } else if(keyCode == KEY_NUM7) {
         keyState &= -131073;
      } else if(keyCode == KEY_NUM8) {
         keyState &= -262145;
      } else if(keyCode == KEY_NUM9) {
         keyState &= -524289;
      } else if(action == UP) {
         keyState &= -2;
      } else if(action == DOWN) {
         keyState &= -3;
      } else if(action == LEFT) {
         keyState &= -5;
      } else if(action == RIGHT) {
         keyState &= -9;
      } else if(action == FIRE && keyCode != KEY_NUM5) {
         keyState &= -17;
      }

   }

   /**
    * key is a keyState bit number: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 and 6 the -6 and -7
    * soft keys, 10 to 19 digits 0 to 9. With consume set a hit clears the bit, so a press acts
    * once; without it the test stays true while the key is held.
    */
   private static boolean isKeyPressed(byte key, boolean consume) {
      boolean pressed = (keyState & 1 << key) != 0;
      if(pressed && consume) {
         // XOR clears the bit here, since it is known to be set.
         keyState ^= 1 << key;
      }

      return pressed;
   }

   /**
    * Writes one character, upper-cased, at the edit position and advances the shared table index.
    */
   private void setNameChar(char value, int charsetLength) {
      playerName.setCharAt(nameCursor, Character.toUpperCase(value));
      // Wraps after the table's last entry. Example: digit 5's upper-case table has 4 entries, so
      // index 3 goes back to 0.
      nameCharIndex = (byte)(nameCharIndex == charsetLength - 1?0:nameCharIndex + 1);
      this.scoreLines[0] = playerName.toString();
   }

   /**
    * Acts on the main menu row the cursor is on: 0 start, 1 options, 2 ranking, 3 credits, 4 help,
    * and any other row exit.
    */
   private void selectMainMenuItem() {
      if(cursorY == rowY[0]) {
         this.enterState((byte)4, (byte)5);
      } else if(cursorY == rowY[1]) {
         state = 9;
         if(touchEnabled) {
            rowSpacing = BitmapFont.setHeights[2] << 1;
         } else {
            rowSpacing = BitmapFont.setHeights[2];
         }

         this.textReader = null;
         state = 9;

         try {
            this.textReader = new InputStreamReader(this.getClass().getResourceAsStream((new StringBuffer()).append("/lang/").append(this.languageNames[language]).append("/options.txt").toString()));
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.itemCount = 0;
         this.textLines[0] = new StringBuffer();

         try {
            int read;

            while((read = this.textReader.read()) != -1) {
               if((char)read == '\n') {
                  ++this.itemCount;
                  this.textLines[this.itemCount] = new StringBuffer();
                  continue;
               }

               this.textLines[this.itemCount].append((char)read);
            }
            this.textReader.close();

            this.textReader = null;
         } catch (IOException e) {
            e.printStackTrace();
         }

         // Newlines plus two. Example: a four-line options file has 3 newlines, giving 5 rows, 0
         // to 4.
         this.itemCount += 2;
         if(touchEnabled) {
            rowSpacing = BitmapFont.setHeights[2] << 1;
         } else {
            rowSpacing = BitmapFont.setHeights[2];
         }

         for(byte row = 0; row < this.itemCount; ++row) {
            switch(row) {
            case 0:
            case 3:
               this.optionMenuItems[row] = this.textLines[row].toString();
               break;
            case 1:
               this.optionMenuItems[row] = this.musicOn?this.textLines[1].toString():this.textLines[2].toString();
               break;
            case 4:
               this.optionMenuItems[row] = this.languageNames[language].toString();
               break;
            default:
               break;
            }

            switch(row) {
            case 0:
            case 1:
            case 3:
            case 4:
               rowX[row] = 22;
               rowY[row] = 110 - rowSpacing * (this.itemCount >> 2) + rowSpacing * row;
               break;
            default:
               break;
            }
         }

         cursorX = rowX[0];
         cursorY = rowY[0];
      } else if(cursorY == rowY[2]) {
         state = 10;
         this.showRanking();
      } else if(cursorY == rowY[3]) {
         try {
            state = 11;
            menuImage = null;
            System.gc();
            // The credits screen draws the logo from menuImage; showMainMenu(11) swaps it back.
            menuImage = Image.createImage("/logo.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      } else if(cursorY == rowY[4]) {
         state = 17;
         this.showHelp();
      } else {
         // The sixth row exits.
         this.exitGame();
      }

   }

   /**
    * Opens the pause menu from the chosen language's pause_menu.txt.
    */
   private void showPauseMenu() {
      state = 16;

      try {
         this.textReader = new InputStreamReader(this.getClass().getResourceAsStream((new StringBuffer()).append("/lang/").append(this.languageNames[language]).append("/pause_menu.txt").toString()));
      } catch (Exception e) {
         e.printStackTrace();
      }

      int lines = 0;
      this.textLines[0] = new StringBuffer();

      try {
         int read;

         while((read = this.textReader.read()) != -1) {
            if((char)read == '\n') {
               if(lines < 5) {
                  this.pauseMenuItems[lines] = this.textLines[lines].toString();
               }

               ++lines;
               this.textLines[lines] = new StringBuffer();
               continue;
            }

            this.textLines[lines].append((char)read);
         }
         this.textReader.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      if(touchEnabled) {
         rowSpacing = BitmapFont.setHeights[2] << 1;
      } else {
         rowSpacing = BitmapFont.setHeights[2];
      }

      for(byte row = 0; row < lines; ++row) {
         switch(row) {
         case 0:
         case 3:
         case 4:
            this.textLines[row].toString();
            break;
         case 1:
            if(soundOn) {
               (new StringBuffer()).append(this.textLines[row].toString()).append(" ").append(this.textLines[5].toString()).toString();
            } else {
               (new StringBuffer()).append(this.textLines[row].toString()).append(" ").append(this.textLines[6].toString()).toString();
            }
            break;
         case 2:
            if(this.musicOn) {
               (new StringBuffer()).append(this.textLines[row].toString()).append(" ").append(this.textLines[5].toString()).toString();
            } else {
               (new StringBuffer()).append(this.textLines[row].toString()).append(" ").append(this.textLines[6].toString()).toString();
            }
            break;
         default:
            break;
         }

         rowX[row] = 22;
         // Rows are centred on y 110 by half the line count. Example: 7 newlines with a spacing of
         // 12 start at 110 - 36 = 74.
         rowY[row] = 110 - rowSpacing * (lines >> 1) + rowSpacing * row;
      }

      cursorX = rowX[0];
      cursorY = rowY[0];
      this.itemCount = (byte)lines;
   }

   /**
    * Returns a value from min to max - 1. Example: randomRange(-1280, 1280) gives -1280 up to
    * 1279.
    */
   private static int randomRange(int min, int max) {
      return min + Math.abs(random.nextInt()) % (max - min);
   }

   /**
    * Returns a value from 0 to bound - 1.
    */
   private static int randomInt(int bound) {
      return Math.abs(random.nextInt()) % bound;
   }

   /**
    * Appends a record of the name as UTF followed by the score as an int, the layout compare and
    * showRanking read. Each call adds a record, so the store keeps every saved game.
    */
   private void saveScore() {
      RecordStore store = null;
      byte[] data = null;

      try {
         store = RecordStore.openRecordStore("name_score", true);
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeUTF(playerName.toString());
         out.writeInt(score);
         data = bytes.toByteArray();
         out.close();
         bytes.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      try {
         store.enumerateRecords(null, this, true);
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }

   private void showRanking() {
      state = 10;

      try {
         RecordStore store = RecordStore.openRecordStore("name_score", true);
         // Records come sorted by compare, best score first. keepUpdated is true, so the
         // enumeration also sees records added while it is open.
         RecordEnumeration records = store.enumerateRecords(null, this, true);
         if(records.numRecords() > 0) {
            int rank = 1;
            ByteArrayInputStream bytes = null;
            DataInputStream in = null;

            while(records.hasNextElement()) {
               byte[] data = records.nextRecord();
               bytes = new ByteArrayInputStream(data);
               in = new DataInputStream(bytes);
               // Only ranks 1 to 4 are stored, so the list shows the top four scores.
               if(rank < 5) {
                  this.rankingLines[rank - 1] = (new StringBuffer()).append(Integer.toString(rank)).append(".").append(in.readUTF()).append(".....").append(Integer.toString(in.readInt())).toString();
               }

               ++rank;
            }

            if(bytes != null) {
               bytes.close();
            }

            if(in != null) {
               in.close();
            }
         } else {
            // An empty store gets four seed records. The enumeration is kept updated, so the loop
            // below reads them straight away.
            this.index = 0;

            while(this.index < 4) {
               ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
               DataOutputStream entryOut = new DataOutputStream(entryBytes);
               entryOut.writeUTF(this.defaultNames[this.index].toUpperCase().toString());
               // Seed scores are 1000 × (5 - i): 5000, 4000, 3000 and 2000.
               entryOut.writeInt(1000 * (4 - this.index + 1));
               byte[] data = entryBytes.toByteArray();
               entryOut.close();
               entryBytes.close();
               store.addRecord(data, 0, data.length);
               ++this.index;
            }

            int rank = 1;
            ByteArrayInputStream bytes = null;
            DataInputStream in = null;

            while(records.hasNextElement()) {
               byte[] data = records.nextRecord();
               bytes = new ByteArrayInputStream(data);
               in = new DataInputStream(bytes);
               if(rank < 5) {
                  this.rankingLines[rank - 1] = (new StringBuffer()).append(Integer.toString(rank)).append(".").append(in.readUTF()).append("........").append(Integer.toString(in.readInt())).toString();
               }

               ++rank;
            }

            if(bytes != null) {
               bytes.close();
            }

            if(in != null) {
               in.close();
            }
         }

         records.destroy();
         store.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Orders records by their score int, highest first. It returns PRECEDES (-1) when first scores
    * more and FOLLOWS (1) when it scores less. Example: 5000 against 4000 gives -1, so 5000 lists
    * first.
    */
   public final int compare(byte[] first, byte[] second) {
      int firstScore = 0;
      int secondScore = 0;
      ByteArrayInputStream firstBytes = new ByteArrayInputStream(first);
      DataInputStream firstIn = new DataInputStream(firstBytes);
      ByteArrayInputStream secondBytes = new ByteArrayInputStream(second);
      DataInputStream secondIn = new DataInputStream(secondBytes);

      try {
         firstIn.readUTF();
         firstScore = firstIn.readInt();
         secondIn.readUTF();
         secondScore = secondIn.readInt();
      } catch (IOException e) {
         e.printStackTrace();
      }

      int result;
      if(firstScore == secondScore) {
         result = 0;
      } else if(firstScore < secondScore) {
         result = 1;
      } else {
         result = -1;
      }

      return result;
   }

   /**
    * Opens the stage-clear screen after a boss dies, with the win image and the clear text of the
    * stage just won.
    */
   private void showLevelClear(byte from) {
      // Unloads the stage and raises stage, since next is 8.
      this.changeScreen((byte)12, (byte)8, false);

      try {
         backImage = Image.createImage("/sk_back.png");
         nextImage = Image.createImage("/sk_next.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      state = 8;
      backgroundImage = null;

      try {
         backgroundImage = Image.createImage("/win.jpg");
      } catch (IOException e) {
         e.printStackTrace();
      }

      try {
         this.textReader = new InputStreamReader(this.getClass().getResourceAsStream((new StringBuffer()).append("/lang/").append(this.languageNames[language]).append("/level").append(Integer.toString(stage - 1)).append("_clear.txt").toString()));
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Only newlines are counted here, so text after the last newline is not shown.
      int lines = 0;
      this.textLines[0] = new StringBuffer();

      try {
         int read;

         while((read = this.textReader.read()) != -1) {
            if((char)read == '\n') {
               ++lines;
               this.textLines[lines] = new StringBuffer();
               continue;
            }

            this.textLines[lines].append((char)read);
         }
         this.textReader.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      for(byte row = 0; row < lines; ++row) {
         this.stageClearLines[row] = this.textLines[row].toString();
      }

      this.textReader = null;
      if(touchEnabled) {
         rowSpacing = BitmapFont.setHeights[2] << 1;
      } else {
         rowSpacing = BitmapFont.setHeights[2];
      }

      for(byte row = 0; row < lines; ++row) {
         rowX[row] = 88 - (this.textLines[row].length() * BitmapFont.setHeights[2] >> 1);
         // Rows are centred on y 110 by half the line count.
         rowY[row] = 110 - rowSpacing * (lines >> 1) + rowSpacing * row;
         this.textLines[row] = null;
      }

      if(rowY.length > 2) {
         rowY[lines - 1] = rowY[lines - 2] + (rowY[1] - rowY[0]);
      }

      this.itemCount = (byte)lines;
   }

   /**
    * Fills the digit key tables. Digit 1 always gets punctuation; digits 2 to 9 get lower- or
    * upper-case letters with accented forms. Each table ends with its own digit.
    */
   private static void setCharset(boolean lowerCase) {
      char[] symbolKey = {'.', ' ', ':', ';', '!', '?', '\u00a1', '\u00bf', '1'};
      char[] lowerKey2 = {'a', 'b', 'c', '\u00e0', '\u00e1', '\u00e2', '\u00e3', '\u00e7', '2'};
      char[] lowerKey3 = {'d', 'e', 'f', '\u00e8', '\u00e9', '\u00ea', '3'};
      char[] lowerKey4 = {'g', 'h', 'i', '\u00ec', '\u00ed', '4'};
      char[] lowerKey5 = {'j', 'k', 'l', '5'};
      char[] lowerKey6 = {'m', 'n', 'o', '\u0440', '\u00f1', '\u00f2', '\u00f3', '\u00f4', '\u00f5', '6'};
      char[] lowerKey7 = {'p', 'q', 'r', 's', '7'};
      char[] lowerKey8 = {'t', 'u', 'v', '\u00f9', '\u00fa', '\u00fb', '\u00fc', '8'};
      char[] lowerKey9 = {'w', 'x', 'y', 'z', '\u00fd', '9'};
      char[] upperKey2 = {'A', 'B', 'C', '\u00c0', '\u00c1', '\u00c2', '\u00c3', '\u00c7', '2'};
      char[] upperKey3 = {'D', 'E', 'F', '\u00c8', '\u00c9', '\u00ca', '3'};
      char[] upperKey4 = {'G', 'H', 'I', '\u00cc', '\u00cd', '4'};
      char[] upperKey5 = {'J', 'K', 'L', '5'};
      char[] upperKey6 = {'M', 'N', 'O', '\u0440', '\u00d1', '\u00d2', '\u00d3', '\u00d4', '\u00d5', '6'};
      char[] upperKey7 = {'P', 'Q', 'R', 'S', '7'};
      char[] upperKey8 = {'T', 'U', 'V', '\u00d9', '\u00da', '\u00db', '\u00dc', '8'};
      char[] upperKey9 = {'W', 'X', 'Y', 'Z', '\u00dd', '9'};
      key1Chars = symbolKey;
      key2Chars = lowerCase?lowerKey2:upperKey2;
      key3Chars = lowerCase?lowerKey3:upperKey3;
      key4Chars = lowerCase?lowerKey4:upperKey4;
      key5Chars = lowerCase?lowerKey5:upperKey5;
      key6Chars = lowerCase?lowerKey6:upperKey6;
      key7Chars = lowerCase?lowerKey7:upperKey7;
      key8Chars = lowerCase?lowerKey8:upperKey8;
      key9Chars = lowerCase?lowerKey9:upperKey9;
   }

   /**
    * A new press resets pointerHold, so the touch tests treat it as unused.
    */
   protected final void pointerPressed(int x, int y) {
      pointerState = 1;
      pointerX = x;
      pointerY = y;
      pressX = pointerX;
      pressY = pointerY;
      pointerHold = 0;
   }

   /**
    * Marks a drag and tracks the finger. pressX and pressY keep the start point.
    */
   protected final void pointerDragged(int x, int y) {
      pointerState = 2;
      pointerX = x;
      pointerY = y;
   }

   /**
    * Marks the release and handles the tap-on-release actions of screens whose targets run() does
    * not handle.
    */
   protected final void pointerReleased(int x, int y) {
      pointerState = 0;
      pointerX = x;
      pointerY = y;
      switch(state) {
      case 8:
         // A release inside the bottom-right area, twice the size of nextImage, and outside the
         // bottom-left test moves on as the -7 key does in run().
         if(!isTouchedIn(0, 220 - (backImage.getWidth() << 1), backImage.getHeight() << 1, 220, true, false) && isTouchedIn(176 - (nextImage.getWidth() << 1), 220 - (nextImage.getHeight() << 1), 176, 220, true, false)) {
            if(stage > 6) {
               this.enterState((byte)15, (byte)14);
               if(this.musicOn) {
                  stopMusic();
                  this.playMusic(8);
                  return;
               }
               break;
            }

            this.enterState((byte)15, (byte)7);
            return;
         }
         break;
      case 9:
         // Rows 0 and 3 respond to taps here; this handler runs once per release, so a toggle
         // happens once per tap.
         this.itemCount = 5;
         boolean rowTapped = false;

         for(byte row = 0; row < this.itemCount; ++row) {
            if((row == 0 || row == 3) && isTouchedIn(44, rowY[row], 132, rowY[row] + rowSpacing, true, false)) {
               cursorY = rowY[row];
               rowTapped = true;
               break;
            }
         }

         // A tap in the bottom-left corner returns to the main menu without saving the settings.
         if(isTouchedIn(0, 220 - (nextImage.getWidth() << 1), nextImage.getHeight() << 1, 220, true, false)) {
            this.showMainMenu((byte)4);
            return;
         }

         if(rowTapped && cursorY == rowY[0]) {
            if(this.musicOn) {
               this.optionMenuItems[1] = this.textLines[2].toString();
               this.musicOn = false;
            } else {
               this.optionMenuItems[1] = this.textLines[1].toString();
               this.musicOn = true;
            }

            if(this.musicOn) {
               this.playMusic(4);
               return;
            }

            stopMusic();
            return;
         }

         if(rowTapped && cursorY == rowY[3]) {
            language = (byte)((language + 1 + this.languageNames.length) % this.languageNames.length);
            this.optionMenuItems[4] = this.languageNames[language].toString();
            return;
         }
         break;
      case 13:
      case 14:
         // A bottom-right tap on game over or the ending opens name entry and stops the music.
         if(isTouchedIn(176 - (nextImage.getWidth() << 1), 220 - (nextImage.getHeight() << 1), 176, 220, true, false)) {
            this.enterNameEntry();
            if(this.musicOn) {
               stopMusic();
               return;
            }
         }
         break;
      case 15:
         // A bottom-left tap deletes the character at the cursor, shifting the rest left as the -6
         // soft key does.
         if(isTouchedIn(0, 220 - (backImage.getWidth() << 1), nextImage.getHeight() << 1, 220, true, false)) {
            playerName.setCharAt(nameCursor, ' ');

            for(byte pos = nameCursor; pos < playerName.length() - 1; ++pos) {
               playerName.setCharAt(pos, playerName.charAt(pos + 1));
               playerName.setCharAt(pos + 1, ' ');
            }
         }

         // A bottom-right tap saves the name and score and returns to the main menu with the
         // cursor and index reset.
         if(isTouchedIn(176 - (nextImage.getWidth() << 1), 220 - (nextImage.getHeight() << 1), 176, 220, true, false)) {
            nameCursor = 0;
            nameCharIndex = 0;
            this.saveScore();
            this.showMainMenu((byte)15);
         }
         break;
      default:
         break;
      }
   }

   /**
    * True while a finger is down. A drag counts only until the touch is consumed, unless allowDrag
    * is set. consume marks the touch as used, except when allowDrag is set.
    */
   private static boolean isTouched(boolean consume, boolean allowDrag) {
      boolean touched = (pointerState == 1 || pointerState == 2 && pointerHold < 5 || pointerState == 2 && allowDrag) && touchEnabled;
      if(touched && consume && !allowDrag) {
         pointerHold = 5;
         pointerState = 0;
      }

      return touched;
   }

   /**
    * Like isTouched, limited to a box with exclusive bounds in screen pixels. It also holds after
    * release, so a tap's last position still tests true until the next press.
    */
   private static boolean isTouchedIn(int left, int top, int right, int bottom, boolean consume, boolean allowDrag) {
      boolean touched = (pointerState == 1 || pointerState == 0 || pointerState == 2 && pointerHold < 5 || pointerState == 2 && allowDrag) && touchEnabled && pointerX > left && pointerX < right && pointerY > top && pointerY < bottom;
      if(touched && consume && !allowDrag) {
         pointerHold = 5;
         pointerState = 0;
      }

      return touched;
   }

   /**
    * Zone 0 is the bottom-left corner and zone 1 the bottom-right. Pressing or dragging in a
    * corner arms it, and the first call after release reports the tap once and disarms it.
    */
   private static boolean isZoneTapped(int zone) {
      boolean tapped = false;
      if(pointerState != 1 && pointerState != 2) {
         if(pointerState == 0) {
            if(zone == 1 && rightTapArmed) {
               tapped = true;
               rightTapArmed = false;
            }

            if(zone == 0 && leftTapArmed) {
               tapped = true;
               leftTapArmed = false;
            }
         }
      } else if(zone == 1) {
         // The bottom-right corner needs both the current point and the press point beyond x 149
         // and y 193.
         rightTapArmed = pointerX > 149 && pointerY > 193 && pressX > 149 && pressY > 193;
      } else if(zone == 0) {
         leftTapArmed = pointerX < 27 && pointerY > 193 && pressX < 176 && pressY > 193;
      }

      return tapped;
   }

   /**
    * Button 0 is the bottom-left area (x 2–43) and button 1 the bottom-right area (x 133–175),
    * both with y 194–219. It tests only unused presses and always consumes a hit.
    */
   private static boolean isButtonTapped(int button, boolean consume) {
      boolean tapped = false;
      if(touchEnabled) {
         if(pointerState == 1 || pointerState == 2 && pointerHold < 5) {
            if(button == 0 && pointerX > 1 && pointerX < 44 && pointerY > 193 && pointerY < 220) {
               tapped = true;
            }

            if(button == 1 && pointerX > 132 && pointerX < 176 && pointerY > 193 && pointerY < 220) {
               tapped = true;
            }
         }

         if(tapped) {
            pointerHold = 5;
            pointerState = 0;
         }
      }

      return tapped;
   }

   private static void spawnParticle(int x, int y, int velX, int velY, int accX, int accY, int width, int height, byte life, int color, byte type) {
      // Spawns only while fewer than 99 particles are live. Life, acceleration and colour are
      // fixed here: 10 frames, none and white.
      if(particleCount + 1 < 100) {
         char slot = particleOrder[particleCount];
         particleAge[slot] = 0;
         particleLife[slot] = 10;
         particleX[slot] = x;
         particleY[slot] = y;
         particleVelX[slot] = velX;
         particleVelY[slot] = velY;
         particleAccX[slot] = 0;
         particleAccY[slot] = 0;
         particleWidth[slot] = width;
         particleHeight[slot] = height;
         particleColors[slot][0] = 16777215;
         particleColors[slot][1] = 16777215;
         particleType[slot] = type;
         ++particleCount;
      }
   }

   /**
    * Takes the first free of the 32 slots; when all are busy the explosion is dropped. Velocity is
    * given in whole units and stored × 256, and the strip starts at frame 1.
    */
   private static void spawnExplosion(int x, int y, int velX, int velY, int delay, int kind) {
      for(int i = 0; i < 32; ++i) {
         if(!explosionActive[i]) {
            explosionData[i][0] = x;
            explosionData[i][1] = y;
            explosionData[i][2] = velX << 8;
            explosionData[i][3] = velY << 8;
            explosionData[i][4] = 1;
            explosionData[i][5] = 16777198;
            explosionData[i][6] = delay;
            explosionData[i][7] = kind;
            explosionTimes[i] = System.currentTimeMillis();
            explosionActive[i] = true;
            return;
         }
      }

   }

   /**
    * Drifting items bounce inside world x 0 to 230 and y 0 to 280 (58880 and 71680 >> 8) and
    * vanish after 600 frames. Collected items rise a quarter world pixel per frame until they
    * pass the top.
    */
   private static void updateBonuses() {
      for(int i = 0; i < bonusCount; ++i) {
         if(bonusActive[i]) {
            if(bonusItems[i][5] == 0) {
               bonusItems[i][0] += bonusItems[i][2];
               bonusItems[i][1] += bonusItems[i][3];
               if(bonusItems[i][0] > 58880) {
                  bonusItems[i][0] = 58880;
                  bonusItems[i][2] = -bonusItems[i][2];
               }

               if(bonusItems[i][0] < 0) {
                  bonusItems[i][0] = 0;
                  bonusItems[i][2] = -bonusItems[i][2];
               }

               if(bonusItems[i][1] > 71680) {
                  bonusItems[i][1] = 71680;
                  bonusItems[i][3] = -bonusItems[i][3];
               }

               if(bonusItems[i][1] < 0) {
                  bonusItems[i][1] = 0;
                  bonusItems[i][3] = -bonusItems[i][3];
               }

               // Offsets between item and ship in world pixels. Example: a 48×12 strip gives
               // halfWidth 12, so a pickup needs dx between -24 and 24 and dy between -24 and 12.
               int dx = bonusItems[i][0] - playerShip.getPosX() >> 8;
               int dy = bonusItems[i][1] - playerShip.getPosY() >> 8;
               int halfWidth = smallItemsImage.getWidth() >> 2;
               int height = smallItemsImage.getHeight();
               if(!playerShip.flyingIn && playerShip.active && dx < halfWidth << 1 && dx > -halfWidth << 1 && dy < height && dy > -(height << 1)) {
                  actionPending = true;
                  bonusType = (byte)bonusItems[i][4];
                  bonusItems[i][5] = 1;
               }

               // An uncollected item disappears after 600 frames, about 20 seconds at 30 frames a
               // second.
               if(bonusItems[i][6]++ > 600) {
                  bonusActive[i] = false;
               }
            } else if(bonusItems[i][5] == 1) {
               bonusItems[i][1] -= 64;
               if(bonusItems[i][1] < 0) {
                  bonusActive[i] = false;
               }
            }
         }
      }

   }

   /**
    * Takes the first free of 128 slots. Nothing fires while the player is flying in or inactive, or
    * when every slot is busy. With aimAtPlayer, the angle toward the ship's vertical centre is
    * added to angleOffset. Velocity comes from Trig at scale 1023; the speed argument does not
    * enter.
    */
   private static void fireEnemyShot(int type, int x, int y, int speed, boolean aimAtPlayer, long angleOffset) {
      if(!playerShip.flyingIn && playerShip.active) {
         for(int slot = 0; slot < 128; ++slot) {
            if(!enemyShotActive[slot]) {
               enemyShots[slot][4] = type;
               enemyShots[slot][0] = x;
               enemyShots[slot][1] = y;
               enemyShots[slot][5] = 0;
               enemyShotAngle[slot] = angleOffset;
               if(aimAtPlayer) {
                  enemyShotAngle[slot] = Trig.atan2Fixed(playerShip.getPosY() + (PlayerSprite.getHeightFixed() >> 1) - y, playerShip.getPosX() - x) + angleOffset;
               }

               int angle = (int)enemyShotAngle[slot];
               // Velocity is the cosine and sine of the angle times 1023, scaled back by
               // Trig.toFixed.
               enemyShots[slot][2] = Trig.toFixed(Trig.cosFixed(angle) * 1023);
               enemyShots[slot][3] = Trig.toFixed(Trig.sinFixed(angle) * 1023);
               enemyShotActive[slot] = true;
               enemyShotDead[slot] = false;
               return;
            }
         }

      }
   }

   /**
    * Turns every active enemy shot into a dying pop; run() frees each one 10 frames later.
    */
   static void explodeEnemyShots() {
      for(int i = 0; i < 128; ++i) {
         if(enemyShotActive[i]) {
            enemyShots[i][5] = 0;
            enemyShotDead[i] = true;
         }
      }

   }

   // Draws every non-transparent pixel of the image in white
   private static void drawImageAlpha(Graphics graphics, Image image, int x, int y, int unused) {
      int width = image.getWidth();
      int height = image.getHeight();

      try {
         int[] source = new int[width];
         int[] line = new int[width];
         int startRow = 0;
         // Rows above the screen top are skipped when y is negative.
         if(y < 0) {
            startRow = -y;
         }

         for(int row = startRow; row < height; ++row) {
            image.getRGB(source, 0, width, 0, row + 0, width, 1);

            for(int col = 0; col < width; ++col) {
               line[col] = source[col];
               // Pixels with any alpha become opaque white (-1). Fully transparent pixels keep
               // their value and, drawn with processAlpha true, stay invisible.
               if(line[col] >>> 24 != 0) {
                  line[col] = -1;
               }
            }

            graphics.drawRGB(line, 0, width, x, y + row, width, 1, true);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Converts degrees to Trig angle units. Example: scaleAngle(30) is 30 × angleScale, the spacing
    * of the boss's ring shots.
    */
   private static long scaleAngle(int degrees) {
      return angleScale * degrees;
   }

   /**
    * World x 0–240 to screen x 0–176. Example: 120 becomes 88.
    */
   static int toScreenX(int x) {
      return x * 176 / 240;
   }

   /**
    * World y 0–320 to screen y 0–220. Example: 160 becomes 110.
    */
   static int toScreenY(int y) {
      return y * 220 / 320;
   }

   /**
    * On the first hide it stops music and, during play, opens the pause menu so that the game is
    * paused on return.
    */
   protected final void hideNotify() {
      if(!this.wasHidden) {
         if(this.musicOn) {
            stopMusic();
         }

         // The pause menu replaces play here, so on return the player must resume from the menu.
         if(state == 12) {
            state = 16;
            this.showPauseMenu();
         }
      }

      this.wasHidden = true;
   }

   /**
    * On the first show after a hide, it restarts the stage track in play or pause, or the menu
    * track on the main menu, when music is on.
    */
   protected final void showNotify() {
      if(this.wasHidden) {
         if(state == 12) {
            if(this.musicOn) {
               this.playMusic(12);
            }
         } else if(state == 16) {
            if(this.musicOn) {
               this.playMusic(12);
            }
         } else if(state == 4 && this.musicOn) {
            this.playMusic(4);
         }

         this.wasHidden = false;
      }
   }
}
