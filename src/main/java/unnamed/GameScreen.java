/*
 * Holds all game state for a car game with gears, tracks and cups: score, owned cars, upgrades,
 * cup progress and per-track records. The constructor loads the car, upgrade, track, cup and
 * string tables from resources and restores settings and progress from two record stores. The
 * screen is also the canvas, and a Timer started by startTicker drives it: each run calls tick,
 * which folds queued key events into keyFlags and actionState and hands them and a smoothed frame
 * time to the active GameLoop screen, then requests a repaint. repaintPending makes each new tick
 * wait until paint has run. Screens are swapped through switchScreen and draw with the text, list,
 * panel, soft key and marquee helpers here, which share the string table, lineBuffer and the two
 * marquee slots. A finished run is reported through recordAction and then setCheckpoints, which
 * update counters, completion, bonus and score.
 */
package unnamed;

import game.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Only one instance exists, created by init. It is the canvas the platform paints and also the
 * store of the game's state.
 */
public final class GameScreen extends GameCanvas implements LookupTables, KeyCodes, PieceTable, GlyphCodes {

    /**
     * Static flag raised by the constructor when MonkeyApp.instance.fullVersion is set; nothing in
     * this class clears it.
     */
    public static boolean unlocked = false;
    /**
     * Number of id and mask pairs in flagTable before the -1 terminator, counted once in the
     * constructor; the trailing pair of zeros is part of the count.
     */
    public final short entryCount;
    // pairs of image id and group mask, ended by -1L
    public static final long[] flagTable = new long[]{
            261, 0x4000000000000000L, 165, 0x2000000000000000L,
            141, 0x2000000000000000L, 142, 0x2000000000000000L, 143, 0x2000000000000000L, 144, 0x2000000000000000L,
            145, 0x2000000000000000L, 146, 0x2000000000000000L, 147, 0x2000000000000000L, 148, 0x2000000000000000L,
            149, 0x2000000000000000L, 150, 0x2000000000000000L, 151, 0x2000000000000000L, 152, 0x2000000000000000L,
            153, 0x2000000000000000L, 154, 0x2000000000000000L, 155, 0x2000000000000000L, 156, 0x2000000000000000L,
            166, 0x2000000000000000L, 167, 0x2000000000000000L, 168, 0x2000000000000000L, 169, 0x2000000000000000L,
            157, 0x2000000000000000L, 158, 0x2000000000000000L, 159, 0x2000000000000000L, 160, 0x2000000000000000L,
            161, 0x2000000000000000L, 162, 0x2000000000000000L, 163, 0x2000000000000000L, 164, 0x2000000000000000L,
            260, 0x2000000000000000L, 130, 0x2000000000000000L, 264, 0x2000000000000000L, 263, 0x2000000000000000L,
            262, 0x2000000000000000L, 245, 0x2000000000000000L,
            29, 0x0800000000000000L, 28, 0x0000000000000040L, 27, 0x0000000000000080L, 26, 0x0000000000000100L,
            40, 0x0000000000000400L, 41, 0x0000000000000400L, 42, 0x0000000000000400L, 43, 0x0000000000000400L,
            44, 0x0000000000000400L, 45, 0x0000000000000400L, 46, 0x0000000000000400L, 47, 0x0000000000000400L,
            53, 0x0000000000000800L, 54, 0x0000000000000800L, 55, 0x0000000000000800L, 56, 0x0000000000000800L,
            57, 0x0000000000000800L, 58, 0x0000000000000800L, 59, 0x0000000000000800L, 60, 0x0000000000000800L,
            66, 0x0000000000002000L, 67, 0x0000000000002000L, 68, 0x0000000000002000L, 69, 0x0000000000002000L,
            70, 0x0000000000002000L, 71, 0x0000000000002000L, 72, 0x0000000000002000L, 73, 0x0000000000002000L,
            106, 0x0000000000004000L, 107, 0x0000000000004000L, 108, 0x0000000000004000L, 109, 0x0000000000004000L,
            110, 0x0000000000004000L, 111, 0x0000000000004000L, 112, 0x0000000000004000L, 113, 0x0000000000004000L,
            80, 0x0000000000001000L, 81, 0x0000000000001000L, 82, 0x0000000000001000L, 83, 0x0000000000001000L,
            84, 0x0000000000001000L, 85, 0x0000000000001000L, 86, 0x0000000000001000L, 87, 0x0000000000001000L,
            93, 0x0000000000008000L, 94, 0x0000000000008000L, 95, 0x0000000000008000L, 96, 0x0000000000008000L,
            97, 0x0000000000008000L, 98, 0x0000000000008000L, 99, 0x0000000000008000L, 100, 0x0000000000008000L,
            181, 0x0800000000000000L, 182, 0x0800000000000000L, 183, 0x0800000000000000L, 184, 0x0800000000000000L,
            185, 0x0800000000000000L, 186, 0x0800000000000000L, 187, 0x0800000000000000L, 188, 0x0800000000000000L,
            189, 0x0800000000000000L, 190, 0x0800000000000000L, 191, 0x0800000000000000L, 192, 0x0800000000000000L,
            193, 0x0800000000000000L, 194, 0x0800000000000000L, 195, 0x0800000000000000L, 196, 0x0800000000000000L,
            197, 0x0000000000000100L, 198, 0x0000000000000100L, 199, 0x0000000000000100L, 200, 0x0000000000000100L,
            201, 0x0000000000000100L, 202, 0x0000000000000100L, 203, 0x0000000000000100L, 204, 0x0000000000000100L,
            205, 0x0000000000000100L, 206, 0x0000000000000100L, 207, 0x0000000000000100L, 208, 0x0000000000000100L,
            209, 0x0000000000000100L, 210, 0x0000000000000100L, 211, 0x0000000000000100L, 212, 0x0000000000000100L,
            221, 0x0000000000000080L, 222, 0x0000000000000080L, 223, 0x0000000000000080L, 224, 0x0000000000000080L,
            225, 0x0000000000000080L, 226, 0x0000000000000080L, 227, 0x0000000000000080L, 228, 0x0000000000000080L,
            213, 0x0000000000000080L, 214, 0x0000000000000080L, 215, 0x0000000000000080L, 216, 0x0000000000000080L,
            217, 0x0000000000000080L, 218, 0x0000000000000080L, 219, 0x0000000000000080L, 220, 0x0000000000000080L,
            229, 0x0000000000000040L, 230, 0x0000000000000040L, 231, 0x0000000000000040L, 232, 0x0000000000000040L,
            233, 0x0000000000000040L, 234, 0x0000000000000040L, 235, 0x0000000000000040L, 236, 0x0000000000000040L,
            237, 0x0000000000000040L, 238, 0x0000000000000040L, 239, 0x0000000000000040L, 240, 0x0000000000000040L,
            241, 0x0000000000000040L, 242, 0x0000000000000040L, 243, 0x0000000000000040L, 244, 0x0000000000000040L,
            61, 0x0000000000000002L, 62, 0x0000000000000002L, 63, 0x0000000000000002L, 64, 0x0000000000000002L,
            53, 0x0000000000000002L, 65, 0x0000000000000002L,
            74, 0x0000000000000008L, 75, 0x0000000000000008L, 76, 0x0000000000000008L, 77, 0x0000000000000008L,
            66, 0x0000000000000008L, 78, 0x0000000000000008L,
            88, 0x0000000000000004L, 89, 0x0000000000000004L, 90, 0x0000000000000004L, 91, 0x0000000000000004L,
            80, 0x0000000000000004L, 92, 0x0000000000000004L,
            101, 0x0000000000000020L, 102, 0x0000000000000020L, 103, 0x0000000000000020L, 104, 0x0000000000000020L,
            93, 0x0000000000000020L, 105, 0x0000000000000020L,
            48, 0x0000000000000001L, 49, 0x0000000000000001L, 50, 0x0000000000000001L, 51, 0x0000000000000001L,
            40, 0x0000000000000001L, 52, 0x0000000000000001L,
            114, 0x0000000000000010L, 115, 0x0000000000000010L, 116, 0x0000000000000010L, 117, 0x0000000000000010L,
            106, 0x0000000000000010L, 118, 0x0000000000000010L,
            266, 0x0800000000000000L, 265, 0x0800000000000000L,
            171, 0x0000000000000200L, 173, 0x0000000000000200L, 175, 0x0000000000000200L, 177, 0x0000000000000200L,
            172, 0x0000000000000200L, 174, 0x0000000000000200L, 176, 0x0000000000000200L, 178, 0x0000000000000200L,
            179, 0x0000000000000200L, 180, 0x0000000000000200L, 79, 0x0000000000000200L,
            136, 0x0800000000000000L, 133, 0x0800000000000000L, 137, 0x0800000000000000L, 257, 0x0800000000000000L,
            121, 0x0800000000000000L, 123, 0x0800000000000000L, 119, 0x0800000000000000L, 131, 0x0800000000000000L,
            124, 0x0800000000000000L, 122, 0x0800000000000000L, 120, 0x0800000000000000L,
            125, 0x0000000000000200L, 24, 0x0000000000000040L, 23, 0x0000000000000040L, 128, 0x0000000000000200L,
            127, 0x0800000000000000L, 129, 0x0000000000000200L, 126, 0x0000000000000200L, 138, 0x0000000000000200L,
            258, 0x0800000000000000L, 132, 0x0800000000000000L, 134, 0x0800000000000000L, 135, 0x0800000000000000L,
            36, 0x0800000000000000L, 139, 0x0000000000000200L, 38, 0x0000000000000020L, 37, 0x000000000000001BL,
            39, 0x0000000000000004L, 18, 0x0000000000000100L, 17, 0x0000000000000100L, 21, 0x0000000000000080L,
            252, 0x0800000000000000L, 22, 0x0000000000000080L, 255, 0x0800000000000000L, 254, 0x0800000000000000L,
            256, 0x0800000000000000L, 253, 0x0800000000000000L, 140, 0x0800000000000000L, 170, 0x2000000000000000L,
            0x0000000000000000L, 0x0000000000000000L, -1};

     /**
      * Shared zero-length array. caption, title and footer point at it until loadLocaleStrings
      * runs, so formatTime never receives null.
      */
     public static final byte[] EMPTY = new byte[0];
     /**
      * Locale string 96 as bytes; formatTime puts it between minutes and seconds when the
      * formatted seconds are five or more bytes long.
      */
     public static byte[] caption = EMPTY;
     /**
      * Locale string 97; formatTime uses it as the separator when the formatted seconds are
      * shorter than five bytes.
      */
     public static byte[] title = EMPTY;
     /**
      * Locale string 135, set by loadLocaleStrings and not read in this class.
      */
     public static byte[] footer = EMPTY;
     /**
      * Page counter parts drawn by drawPanel: current page digits, locale string 99, total page
      * digits. resetPaging, setupVersionPage and turnPage rewrite the outer entries.
      */
     private byte[][] buffer;

     /**
      * Zero-based page shown by drawPanel; turnPage keeps it within 0 to pageCount - 1.
      */
     private int pageIndex;
     /**
      * Lines divided by lines per page, rounded up, as computed by resetPaging and
      * setupVersionPage.
      */
     private int pageCount;
     /**
      * Lines per panel page, 8 from the constructor. drawPanel uses it as the page size, and the
      * paging methods use it to count pages.
      */
     private int lineWidth;

     /**
      * Resource ids of the string tables, indexed by language; loadLocale falls back to entry 0
      * for any index outside 0 to 4.
      */
     private static final short[] LOCALE_RESOURCES = new short[]{6,8,9,5,7};
     /**
      * Lower bound for getScaledA: the smallest last-gear top speed across cars times 58982/65536,
      * which is 0.9, set by computeScaling.
      */
     private static int minTimeA;
     /**
      * 16.16 reciprocal of the A range, so (value - minTimeA) * scaleA maps the range onto 0 to
      * 1.0.
      */
     private static int scaleA;

     /**
      * The B and C bounds follow the same scheme as A, using first-gear acceleration and
      * maxCounts.
      */
     private static int minTimeB;
     private static int scaleB;
     private static int minTimeC;
     private static int scaleC;

     /**
      * Fixed -0.5 in 16.16; getScaledD adds its negation to the level before scaling.
      */
     private static int offsetD;
     /**
      * 1 / 4.5 in 16.16, so level 4 plus 0.5 maps to exactly 1.0.
      */
     private static int scaleD;
     /**
      * Layout defaults that drawList passes to drawSelectableList: boardSize is the width,
      * cellSize the row height, padding the side frame, borderSize the top and bottom frame,
      * rowGap the text inset, lineGap the top padding and smallStep the mark width.
      */
     public static int boardSize = 130;
     public static int cellSize = 14;
     public static int borderSize = 3;
     public static int padding = 3;
     public static int rowGap = 4;
     public static int lineGap = 4;
     /**
      * Evaluated once at class initialisation from the defaults above, 130 - 6 = 124; later
      * changes to boardSize or padding do not update it.
      */
     public static int innerSize = GameScreen.boardSize - GameScreen.padding * 2;
     public static int smallStep = 10;
     /**
      * Bitmask of held keys, using the bit values assigned in keyPressed. tick sets and clears the
      * bits, and the screen receives the mask through onPointer.
      */
     public static int keyFlags = 0;
     /**
      * Soft key action for the current tick: 3 for the 524288 key, otherwise the cursorX or
      * cursorY action of the soft key pressed, and 0 once a soft key is released.
      */
     public static int actionState = 0;
     // pressed keys as positive bits, released keys as negative bits
     private int[] keyQueue;
     /**
      * Events queued since the last tick; keyPressed and keyReleased drop further events once it
      * reaches keyQueue's length of 8.
      */
     private int keyQueueLength;
     /**
      * Action code taken by actionState when the 262144 key is pressed; drawSoftKeys labels it on
      * the right.
      */
     public int cursorX;
     /**
      * Action code taken by actionState when the 131072 key is pressed; drawSoftKeys labels it on
      * the left.
      */
     public int cursorY;

     private MonkeyApp app;
     /**
      * Set by startTicker. When it is false, the timer task destroys the app and paint draws
      * nothing.
      */
     private boolean running;
     /**
      * Active screen, replaced only by switchScreen, which first calls cleanup on the old one.
      */
     private GameLoop screen;
     private Random rng;
     /**
      * Set by pause and cleared by resume and pauseGame; while it is set, the timer skips tick and
      * repaint.
      */
     public boolean hidden;
     public boolean ready;
     public short[] upgradeNames;
     public short[] upgradeDescriptions;
     public short[][] upgradeLevelNames;
     public short[] upgradeIcons;
     /**
      * Indexed [upgrade][level - 1], so level 0 means nothing bought; filled by loadUpgrades.
      */
     public int[][] upgradeCosts;
     /**
      * 16.16 multipliers per upgrade level, read by getChallengeMultiplier and the getScaled
      * methods; computeScaling reads index 3 of the first three upgrades.
      */
     public int[][] upgradeValues;
     public boolean soundEnabled;
     public boolean vibrationEnabled;
     public boolean effectsEnabled;
     public byte volume;
     /**
      * -1 makes the next loadLocale detect the language; otherwise an index into LOCALE_RESOURCES.
      */
     public byte language;
     public boolean gameOver;
     /**
      * sellCar sets it to the car id in the first equipped slot, which is -1 when no car is owned.
      */
     public byte selectedSlot;
     /**
      * Spendable balance: raised by addScore and sellCar, lowered by purchases. resetProgress
      * starts it at 14000.
      */
     public int score;
     /**
      * Sum of every addScore amount; purchases do not lower it.
      */
     public int totalEarned;
     /**
      * Cup index plus one of the last cup whose events were all completed in recordAction.
      */
     public byte clearedLevel;
     /**
      * Highest clearedLevel reached. countOpenTracks opens a cup's tracks once this is at least
      * the cup index.
      */
     public byte bestLevel;
     /**
      * [cup][event] flags, sized from eventCounts by resetProgress and set by recordAction.
      */
     private boolean[][] completed;
     /**
      * Owned car ids packed at the front with -1 in the unused tail; equippedCount tracks how many
      * ids are present.
      */
     private byte[] equipped;
     public byte equippedCount;
     /**
      * Unowned car ids packed at the front with a -1 tail. It is not saved; loadProgress rebuilds
      * it from equipped.
      */
     private byte[] available;
     /**
      * [car][upgrade] level, with four upgrades per car and 0 meaning none bought.
      */
     private byte[][] upgrades;
     /**
      * Challenge runs per car, counted in recordAction to choose favoriteCar.
      */
     private int[] usageCounts;
     public byte favoriteCar;
     /**
      * Highest score threshold reached, 0 to 5. addScore only raises it, and it is saved with the
      * progress.
      */
     private byte tier;
     /**
      * Per-track records indexed by selectedIndex, where 0 means no record yet; bestCounts and
      * bestScores follow the same rule.
      */
     private int[] bestTimes;
     private int[] bestCounts;
     private int[] bestScores;
     public int winCount;
     public int clearCount;
     public int playCount;
     public boolean tutorialDone;
     public int ticks;
     /**
      * Results of the last update call for each record, cleared by setCheckpoints(null).
      */
     public boolean timeImproved = false;
     public boolean countImproved = false;
     public boolean scoreImproved = false;
     /**
      * Set by recordAction only for the run that completes a cup's last unfinished event.
      */
     public boolean lastCleared;
     /**
      * Score levels for tier 1 to 5; addScore checks them from the highest down.
      */
     private int tier1Threshold = 20000;
     private int tier2Threshold = 50000;
     private int tier3Threshold = 75000;
     private int tier4Threshold = 125000;
     private int tier5Threshold = 150000;
     public int timeAccum = 0;
     /**
      * Prize share paid by the last setCheckpoints call in challenge mode, otherwise 0.
      */
     public int bonus = 0;
     public byte spare;
     /**
      * Car whose tables the getCurrent methods and setChallenge read.
      */
     public byte currentCar;
     /**
      * totalTime of each gauge passed to setCheckpoints, after equal values have been spread
      * apart; null after setCheckpoints(null).
      */
     public int[] checkpoints = null;
     /**
      * Result code of the last recordAction. Codes 0, 1 and 2 count as clears and choose the bonus
      * share, and 0 also counts a win.
      */
     public int actionCode = 0;
     /**
      * Per-car tables from resource 1, indexed by car id and sized by the count byte read first.
      */
     private short[] carNames;
     private int[] carPrices;
     private byte[] carCategories;
     private int[] maxCounts;
     private int[] minCounts;
     private int[] targetsA;
     private int[] targetsB;
     private byte[] gearCounts;
     private int[][] gearAccels;
     private int[][] gearTopSpeeds;
     /**
      * Not taken from the file: gear 0 starts at 0, and each later gear starts at 54613/65536
      * (about 0.833) of the previous gear's top speed.
      */
     private int[][] gearStartSpeeds;
     /**
      * Run limits copied from the current car by setChallenge and, in challenge mode, multiplied
      * by upgrade values; capA is clamped to 65536.
      */
     public int capA;
     public int capB;
     public int capC;
     public int capD;
     /**
      * Copies of the current car's gear accelerations (A), top speeds (B) and start speeds (C); in
      * challenge mode only A and B are scaled.
      */
     public int[] scoreCapsA;
     public int[] scoreCapsB;
     public int[] scoreCapsC;
     /**
      * 1.0 in 16.16, multiplied by the upgrade 3 value in challenge mode.
      */
     public int capMax;
     public boolean challengeMode;
     /**
      * Cup index of the current challenge; challengeSub holds the event index. setChallenge sets
      * both only when active.
      */
     public byte challengeLevel;
     private byte challengeSub;
     /**
      * True when the last recordAction code was below 1.
      */
     public boolean idle;
     /**
      * Set by setCheckpoints(null) and cleared by recordAction; it is not read in this class.
      */
     public boolean pendingSave;
     /**
      * Number of cups read from resource 3; it sizes completed and every cup table.
      */
     public byte cupCount;
     private short[] cupNames;
     private short[] cupBanners;
     private short[] cupHeaders;
     /**
      * Per-cup event tables indexed [cup][event], each sized by the cup's event count in the
      * resource.
      */
     private byte[] eventCounts;
     private byte[][] eventMembers;
     private short[][] eventNames;
     /**
      * Track index of each event; findCupOf searches it to decide which tracks are open.
      */
     private byte[][] eventTracks;
     /**
      * Prize for each event; setCheckpoints pays a share of it in challenge mode.
      */
     private short[][] eventPrizes;
     /**
      * Bytes of all locale strings followed by one zero byte; stringIndex holds an offset and
      * length pair for each id.
      */
     private byte[] stringData;
     private int[] stringIndex;
     /**
      * Number of wrapped rows currently held in lineBuffer.
      */
     public int lineCount;
     /**
      * 130 rows of 55 bytes filled by wrapText. Each row ends with -1 and is drawn with its full
      * 55-byte length.
      */
     private byte[][] lineBuffer;
     private BitmapFont mainFont;
     private BitmapFont titleFont;
     private BitmapFont smallFont;
     public ResourceLoader resources = null;
     public SpriteBank spriteSheet = null;
     public SoundPlayer soundPlayer;
     /**
      * Last eight clamped frame times in ms, used as a ring; seeded with 70 so the average starts
      * at 70.
      */
     private int[] frameTimes = {70, 70, 70, 70, 70, 70, 70, 70};
     private int frameTimeIndex = 0;
     public short[] trackNames;
     private short[] trackFiles;
     private short[] trackThemes;
     public int selectedIndex;
     private int trackCount;
     /**
      * Set by requestGc(false); the collection runs at the end of the next tick.
      */
     private boolean gcPending;
     private static GameScreen instance = null;
     private Timer ticker = null;
     /**
      * The timer task sets it before a tick and paint clears it, so only one tick waits for each
      * paint.
      */
     private boolean repaintPending = false;
     // scrolling text slots: string id or text, width, elapsed time, offset
     private int[] marqueeIds = new int[2];
     private int[] marqueeWidths = new int[2];
     private long[] marqueeTimes = new long[2];
     private int[] marqueeOffsets = new int[2];
     private byte[][][] marqueeTexts = new byte[2][][];
     /**
      * First visible row of drawScrollableList. It is kept between calls and shared by every list
      * drawn with that method.
      */
     private int scrollOffset = 0;

    public final void setVolume(int level) { volume = (byte) level; }

    /**
     * Keeps the stored flag and the player in step; soundPlayer must already exist.
     */
    public final void setSoundEnabled(boolean e) { soundEnabled = e; soundPlayer.setEnabled(e); }

    public final int getBestTime(int mode) { return bestTimes[mode]; }

    public final int getBestCount(int mode) { return bestCounts[mode]; }

    public final int getBestScore(int mode) { return bestScores[mode]; }

    /**
     * Highest stored score across tracks, or 0 when none is positive.
     */
    public final int maxBestScore() {
        int[] bests = bestScores;
        int max = 0;
        for (int i = bestScores.length - 1; i >= 0; i--)
            if (bests[i] > max) max = bests[i];
        return max;
    }

    /**
     * A lower time wins, and a stored 0 counts as no record, so the first time for a track is
     * always taken. The result goes to the selectedIndex track.
     */
    public final void updateBestTime(int time) {
        int old = bestTimes[selectedIndex];
        if (old == 0 || time < old)
        { bestTimes[selectedIndex] = time; timeImproved = true; }
        else timeImproved = false;
    }

    /**
     * Same rule as updateBestTime: a lower count wins and 0 means no record.
     */
    public final void updateBestCount(int count) {
        int old = bestCounts[selectedIndex];
        if (old == 0 || count < old)
        { bestCounts[selectedIndex] = count; countImproved = true; }
        else countImproved = false;
    }

    /**
     * A higher score wins; 0 means no record.
     */
    public final void updateBestScore(int score) {
        int old = bestScores[selectedIndex];
        if (old == 0 || score > old)
        { bestScores[selectedIndex] = score; scoreImproved = true; }
        else scoreImproved = false;
    }

    /**
     * The three arrays are all sized by trackCount, so bestTimes.length bounds each of them.
     */
    public final void resetBests() {
        for (int i = 0; i < bestTimes.length; i++) { bestTimes[i] = 0; bestCounts[i] = 0; bestScores[i] = 0; }
    }

    /**
     * Adds to both balances and raises tier to the highest threshold the new score reaches.
     * Example: at tier 0 a score of 80000 fails the 150000 and 125000 checks and sets tier 3. The
     * tier < n tests keep tier from dropping when the balance is below an earlier peak.
     */
    public final void addScore(int amount) {
        totalEarned += amount;
        score += amount;
        if (score >= tier5Threshold && tier < 5) tier = 5;
        else if (score >= tier4Threshold && tier < 4) tier = 4;
        else if (score >= tier3Threshold && tier < 3) tier = 3;
        else if (score >= tier2Threshold && tier < 2) tier = 2;
        else if (score >= tier1Threshold && tier < 1) tier = 1;
    }

    /**
     * level is 1-based, so buying level 2 charges upgradeCosts[upgrade][1]. The full cost of that
     * level is charged, and the balance is not floored here.
     */
    public final void buyUpgrade(int car, int upgrade, byte level) {
        score -= upgradeCosts[upgrade][level - 1];
        upgrades[car][upgrade] = level;
    }

    /**
     * Charges the car's price, with the score floored at 0, and moves the car from available to
     * equipped.
     */
    public final void buyCar(byte car) {
        score -= getCarPrice(car);
        if (score < 0) score = 0;
        // appendEquipped also increments equippedCount.
        appendEquipped(car);
        removeFromOrder(car);
    }

    /**
     * Linear search over every slot; passing -1 matches an empty slot.
     */
    public final boolean isEquipped(byte piece) {
        for (int i = 0; i < equipped.length; i++)
            if (equipped[i] == piece) return true;
        return false;
    }

    /**
     * Refunds the sell price, takes the car out of equipped, wipes its upgrades and puts it back
     * into available. Selection then moves to the first equipped slot.
     */
    public final void sellCar(byte car) {
        // getSellPrice reads the car's upgrade levels, so it must run before clearUpgrades wipes
        // them.
        int sellPrice = getSellPrice(car);
        score += sellPrice;
        removeFromEquipped(car);
        clearUpgrades(car);
        appendOrder(car);
        // Selection moves to the first owned car, which is -1 when none remains.
        selectedSlot = getSlotAt((byte) 0);
    }

    public final byte getSlotAt(byte index) { return equipped[index]; }

    public final byte getSlotOrder(byte index) { return available[index]; }

    /**
     * Index of the first -1. Because equipped is kept packed, this is the number of owned cars; a
     * full array gives its length.
     */
    private byte findFreeSlot() {
        for (byte i = 0; i < equipped.length; i++)
            if (equipped[i] == -1) return i;
        return (byte) equipped.length;
    }

    /**
     * Writes the id into the first -1 slot. A free slot must exist; buyCar takes cars from
     * available, so no more than getCarCount cars are owned.
     */
    private void appendEquipped(byte piece) {
        int i = 0;
        while (equipped[i] != -1 && i < equipped.length) i++;
        equipped[i] = piece;
        equippedCount++;
    }

    /**
     * Puts the car back after the packed ids in available, so a sold car goes to the end of the
     * list rather than to its id position.
     */
    private void appendOrder(byte piece) {
        int i = 0;
        while (available[i] != -1 && i < available.length) i++;
        available[i] = piece;
    }

    /**
     * Finds the last slot holding the id, shifts later slots left to keep the array packed and
     * sets the final slot to -1. An id that is not present changes nothing, including
     * equippedCount.
     */
    private void removeFromEquipped(byte slot) {
        int found = -1;
        for (int i = 0; i < getCarCount(); i++)
            if (equipped[i] == slot) found = i;
        if (found >= 0) {
            for (int j = found; j < equipped.length - 1; j++)
                equipped[j] = equipped[j + 1];
            equipped[equipped.length - 1] = -1;
            equippedCount--;
        }
    }

    /**
     * Same packing scheme as removeFromEquipped, applied to the available list.
     */
    private void removeFromOrder(byte piece) {
        int found = -1;
        for (int i = 0; i < getCarCount(); i++)
            if (available[i] == piece) found = i;
        if (found >= 0) {
            for (int i = found; i < available.length - 1; i++)
                available[i] = available[i + 1];
            available[available.length - 1] = -1;
        }
    }

    public final boolean isCompleted(byte cup, byte event) { return completed[cup][event]; }

    public final void markCompleted(byte cup, byte event) { completed[cup][event] = true; }

    public final byte getUpgrade(int pieceIdx, int upgradeSlot) { return upgrades[pieceIdx][upgradeSlot]; }

    /**
     * Resets each of the car's upgrades to level 0 in place.
     */
    private void clearUpgrades(int piece) {
        byte[] slots = upgrades[piece];
        for (int j = 0; j < slots.length; j++) slots[j] = 0;
    }


    /**
     * Called with null to reset the per-run flags and request a save, or with gauges after a run.
     * In challenge mode the bonus reads actionCode from recordAction and the cup and event set by
     * setChallenge, so both must have been called first.
     */
    public final void setCheckpoints(ChargeGauge[] cps) {
        if (cps == null) {
            checkpoints = null;
            timeImproved = false;
            countImproved = false;
            scoreImproved = false;
            lastCleared = false;
            idle = false;
            pendingSave = true;
        } else {
            // spread out checkpoints that share the same target
            for (int i = cps.length - 1; i > 0; i--)
                if (cps[i].totalTime == cps[i-1].totalTime) {
                    // Walks from the end, so a later value is already adjusted before the earlier
                    // pair is compared. A repeat at the last position moves up by 4096, and any
                    // other repeat moves halfway to the next value. Example: 10, 10, 20 becomes
                    // 10, 15, 20.
                    if (i == cps.length - 1)
                        cps[i].totalTime += 4096;
                    else {
                        int gap = cps[i+1].totalTime - cps[i].totalTime;
                        cps[i].totalTime += gap >> 1;
                    }
                }
            // The gauges' own totalTime fields are changed as well; only the adjusted totals are
            // copied here.
            checkpoints = new int[cps.length];
            for (int i = 0; i < checkpoints.length; i++)
                checkpoints[i] = cps[i].totalTime;
            if (challengeMode) {
                // The event prize becomes 16.16 fixed point. Codes 0, 1 and 2 take about 60%, 30%
                // and 10% of it (39322, 19661 and 6554 over 65536). For example, a value of 100
                // with code 0 gives a bonus of 60. Any other code gives no bonus.
                int levelVal = getEventPrize(challengeLevel, challengeSub) << 16;
                int bonusVal = 0;
                if (actionCode == 0) bonusVal = FixedMath.mul(levelVal, 39322);
                else if (actionCode == 1) bonusVal = FixedMath.mul(levelVal, 19661);
                else if (actionCode == 2) bonusVal = FixedMath.mul(levelVal, 6554);
                bonus = bonusVal >> 16;
                // Paid through addScore, so totalEarned and tier change too.
                if (bonus > 0) addScore(bonus);
            } else bonus = 0;
        }
    }

    public final short getTrackName(int track) { return trackNames[track]; }

    public final int getTrackFile(int track) { return trackFiles[track]; }

    public final int getTrackTheme(int track) { return trackThemes[track]; }

    public final short getTrackNameAt(int track) { return getTrackName(track); }

    /**
     * Records a finished run. Outside challenge mode only idle, pendingSave and actionCode change.
     * In challenge mode every code counts a play and a use of currentCar, codes below 3 count a
     * clear and code 0 a win. A first completion that finishes the cup's last event sets
     * clearedLevel to the cup index plus one, raises bestLevel and sets lastCleared.
     */
    public final void recordAction(int code) {
        idle = code < 1;
        pendingSave = false;
        actionCode = code;
        if (challengeMode) {
            playCount++;
            usageCounts[currentCar]++;
            // favoriteCar changes only when the current car strictly passes its count, so a tie
            // keeps the earlier favourite.
            if (usageCounts[currentCar] > usageCounts[favoriteCar]) favoriteCar = currentCar;
            if (code < 3) {
                clearCount++;
                if (code == 0) winCount++;
                if (!isCompleted(challengeLevel, challengeSub)) {
                    markCompleted(challengeLevel, challengeSub);
                    boolean allDone = true;
                    // Checks every event of the cup, including the one just marked.
                    for (int j = 0; j < completed[challengeLevel].length; j++)
                        allDone = allDone && completed[challengeLevel][j];
                    if (allDone) {
                        clearedLevel = (byte) (challengeLevel + 1);
                        if (clearedLevel > bestLevel) bestLevel = clearedLevel;
                    }
                    lastCleared = allDone;
                } else lastCleared = false;
            } else lastCleared = false;
        } else lastCleared = false;
    }

    /**
     * Creates the single instance; getInstance returns null until this has run.
     */
    public static final void init(MonkeyApp app) {
        instance = new GameScreen(app);
    }

    public static final GameScreen getInstance() { return instance; }

    /**
     * Loads every table before returning, so construction blocks on resource reads and on
     * waitForAssets.
     */
    private GameScreen(MonkeyApp app) {
        super(false); // GameCanvas suppressEvents=false
        this.app = app;
        running = false;
        // Room for eight key events between ticks.
        keyQueue = new int[8];
        keyQueueLength = 0;
        gcPending = false;
        resources = new ResourceLoader("/");
        spriteSheet = new SpriteBank();
        soundPlayer = new SoundPlayer(resources);
        soundPlayer.setEnabled(false);
        rng = new Random();
        // Row and column limits used by wrapText: at most 130 lines of 55 bytes each.
        lineBuffer = new byte[130][55];
        lineWidth = 8;
        spriteSheet.loadRegions(resources);
        spriteSheet.loadTables(resources);
        spriteSheet.loadPalette(resources);
        short count;
        // Counts pairs until the -1 terminator. The id slot at index 2 * count is tested, so the
        // terminator must sit at an even index.
        for (count = 0; flagTable[count << 1] != -1L; count++) {}
        entryCount = count;
        // Resource ids 13, 11 and 15 become the fonts that getFont returns for ids 1, 2 and 3.
        mainFont = BitmapFont.load(resources, 13, 1);
        titleFont = BitmapFont.load(resources, 11, 1);
        smallFont = BitmapFont.load(resources, 15, 1);
        // Order matters here. computeScaling needs the car data from loadCars and the
        // upgradeValues from loadUpgrades. resetProgress needs the track, car and cup counts to
        // size its arrays. loadProgress fills those arrays, and loadLocale uses the language read
        // by loadSettings.
        loadTracks();
        loadCars();
        loadUpgrades();
        computeScaling();
        loadCups();
        loadSettings();
        resetProgress();
        loadProgress();
        loadLocale(language);
        loadLocaleStrings();
        playStartupSounds();
        loadStartupAssets();
        if (MonkeyApp.instance.fullVersion) unlocked = true;
    }

    /**
     * Needs the string table from loadLocale. getString builds a String, and getBytes turns it
     * back into bytes with the platform default encoding.
     */
    private void loadLocaleStrings() {
        caption = (getString(96)).getBytes();
        title = (getString(97)).getBytes();
        footer = (getString(135)).getBytes();
        buffer = new byte[][] { EMPTY, (getString(99)).getBytes(), EMPTY };
    }

    /**
     * Registers nine players with SoundPlayer in a fixed order.
     */
    private void playStartupSounds() {
        SoundPlayer sp = soundPlayer;
        sp.loadPlayer(-1, 1, 100);
        sp.loadPlayer(-1, 1, 100);
        sp.loadPlayer(-1, 1, 100);
        sp.loadPlayer(-1, 1, 100);
        sp.loadPlayer(-1, 1, 99);
        sp.loadPlayer(-1, 1, 99);
        sp.loadPlayer(-1, 1, 99);
        sp.loadPlayer(-1, 1, 99);
        sp.loadPlayer(2, 1, 99);
    }

    public final int getCenterX() { return getWidth() >> 1; }

    public final int getCenterY() { return getHeight() >> 1; }


    /**
     * Switches to screen 0, which switchScreen builds as a MainMenuScreen, and clears hidden so
     * the timer ticks again.
     */
    public final synchronized void pauseGame() {
        showScreen(0);
        hidden = false;
    }

    /**
     * Stops the loop, waits in 20 ms sleeps while screen.running is false (an exception from the
     * sleep ends the wait) and cleans up the screen. It then saves settings and progress, releases
     * each image in LookupTables.imageIds, collects garbage and unloads the sounds.
     */
    public final void shutdown() {
        running = false;
        if (screen != null) {
            boolean waiting = !screen.running;
            while (waiting) {
                try { Thread.sleep(20L); waiting = !screen.running; }
                catch (Exception e) { waiting = false; }
            }
            screen.cleanup();
        }
        saveSettings();
        saveProgress();
        for (int i = LookupTables.imageIds.length - 1; i >= 0; i--)
            spriteSheet.releaseImage(resources, LookupTables.imageIds[i]);
        requestGc(true);
        soundPlayer.unloadAll();
    }

    /**
     * Defaults used when no settings record exists or its version differs; language -1 makes
     * loadLocale detect the language.
     */
    private void resetSettings() {
        soundEnabled = false;
        vibrationEnabled = true;
        effectsEnabled = true;
        volume = 0;
        language = -1;
    }

    /**
     * Arrays are allocated on the first call and cleared in place afterwards, so the track, cup
     * and car tables must be loaded first. Starts the balance at 14000 with no cars owned and
     * every car available in id order.
     */
    public final void resetProgress() {
        gameOver = false;
        selectedSlot = 0;
        score = 14000;
        totalEarned = 0;
        tier = 0;
        clearedLevel = 0;
        if (bestTimes == null) bestTimes = new int[trackCount];
        if (bestCounts == null) bestCounts = new int[trackCount];
        if (bestScores == null) bestScores = new int[trackCount];
        winCount = 0;
        playCount = 0;
        clearCount = 0;
        resetBests();

        // Each completed row is sized by its cup's event count, matching what saveProgress writes
        // and loadProgress reads.
        if (completed == null) completed = new boolean[cupCount][];
        byte gSlot = 0;
        while (gSlot < completed.length) {
            if (completed[gSlot] == null) completed[gSlot] = new boolean[getEventCount(gSlot)];
            for (byte s = 0; s < getEventCount(gSlot); s++) completed[gSlot][s] = false;
            gSlot++;
        }

        if (equipped == null) equipped = new byte[getCarCount()];
        if (available == null) available = new byte[getCarCount()];
        for (byte s = 0; s < equipped.length; s++) { equipped[s] = -1; available[s] = s; }
        equippedCount = 0;

        if (upgrades == null) upgrades = new byte[getCarCount()][4];
        for (int i = 0; i < getCarCount(); i++)
            for (int j = 0; j < 4; j++)
                upgrades[i][j] = 0;

        if (usageCounts == null) usageCounts = new int[getCarCount()];
        for (int i = 0; i < usageCounts.length; i++) usageCounts[i] = 0;
        favoriteCar = 0;
        tutorialDone = false;
    }

    /**
     * Reads record 1 of the settings store. Version 184 is the only accepted layout; any other
     * version resets and rewrites the settings. A missing store resets without saving, and any
     * other failure keeps whatever was read before it.
     */
    private void loadSettings() {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("gamesett", false);
            byte[] data = rs.getRecord(1);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            int ver = dis.readInt();
            if (ver == 184) {
                soundEnabled = dis.readBoolean();
                vibrationEnabled = dis.readBoolean();
                effectsEnabled = dis.readBoolean();
                volume = dis.readByte();
                language = dis.readByte();
            } else { resetSettings(); saveSettings(); }
        } catch (RecordStoreNotFoundException e) { resetSettings(); }
        catch (Exception e) {}
        // dis and bais are still null when opening failed; the resulting exception from close is
        // caught and ignored.
        try { dis.close(); } catch (Exception e) {}
        try { bais.close(); } catch (Exception e) {}
        if (rs != null) { try { rs.closeRecordStore(); } catch (Exception e) {} }
    }

    /**
     * Reads the fields in exactly the order saveProgress writes them, so the two must change
     * together. A version other than 184 resets and saves fresh progress. The arrays must already
     * exist, which resetProgress in the constructor ensures.
     */
    public final void loadProgress() {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("gamedata", false);
            byte[] data = rs.getRecord(1);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            int ver = dis.readInt();
            if (ver == 184) {
                gameOver = dis.readBoolean();
                selectedSlot = dis.readByte();
                score = dis.readInt();
                totalEarned = dis.readInt();
                tier = dis.readByte();
                clearedLevel = dis.readByte();
                bestLevel = dis.readByte();
                for (int i = 0; i < trackCount; i++) bestTimes[i] = dis.readInt();
                for (int i = 0; i < trackCount; i++) bestCounts[i] = dis.readInt();
                for (int i = 0; i < trackCount; i++) bestScores[i] = dis.readInt();
                winCount = dis.readInt();
                playCount = dis.readInt();
                clearCount = dis.readInt();
                for (byte gSlot = 0; gSlot < completed.length; gSlot++)
                    for (byte s = 0; s < completed[gSlot].length; s++)
                        completed[gSlot][s] = dis.readBoolean();
                // Owned cars come from the record; equippedCount and the available list are
                // rebuilt from them.
                for (byte i = 0; i < getCarCount(); i++) equipped[i] = dis.readByte();
                equippedCount = findFreeSlot();
                byte o = 0;
                // available lists every unowned car in id order and is then padded with -1.
                for (byte i = 0; i < getCarCount(); i++)
                    if (!isEquipped(i)) available[o++] = i;
                while (o < getCarCount()) available[o++] = -1;
                if (upgrades == null) upgrades = new byte[getCarCount()][4];
                for (int i = 0; i < upgrades.length; i++)
                    for (int j = 0; j < 4; j++) upgrades[i][j] = dis.readByte();
                if (usageCounts == null) usageCounts = new int[getCarCount()];
                for (int i = 0; i < usageCounts.length; i++) usageCounts[i] = dis.readInt();
                favoriteCar = dis.readByte();
                tutorialDone = dis.readBoolean();
            } else { resetProgress(); saveProgress(); }
        } catch (RecordStoreNotFoundException e) { resetProgress(); }
        catch (Exception e) {}
        try { dis.close(); } catch (Exception e) {}
        try { bais.close(); } catch (Exception e) {}
        if (rs != null) { try { rs.closeRecordStore(); } catch (Exception e) {} }
    }

    /**
     * Writes version 184 and the five settings to record 1, creating the store and record on the
     * first save. Returns false if any step, including closing, throws.
     */
    public final boolean saveSettings() {
        boolean ok = true;
        RecordStore rs = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(184);
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(vibrationEnabled);
            dos.writeBoolean(effectsEnabled);
            dos.writeByte(volume);
            dos.writeByte(language);
            byte[] bytes = baos.toByteArray();
            rs = RecordStore.openRecordStore("gamesett", true);
            // In a new store the first record gets id 1, which setRecord(1, ...) updates from then
            // on.
            if (rs.getNumRecords() == 0) rs.addRecord(bytes, 0, bytes.length);
            else rs.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception e) { ok = false; }
        try { dos.close(); } catch (Exception e) { ok = false; }
        try { baos.close(); } catch (Exception e) { ok = false; }
        if (rs != null) { try { rs.closeRecordStore(); } catch (Exception e) { ok = false; } }
        return ok;
    }

    /**
     * Same scheme as saveSettings, but for the progress store. The layout is the one loadProgress
     * reads, and the available list is not written.
     */
    public final boolean saveProgress() {
        boolean ok = true;
        RecordStore rs = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(184);
            dos.writeBoolean(gameOver);
            dos.writeByte(selectedSlot);
            dos.writeInt(score);
            dos.writeInt(totalEarned);
            dos.writeByte(tier);
            dos.writeByte(clearedLevel);
            dos.writeByte(bestLevel);
            for (int i = 0; i < trackCount; i++) dos.writeInt(bestTimes[i]);
            for (int i = 0; i < trackCount; i++) dos.writeInt(bestCounts[i]);
            for (int i = 0; i < trackCount; i++) dos.writeInt(bestScores[i]);
            dos.writeInt(winCount);
            dos.writeInt(playCount);
            dos.writeInt(clearCount);
            for (byte gSlot2 = 0; gSlot2 < completed.length; gSlot2++)
                for (byte s = 0; s < completed[gSlot2].length; s++)
                    dos.writeBoolean(completed[gSlot2][s]);
            for (byte i = 0; i < getCarCount(); i++) dos.writeByte(equipped[i]);
            for (int i = 0; i < getCarCount(); i++)
                for (int j = 0; j < 4; j++)
                    dos.writeByte(upgrades[i][j]);
            for (int i = 0; i < usageCounts.length; i++) dos.writeInt(usageCounts[i]);
            dos.writeByte(favoriteCar);
            dos.writeBoolean(tutorialDone);
            byte[] bytes = baos.toByteArray();
            rs = RecordStore.openRecordStore("gamedata", true);
            if (rs.getNumRecords() == 0) rs.addRecord(bytes, 0, bytes.length);
            else rs.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception e) { ok = false; }
        try { dos.close(); } catch (Exception e) { ok = false; }
        try { baos.close(); } catch (Exception e) { ok = false; }
        if (rs != null) { try { rs.closeRecordStore(); } catch (Exception e) { ok = false; } }
        return ok;
    }

    /**
     * Acts only after pause has set hidden, so the first showing needs its own startTicker call.
     */
    public final void showNotify() {
        if (hidden) { resume(); startTicker(); }
    }

    public final void hideNotify() { pause(); }

    /**
     * Cancels any earlier Timer so that only one task runs, then schedules a task every 10 ms. A
     * run ticks and repaints only when the screen is visible and the previous repaint has been
     * painted, so the frame rate follows paint. Elapsed time is measured between the ticks that
     * actually run. Once running is false, the next run calls destroyApp(true).
     */
    public final void startTicker() {
        running = true;
        if (ticker != null) { ticker.cancel(); ticker = null; System.gc(); }
        ticker = new Timer();

        ticker.schedule(new TimerTask() {
            public long lastTime;
            private final GameScreen owner;

            {
                owner = GameScreen.this;
                lastTime = System.currentTimeMillis();
            }

            public final void run() {
                // stopSounds and shutdown clear running, which ends the app from the timer thread
                // on the next run.
                if (!GameScreen.isRunning(owner)) {
                    GameScreen.getApp(owner).destroyApp(true);
                    return;
                }
                if (!GameScreen.isHidden(owner) && !GameScreen.isRepaintPending(owner)) {
                    // Set before ticking so that later runs skip until paint clears it.
                    GameScreen.setRepaintPending(owner, true);
                    long curTime = System.currentTimeMillis();
                    owner.tick((int)(curTime - lastTime));
                    lastTime = curTime;
                    owner.repaint();
                }
            }
        }, 0L, 10L);
    }

    /**
     * Applies releases before presses, so a key pressed and released within one tick still reaches
     * the screen for that tick. Then it passes input to the screen and clears the bits of keys
     * released this tick.
     */
    public final void tick(int elapsed) {
        int i = 0;
        if (soundPlayer != null) soundPlayer.reduceCooldown(elapsed > 0 ? elapsed : 0);
        i = keyQueueLength - 1;
        while (i >= 0) {
            if (keyQueue[i] < 0) {
                keyFlags &= ~-keyQueue[i];
                // Releasing any of the three soft keys ends the soft key action.
                if (-keyQueue[i] == 131072 || -keyQueue[i] == 262144 || -keyQueue[i] == 524288)
                    actionState = 0;
            }
            i--;
        }
        i = keyQueueLength - 1;
        while (i >= 0) {
            if (keyQueue[i] > 0) {
                keyFlags |= keyQueue[i];
                // Pressing a soft key sets actionState: 3 for the 524288 key, otherwise the action
                // code held in cursorX or cursorY.
                if (keyQueue[i] == 524288) actionState = 3;
                else if (keyQueue[i] == 262144) actionState = cursorX;
                else if (keyQueue[i] == 131072) actionState = cursorY;
            }
            i--;
        }
        sendInputToScreen(elapsed);
        // Released entries add their bit to j; a pressed entry removes its bits from j only when j
        // equals 2 at that moment. Each entry is zeroed during the first outer pass, so the
        // remaining passes change nothing.
        int j = 0;
        for (i = 1; i <= 18; i++) {
            for (int k = 0; k < keyQueueLength; k++) {
                if (keyQueue[k] < 0) j |= -keyQueue[k];
                else if (j == (1 << i) && keyQueue[k] > 0) j &= ~keyQueue[k];
                keyQueue[k] = 0;
            }
        }
        keyQueueLength = 0;
        clearFlags(j);
        // A deferred requestGc runs here, after the screen has handled the frame.
        if (gcPending) { System.gc(); gcPending = false; }
    }

    /**
     * Besides stopping the current sound, clearing running makes the timer task destroy the app on
     * its next run.
     */
    public final void stopSounds() {
        soundPlayer.stopCurrent();
        running = false;
    }

    /**
     * Drops soft key state and held keys so nothing stays pressed across a hide, suppresses sound
     * and, through hidden, stops ticking.
     */
    public final void pause() {
        resetActions();
        clearAllFlags();
        if (soundPlayer != null) soundPlayer.suppress();
        hidden = true;
    }

    /**
     * Advances a running screen once with tick, then discards key state and queued events before
     * ticking resumes.
     */
    public final void resume() {
        if (soundPlayer != null) soundPlayer.unsuppress();
        if (screen != null && screen.running) screen.tick();
        resetActions();
        clearAllFlags();
        keyQueueLength = 0;
        hidden = false;
    }

    /**
     * Inclusive at both ends. Masking off the sign bit keeps the remainder from being negative.
     * Example: randomInt(3, 5) is 3 plus a value from 0 to 2.
     */
    public final int randomInt(int min, int max) {
        return min + (rng.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    public final void seedRandom(long seed) { rng.setSeed(seed); }

    /**
     * Does nothing when vibration is off; display errors are ignored.
     */
    public final void vibrate(int ms) {
        if (vibrationEnabled) try { Display.getDisplay(app).vibrate(ms); }
        catch (Exception e) {}
    }

    /**
     * Clamps the frame time to 250 ms before averaging, so one long pause adds at most 250 to the
     * eight-frame sum. The screen gets the key state and soft key action first, then the averaged
     * frame time; a Throwable from either call is dropped so the loop keeps going.
     */
    private final void sendInputToScreen(int elapsed) {
        int dt = elapsed;
        if (dt > 250) dt = 250;
        int avg = averageFps(dt);
        if (screen != null && screen != null) {
            try { screen.onPointer(keyFlags, actionState); }
            catch (Throwable e) {}
            try { screen.onKey(avg); }
            catch (Throwable e) {}
        }
    }

    /**
     * Draws only while the loop and the screen both run, and clears repaintPending in every case
     * so the timer can tick again.
     */
    public final synchronized void paint(Graphics g) {
        if (screen != null && running && screen.running) screen.paint(g);
        repaintPending = false;
    }

    /**
     * Queues the key as a positive bit for tick. Digits 0 to 9 use bits 1 to 512, '#' and '*' use
     * 1024 and 2048, and key codes -8, -7 or 22, and -6 or 21 use 524288, 262144 and 131072. Other
     * keys fall back to the UP, DOWN, LEFT, RIGHT and FIRE game actions. Unmapped keys and events
     * beyond eight per tick are dropped.
     */
    public final void keyPressed(int keyCode) {
        if (keyQueueLength < keyQueue.length) {
            switch (keyCode) {
                case -8: keyQueue[keyQueueLength++] = 524288; return;
                case -7:
                case 22: keyQueue[keyQueueLength++] = 262144; return;
                case -6:
                case 21: keyQueue[keyQueueLength++] = 131072; return;
                case 35: keyQueue[keyQueueLength++] = 1024; return;
                case 42: keyQueue[keyQueueLength++] = 2048; return;
                case 48: keyQueue[keyQueueLength++] = 1; return;
                case 49: keyQueue[keyQueueLength++] = 2; return;
                case 50: keyQueue[keyQueueLength++] = 4; return;
                case 51: keyQueue[keyQueueLength++] = 8; return;
                case 52: keyQueue[keyQueueLength++] = 16; return;
                case 53: keyQueue[keyQueueLength++] = 32; return;
                case 54: keyQueue[keyQueueLength++] = 64; return;
                case 55: keyQueue[keyQueueLength++] = 128; return;
                case 56: keyQueue[keyQueueLength++] = 256; return;
                case 57: keyQueue[keyQueueLength++] = 512; return;
                default:
                    switch (getGameAction(keyCode)) {
                        case UP:    keyQueue[keyQueueLength++] = 8192; return;
                        case LEFT:  keyQueue[keyQueueLength++] = 32768; return;
                        case RIGHT: keyQueue[keyQueueLength++] = 65536; break;
                        case DOWN:  keyQueue[keyQueueLength++] = 16384; return;
                        case FIRE:  keyQueue[keyQueueLength++] = 4096; return;
                        default: break;
                    }
                    break;
            }
        }
    }

    /**
     * Mirrors keyPressed with negated bits so tick can tell releases from presses.
     */
    public final void keyReleased(int keyCode) {
        if (keyQueueLength < keyQueue.length) {
            switch (keyCode) {
                case -8: keyQueue[keyQueueLength++] = -524288; return;
                case -7:
                case 22: keyQueue[keyQueueLength++] = -262144; return;
                case -6:
                case 21: keyQueue[keyQueueLength++] = -131072; return;
                case 35: keyQueue[keyQueueLength++] = -1024; return;
                case 42: keyQueue[keyQueueLength++] = -2048; return;
                case 48: keyQueue[keyQueueLength++] = -1; return;
                case 49: keyQueue[keyQueueLength++] = -2; return;
                case 50: keyQueue[keyQueueLength++] = -4; return;
                case 51: keyQueue[keyQueueLength++] = -8; return;
                case 52: keyQueue[keyQueueLength++] = -16; return;
                case 53: keyQueue[keyQueueLength++] = -32; return;
                case 54: keyQueue[keyQueueLength++] = -64; return;
                case 55: keyQueue[keyQueueLength++] = -128; return;
                case 56: keyQueue[keyQueueLength++] = -256; return;
                case 57: keyQueue[keyQueueLength++] = -512; return;
                default:
                    switch (getGameAction(keyCode)) {
                        case UP:    keyQueue[keyQueueLength++] = -8192; return;
                        case LEFT:  keyQueue[keyQueueLength++] = -32768; return;
                        case RIGHT: keyQueue[keyQueueLength++] = -65536; break;
                        case DOWN:  keyQueue[keyQueueLength++] = -16384; return;
                        case FIRE:  keyQueue[keyQueueLength++] = -4096; return;
                        default: break;
                    }
                    break;
            }
        }
    }

    public final void clearFlags(int flags) { keyFlags &= ~flags; }

    public final void clearAllFlags() { keyFlags = 0; }

    /**
     * Also clears the 524288 key bit, so that key has to be pressed again before it acts.
     */
    public final void resetActions() { actionState = 0; clearFlags(524288); }

    /**
     * x becomes the action of the 262144 soft key (drawn on the right) and y that of the 131072
     * key (drawn on the left).
     */
    public final void setCursor(int x, int y) {
        int nx = x;
        int ny = y;
        if (nx != cursorX) cursorX = nx;
        if (ny != cursorY) cursorY = ny;
    }

    // soft key action to label string id
    private int mapActionToIndex(int actionCode) {
        switch (actionCode) {
            // 0 and unknown codes give -1, which the soft key drawing treats as no label.
            case 0: return -1;
            case 1: return 9;
            case 2: return 10;
            case 3: return 11;
            case 4: return 17;
            case 5: return 18;
            case 6: return 19;
            case 7: return 20;
            case 8: return 21;
            case 9: return 22;
            case 10: return 23;
            case 11: return 24;
            case 12: return 25;
            default: return -1;
        }
    }

    /**
     * Draws the byte arrays side by side in one row, separated by the font's spacing. For HCENTER
     * or RIGHT it first sums the widths, starting at minus one spacing so n parts get n - 1 gaps,
     * then shifts left and draws left-anchored. Example: widths 10, 4 and 12 with spacing 2 total
     * 30, so a row centred at x = 100 starts at 85.
     */
    public final void drawLines(Graphics g, byte[][] texts, BitmapFont f, int x, int y, int anchor) {
        int lineH = f.spacing;
        int drawX = x;
        int a2 = anchor;

        if ((a2 & Graphics.HCENTER) != 0 || (a2 & Graphics.RIGHT) != 0) {
            int totalW = -lineH;
            for (int i = 0; i < texts.length; i++) {
                byte[] t = texts[i];
                totalW += f.measureText(t, 0, t.length) + lineH;
            }
            if ((a2 & Graphics.HCENTER) != 0) {
                drawX -= totalW >> 1;
                a2 = a2 & ~Graphics.HCENTER | Graphics.LEFT;
            } else if ((a2 & Graphics.RIGHT) != 0) {
                drawX -= totalW;
                a2 = a2 & ~Graphics.RIGHT | Graphics.LEFT;
            }
        }

        for (int i = 0; i < texts.length; i++) {
            byte[] t = texts[i];
            f.drawText(g, t, 0, t.length, drawX, y, a2);
            drawX += f.measureText(t, 0, t.length) + lineH;
        }
    }

    public final void drawText(Graphics g, byte[] text, BitmapFont f, int x, int y, int anchor) {
        f.drawText(g, text, 0, text.length, x, y, anchor);
    }

    /**
     * Draws a string-table entry straight from stringData without copying it.
     */
    public final void drawTextAt(Graphics g, int strIdx, BitmapFont f, int x, int y, int anchor) {
        f.drawText(g, stringData, getStringOffset(strIdx), getStringLength(strIdx), x, y, anchor);
    }

    /**
     * Draws all lineCount rows of lineBuffer, lineSpacing apart. BOTTOM and VCENTER are turned
     * into TOP by moving up by the block height, which is frameHeight plus lineSpacing per extra
     * row. Rows wholly outside the clip are skipped, and drawing stops once a row lies below it.
     */
    public final void drawLineList(Graphics g, BitmapFont f, int lineSpacing, int x, int y, int anchor) {
        if (lineCount <= 0) return;
        int drawY = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            drawY -= f.frameHeight + lineSpacing * (lineCount - 1);
            anchor = anchor & ~Graphics.BOTTOM | Graphics.TOP;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            drawY -= (f.frameHeight + lineSpacing * (lineCount - 1)) >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        int clipTop = g.getClipY();
        int clipH = g.getClipHeight();
        int lineH = f.frameHeight;
        for (int i = 0; i < lineCount; i++) {
            if (drawY + lineH > clipTop && drawY - lineH < clipTop + clipH)
                f.drawText(g, lineBuffer[i], 0, 55, x, drawY, anchor);
            if (drawY - lineH > clipTop + clipH) return;
            drawY += lineSpacing;
        }
    }

    // start = first line, count = lines per page
    public final void drawLineList(Graphics g, BitmapFont f, int lineSpacing, int x, int y, int anchor, int start, int count) {
        if (lineCount <= 0) return;
        int drawY = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            // The block height comes from count, not from the rows actually left, so a short last
            // page is placed like a full one.
            drawY -= f.frameHeight + lineSpacing * (count - 1);
            anchor = anchor & ~Graphics.BOTTOM | Graphics.TOP;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            drawY -= (f.frameHeight + lineSpacing * (count - 1)) >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        int clipTop = g.getClipY();
        int clipH = g.getClipHeight();
        int lineH = f.frameHeight;
        int end = start + count;
        // end is capped at lineCount, so a last page with fewer rows stops early.
        if (end > lineCount) end = lineCount;
        for (int i = start; i < end; i++) {
            if (drawY + lineH > clipTop && drawY - lineH < clipTop + clipH)
                f.drawText(g, lineBuffer[i], 0, 55, x, drawY, anchor);
            if (drawY - lineH > clipTop + clipH) return;
            drawY += lineSpacing;
        }
    }

    /**
     * Replaces the wrapped text with the lines of the string id, starting at row 0.
     */
    public final int wrapString(int strIdx, BitmapFont f, int maxWidth) {
        lineCount = wrapText(stringData, getStringOffset(strIdx), getStringLength(strIdx), f, maxWidth, 0);
        return lineCount;
    }

    /**
     * Adds rows after the existing ones, so wrapString must run first to reset lineCount.
     */
    public final int appendWrappedString(int strIdx, BitmapFont f, int maxWidth) {
        lineCount += wrapText(stringData, getStringOffset(strIdx), getStringLength(strIdx), f, maxWidth, lineCount);
        return lineCount;
    }

    public final int appendWrappedText(byte[] text, BitmapFont f, int maxWidth) {
        lineCount += wrapText(text, 0, text.length, f, maxWidth, lineCount);
        return lineCount;
    }

    // breaks text into lineBuffer rows starting at startLine; 0x7f forces a break, 0x16 is a break point kept on the line
    public final int wrapText(byte[] text, int offset, int length, BitmapFont f, int maxWidth, int startLine) {
        // Example, with every glyph 5 pixels wide and maxWidth 15: "ab", a 0x16 byte, then "cd".
        // This gives row 0 of "ab" plus the 0x16 byte, row 1 of "cd" and an empty third row. The
        // return value count - 1 is 2, so the empty last row is not counted.
        int count = 0;
        int lineStart = offset;
        int breakWidth = 0;
        int breakPos = 0;
        boolean more;
        do {
            int pos = lineStart;
            // Measures the prefix from lineStart up to pos without text[pos], so a break point is
            // recorded only while everything before it still fits.
            while (pos < offset + length) {
                int w;
                if ((w = f.measureText(text, lineStart, pos - lineStart)) <= maxWidth) {
                    char ch;
                    if ((ch = (char) text[pos]) == '\u007f' || ch == '\n' || ch == '\u0016' || pos == offset + length - 1) {
                        breakWidth = w;
                        breakPos = pos;
                        // A 0x16 byte and the text's last byte stay on the line: their width is
                        // added and breakPos moves past them. A 0x7f or newline is left off the
                        // line and skipped by the next one.
                        if ((char) text[pos] == '\u0016' || pos == offset + length - 1) {
                            breakWidth += f.getFrameWidth(text[pos]);
                            breakPos++;
                        }
                        // 0x7f ends the line at once, even when more would fit.
                        if ((char) text[pos] == '\u007f') {
                            break;
                        }
                    }
                    pos++;
                    continue;
                }
                // No break point fitted, so the line is cut at the first byte that overflows.
                if (breakWidth == 0) {
                    breakWidth = w;
                    breakPos = pos;
                }
                break;
            }
            // With no break recorded, the rest of the text becomes the final row and the loop
            // ends. This happens on the pass after the last byte has been used, which writes an
            // empty row. A 0x7f at the very start of a line also leaves breakWidth at 0; the
            // text[breakPos] test keeps that case as an empty row and goes on.
            if (breakWidth == 0 && (breakPos >= offset + length - 1 || (char) text[breakPos] != '\u007f')) {
                breakPos = offset + length;
                more = false;
            } else {
                more = true;
            }
            int col = 0;
            int src = lineStart;
            while (src < breakPos) {
                lineBuffer[startLine + count][col++] = text[src++];
            }
            int line = startLine + count++;
            lineBuffer[line][col] = -1;
            lineStart = breakPos + 1;
            // The next line starts at breakPos + 1, except after a 0x16, the text end or a hard
            // cut. In those cases breakPos already points at the first byte of the next line.
            if (breakPos > offset && breakPos < text.length && (char) text[breakPos] != '\u007f' && (char) text[breakPos] != '\n') {
                lineStart--;
            }
            breakWidth = 0;
            breakPos = lineStart;
        } while (more);
        return count - 1;
    }

    // fixed-point seconds to minutes, separator and seconds
    public static final byte[][] formatTime(int time) {
        // time is in 16.16 seconds. The integer seconds are divided by 60, and the whole minutes
        // are subtracted in fixed point. Example: 75.5 s gives minutes 1 and a remainder of 15.5 s
        // for FixedMath.formatShort.
        int minutes = (time >> 16) / 60;
        byte[] seconds = encodeText(FixedMath.formatShort(time - (minutes * 60 << 16)));
        byte[][] parts;
        if (minutes > 0) {
            parts = new byte[3][];
            parts[0] = digitsOf(minutes);
            // Under a minute only the seconds part is returned; otherwise the separator depends on
            // the length of the formatted seconds.
            if (seconds.length < 5) parts[1] = title;
            else parts[1] = caption;
            parts[2] = seconds;
        } else {
            parts = new byte[][]{seconds};
        }
        return parts;
    }

    /**
     * Returns one glyph index per decimal digit; digits 0 to 9 are glyph indexes 0 to 9, as in
     * encodeText.
     */
    public static final byte[] digitsOf(int value) {
        String s = String.valueOf(value);
        byte[] digits = new byte[s.length()];
        for (int i = digits.length - 1; i >= 0; i--) {
            digits[i] = (byte) (s.charAt(i) - 48);
        }
        return digits;
    }

    // writes value right-aligned into digits; returns first changed index or -1
    public static final int writeDigits(int value, byte[] digits) {
        boolean changed = false;
        int pos = digits.length - 1;
        do {
            byte d = (byte) (value % 10);
            value /= 10;
            if (digits[pos] != d) changed = true;
            digits[pos--] = d;
        } while (value > 0);
        // Returns the index of the most significant digit written if any written digit changed,
        // else -1; digits to its left are untouched. Example: 305 into {0, 0, 3, 0, 4} writes 5, 0
        // and 3 from the right, only the last position changes, and 2 is returned.
        if (changed) return pos + 1;
        return -1;
    }

    // maps characters to bitmap font glyph indexes
    public static final byte[] encodeText(String s) {
        byte[] out = new byte[s.length()];
        for (int i = out.length - 1; i >= 0; i--) {
            int code;
            switch (s.charAt(i)) {
                case ' ': code = 10; break;
                case '!': code = 11; break;
                case '#': code = 12; break;
                case '$': code = 13; break;
                case '%': code = 14; break;
                case '&': code = 15; break;
                case '\'': code = 16; break;
                case '(': code = 17; break;
                case ')': code = 18; break;
                case '*': code = 19; break;
                case '+': code = 20; break;
                case ',': code = 21; break;
                case '-': code = 22; break;
                case '.': code = 23; break;
                case '/': code = 24; break;
                case '0': code = 0; break;
                case '1': code = 1; break;
                case '2': code = 2; break;
                case '3': code = 3; break;
                case '4': code = 4; break;
                case '5': code = 5; break;
                case '6': code = 6; break;
                case '7': code = 7; break;
                case '8': code = 8; break;
                case '9': code = 9; break;
                case ':': code = 25; break;
                case ';': code = 26; break;
                case '<': code = 27; break;
                case '=': code = 28; break;
                case '>': code = 29; break;
                case '?': code = 30; break;
                case '@': code = 31; break;
                case 'A': code = 32; break;
                case 'B': code = 33; break;
                case 'C': code = 34; break;
                case 'D': code = 35; break;
                case 'E': code = 36; break;
                case 'F': code = 37; break;
                case 'G': code = 38; break;
                case 'H': code = 39; break;
                case 'I': code = 40; break;
                case 'J': code = 41; break;
                case 'K': code = 42; break;
                case 'L': code = 43; break;
                case 'M': code = 44; break;
                case 'N': code = 45; break;
                case 'O': code = 46; break;
                case 'P': code = 47; break;
                case 'Q': code = 48; break;
                case 'R': code = 49; break;
                case 'S': code = 50; break;
                case 'T': code = 51; break;
                case 'U': code = 52; break;
                case 'V': code = 53; break;
                case 'W': code = 54; break;
                case 'X': code = 55; break;
                case 'Y': code = 56; break;
                case 'Z': code = 57; break;
                case 'a': code = 82; break;
                case 'b': code = 83; break;
                case 'c': code = 84; break;
                case 'd': code = 85; break;
                case 'e': code = 86; break;
                case 'f': code = 87; break;
                case 'g': code = 88; break;
                case 'h': code = 89; break;
                case 'i': code = 90; break;
                case 'j': code = 91; break;
                case 'k': code = 92; break;
                case 'l': code = 93; break;
                case 'm': code = 94; break;
                case 'n': code = 95; break;
                case 'o': code = 96; break;
                case 'p': code = 97; break;
                case 'q': code = 98; break;
                case 'r': code = 99; break;
                case 's': code = 100; break;
                case 't': code = 101; break;
                case 'u': code = 102; break;
                case 'v': code = 103; break;
                case 'w': code = 104; break;
                case 'x': code = 105; break;
                case 'y': code = 106; break;
                case 'z': code = 107; break;
                // '|' becomes 127 (0x7f), the byte that wrapText treats as a forced line break.
                case '|': code = 127; break;
                case '\u00a1': code = 80; break;
                case '\u00bf': code = 81; break;
                case '\u00c0': code = 58; break;
                case '\u00c1': code = 59; break;
                case '\u00c4': code = 60; break;
                case '\u00c6': code = 61; break;
                case '\u00c7': code = 62; break;
                case '\u00c8': code = 63; break;
                case '\u00c9': code = 64; break;
                case '\u00ca': code = 65; break;
                case '\u00cc': code = 66; break;
                case '\u00cd': code = 67; break;
                case '\u00ce': code = 68; break;
                case '\u00d1': code = 69; break;
                case '\u00d2': code = 70; break;
                case '\u00d3': code = 71; break;
                case '\u00d4': code = 72; break;
                case '\u00d6': code = 73; break;
                case '\u00d9': code = 74; break;
                case '\u00da': code = 75; break;
                case '\u00db': code = 76; break;
                case '\u00dc': code = 77; break;
                case '\u00df': code = 78; break;
                case '\u00e0': code = 108; break;
                case '\u00e1': code = 109; break;
                case '\u00e4': code = 110; break;
                case '\u00e6': code = 111; break;
                case '\u00e7': code = 112; break;
                case '\u00e8': code = 113; break;
                case '\u00e9': code = 114; break;
                case '\u00ea': code = 115; break;
                case '\u00ec': code = 116; break;
                case '\u00ed': code = 117; break;
                case '\u00ee': code = 118; break;
                case '\u00f1': code = 119; break;
                case '\u00f2': code = 120; break;
                case '\u00f3': code = 121; break;
                case '\u00f6': code = 122; break;
                case '\u00f9': code = 123; break;
                case '\u00fa': code = 124; break;
                case '\u00fc': code = 125; break;
                case '\u0152': code = 79; break;
                case '\u0153': code = 126; break;
                // Characters with no glyph map to 0, the glyph of '0'.
                default: code = 0; break;
            }
            out[i] = (byte) code;
        }
        return out;
    }

    /**
     * Only ids 1 to 3 are known; any other id gives null.
     */
    public final BitmapFont getFont(int id) {
        switch (id) {
            case 1: return mainFont;
            case 2: return titleFont;
            case 3: return smallFont;
            default: return null;
        }
    }

    /**
     * Builds a String from the raw bytes with the platform default encoding.
     */
    public final String getString(int id) {
        return new String(stringData, getStringOffset(id), getStringLength(id));
    }

    /**
     * stringIndex stores offset then length for each id, so id 5 reads entries 10 and 11.
     */
    public final int getStringOffset(int id) {
        return stringIndex[id << 1];
    }

    public final int getStringLength(int id) {
        return stringIndex[(id << 1) + 1];
    }

    public final int measureString(int id, BitmapFont f) {
        return f.measureText(stringData, getStringOffset(id), getStringLength(id));
    }

    /**
     * With lang -1 the language comes from the Force-Locale application property.
     * microedition.locale is used instead when that property is absent, starts with auto or has no
     * supported prefix. An auto-xx value supplies xx when the device reports no locale. Example:
     * no property and a device locale of fr-FR give lang 1. A value such as menu matches no
     * language; table 0 is loaded and language stays -1, so detection runs again next start.
     */
    public final void loadLocale(byte lang) {
        if (lang == -1) {
            String s = null;
            try {
                // getAppProperty gives null for a missing property; the NullPointerException from
                // toLowerCase is caught and s stays null.
                s = app.getAppProperty("Force-Locale").toLowerCase();
            } catch (NullPointerException e) {}
            if (s == null || s.length() == 0) {
                s = "auto";
            }
            if (s.startsWith("auto") || !s.startsWith("de") && !s.startsWith("en") && !s.startsWith("es")
                    && !s.startsWith("fr") && !s.startsWith("it") && !s.startsWith("menu")) {
                String deviceLocale = System.getProperty("microedition.locale");
                if (deviceLocale != null) {
                    deviceLocale = deviceLocale.toLowerCase();
                }
                if (deviceLocale != null && deviceLocale.length() != 0) {
                    s = deviceLocale;
                } else if (s.startsWith("auto-")) {
                    s = s.substring(5);
                } else {
                    s = null;
                }
            }
            if (s != null && s.length() != 0) {
                if (s.startsWith("de")) lang = 3;
                else if (s.startsWith("en")) lang = 0;
                else if (s.startsWith("es")) lang = 4;
                else if (s.startsWith("fr")) lang = 1;
                else if (s.startsWith("it")) lang = 2;
            }
        }
        if (lang >= 0 && lang < LOCALE_RESOURCES.length) {
            loadStrings(resources.openResource(LOCALE_RESOURCES[lang]));
            language = lang;
            return;
        }
        loadStrings(resources.openResource(LOCALE_RESOURCES[0]));
        language = -1;
    }

    /**
     * Layout: an ignored unsigned short, the entry count, the data size, count pairs of offset and
     * length shorts, then the data bytes. One zero byte is appended after the data. On an
     * IOException the tables may be left partly replaced.
     */
    private void loadStrings(InputStream is) {
        try {
            DataInputStream in = new DataInputStream(is);
            in.readUnsignedShort();
            int count = in.readUnsignedShort();
            int size = in.readUnsignedShort();
            stringIndex = new int[count << 1];
            for (int i = 0; i < count << 1; i += 2) {
                stringIndex[i] = in.readShort();
                stringIndex[i + 1] = in.readShort();
            }
            stringData = new byte[size + 1];
            for (int i = 0; i < size; i++) {
                stringData[i] = in.readByte();
            }
            stringData[size] = 0;
            in.close();
        } catch (IOException e) {
            System.err.println("Error loading strings");
        }
    }

    /**
     * Frees both slots; the next scrolling draw sets its slot up again.
     */
    public final void resetMarquees() {
        for (int i = 0; i < marqueeIds.length; i++) {
            marqueeIds[i] = -1;
            marqueeTexts[i] = null;
        }
    }

    /**
     * Restarts the slot's timer and offset for a new string id; id -1 only clears the slot, and an
     * out-of-range slot is ignored.
     */
    private void setMarqueeString(int slot, BitmapFont f, int strIdx) {
        if (slot < marqueeIds.length) {
            marqueeTimes[slot] = 0L;
            marqueeIds[slot] = strIdx;
            marqueeTexts[slot] = null;
            if (marqueeIds[slot] != -1) {
                marqueeWidths[slot] = measureString(strIdx, f);
                marqueeOffsets[slot] = 0;
            }
        }
    }

    /**
     * Byte-array version of setMarqueeString. The width adds one spacing per part, one more than
     * the centred width in drawLines.
     */
    private void setMarqueeText(int slot, BitmapFont f, byte[][] texts) {
        if (slot < marqueeIds.length) {
            marqueeTimes[slot] = 0L;
            marqueeIds[slot] = -1;
            marqueeTexts[slot] = texts;
            if (marqueeTexts[slot] != null) {
                int spacing = f.spacing;
                int width = 0;
                for (int i = 0; i < texts.length; i++) {
                    byte[] t = texts[i];
                    width += f.measureText(t, 0, t.length) + spacing;
                }
                marqueeWidths[slot] = width;
                marqueeOffsets[slot] = 0;
            }
        }
    }

    // scrolling starts after 1.5 s and wraps around with a 20 pixel gap
    public final void updateMarquees(long elapsed) {
        for (int i = 0; i < marqueeIds.length; i++) {
            if (marqueeIds[i] != -1 || marqueeTexts[i] != null) {
                marqueeTimes[i] += elapsed;
                if (marqueeTimes[i] > 1500L) {
                    long running = marqueeTimes[i] - 1500L;
                    // Speed is 20 pixels per 1024 ms. Example: 2000 ms after the delay the offset
                    // is 2000 * 20 >> 10 = 39.
                    marqueeOffsets[i] = (int) (running * 20L >> 10);
                    int period = marqueeWidths[i] + 20;
                    // After a full period, the width plus the 20 pixel gap, the offset and timer
                    // are wound back by one period, period * 1024 / 20 ms. Example: width 80 gives
                    // period 100 and a rewind of 5120 ms.
                    if (marqueeOffsets[i] >= period) {
                        marqueeOffsets[i] -= period;
                        marqueeTimes[i] -= (long) ((period << 10) / 20);
                    }
                }
            }
        }
    }

    /**
     * Draws a string id in a box of the given width, and text that fits is drawn normally. Longer
     * text is clipped to the box and drawn twice, the second copy one period behind, so it wraps
     * round without a jump. A different id resets the slot's scroll.
     */
    public final void drawScrollingLine(int slot, Graphics g, int strIdx, BitmapFont f, int x, int y, int width, int anchor) {
        if (slot >= marqueeIds.length) return;
        if (marqueeIds[slot] != strIdx) setMarqueeString(slot, f, strIdx);
        if (marqueeWidths[slot] <= width) {
            drawTextAt(g, strIdx, f, x, y, anchor);
            return;
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int clipLeft = x;
        if ((anchor & Graphics.HCENTER) != 0) clipLeft = x - (width >> 1);
        else if ((anchor & Graphics.RIGHT) != 0) clipLeft = x - width;
        // Only the horizontal clip changes, and the old clip is restored after drawing.
        g.setClip(clipLeft, oldClipY, width, oldClipH);
        drawTextAt(g, marqueeIds[slot], f, x - marqueeOffsets[slot], y, anchor);
        drawTextAt(g, marqueeIds[slot], f, x - marqueeOffsets[slot] + marqueeWidths[slot] + 20, y, anchor);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Byte-array version of drawScrollingLine. The arrays are compared by reference, so passing a
     * new array each frame restarts the scroll.
     */
    public final void drawScrollingLines(int slot, Graphics g, byte[][] texts, BitmapFont f, int x, int y, int width, int anchor) {
        if (slot >= marqueeIds.length) return;
        if (marqueeTexts[slot] != texts) setMarqueeText(slot, f, texts);
        if (marqueeWidths[slot] <= width) {
            drawLines(g, texts, f, x, y, anchor);
            return;
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int clipLeft = x;
        if ((anchor & Graphics.HCENTER) != 0) clipLeft = x - (width >> 1);
        else if ((anchor & Graphics.RIGHT) != 0) clipLeft = x - width;
        g.setClip(clipLeft, oldClipY, width, oldClipH);
        drawLines(g, marqueeTexts[slot], f, x - marqueeOffsets[slot], y, anchor);
        drawLines(g, marqueeTexts[slot], f, x - marqueeOffsets[slot] + marqueeWidths[slot] + 20, y, anchor);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * The new screen receives -1 as its state.
     */
    public final void showScreen(int id) {
        switchScreen(id, (byte) -1);
    }

    /**
     * Cleans up and drops the old screen, then sleeps 1000 ms after a System.gc. It creates and
     * starts screen 0 or 1 and gives it option as its state. Input state is cleared so keys held
     * during the switch do not carry into the new screen.
     */
    public final void switchScreen(int id, byte option) {
        if (screen != null) screen.cleanup();
        screen = null;
        sleepMs(1000);
        switch (id) {
            case 0:
                screen = new MainMenuScreen();
                screen.start();
                break;
            case 1:
                screen = new RaceCanvas();
                screen.start();
                break;
            default:
                break;
        }
        screen.state = option;
        clearAllFlags();
        resetActions();
        repaint();
    }

    /**
     * Rebuilds the play screen only when it is the active one.
     */
    public final void reloadPlayScreen() {
        if (screen instanceof RaceCanvas) showScreen(1);
    }

    /**
     * now collects at once; otherwise the collection waits for the end of the next tick.
     */
    public final void requestGc(boolean now) {
        if (now) {
            System.gc();
            gcPending = false;
            return;
        }
        gcPending = true;
    }

    /**
     * Blocks until every flagTable image in the 0x4000000000000000 group is loaded.
     */
    public final void loadStartupAssets() {
        waitForAssets(0x4000000000000000L);
    }

    /**
     * Draws framed soft key boxes in the bottom corners. Each box is as wide as the wider label,
     * at least 35, plus 4, and is built from sprite 219 on the left, two 220 pieces and 221 on the
     * right. Labels are anchored HCENTER|BOTTOM (33).
     */
    public final void drawSoftKeys(Graphics g) {
        SpriteBank sb = spriteSheet;
        int leftLabel = mapActionToIndex(cursorY);
        int rightLabel = mapActionToIndex(cursorX);
        int width = getWidth();
        int height = getHeight();
        int textY = height - 1;
        int capWidth = sb.getBoundsWidth(219, 0);
        int midWidth = sb.getBoundsWidth(220, 0);
        BitmapFont f = getFont(1);
        int maxW = Math.max(Math.max(leftLabel != -1 ? measureString(leftLabel, f) : 0, rightLabel != -1 ? measureString(rightLabel, f) : 0), 35);
        int boxWidth = maxW + 4;
        int leftCenter = boxWidth >> 1;
        int rightCenter = width - leftCenter - 1;
        int rightCapX = width - capWidth;
        if (leftLabel != -1) {
            sb.drawCommands(g, 219, 0, 0, height);
            sb.drawCommands(g, 220, 0, capWidth, height);
            sb.drawCommands(g, 220, 0, boxWidth - capWidth - midWidth, height);
            sb.drawCommands(g, 221, 0, boxWidth - capWidth, height);
            drawTextAt(g, leftLabel, f, leftCenter, textY, 33);
        }
        if (rightLabel != -1) {
            sb.drawCommands(g, 219, 0, width - boxWidth, height);
            sb.drawCommands(g, 220, 0, width - boxWidth + capWidth, height);
            sb.drawCommands(g, 220, 0, rightCapX - midWidth, height);
            sb.drawCommands(g, 221, 0, rightCapX, height);
            drawTextAt(g, rightLabel, f, rightCenter, textY, 33);
        }
    }

    /**
     * Fills a 16 pixel strip across the bottom before drawing the labels.
     */
    public final void drawSoftKeyBar(Graphics g) {
        spriteSheet.applyColor(g, 0);
        g.fillRect(0, getHeight() - 16, getWidth(), 16);
        drawSoftKeyLabels(g);
    }

    /**
     * Plain-rectangle variant. Box width is the widest label, at least 37, plus 6, and labels sit
     * 3 pixels from the screen edges, anchored LEFT|BOTTOM (36) on the left and RIGHT|BOTTOM (40)
     * on the right.
     */
    public final void drawSoftKeyLabels(Graphics g) {
        int leftLabel = mapActionToIndex(cursorY);
        int rightLabel = mapActionToIndex(cursorX);
        int textY = getHeight() - 3;
        int boxY = getHeight() - 13;
        BitmapFont f = getFont(1);
        int boxWidth = Math.max(Math.max(leftLabel != -1 ? measureString(leftLabel, f) : 0, rightLabel != -1 ? measureString(rightLabel, f) : 0), 37) + 6;
        spriteSheet.applyColor(g, 0);
        if (leftLabel != -1) {
            g.fillRect(0, boxY, boxWidth, 13);
            drawTextAt(g, leftLabel, f, 3, textY, 36);
        }
        if (rightLabel != -1) {
            g.fillRect(getWidth() - boxWidth, boxY, boxWidth, 13);
            drawTextAt(g, rightLabel, f, getWidth() - 3, textY, 40);
        }
    }

    public final void drawProgressBarAtBottom(Graphics g, int progress) { drawProgressBar(g, progress, getHeight() - 25); }

    /**
     * progress is a percentage, since 41 / 4096 is about 1 / 100: 50 on a 176 pixel screen fills
     * 176 * 50 * 41 >> 12 = 88 pixels. A 16 pixel band is centred on y with string 47. Two-pixel
     * strips above and below it use colour 30 up to the fill and colour 14 after it.
     */
    public final void drawProgressBar(Graphics g, int progress, int y) {
        int w = getWidth();
        int fillW = (w * progress * 41) >> 12;
        int rectY = y - 8;
        spriteSheet.applyColor(g, 0);
        g.fillRect(0, rectY, w, 16);
        drawTextAt(g, 47, getFont(3), w >> 1, y, 3);
        spriteSheet.applyColor(g, 30);
        g.fillRect(0, rectY - 2, fillW, 2);
        g.fillRect(0, rectY + 16, fillW, 2);
        spriteSheet.applyColor(g, 14);
        g.fillRect(fillW, rectY - 2, w - fillW, 2);
        g.fillRect(fillW, rectY + 16, w - fillW, 2);
    }

    // average of the last eight frame times
    private int averageFps(int dt) {
        frameTimes[frameTimeIndex] = dt;
        if (++frameTimeIndex > 7) frameTimeIndex = 0;
        int sum = frameTimes[0] + frameTimes[1] + frameTimes[2] + frameTimes[3] + frameTimes[4] + frameTimes[5] + frameTimes[6] + frameTimes[7];
        // The result is in milliseconds, not frames per second. Example: seven frames of 70 and
        // one of 250 give 740 >> 3 = 92.
        return sum >> 3;
    }

    public final void drawList(Graphics g, int x, int y, short[] items, byte selectedIdx) {
        drawSelectableList(g, x, y, items, selectedIdx, boardSize, cellSize, padding, borderSize, rowGap, lineGap, smallStep, false);
    }

    /**
     * Centres a frame of the given width on the screen, shifted by x: colour 13 border rows and
     * side columns, a colour 14 interior and one row per item. The selected row gets an outline, a
     * filled mark of markWidth at its right end and scrolling text in marquee slot 0. Other rows
     * are clipped to rowW - 10, and wide extends the highlight into the right side column.
     */
    public final void drawSelectableList(Graphics g, int x, int y, short[] items, byte selected, int width, int rowHeight, int side, int border, int inset, int topPad, int markWidth, boolean wide) {
        int innerW = width - (side << 1);
        int rowW = innerW - 1;
        int rightPad = inset;
        if (wide) rowW += side;
        BitmapFont f = getFont(1);
        // Operator precedence makes this (rowHeight + 1) - 2, one pixel less than a row, and hlY
        // centres it on the font. Example: rowHeight 14 gives 13.
        int highlightH = (rowHeight + 1 << 1 >> 1) - 2;
        int hlY = (highlightH >> 1) - (f.frameHeight >> 1) + 1;
        int left = x + (getCenterX() - (width >> 1));
        int listH = items.length * rowHeight + topPad;

        spriteSheet.applyColor(g, 13);
        g.fillRect(left, y, width, border);
        int top = y + border;
        g.fillRect(left, top + listH, width, border);
        g.fillRect(left, top, side, listH);
        int innerLeft = left + side;
        g.fillRect(innerLeft + innerW, top, side, listH);
        spriteSheet.applyColor(g, 14);
        g.fillRect(innerLeft, top, innerW, listH);

        int textX = innerLeft + inset;
        int textY = top + topPad;
        int scrollW = rowW - markWidth - 6;
        int clipW = rowW - 10;

        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                spriteSheet.applyColor(g, 15);
                g.drawRect(textX - rightPad, textY - hlY, rowW, highlightH);
                g.fillRect(textX + rowW - markWidth - rightPad, textY - hlY, markWidth, highlightH);
                drawScrollingLine(0, g, items[i], f, textX, textY, scrollW, 20);
            } else {
                int oldClipX = g.getClipX();
                int oldClipY = g.getClipY();
                int oldClipW = g.getClipWidth();
                int oldClipH = g.getClipHeight();
                g.setClip(textX, oldClipY, clipW, oldClipH);
                drawTextAt(g, items[i], f, textX, textY, 20);
                g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            }
            textY += rowHeight;
        }
    }

    /**
     * Like drawSelectableList, but shows at most visibleCount rows. The window keeps its start in
     * scrollOffset and moves only enough to keep selected visible. Example: visibleCount 4, offset
     * 0 and selected 5 give a start of 2, showing rows 2 to 5. Sprites 177 and 176 mark rows
     * hidden above and below.
     */
    public final void drawScrollableList(Graphics g, int x, int y, short[] items, int visibleCount, int selected, int width, int rowHeight, int side, int border, int inset, int topPad, int markWidth, boolean wide) {
        int innerW = width - (side << 1);
        int rowW = innerW - 1;
        int rightPad = inset;
        if (wide) rowW += side;
        BitmapFont f = getFont(1);
        int highlightH = (rowHeight + 1 << 1 >> 1) - 2;
        int hlY = (highlightH >> 1) - (f.frameHeight >> 1) + 1;
        int left = x + (getCenterX() - (width >> 1));

        int viewStart = scrollOffset;
        if (viewStart >= selected) viewStart = selected;
        else if (selected >= visibleCount + viewStart) viewStart = selected - visibleCount + 1;

        int shown = items.length;
        if (shown > visibleCount) shown = visibleCount;

        int listH = shown * rowHeight + topPad;

        spriteSheet.applyColor(g, 13);
        g.fillRect(left, y, width, border);
        if (viewStart > 0) spriteSheet.drawSlot(g, 177, getCenterX(), y);
        int top = y + border;
        g.fillRect(left, top + listH, width, border);
        if (viewStart + shown < items.length) spriteSheet.drawSlot(g, 176, getCenterX(), top + listH + border);

        g.fillRect(left, top, side, listH);
        int innerLeft = left + side;
        g.fillRect(innerLeft + innerW, top, side, listH);
        spriteSheet.applyColor(g, 14);
        g.fillRect(innerLeft, top, innerW, listH);

        int textX = innerLeft + inset;
        int textY = top + topPad;
        int scrollW = rowW - markWidth - 6;
        int clipW = rowW - 10;

        for (int i = viewStart; i < items.length && i - viewStart < visibleCount; i++) {
            if (i == selected) {
                spriteSheet.applyColor(g, 15);
                g.drawRect(textX - rightPad, textY - hlY, rowW, highlightH);
                g.fillRect(textX + rowW - markWidth - rightPad, textY - hlY, markWidth, highlightH);
                drawScrollingLine(0, g, items[i], f, textX, textY, scrollW, 20);
            } else {
                int oldClipX = g.getClipX();
                int oldClipY = g.getClipY();
                int oldClipW = g.getClipWidth();
                int oldClipH = g.getClipHeight();
                g.setClip(textX, oldClipY, clipW, oldClipH);
                drawTextAt(g, items[i], f, textX, textY, 20);
                g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            }
            textY += rowHeight;
        }
        scrollOffset = viewStart;
    }

    /**
     * Panel width is 58089/65536 (about 0.886) of the screen, less 10 pixels of side frame and 12
     * more. Example: width 176 gives 156 - 22 = 134, the width resetPaging wraps to.
     */
    public final int getPanelInnerWidth() {
        int panelW = getWidth() * 58089 >> 16;
        getWidth();
        int rawW = panelW - 10 - 12;
        return rawW;
    }

    /**
     * Draws a centred panel, 0.886 of the width and 41123/65536 (about 0.627) of the height, with
     * a 16 pixel title bar, 5 pixel sides and an 8 pixel bottom. It shows the title, the page
     * counter from buffer beside string 98, arrow sprites when an earlier or later page exists,
     * and the page's lineWidth rows from lineBuffer.
     */
    public final void drawPanel(Graphics g, int titleStrIdx) {
        SpriteBank sb = spriteSheet;
        int panelH = (getHeight() * 41123) >> 16;
        int panelW = (getWidth() * 58089) >> 16;
        int panelY = (getHeight() - panelH) >> 1;
        int contentY = panelY + 16;
        int contentH = panelH - 16 - 8;
        int panelX = (getWidth() - panelW) >> 1;
        int contentX = panelX + 5;
        int contentW = panelW - 10;
        int titleX = contentX + 2;
        int titleY = panelY + 8;
        int rightCol = contentX + contentW - 26;
        int leftCol = rightCol - 26;
        int bottomY = contentY + contentH - 9;
        int textX = contentX + 6;
        int textY = contentY + 6;

        sb.applyColor(g, 0);
        g.fillRect(panelX, panelY, panelW, 16);
        g.fillRect(panelX, contentY, 5, contentH);
        g.fillRect(contentX + contentW, contentY, 5, contentH);
        g.fillRect(panelX, contentY + contentH, panelW, 8);
        sb.applyColor(g, 14);
        g.fillRect(contentX, contentY, contentW, contentH);
        drawTextAt(g, titleStrIdx, getFont(3), titleX, titleY, 6);
        drawLines(g, buffer, getFont(3), rightCol, bottomY, 3);
        drawTextAt(g, 98, getFont(3), leftCol, bottomY, 10);
        if (pageIndex > 0) sb.drawCommands(g, 240, 0, rightCol - 16, bottomY);
        if (pageIndex < pageCount - 1) sb.drawCommands(g, 239, 0, rightCol + 16, bottomY);
        drawLineList(g, getFont(1), 10, textX, textY, 20, pageIndex * lineWidth, lineWidth);
    }

    /**
     * Wraps string 41 to the panel width and counts pages, rounding up. Example: 19 lines at 8 per
     * page give 2 pages plus 1 for the remainder, 3.
     */
    public final void resetPaging() {
        wrapString(41, getFont(1), getPanelInnerWidth());
        pageIndex = 0;
        pageCount = lineCount / lineWidth;
        if (lineCount % lineWidth != 0) pageCount++;
        buffer[0] = digitsOf(pageIndex + 1);
        buffer[2] = digitsOf(pageCount);
    }

    /**
     * Builds the text from string 38, string 39 followed by the MIDlet-Version property, and
     * string 40. The version goes through encodeText because it is joined to table bytes and drawn
     * by the same font calls.
     */
    public final void setupVersionPage() {
        int contentW = getPanelInnerWidth();
        wrapString(38, getFont(1), contentW);
        byte[] version = encodeText(app.getAppProperty("MIDlet-Version"));
        byte[] versionLabel = (getString(39)).getBytes();
        byte[] combined = new byte[version.length + versionLabel.length];
        System.arraycopy(versionLabel, 0, combined, 0, versionLabel.length);
        System.arraycopy(version, 0, combined, versionLabel.length, version.length);
        appendWrappedText(combined, getFont(1), contentW);
        appendWrappedString(40, getFont(1), contentW);
        pageIndex = 0;
        pageCount = lineCount / lineWidth;
        if (lineCount % lineWidth != 0) pageCount++;
        buffer[0] = digitsOf(pageIndex + 1);
        buffer[2] = digitsOf(pageCount);
    }

    /**
     * In keyPressed's bits, 0x8010 is LEFT or key 4 and 0x10040 is RIGHT or key 6. The bits are
     * cleared after a turn so a held key turns one page rather than one per tick; nothing happens
     * at the first or last page.
     */
    public final void turnPage(int fireFlag, int panelContentW) {
        if ((fireFlag & 0x8010) != 0 && pageIndex > 0) {
            clearFlags(32784);
            pageIndex--;
            soundPlayer.play(-1);
            buffer[0] = digitsOf(pageIndex + 1);
            return;
        }
        if ((fireFlag & 0x10040) != 0 && pageIndex < pageCount - 1) {
            clearFlags(65600);
            pageIndex++;
            soundPlayer.play(-1);
            buffer[0] = digitsOf(pageIndex + 1);
        }
    }

    /**
     * Resource 278 holds a count byte, then three bytes per track: name and file indexes into
     * LookupTables and a theme value. A failed read leaves the arrays partly filled.
     */
    private void loadTracks() {
        try {
            InputStream r = resources.openResource(278);
            DataInputStream in = new DataInputStream(r);
            trackCount = in.readByte();
            trackNames = new short[trackCount];
            trackFiles = new short[trackCount];
            trackThemes = new short[trackCount];
            for (int i = 0; i < trackCount; i++) {
                trackNames[i] = LookupTables.trackNameIds[in.readByte()];
                trackFiles[i] = LookupTables.trackFileIds[in.readByte()];
                trackThemes[i] = (short) in.readByte();
            }
            in.close();
        } catch (IOException e) {}
    }

    /**
     * Uses the same open test as getOpenTrackAt, so the two agree on list positions.
     */
    public final byte countOpenTracks() {
        byte count = 0;
        for (byte i = 0; i < trackCount; i++) {
            byte cup = findCupOf(i);
            // A track is open when it belongs to no cup, or when bestLevel has reached its cup
            // index.
            if (cup == -1 || bestLevel >= cup) count++;
        }
        return count;
    }

    /**
     * Maps a position in the list of open tracks to a track id. Example: with only tracks 0 and 2
     * open, idx 1 gives 2.
     */
    public final byte getOpenTrackAt(int idx) {
        byte matched = 0;
        for (byte i = 0; i < trackCount; i++) {
            byte cup = findCupOf(i);
            if (cup == -1 || bestLevel >= cup) {
                if (matched++ == idx) return i;
            }
        }
        // If idx is past the end, the number of open tracks is returned.
        return matched;
    }

    /**
     * First cup whose events use the track, or -1; a track used by several cups counts under the
     * lowest.
     */
    private byte findCupOf(byte track) {
        for (int i = 0; i < cupCount; i++)
            for (int j = 0; j < eventTracks[i].length; j++)
                if (eventTracks[i][j] == track) return (byte) i;
        return -1;
    }

    /**
     * A non-positive wait becomes 20 ms. A garbage collection runs first, and the thread yields
     * afterwards.
     */
    public static final void sleepMs(int ms) {
        if (ms <= 0) ms = 20;
        System.gc();
        try { Thread.sleep(ms); } catch (Exception e) {}
        Thread.yield();
    }

    /**
     * Resource 1 is opened twice. The first read takes only the count to size the arrays; the
     * second starts from the beginning and reads it again before the entries. Each entry holds a
     * name index, two skipped bytes, price, category, four ints, a gear count and, per gear,
     * acceleration, start speed and top speed.
     */
    public final void loadCars() {
        try {
            InputStream is = resources.openResource(1);
            DataInputStream dis = new DataInputStream(is);
            byte count = dis.readByte();
            dis.close();
            System.gc();
            carNames = new short[count];
            carPrices = new int[count];
            carCategories = new byte[count];
            maxCounts = new int[count];
            minCounts = new int[count];
            targetsA = new int[count];
            targetsB = new int[count];
            gearCounts = new byte[count];
            gearAccels = new int[count][];
            gearStartSpeeds = new int[count][];
            gearTopSpeeds = new int[count][];
            is = resources.openResource(1);
            dis = new DataInputStream(is);
            byte entries = dis.readByte();
            for (int i = 0; i < entries; i++) {
                carNames[i] = PieceTable.carNameIds[dis.readByte()];
                dis.readByte();
                dis.readByte();
                carPrices[i] = dis.readInt();
                carCategories[i] = dis.readByte();
                maxCounts[i] = dis.readInt();
                minCounts[i] = dis.readInt();
                targetsA[i] = dis.readInt();
                targetsB[i] = dis.readInt();
                gearCounts[i] = dis.readByte();
                gearAccels[i] = new int[gearCounts[i]];
                gearStartSpeeds[i] = new int[gearCounts[i]];
                gearTopSpeeds[i] = new int[gearCounts[i]];
                for (int j = 0; j < gearCounts[i]; j++) {
                    gearAccels[i][j] = dis.readInt();
                    gearStartSpeeds[i][j] = dis.readInt();
                    gearTopSpeeds[i][j] = dis.readInt();
                    // The stored start speed is read to keep the stream aligned and then replaced.
                    if (j == 0) gearStartSpeeds[i][j] = 0;
                    else gearStartSpeeds[i][j] = FixedMath.mul(gearTopSpeeds[i][j - 1], 54613);
                }
            }
            dis.close();
        } catch (Exception e) {}
    }

    /**
     * For top speed, first-gear acceleration and maxCounts, the lower bound is 0.9 times the
     * smallest car value. The upper bound is the largest car value times that upgrade's
     * fourth-level multiplier. The reciprocal of the range is stored, so getScaledA to C give 0 at
     * the lower bound and 1.0 at the upper. Each of the first three upgrades needs at least four
     * levels.
     */
    private void computeScaling() {
        int count = getCarCount();
        int maxLen = 0;
        int maxVal = 0;
        int maxCount = 0;
        minTimeA = Integer.MAX_VALUE;
        minTimeB = Integer.MAX_VALUE;
        minTimeC = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            maxLen = Math.max(maxLen, gearTopSpeeds[i][gearCounts[i] - 1]);
            minTimeA = Math.min(minTimeA, gearTopSpeeds[i][gearCounts[i] - 1]);
            maxVal = Math.max(maxVal, gearAccels[i][0]);
            minTimeB = Math.min(minTimeB, gearAccels[i][0]);
            maxCount = Math.max(maxCount, maxCounts[i]);
            minTimeC = Math.min(minTimeC, maxCounts[i]);
        }
        int sclA = FixedMath.mul(maxLen, upgradeValues[0][3]);
        int sclB = FixedMath.mul(maxVal, upgradeValues[1][3]);
        int sclC = FixedMath.mul(maxCount, upgradeValues[2][3]);
        minTimeA = FixedMath.mul(minTimeA, 58982);
        minTimeB = FixedMath.mul(minTimeB, 58982);
        minTimeC = FixedMath.mul(minTimeC, 58982);
        scaleA = FixedMath.div(65536, sclA - minTimeA);
        scaleB = FixedMath.div(65536, sclB - minTimeB);
        scaleC = FixedMath.div(65536, sclC - minTimeC);
        // D uses a fixed range from -0.5 to 4.0 instead of car data.
        offsetD = -32768;
        scaleD = FixedMath.div(65536, 262144 - offsetD);
    }

    /**
     * Reads resource 10 in two passes like loadCars. Results are built in locals and stored only
     * after the whole read succeeds, so a failure leaves the fields unchanged.
     */
    public final void loadUpgrades() {
        try {
            InputStream r = resources.openResource(10);
            DataInputStream in = new DataInputStream(r);
            byte n = in.readByte();
            in.close();
            System.gc();
            short[] names = new short[n];
            short[] descriptions = new short[n];
            short[] icons = new short[n];
            short[][] levelNames = new short[n][];
            int[][] levelCosts = new int[n][];
            int[][] levelValues = new int[n][];
            r = resources.openResource(10);
            in = new DataInputStream(r);
            byte entries = in.readByte();
            for (int i = 0; i < entries; i++) {
                names[i] = GlyphCodes.upgradeTextIds[in.readByte()];
                descriptions[i] = GlyphCodes.upgradeTextIds[in.readByte()];
                icons[i] = GlyphCodes.upgradeIconIds[in.readByte()];
                byte len = in.readByte();
                levelNames[i] = new short[len];
                levelCosts[i] = new int[len];
                levelValues[i] = new int[len];
                for (int j = 0; j < len; j++) {
                    levelNames[i][j] = GlyphCodes.upgradeTextIds[in.readByte()];
                    levelCosts[i][j] = in.readInt();
                    levelValues[i][j] = in.readInt();
                }
            }
            in.close();
            upgradeNames = names;
            upgradeDescriptions = descriptions;
            upgradeIcons = icons;
            upgradeLevelNames = levelNames;
            upgradeCosts = levelCosts;
            upgradeValues = levelValues;
        } catch (Exception e) {}
    }

    /**
     * Blocks until every flagTable image whose mask shares a bit with mask is loaded, retrying
     * each failed load after 25 ms. Entries with a zero mask never match, and an image listed in
     * several groups is visited once per matching entry.
     */
    public final void waitForAssets(long mask) {
        ResourceLoader res = resources;
        SpriteBank spr = spriteSheet;
        for (int i = 0; flagTable[i << 1] != -1L; i++) {
            if ((flagTable[(i << 1) + 1] & mask) != 0L)
                while (!spr.loadImage(res, (int) flagTable[i << 1])) sleepMs(25);
        }
        sleepMs(25);
    }

    /**
     * Releases the images of every flagTable entry in the masked groups, then sleeps 25 ms after a
     * garbage collection.
     */
    public final void preloadAssets(long mask) {
        ResourceLoader res = resources;
        SpriteBank spr = spriteSheet;
        for (int i = 0; flagTable[i << 1] != -1L; i++) {
            if ((flagTable[(i << 1) + 1] & mask) != 0L)
                spr.releaseImage(res, (int) flagTable[i << 1]);
        }
        sleepMs(25);
    }

    public final int getCarCount() { return carNames.length; }

    public final short getCarName(int car) { return carNames[car]; }

    public final int getCarPrice(int car) { return carPrices[car]; }

    /**
     * Half of the car price plus the cost of each upgrade's current level, rounded down. Example:
     * price 10000 and one upgrade at level 2 costing 3000 give 13000 * 50 / 100 = 6500.
     */
    public final int getSellPrice(int car) {
        int total = carPrices[car];
        for (int j = 0; j < 4; j++) {
            byte level = upgrades[car][j];
            if (level > 0) total += upgradeCosts[j][level - 1];
        }
        return total * 50 / 100;
    }

    public final int getCurrentMaxCount() { return getMaxCount(currentCar); }

    public final int getMaxCount(int car) { return maxCounts[car]; }

    public final int getCurrentMinCount() { return getMinCount(currentCar); }

    public final int getMinCount(int car) { return minCounts[car]; }

    public final int getCurrentTargetA() { return getTargetA(currentCar); }

    public final int getTargetA(int car) { return targetsA[car]; }

    public final int getCurrentTargetB() { return getTargetB(currentCar); }

    public final int getTargetB(int car) { return targetsB[car]; }

    public final byte getCurrentGearCount() { return getGearCount(currentCar); }

    public final byte getGearCount(int car) { return gearCounts[car]; }

    public final int getGearAccel(int car, byte gear) { return gearAccels[car][gear]; }

    public final int[] getCurrentGearAccels() { return getGearAccels(currentCar); }

    /**
     * Returns a copy, so setChallenge can scale the result without changing the car table; the
     * start and top speed getters copy too.
     */
    public final int[] getGearAccels(int car) {
        int[] arr = new int[gearAccels[car].length];
        System.arraycopy(gearAccels[car], 0, arr, 0, arr.length);
        return arr;
    }

    public final int[] getCurrentGearStartSpeeds() { return getGearStartSpeeds(currentCar); }

    public final int[] getGearStartSpeeds(int car) {
        int[] arr = new int[gearStartSpeeds[car].length];
        System.arraycopy(gearStartSpeeds[car], 0, arr, 0, arr.length);
        return arr;
    }

    public final int[] getCurrentGearTopSpeeds() { return getGearTopSpeeds(currentCar); }

    public final int[] getGearTopSpeeds(int car) {
        int[] arr = new int[gearTopSpeeds[car].length];
        System.arraycopy(gearTopSpeeds[car], 0, arr, 0, arr.length);
        return arr;
    }

    public final int getGearTopSpeed(int car, byte gear) { return gearTopSpeeds[car][gear]; }

    /**
     * Reads resource 3 in two passes like loadCars; the second pass skips the count byte. Each cup
     * has name, banner and header indexes and an event count, then per event a member byte, a name
     * index, a track index and a prize short.
     */
    private void loadCups() {
        try {
            InputStream r = resources.openResource(3);
            DataInputStream in = new DataInputStream(r);
            cupCount = in.readByte();
            in.close();
            System.gc();
            cupNames = new short[cupCount];
            cupBanners = new short[cupCount];
            cupHeaders = new short[cupCount];
            eventCounts = new byte[cupCount];
            eventMembers = new byte[cupCount][];
            eventNames = new short[cupCount][];
            eventTracks = new byte[cupCount][];
            eventPrizes = new short[cupCount][];
            r = resources.openResource(3);
            in = new DataInputStream(r);
            in.readByte();
            for (int i = 0; i < cupCount; i++) {
                cupNames[i] = KeyCodes.nameIds[in.readByte()];
                cupBanners[i] = KeyCodes.bannerIds[in.readByte()];
                cupHeaders[i] = KeyCodes.bannerIds[in.readByte()];
                byte slots = in.readByte();
                eventCounts[i] = slots;
                eventMembers[i] = new byte[slots];
                eventNames[i] = new short[slots];
                eventTracks[i] = new byte[slots];
                eventPrizes[i] = new short[slots];
                for (int j = 0; j < slots; j++) {
                    eventMembers[i][j] = in.readByte();
                    eventNames[i][j] = KeyCodes.nameIds[in.readByte()];
                    eventTracks[i][j] = (byte) KeyCodes.trackIndices[in.readByte()];
                    eventPrizes[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {}
    }

    public final short getCupName(byte cup) { return cupNames[cup]; }

    public final short getCupBanner(byte cup) { return cupBanners[cup]; }

    public final short getCupHeader(byte cup) { return cupHeaders[cup]; }

    public final byte getEventCount(byte cup) { return eventCounts[cup]; }

    public final short getEventName(byte cup, byte event) { return eventNames[cup][event]; }

    public final byte getEventTrack(byte cup, byte event) { return eventTracks[cup][event]; }

    public final short getEventPrize(byte cup, byte event) { return eventPrizes[cup][event]; }

    /**
     * currentCar must be set first. Copies the car's limits into the run fields; when active,
     * upgrade 2 scales capA (clamped to 1.0), 1 the gear accelerations, 0 the top speeds and 3
     * capMax. Start speeds stay as copied, and the cup and event are stored only when active.
     */
    public final void setChallenge(boolean active, byte level, byte slot) {
        challengeMode = active;
        capA = getCurrentMaxCount();
        capB = getCurrentMinCount();
        capC = getCurrentTargetA();
        capD = getCurrentTargetB();
        scoreCapsA = getCurrentGearAccels();
        scoreCapsC = getCurrentGearStartSpeeds();
        scoreCapsB = getCurrentGearTopSpeeds();
        capMax = 65536;
        if (active) {
            capA = FixedMath.mul(capA, getChallengeMultiplier(2));
            if (capA > 65536) capA = 65536;
            int mulB = getChallengeMultiplier(1);
            int mulC = getChallengeMultiplier(0);
            byte count = getCurrentGearCount();
            for (int i = 0; i < count; i++) {
                scoreCapsA[i] = FixedMath.mul(scoreCapsA[i], mulB);
                scoreCapsB[i] = FixedMath.mul(scoreCapsB[i], mulC);
            }
            capMax = FixedMath.mul(capMax, getChallengeMultiplier(3));
            challengeLevel = level;
            challengeSub = slot;
        }
    }

    /**
     * Level 0 gives 65536, a factor of one.
     */
    public final int getChallengeMultiplier(int upgrade) {
        byte level = upgrades[currentCar][upgrade];
        if (level > 0) return upgradeValues[upgrade][level - 1];
        return 65536;
    }

    /**
     * Last-gear top speed, times the upgrade 0 multiplier when a level is given, mapped onto 0 to
     * 1.0 by the computeScaling bounds.
     */
    public final int getScaledA(int car, int level) {
        int val = getGearTopSpeed(car, (byte) (getGearCount(car) - 1));
        if (level > 0) val = FixedMath.mul(val, upgradeValues[0][level - 1]);
        return FixedMath.mul(val - minTimeA, scaleA);
    }

    public final int getScaledB(int car, int level) {
        int val = getGearAccel(car, (byte) 0);
        if (level > 0) val = FixedMath.mul(val, upgradeValues[1][level - 1]);
        return FixedMath.mul(val - minTimeB, scaleB);
    }

    public final int getScaledC(int car, int level) {
        int val = getMaxCount(car);
        if (level > 0) val = FixedMath.mul(val, upgradeValues[2][level - 1]);
        return FixedMath.mul(val - minTimeC, scaleC);
    }

    /**
     * Ignores the car and returns (level + 0.5) / 4.5. Example: level 0 gives about 7281 in 16.16,
     * and level 4 gives 65536.
     */
    public final int getScaledD(int car, int level) {
        int val = 0;
        if (level > 0) val = 0 + (level << 16);
        return FixedMath.mul(val + -offsetD, scaleD);
    }

    /**
     * Kinds 0 to 2 select A to C; every other kind gives D.
     */
    public final int getScaledValue(int car, int kind, int level) {
        switch (kind) {
            case 0: return getScaledA(car, level);
            case 1: return getScaledB(car, level);
            case 2: return getScaledC(car, level);
            default: return getScaledD(car, level);
        }
    }

    /**
     * Pauses first so sound and input stop, then asks the app to quit; does nothing when no
     * MonkeyApp instance exists.
     */
    public final void exitGame() {
        if (MonkeyApp.instance != null) {
            pause();
            MonkeyApp.instance.quit();
        }
    }

    /**
     * Static accessors that the timer task in startTicker reads.
     */
    public static final boolean isRunning(GameScreen screen) { return screen.running; }

    public static final MonkeyApp getApp(GameScreen screen) { return screen.app; }

    public static final boolean isHidden(GameScreen screen) { return screen.hidden; }

    public static final boolean isRepaintPending(GameScreen screen) { return screen.repaintPending; }

    /**
     * Returns the value it stored.
     */
    public static final boolean setRepaintPending(GameScreen screen, boolean v) {
        screen.repaintPending = v;
        return v;
    }

}
