/*
 * Runs one race of a pseudo-3D driving game. It loads a track's segments and art a step at a time,
 * counts down, and then on each onKey call advances every car along with the player's steering,
 * drifting, drafting, nitro and gears. On each paint call it projects the road and draws the sky,
 * road, sprites and dashboard. Track data sits in parallel per-segment arrays that moveCars,
 * updateGears and the road builder all index by a car's segment, and cars is kept sorted by
 * distance so that neighbours in the array are neighbours on the road. setup builds the cars and
 * objects the race needs, and loadStep must raise frameCount to 100 before any of them are
 * simulated. Positions, speeds and timers mostly use 16.16 fixed point, where 65536 stands for 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends GameLoop {

    /**
     * Viewport rectangle and its centre in pixels, filled by initLayout from the screen size.
     * These fields are static, so every instance shares the last layout computed.
     */
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int centerX;
    private static int centerY;
    private GameScreen screen;
    private boolean gameOver = false;
    /**
     * Height in pixels of the dashboard strip. initLayout takes this plus one more pixel off the
     * screen height to get roadAreaHeight, the band that the sky and road are clipped to.
     */
    private static int hudHeight = 34;
    private static int hudX;
    private static int hudY;
    private static int roadAreaHeight;
    /**
     * Dashboard element offsets in pixels, added to hudX and hudY when drawn. hudY is the screen's
     * bottom edge, so the negative y offsets place elements above it.
     */
    private static int gearY = -21;
    private static int gearBoxY = -30;
    private static int gearBoxWidth = 26;
    private static int gearBoxHeight = 18;
    private static int gearTextX = 21;
    private static int rightX;
    private static int gearBoxX = -85;
    private static int speedDigitsX = 49;
    private static int speedUnitX = 49;
    private static int nitroBarX = 95;
    private static int driftMeterY = 42;
    private static int needleX = 88;
    private static int speedDigitsY = -22;
    private static int speedDigitsWidth = 17;
    private static int speedDigitsHeight = 6;
    private static int speedUnitY = -13;
    private static int nitroBarY = -25;
    private static int middleX;
    private static int messageY = 10;
    private static int needleY = -8;
    /**
     * Needle geometry in 16.16: needleLength 1638400 is 25 pixels from pivot to tip, and
     * needleWidth 131072 is 2 pixels either side at the pivot. drawNeedle uses needleAngleBase
     * plus needleAngleRange times needleSpeed as the angle.
     */
    private static int needleLength = 1638400;
    private static int needleWidth = 131072;
    private static int needleAngleBase = 212321;
    private static int needleAngleRange = 77208;
    private static int needleClipY = -9;
    private static int lightsX;
    private static int lightsY;
    /**
     * Set by initLayout to the wider of texts 182 and 183, so the message frame keeps one width
     * whichever of the two is shown.
     */
    private static int draftMessageWidth;
    // road width per screen row, nearest row last
    private static final int[] ROAD_WIDTHS = {60, 64, 68, 72, 76, 80, 84, 88, 92, 96, 100, 104, 108, 114, 118, 122, 126, 130,
            134, 138, 142, 146, 150, 154, 158, 162, 166, 170, 174, 178, 182, 186, 190, 194, 200, 204, 208, 212, 216,
            220, 224, 228, 232, 236, 240, 244, 248, 252, 256, 260, 264, 268, 272, 276, 280, 284, 290, 294, 298, 302,
            306, 310, 315, 319};
    /**
     * Left-edge offsets per row: drawRoadLine starts a row at roadX minus this value. Each entry
     * is about half the matching ROAD_WIDTHS entry.
     */
    private static final int[] ROAD_HALF_WIDTHS = {29, 31, 33, 35, 37, 39, 41, 43, 45, 47, 49, 51, 53, 56, 58, 60, 62, 64, 66, 68,
            70, 72, 74, 76, 78, 80, 82, 84, 86, 88, 90, 92, 94, 96, 99, 101, 103, 105, 107, 109, 111, 113, 115, 117,
            119, 121, 123, 125, 127, 129, 131, 133, 135, 137, 139, 141, 144, 146, 148, 150, 152, 154, 157, 159};
    /**
     * Row widths used instead of ROAD_WIDTHS on alternate 64-unit stretches of track. Every entry
     * matches ROAD_WIDTHS except the last.
     */
    private static final int[] ROAD_WIDTHS_ALT = {60, 64, 68, 72, 76, 80, 84, 88, 92, 96, 100, 104, 108, 114, 118, 122, 126, 130,
            134, 138, 142, 146, 150, 154, 158, 162, 166, 170, 174, 178, 182, 186, 190, 194, 200, 204, 208, 212, 216,
            220, 224, 228, 232, 236, 240, 244, 248, 252, 256, 260, 264, 268, 272, 276, 280, 284, 290, 294, 298, 302,
            306, 310, 315, 318};
    /**
     * Left-edge offsets paired with ROAD_WIDTHS_ALT. They differ from ROAD_HALF_WIDTHS only in the
     * last two entries.
     */
    private static final int[] ROAD_HALF_WIDTHS_ALT = {29, 31, 33, 35, 37, 39, 41, 43, 45, 47, 49, 51, 53, 56, 58, 60, 62, 64, 66, 68,
            70, 72, 74, 76, 78, 80, 82, 84, 86, 88, 90, 92, 94, 96, 99, 101, 103, 105, 107, 109, 111, 113, 115, 117,
            119, 121, 123, 125, 127, 129, 131, 133, 135, 137, 139, 141, 144, 146, 148, 150, 152, 154, 156, 158};
    /**
     * True until the first race frame is painted. That paint fills the view with the sky colour
     * once and sets redrawAll so the whole dashboard is drawn.
     */
    private boolean clearBackground = true;
    private boolean raceStarted;
    private int introElapsed = 0;
    private int introOffset = 0;
    /**
     * countdownStep starts at 3 and drops by one every 1500 ms; a value below 0 means the race has
     * started. countdownTimer holds the milliseconds left in the current step.
     */
    private int countdownStep;
    private int countdownTimer;
    private int introSpeed;
    private boolean introDone;
    private boolean menuOpen;
    private int menuIndex;
    private short[] pauseMenuItems;
    private short[] optionItems;
    /**
     * Values: 0 racing, 1 pause list, 2 and 3 text panels, 4 options list, 5 and 6 confirmation
     * boxes, 7 loading and track intro, 8 help page. paint, onKey, onPointer, menuKey and introKey
     * all branch on it.
     */
    private int screenState;
    private boolean steerLeft;
    private boolean steerRight;
    private boolean autoGear = true;
    private boolean downshiftPending;
    private boolean deepDrift;
    /**
     * Time spent on curves in each quarter of curveDepth, shallowest in A and deepest in D.
     * updateSteering adds each step to one bucket. The buckets are cleared when the player is off
     * road on a curve or enters a curve from a straight.
     */
    private int driftTimeA = 0;
    private int driftTimeB = 0;
    private int driftTimeC = 0;
    private int driftTimeD = 0;
    /**
     * Curve-direction changes counted in one drift chain, starting at 1. showComboText turns 2, 3
     * and 4 into combo sprites.
     */
    private int comboCount = 0;
    private boolean draftFull;
    private boolean deepDriftShown;
    /**
     * Time that keeps the deep-drift message showing after the player leaves the deepest band.
     * updateSteering loads it from driftTimeD and then counts it down.
     */
    private int deepDriftTimer;
    /**
     * draftTimer counts following time up to 1.0 (65536) before draftBoost starts to grow.
     * draftBoost is the extra speed fraction, capped at 9830, about 0.15.
     */
    private int draftTimer = 0;
    private boolean hasDraftTarget = false;
    private ChargeGauge draftTarget = null;
    private int draftBoost = 0;
    private boolean draftClose;
    private Image roadImage;
    private Image skyImage;
    private Image roadsideImageB;
    private Image roadsideImageA;
    /**
     * A random value from 0 to 100 per road row, taken off the roadside strip's width so its outer
     * edge looks ragged. Filled once in the constructor.
     */
    private int[] rowJitter;
    /**
     * Per-segment track arrays, all indexed by segment number. Starts, ends and lengths are in
     * whole track units. Curves are signed steps with 0 meaning straight; collisionIndex and its
     * 9-entry tables expect -4 to 4. Heights are compared in 16.16 against cameraHeight.
     */
    private int[] segmentCurves;
    private int[] segmentStarts;
    private int[] segmentEnds;
    private int[] segmentLengths;
    private int[] segmentInvLengths;
    private int[] segmentSpeedFactors;
    private int[] segmentHeights;
    /**
     * trackLength is the end of the last segment in whole units. Car distances are 16.16 and wrap
     * at trackLength << 16.
     */
    private int segmentCount;
    private int trackLength;
    /**
     * Up to 16 road pieces ahead of the camera, split at segment boundaries. Each holds a length
     * in 16.16 units, a slope relative to the camera, the depth rows it covers and the accumulated
     * screen height at its far end.
     */
    private int[] sliceLengths;
    private int[] sliceSlopes;
    private int[] sliceRows;
    private int[] sliceTops;
    private int sliceCount;
    /**
     * Sum of curve times length over the next 400 units from the camera. It bends the road rows
     * and scrolls the sky.
     */
    private int curveAhead = 0;
    /**
     * Horizontal shift in pixels for each of the 64 road rows. It is largest at row 0, the
     * farthest, and shrinks by 7/8 per row toward the viewer.
     */
    private int[] rowCurveOffsets;
    private int objectScaleStepY;
    private int skyScroll = 0;
    /**
     * Track distance in 16.16 from the camera for each road row, from about 400 units at row 0
     * down to about 0.1 at row 63. Built by initDepthTable.
     */
    private int[] depthTable = null;
    private int skyR;
    private int skyG;
    private int skyB;
    /**
     * Roadside objects sorted by distance, so placeObjects can walk them in order as the road is
     * drawn.
     */
    private TrackObject[] trackObjects = null;
    /**
     * cars is re-sorted by distance every frame and starts with the player at index 0. ranking is
     * sorted by lap then distance and sets each car's position. rivals keeps creation order.
     * finishOrder fills as cars complete their last lap.
     */
    private ChargeGauge[] cars = null;
    private ChargeGauge[] ranking = null;
    private ChargeGauge[] rivals = null;
    private ChargeGauge[] finishOrder;
    /**
     * firstVisibleCar and firstVisibleObject mark the farthest entry in view. carCursor and
     * objectCursor move toward nearer entries while the road is drawn, and drawSprites draws the
     * entries between each pair.
     */
    private int firstVisibleCar = 0;
    private int carCursor = 0;
    private int firstVisibleObject = 0;
    private int objectCursor = 0;
    private int finishCount;
    private ChargeGauge player = null;
    private AnimationPlayer carSprite;
    private short[] brakeFrames;
    private short spinFrameRight;
    private short spinFrameLeft;
    /**
     * Player steering state: lateralSpeed grows by steerAccel per second while a direction is
     * held, up to maxLateralSpeed, and returns toward 0 at steerReturn. All three rates come from
     * the selected car's settings.
     */
    private int lateralSpeed;
    private int steerAccel;
    private int maxLateralSpeed;
    private int steerReturn;
    /**
     * curveGripScale is 1 / curveGrip. In curvePull it scales both the curve pull and the tilt
     * target.
     */
    private int curveGrip;
    private int curveGripScale;
    private int nitroRefillRate;
    /**
     * 2.0 in 16.16. It multiplies the sine of lateralSpeed to give steering drift, and it enters
     * each factor in curvePull.
     */
    private int steerFactor = 131072;
    /**
     * True while the player's lateral position is beyond ±1.0 (±65536), the road edges.
     */
    private boolean offRoad = false;
    /**
     * Camera height from currentHeight, in 16.16. buildSlices and drawSky treat 65536 as no
     * offset.
     */
    private int cameraHeight = 0;
    private boolean nitroActive = false;
    /**
     * Grows by step whenever nitro is off. driveKey requires it to be at least 0 before nitro can
     * start.
     */
    private int nitroIdleTime;
    private int curveDrift = 0;
    private int tilt;
    private int tiltTarget = 0;
    private int curveDepth = 0;
    /**
     * Seconds left in one nitro burst; 196608 is 3.0. setNitro(false) resets it.
     */
    private int nitroTime = 196608;
    private int steerDrift = 0;
    /**
     * lean eases toward leanTarget each frame. carDirection turns it into a sprite direction:
     * positive lean moves toward 0, negative toward 8.
     */
    private int leanTarget;
    private int lean;
    private AnimationPlayer sparkSprite;
    private boolean sparkInFront = false;
    private int sparkX = 0;
    private int sparkY = 0;
    private AnimationPlayer leftSmokeSprite;
    private AnimationPlayer rightSmokeSprite;
    private boolean leftSmoke = false;
    private boolean rightSmoke = false;
    private AnimationPlayer draftSprite;
    private boolean showDraft = false;
    private AnimationPlayer wheelSprite;
    /**
     * Per-gear speed band for the rev needle. gearMinSpeeds[g] is where the band starts and
     * gearSpeedScales[g] is 1 over its width. Both are filled in initHandling.
     */
    private int[] gearMinSpeeds;
    private int[] gearSpeedScales;
    private int firstGearSpeed = 0;
    private int topSpeed = 0;
    /**
     * Travel multipliers on a curve when not drifting: 0.6 (39322) at one road edge, rising to 1.4
     * (91750) at the other. moveCars chooses between them from lateral position and curve sign.
     */
    private int driftGripMin = 39322;
    private int driftGripMax = 91750;
    /**
     * Text ids of the three record rows on the intro screen. recordTexts holds their values in the
     * same order, from getBestTime, getBestCount and getBestScore.
     */
    private static final short[] RECORD_LABELS = {90, 91, 92};
    private byte[][] trackInfoText;
    private byte[][][] recordTexts;
    private byte[][] lapLabelText;
    private byte[][] lapText;
    private byte[][] positionText;
    private byte[] gearText;
    private byte[] speedDigits;
    private int speedDigitStart;
    private byte[][] driftScoreText;
    private byte[][][] lapResultTexts;
    /**
     * Drift balance game: balance moves away from balanceTarget in balanceDirection, and the
     * player pushes it back with balanceLeft and balanceRight. balanced is true while balance is
     * within 0.5 of the target.
     */
    private int balanceDirection = 0;
    private int balance = 0;
    private int balanceTarget = 0;
    private boolean drifting = false;
    private boolean balanceLeft = false;
    private boolean balanceRight = false;
    private boolean balanced = false;
    /**
     * driftPoints builds up during a drift. endDrift turns it into driftScore (points >> 12) and
     * the bonus.
     */
    private int driftPoints = 0;
    private int driftScore = 0;
    /**
     * x positions of the top message frame. bonusLeft and bonusRight are a second pair used only
     * by message kind 2, so the bonus box keeps its own width.
     */
    private int messageLeft;
    private int messageRight;
    private int bonusLeft;
    private int bonusRight;
    private int nitroBonusTime;
    private int bonusMessageTimer;
    private int bonusBarWidth;
    private int balanceBlinkTimer;
    private int driftStartTimer;
    /**
     * 1 / (half the limit at gear index 5). A car hit at that half-limit speed gets the full
     * maxLateralSpeed push.
     */
    private int collisionScale = 0;
    private int totalBonus = 0;
    /**
     * Camera position in 16.16, 5 units behind the player, and its segment. findCamera sets both
     * before every road draw, and measureCurveAhead reads the values left from the last paint.
     */
    private int cameraDistance = 0;
    private int cameraSegment = 0;
    /**
     * Nitro screen shake: shakeAmount is a 16.16 pixel range that starts at shakeStart (2.0) and
     * rises toward shakeMax (4.0) while nitro burns. shakeX is the random offset drawn from it
     * each frame.
     */
    private int shakeX = 0;
    private int shakeAmount = 0;
    private int shakeMax = 262144;
    private static int shakeStart = 131072;
    private int nitroLockTimer;
    /**
     * Fuel in 16.16, from 0 to 6553600 (100.0). nitroFuelScale is 1/100, so the product of the two
     * is the bar's fill fraction.
     */
    private int nitroFuel;
    private int nitroFuelScale = 0;
    private AnimationPlayer nitroSprite;
    private int objectScaleBase;
    private int objectScaleStepX;
    /**
     * This table and the next six are indexed by carDirection, 0 to 8, with 4 straight ahead. -1
     * marks a direction that has no overlay frame.
     */
    private static final short[] DRAFT_FRAMES = {199, 198, 197, 196, 195, 200, 201, 202, 203};
    private static final short[] WHEEL_FRAMES = {-1, 129, 128, 127, 126, 130, 131, 132, -1};
    private static final short[] SHIFT_FRAMES = {3, 2, 1, 0, 8, 4, 5, 6, 7};
    private static final short[] BRAKE_FRAMES_A = {-1, 18, 17, 16, 22, 19, 20, 21, -1};
    private static final short[] BRAKE_FRAMES_B = {-1, 11, 10, 9, 15, 12, 13, 14, -1};
    private static final short[] BRAKE_FRAMES_C = {-1, 27, 26, 25, 31, 28, 29, 30, -1};
    private static final short[] BRAKE_FRAMES_D = {-1, 34, 33, 32, 38, 35, 36, 37, -1};
    /**
     * Direction the shift sprites were last set for. They are reselected only when carDirection
     * differs from it.
     */
    private int lastDirection;
    private AnimationPlayer shiftFlashSprite;
    private AnimationPlayer shiftSprite;
    /**
     * Milliseconds the brake lights stay on after the player is hit. handleCollisions sets it to
     * 300.
     */
    private int hitTimer;
    /**
     * Per-curve collision half-length and half-width, indexed by collisionIndex (curve + 4).
     * initHandling sets all nine entries to 7.0 units and 0.15 lateral.
     */
    private int[] collisionLengths;
    private int[] collisionWidths;
    private int[] carFrames;
    private int[] nitroFrames;
    /**
     * Set in initHandling to 1, 3 and 7 fifteenths of maxLateralSpeed.
     */
    private int lapThresholdA;
    private int lapThresholdB;
    private int lapThresholdC;
    private int rivalCount;
    /**
     * Latest and best lap time in 16.16 seconds. bestLap of -1 means no lap has been completed
     * yet.
     */
    private long lastLapLen;
    private long bestLap = -1L;
    private int lapInfoTimer = 0;
    private boolean showLapInfo = false;
    private int bestLapTimer = 0;
    private boolean showBestLap = false;
    /**
     * Laps in the race, copied from screen.spare. A car finishes when its lap counter reaches this
     * value.
     */
    private byte laps;
    private boolean finishing;
    private int finishDelay;
    private int bestDriftScore;
    private int startFlashTimer;
    /**
     * Countdown sprite's vertical offset from screen centre, in 16.16 pixels. -7536640 is -115,
     * the start and end position; updateIntro drops it to -24 during step 3.
     */
    private int countdownY;
    private int needleSpeed;
    private AnimationPlayer nitroButtonSprite;
    private int nitroBarWidth = 0;
    private int nitroBarHeight = 0;
    /**
     * Dashboard parts to repaint on the next drawHud. redrawAll repaints everything and sets the
     * others.
     */
    private boolean redrawAll;
    private boolean redrawSpeed;
    private boolean redrawGear;
    private boolean redrawPosition;
    private boolean redrawBar;
    private boolean redrawFrame;
    /**
     * Bits selecting which flagTable entries loadStep loads: a base bit plus bits for the track
     * theme, the player's car, three rival cars, and 0x200.
     */
    private long resourceMask;
    /**
     * loadDelay holds the milliseconds until the next loading step. loadIndex is the next
     * flagTable entry to check.
     */
    private int loadDelay;
    private int loadIndex;
    /**
     * Sprite ids for rival cars in shuffled order, excluding the player's own car type. Only the
     * first three have their resources requested, and a rival's spriteVariant of 0 to 2 picks
     * among them.
     */
    private int[] rivalSprites;
    private boolean showRadar = false;
    /**
     * The cars one place ahead of and behind the player in ranking, set by updateRanking. null
     * means there is none.
     */
    private ChargeGauge carAhead;
    private ChargeGauge carBehind;
    private boolean showCombo = false;
    private int comboX = 0;
    private int comboPause = 0;
    private int comboSprite;
    /**
     * Spin phases: spinning starts in startSpin, spinTurned is set when the spin animation first
     * ends, and spinStopped is set when the car halts. After that, spinWait counts to 900 ms.
     */
    private boolean spinning = false;
    private boolean spinTurned = false;
    private boolean spinStopped = false;
    private int spinWait = 0;
    /**
     * Digit text for race positions 1 to 9, built the first time each is drawn. It is static, so
     * it is reused across races.
     */
    private static byte[][] positionLabels = new byte[9][];

    /**
     * Needs the GameScreen instance first, because initRowJitter draws random numbers from it. The
     * slice arrays hold at most 16 entries, the cap that addSlice keeps, and nitroFuelScale is set
     * to 1/100.
     */
    public RaceCanvas() {
        screen = GameScreen.getInstance();
        sliceLengths = new int[16];
        sliceSlopes = new int[16];
        sliceTops = new int[16];
        sliceRows = new int[16];
        laps = screen.spare;
        rowCurveOffsets = new int[64];
        initRowJitter();
        nitroFuelScale = FixedMath.div(65536, 6553600);
    }

    /**
     * Builds HUD and intro text as byte arrays so frames never have to format text. It needs
     * ranking for the car total, plus trackLength and laps, which is why setup calls it last. A
     * record of 0 means none and shows text 93.
     */
    private void buildTexts() {
        byte[] separator = screen.getString(99).getBytes();
        byte[] carTotal = GameScreen.digitsOf(ranking.length);
        int track = screen.selectedIndex;
        byte[] none = screen.getString(93).getBytes();
        int raceRecord = screen.getBestTime(track);
        int lapRecord = screen.getBestCount(track);
        int driftRecord = screen.getBestScore(track);
        recordTexts = new byte[RECORD_LABELS.length][][];
        if (raceRecord == 0) {
            recordTexts[0] = new byte[][]{none};
        } else {
            recordTexts[0] = GameScreen.formatTime(raceRecord);
        }
        if (lapRecord == 0) {
            recordTexts[1] = new byte[][]{none};
        } else {
            recordTexts[1] = GameScreen.formatTime(lapRecord);
        }
        if (driftRecord == 0) {
            recordTexts[2] = new byte[][]{none};
        } else {
            recordTexts[2] = new byte[][]{screen.getString(135).getBytes(), GameScreen.digitsOf(driftRecord)};
        }
        trackInfoText = new byte[][]{screen.getString(30).getBytes(), GameScreen.encodeText(FixedMath.formatDecimal(trackLength << 3)), screen.getString(110).getBytes()};
        lapLabelText = new byte[][]{screen.getString(81).getBytes(), GameScreen.EMPTY};
        // Lap shows 1 of laps. Position starts as the car total over itself until the first
        // position change rewrites part 0.
        lapText = new byte[][]{GameScreen.digitsOf(1), separator, GameScreen.digitsOf(laps)};
        positionText = new byte[][]{carTotal, separator, carTotal};
        gearText = GameScreen.digitsOf(1);
        // Four digit slots filled from the right by writeDigits. speedDigitStart is the first slot
        // in use, so 3 shows a single digit.
        speedDigits = new byte[4];
        speedDigitStart = 3;
        driftScoreText = new byte[][]{screen.getString(135).getBytes(), GameScreen.digitsOf(0)};
        lapResultTexts = new byte[][][]{{screen.getString(83).getBytes(), GameScreen.EMPTY, separator, carTotal}, {screen.getString(82).getBytes(), GameScreen.EMPTY, GameScreen.EMPTY, GameScreen.EMPTY}};
    }

    /**
     * Builds the race in dependency order: the track (every array is sized by it), layout and
     * depth table, the player and then the rivals, the car lists, handling, the two sorts, the
     * objects, and last the texts. It leaves screenState at 7 so loading and the intro come first;
     * onKey only simulates once loading is done.
     */
    public final void setup() {
        screenState = 7;
        bestDriftScore = 0;
        countdownY = -7536640;
        // Set before createPlayer, which places the player behind this many grid slots.
        rivalCount = 8;
        autoGear = true;
        redrawGear = true;
        loadTrack(screen.selectedIndex);
        initLayout();
        initDepthTable();
        createPlayer();
        createRivals();
        createCarLists();
        // applyCarSettings treats cars[0] as the player, so handling is set up before
        // sortByDistance can reorder cars.
        initHandling();
        sortByDistance();
        updateRanking();
        createObjects();
        sortObjects();
        buildTexts();
        SpriteBank sprites = screen.spriteSheet;
        lastDirection = 4;
        shiftFlashSprite = sprites.createSlot();
        shiftSprite = sprites.createSlot();
        screen.soundPlayer.stopCurrent();
        // screenState is still 7 here, so countdownTick starts the timer without playing sound.
        beginCountdown();
        screen.setCursor(0, 0);
    }

    private void quitToMenu() {
        screen.setCursor(0, 0);
        screen.exitGame();
    }

    /**
     * Forces a full dashboard repaint. While racing with no menu open, it also opens the pause
     * list the same way the pause command does in onPointer.
     */
    public final void tick() {
        redrawAll = true;
        if (!menuOpen && screenState == 0) {
            menuOpen = true;
            screenState = 1;
            screen.setCursor(3, 6);
            screen.soundPlayer.stopCurrent();
            buildMenus();
        }
    }

    public final void cleanup() {
        screen.preloadAssets(68719476735L);
        screen.soundPlayer.stopCurrent();
    }

    /**
     * Per-frame update for delta milliseconds. While frameCount is below 100 it only advances
     * loading. In racing states it leaves for the results screen once gameOver is set and freezes
     * while a menu is open. Before the start it runs the countdown and then continues with delta
     * 0, so timers and cars stand still. The rest runs the simulation in a fixed order: timers,
     * lean, collisions, nitro, input, movement, gears, road shape, steering, AI, finish and HUD
     * values.
     */
    public final void onKey(int delta) {
        if (frameCount < 100) {
            loadStep(delta);
            screen.updateMarquees((long) delta);
            return;
        }
        if (screenState != 7 && screenState != 8) {
            if (gameOver) {
                screen.switchScreen(0, (byte) 25);
                return;
            }
            if (menuOpen) {
                return;
            }
            if (!raceStarted) {
                updateIntro(delta);
                delta = 0;
            }
            // frame time in 16.16 fixed point
            int step = FixedMath.mul(delta << 16, 66);
            // needleSpeed is the charge's place within the current gear's band as a 0 to 1
            // fraction, capped at 72090 (1.1). Example: a band from 20.0 to 60.0 with charge 40.0
            // gives 0.5.
            needleSpeed = 0;
            if (player.charge > gearMinSpeeds[player.level]) {
                needleSpeed = FixedMath.mul(player.charge - gearMinSpeeds[player.level], gearSpeedScales[player.level]);
            }
            if (needleSpeed > 72090) {
                needleSpeed = 72090;
            }
            if (showCombo) {
                updateCombo(delta);
            }
            if (hitTimer > 0) {
                hitTimer -= delta;
            }
            if (nitroLockTimer > 0) {
                nitroLockTimer -= delta;
            }
            if (startFlashTimer > 0) {
                startFlashTimer -= delta;
            }
            // Once the player finishes, every car gets isDraining and the player stops charging.
            // Both smoke trails stay on while the player still has charge.
            if (player.finished) {
                for (int i = 0; i < rivals.length; i++) {
                    rivals[i].isDraining = true;
                }
                player.isDraining = true;
                player.setCharging(false);
                leftSmoke = player.charge > 0;
                rightSmoke = leftSmoke;
            }
            // The shift overlay continues while either shift sprite is still animating or a
            // downshift is pending, and ends at once if a spin starts. Frames are reselected only
            // when carDirection changes.
            if (player.shifting) {
                player.shifting = !spinning && (shiftFlashSprite.active || downshiftPending || shiftSprite.active);
                if (!player.shifting) {
                    shiftFlashSprite.active = false;
                    shiftSprite.active = false;
                } else {
                    int direction;
                    if ((direction = carDirection()) != lastDirection) {
                        lastDirection = direction;
                        if (shiftFlashSprite.active && brakeFrames[direction] != -1) {
                            shiftFlashSprite.select(brakeFrames[direction], false, false);
                        }
                        shiftSprite.select(SHIFT_FRAMES[direction], false, false);
                    }
                    shiftFlashSprite.advance(delta);
                    shiftSprite.advance(delta);
                }
            }
            int curve = segmentCurves[player.segment];
            // The lean target is 51472 while draining after the finish or while drifting, negated
            // on positive curves during a drift. Otherwise the car straightens to 0.
            if (finishing && player.isDraining) {
                leanTarget = 51472;
            } else if (drifting) {
                leanTarget = 51472;
                if (curve > 0) {
                    leanTarget = -leanTarget;
                }
            } else {
                leanTarget = 0;
            }
            // Lean moves 80 per millisecond when not drifting and already leaning, and 200
            // otherwise. The step is clamped so lean stops exactly on its target. At delta 50 the
            // fast rate moves 10000, so a full 51472 takes six frames.
            int leanDelta = leanTarget - lean;
            int leanRate;
            if (lean != 0 && !drifting) {
                leanRate = 80;
                if (leanDelta < 0) {
                    leanRate = -80;
                }
            } else {
                leanRate = 200;
                if (leanDelta < 0) {
                    leanRate = -200;
                }
            }
            int leanStep = FixedMath.mul(leanRate, delta << 16);
            if (leanRate > 0 && leanStep > leanDelta || leanRate < 0 && leanStep < leanDelta) {
                leanStep = leanDelta;
            }
            lean += leanStep;
            // Collisions run before input and movement, so a hit changes charge and lateralSpeed
            // before this frame's travel uses them.
            handleCollisions(step);
            updateNitro(step);
            // Nitro granted by a drift bonus lasts nitroBonusTime milliseconds and is switched off
            // when that runs out.
            if (nitroBonusTime > 0) {
                nitroBonusTime -= delta;
                if (nitroBonusTime <= 0) {
                    setNitro(false);
                }
            }
            // During the first 800 ms of a drift, balance is frozen and the meter blinks on a 300
            // ms cycle. After that it blinks on a 750 ms cycle and the balance game runs. Outside
            // a drift, the steering input rate is updated instead.
            if (drifting) {
                balanceBlinkTimer -= delta;
                if (driftStartTimer > 0) {
                    driftStartTimer -= delta;
                    if (balanceBlinkTimer <= 0) {
                        balanceBlinkTimer = 300;
                    }
                } else {
                    if (balanceBlinkTimer <= 0) {
                        balanceBlinkTimer = 750;
                    }
                    updateBalance(step);
                }
            } else {
                updateLateral(step);
            }
            updateSkyScroll(step);
            updateDraft(step);
            moveCars(step);
            updateGears();
            // curveAhead is measured from the camera set at the last paint, and the row offsets
            // are rebuilt from it immediately.
            curveAhead = measureCurveAhead();
            updateRowCurves();
            // After the start, the countdown sprite rises 6000 per millisecond in 16.16, about 4.6
            // pixels at delta 50, until it is back at -115.
            if (countdownStep < 0 && countdownY > -7536640) {
                countdownY -= 6000 * delta;
            }
            updateSteering(step);
            // Smoke and rival AI stop once the player finishes.
            if (!player.finished) {
                updateSmoke(step);
                updateRivalSteering(step);
                updateRivalLateral(step);
            }
            updateFinish(step);
            updateLapInfo(step);
            // Converts step back to rounded milliseconds: step 3300 times 1000 is 3,300,000, and
            // adding 32768 then shifting by 16 gives 50.
            updateSprites(FixedMath.mul(step, 65536000) + 32768 >> 16);
            if (bonusMessageTimer > 0) {
                updateBonusMessage(delta);
            }
            // The distance sort and the ranking run after movement, so this frame's neighbour
            // checks and positions use the new distances. The position text is rebuilt only when
            // the player's position changes.
            cameraHeight = currentHeight();
            int oldPosition = player.position;
            sortByDistance();
            updateRanking();
            animateCars(step);
            if (!player.finished && player.position != oldPosition) {
                positionText[0] = GameScreen.digitsOf(player.position + 1);
            }
            int shownSpeed = player.charge;
            // The displayed speed includes the draft boost even though player.charge does not.
            if (draftBoost > 0) {
                shownSpeed += FixedMath.mul(shownSpeed, draftBoost);
            }
            int digitStart;
            // charge >> 17 is half the whole-unit charge, so charge 100.0 shows 50. When
            // writeDigits returns something other than -1, that value is the first digit slot used
            // and the speed is marked for repaint.
            if ((digitStart = GameScreen.writeDigits(shownSpeed >> 17, speedDigits)) != -1) {
                redrawSpeed = true;
                speedDigitStart = digitStart;
            }
            if (raceStarted) {
                updateEngineSound();
            }
            return;
        }
    }

    /**
     * Advances every car one step and returns true only if every car was already finished when the
     * loop reached it. Travel is charge times currentQ (plus the draft boost for the player),
     * doubled and multiplied by step. Segment ends are crossed in a loop, so a large step, such as
     * the 32x steps after the finish, can pass several at once. Passing the last segment wraps
     * distance and calls completeLap.
     */
    private boolean moveCars(int step) {
        boolean allFinished = true;
        for (int i = 0; i < cars.length; i++) {
            ChargeGauge car = cars[i];
            if (!car.finished) {
                car.lapTime += step;
                if (allFinished) {
                    allFinished = false;
                }
            }
            // update returns true when the car changed gear. The gear digit is rebuilt only for
            // the player in automatic mode.
            boolean gearChanged = car.update(step);
            if (car == player && autoGear && gearChanged) {
                redrawGear = true;
                gearText = GameScreen.digitsOf(player.level + 1);
            }
            int speed = car.charge;
            if (car == player && draftTimer > 0) {
                speed += FixedMath.mul(speed, draftBoost);
            }
            int move = FixedMath.mul(speed, car.currentQ);
            int curve = segmentCurves[car.segment];
            // On a curve, a drift ends below 80.0 (5242880). Without a drift, travel is scaled by
            // a grip factor: side maps lateral -1..1 onto 0..1 (mirrored for negative curves), and
            // the factor is driftGripMin plus side times the range. Example: curve 2 and lateral 0
            // give side 0.5 and a factor of 0.6 + 0.4 = 1.0.
            if (car == player && curve != 0) {
                if (drifting) {
                    if (car.charge < 5242880) {
                        endDrift();
                    }
                } else {
                    int gripRange = driftGripMax - driftGripMin;
                    int side = car.lateral + 65536 >> 1;
                    if (curve < 0) {
                        side = 65536 - side;
                    }
                    move = FixedMath.mul(move, driftGripMin + FixedMath.mul(side, gripRange));
                }
            }
            // Doubling and then multiplying by step gives 16.16 units. Charge 100.0, currentQ 1.0
            // and step 0.05 move a car 10 units.
            int scaled = FixedMath.mul(move, 131072);
            car.distance += FixedMath.mul(scaled, step);
            // A while rather than an if, because one step can cross several segment ends.
            while (car.distance > segmentEnds[car.segment] << 16) {
                int previousCurve = segmentCurves[car.segment];
                if (car == player && !car.finished) {
                    // Leaving a curve for a straight cancels the player's steering input rate, and
                    // a drift still running at that point is scored by endDrift.
                    if (segmentCurves[car.segment] != 0 && segmentCurves[car.nextSegment] == 0) {
                        lateralSpeed = 0;
                    }
                    if (!car.finished && car.lap != -1 && previousCurve != 0 && drifting
                            && segmentCurves[(car.segment + 1) % segmentCurves.length] == 0) {
                        endDrift();
                    }
                }
                car.segment++;
                // Wrapping subtracts a whole track so distance stays within one lap; completeLap
                // then counts the crossing.
                if (car.segment >= segmentCount) {
                    car.segment -= segmentCount;
                    car.distance -= trackLength << 16;
                    if (!car.finished) {
                        completeLap(car);
                    }
                }
                int newCurve = segmentCurves[car.segment];
                // Entering a curve from a straight starts a new chain: the drift timers are
                // cleared and the combo resets to 1. A held drift request starts a drift on any
                // curve entry. Otherwise, a drift that carries into a curve of the opposite sign
                // adds to the combo.
                if (car == player && newCurve != 0) {
                    if (previousCurve == 0) {
                        System.currentTimeMillis();
                        driftTimeA = 0;
                        driftTimeB = 0;
                        driftTimeC = 0;
                        driftTimeD = 0;
                        comboCount = 1;
                    }
                    if (player.driftRequested && !offRoad) {
                        startDrift();
                    } else if (drifting && player.lap != -1 && (newCurve > 0 && previousCurve < 0 || newCurve < 0 && previousCurve > 0)) {
                        comboCount++;
                        showComboText();
                    }
                }
                // nextSegment always trails segment by one, wrapping to 0 after the last segment.
                car.nextSegment = car.segment + 1;
                if (car.nextSegment >= segmentCount) {
                    car.nextSegment -= segmentCount;
                }
            }
        }
        return allFinished;
    }

    /**
     * Starts the combo banner beyond the right edge, offset by half the width of sprite 146, and
     * picks sprite 144, 145 or 146 for combos of 2, 3 and 4. Any other count gives -1.
     */
    private void showComboText() {
        showCombo = true;
        comboPause = 0;
        int width = screen.spriteSheet.getBoundsWidth(146, 0);
        comboX = screen.getWidth() + (width >> 1) << 16;
        switch (comboCount) {
            case 2:
                comboSprite = 144;
                return;
            case 3:
                comboSprite = 145;
                return;
            case 4:
                comboSprite = 146;
                return;
            default:
                comboSprite = -1;
                return;
        }
    }

    private void hideComboText() {
        showCombo = false;
    }

    /**
     * Slides the banner left at 30000 per millisecond in 16.16, about 23 pixels at delta 50. It
     * holds at screen centre for 700 ms, snaps to centre if a step would jump past it, and hides
     * once its right half leaves the left edge.
     */
    private void updateCombo(int delta) {
        int x;
        if ((x = comboX >> 16) == screen.getCenterX() && comboPause < 700) {
            comboPause += delta;
            return;
        }
        int move = FixedMath.mul(30000, delta << 16);
        comboX -= move;
        int newX = comboX >> 16;
        if (x > screen.getCenterX() && newX < screen.getCenterX()) {
            comboX = screen.getCenterX() << 16;
            return;
        }
        int width = screen.spriteSheet.getBoundsWidth(comboSprite, 0);
        if (newX < -(width >> 1)) {
            hideComboText();
        }
    }

    private void drawCombo(Graphics graphics) {
        screen.spriteSheet.drawCommands(graphics, comboSprite, 0, comboX >> 16, 50);
    }

    /**
     * Keeps a draft target while it stays within 200 units ahead and within 0.333 laterally. The
     * first second builds draftTimer; after that, draftBoost rises by 0.1 per second up to 0.15.
     * Losing the target, or having none, starts a search, and the boost falls at a quarter of its
     * rise rate, so a full boost takes six seconds to fade.
     */
    private void updateDraft(int step) {
        if (hasDraftTarget) {
            if (isAheadInRange(draftTarget) && isAligned(draftTarget)) {
                if (draftTimer < 65536) {
                    draftTimer += step;
                    return;
                }
                if (!draftFull) {
                    draftFull = true;
                }
                draftBoost += FixedMath.mul(6554, step);
                if (draftBoost > 9830) {
                    draftBoost = 9830;
                }
                return;
            }
            hasDraftTarget = false;
            draftClose = false;
        }
        // cars is sorted by distance, so the search starts at the car just beyond the player and
        // walks forward, wrapping, while cars stay within 200 units ahead. The first aligned car
        // becomes the target and shows the draft message unless a drift is running without a spin.
        int playerIndex = 0;
        for (int i = 0; i < cars.length; i++) {
            if (cars[i] == player) {
                playerIndex = i;
                break;
            }
        }
        int index;
        if ((index = playerIndex + 1) >= cars.length) {
            index = 0;
        }
        while (isAheadInRange(cars[index])) {
            if (isAligned(cars[index])) {
                hasDraftTarget = true;
                draftTarget = cars[index];
                draftTimer = 0;
                if (!drifting || spinning) {
                    setMessageWidth(draftMessageWidth, 3);
                }
                return;
            }
            index++;
            if (index >= cars.length) {
                index = 0;
            }
            if (index == playerIndex) {
                break;
            }
        }
        if ((!hasDraftTarget || draftTimer < 65536) && draftBoost > 0) {
            draftBoost -= FixedMath.mul(6554, step >> 2);
            if (draftBoost < 0) {
                draftBoost = 0;
            }
        }
        if ((!hasDraftTarget || draftTimer < 65536) && draftFull) {
            draftFull = false;
        }
    }

    /**
     * Gap from the player to car in 16.16, corrected by whole tracks when the car is behind in
     * distance but a lap ahead. Example: on a 3000-unit track with the player at 2950 and a car
     * one lap ahead at 50, -2900 becomes 100, inside the 200-unit range.
     */
    private boolean isAheadInRange(ChargeGauge car) {
        int gap;
        if ((gap = car.distance - player.distance) < 0 && car.lap > player.lap) {
            for (; gap < 0; gap += trackLength << 16) {}
        }
        if (gap > 0 && gap <= 13107200) {
            return true;
        }
        return false;
    }

    /**
     * True when within 21823 of the player's lateral position, about a third of a unit.
     */
    private boolean isAligned(ChargeGauge car) {
        if (Math.abs(car.lateral - player.lateral) <= 21823) {
            return true;
        }
        return false;
    }

    /**
     * The same lap-corrected gap as isAheadInRange, without the range test.
     */
    private int gapTo(ChargeGauge car) {
        int gap;
        if ((gap = car.distance - player.distance) < 0 && car.lap > player.lap) {
            for (; gap < 0; gap += trackLength << 16) {}
        }
        return gap;
    }

    /**
     * Shows the drift bonus for 3000 ms. drawHud gives it priority over the draft messages.
     */
    private void showBonusMessage() {
        bonusMessageTimer = 3000;
    }

    private void hideBonusMessage() {
        bonusMessageTimer = 0;
    }

    /**
     * When the bonus display times out, the frame is resized for the draft or deep-drift message
     * if one is about to show, and the bar is repainted.
     */
    private void updateBonusMessage(int delta) {
        if (bonusMessageTimer > 0) {
            bonusMessageTimer -= delta;
            if (bonusMessageTimer <= 0) {
                if (!drifting && !spinning && (draftFull || deepDriftShown)) {
                    setMessageWidth(draftMessageWidth, 3);
                }
                redrawBar = true;
            }
        }
    }

    /**
     * Two seconds (131072) after the player's last lap, rivals stop draining and the remaining
     * field is run to the line with 32x steps. The results, records and finish order then go to
     * the screen, and gameOver lets onKey switch screens.
     */
    private void updateFinish(int step) {
        if (finishing) {
            finishDelay += step;
            if (finishDelay >= 131072) {
                screen.setCursor(0, 0);
                for (int i = 0; i < rivals.length; i++) {
                    rivals[i].isDraining = false;
                }
                // run the remaining cars to the line
                while (!moveCars(step << 5)) {}
                if (screen.challengeMode) {
                    screen.addScore(totalBonus);
                    screen.timeAccum = totalBonus;
                }
                // placePlayer replaces finishCount with the player's index in finishOrder, and
                // recordAction then receives that index.
                placePlayer();
                screen.recordAction(finishCount);
                screen.setCheckpoints(finishOrder);
                screen.updateBestCount((int) bestLap);
                screen.updateBestTime(player.totalTime);
                screen.updateBestScore(bestDriftScore);
                gameOver = true;
            }
        }
    }

    /**
     * Finds the player in finishOrder and moves it ahead of any car with the same total time. The
     * loop runs downward and meets the player again after each swap, so a three-way tie moves the
     * player up two places.
     */
    private void placePlayer() {
        finishCount = 0;
        for (int i = finishOrder.length - 1; i >= 1; i--) {
            if (finishOrder[i] == player) {
                finishCount = i;
                if (player.totalTime == finishOrder[i - 1].totalTime) {
                    finishOrder[i] = finishOrder[i - 1];
                    finishOrder[i - 1] = player;
                    finishCount = i - 1;
                }
            }
        }
    }

    /**
     * Counts a line crossing. For the player it updates the lap text (clamped to 1..laps), copies
     * the position into the lap result, formats the lap time, tracks the best lap, and starts the
     * finish once the last lap is done. lapTime is added to totalTime and reset only when the new
     * lap is above 0, so the crossing that brings lap to 0 carries its time into the next lap.
     */
    public final void completeLap(ChargeGauge car) {
        car.lap++;
        if (car == player) {
            int shownLap;
            if ((shownLap = car.lap + 1) == 0) {
                shownLap = 1;
            } else if (shownLap > laps) {
                shownLap = laps;
            }
            lapText[0] = GameScreen.digitsOf(shownLap);
            lapLabelText[1] = lapText[0];
            lapResultTexts[0][1] = positionText[0];
            redrawPosition = true;
        }
        if (car.lap > 0) {
            car.totalTime += car.lapTime;
        }
        // A car finishes when its lap count equals laps, and it is appended to finishOrder in
        // crossing order.
        if (car.lap == laps) {
            car.finished = true;
            finishOrder[finishCount++] = car;
        }
        if (car == player && car.lap != 0) {
            lastLapLen = car.lapTime;
            byte[][] timeParts;
            // formatTime returns either three parts or a single part, so both layouts of the lap
            // result row are filled.
            if ((timeParts = GameScreen.formatTime((int) lastLapLen)).length > 1) {
                lapResultTexts[1][1] = timeParts[0];
                lapResultTexts[1][2] = timeParts[1];
                lapResultTexts[1][3] = timeParts[2];
            } else {
                lapResultTexts[1][1] = GameScreen.EMPTY;
                lapResultTexts[1][2] = GameScreen.EMPTY;
                lapResultTexts[1][3] = timeParts[0];
            }
            // -1 marks no best lap yet, so the first completed lap always sets it.
            if (bestLap == -1L || lastLapLen < bestLap) {
                bestLap = lastLapLen;
                beginBestLap();
            }
            beginLapInfo();
            if (car.finished) {
                finishing = true;
                finishDelay = 0;
            }
        }
        if (car.lap > 0) {
            car.lapTime = 0;
        }
    }

    /**
     * Until loading ends, draws the loading and intro screen; in state 8 it draws the help page.
     * Otherwise it draws the race: sky, road and sprites clipped to the road area, then the
     * dashboard and overlays with the caller's clip restored. Nothing is drawn once the finish
     * delay has passed.
     */
    public final void paint(Graphics graphics) {
        if (frameCount >= 100 && screenState != 7) {
            if (screenState == 8) {
                drawHelpScreen(graphics);
                redrawAll = true;
                drawHud(graphics);
                return;
            }
            if (finishDelay >= 131072) {
                return;
            }
            if (clearBackground) {
                clearBackground = false;
                graphics.setColor(skyR, skyG, skyB);
                graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
                redrawAll = true;
            }
            // Saves the caller's clip so the road-area clip can be undone before the dashboard is
            // drawn.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(0, 0, viewWidth, roadAreaHeight);
            findCamera();
            drawSky(graphics);
            drawRoad(graphics);
            drawSprites(graphics);
            if (screen.effectsEnabled) {
                drawBehindMarker(graphics);
            }
            if (showCombo) {
                drawCombo(graphics);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            drawHud(graphics);
            // The lap panel is shown after the start, or during the last countdown step.
            if ((raceStarted || countdownStep < 1) && showLapInfo) {
                drawLapInfo(graphics);
            }
            if (!raceStarted || countdownY > -7536640) {
                drawCountdown(graphics);
            }
            if (showRadar) {
                drawRadar(graphics, false);
            }
            if (menuOpen) {
                drawMenu(graphics);
            }
            return;
        }
        drawTrackIntro(graphics);
    }

    /**
     * Draws the menu layer for the current screenState. States 2 and 3 are text panels, and states
     * 5 and 6 share the confirmation box.
     */
    private void drawMenu(Graphics graphics) {
        switch (screenState) {
            case 1:
                drawList(graphics, pauseMenuItems, 35);
                return;
            case 2:
                screen.drawPanel(graphics, 37);
                screen.drawSoftKeys(graphics);
                return;
            case 3:
                screen.drawPanel(graphics, 36);
                screen.drawSoftKeys(graphics);
                return;
            case 4:
                drawList(graphics, optionItems, 34);
                return;
            case 5:
            case 6:
                drawConfirm(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Lays out a bordered list centred on screen: a 16-pixel title bar, 11 pixels per item and an
     * 8-pixel footer, 156 pixels wide including 5-pixel sides. Example: six items give a 66-pixel
     * body and a 90-pixel box. Items 76, 77 and 78 also show an on or off value at the right.
     */
    private void drawList(Graphics graphics, short[] items, int title) {
        SpriteBank sprites = screen.spriteSheet;
        BitmapFont font = screen.getFont(1);
        int listHeight = items.length * 11;
        int top = screen.getHeight() - (listHeight + 16 + 8) >> 1;
        int listTop = top + 16;
        int bottom = listTop + listHeight;
        int left = screen.getCenterX() - 73 - 5;
        int inner = left + 5;
        int right = inner + 146;
        int textX = inner + 6;
        int valueX = right - 21;
        sprites.applyColor(graphics, 0);
        graphics.fillRect(left, top, 156, 16);
        graphics.fillRect(left, listTop, 5, listHeight);
        graphics.fillRect(right, listTop, 5, listHeight);
        graphics.fillRect(left, bottom, 156, 8);
        sprites.applyColor(graphics, 2);
        graphics.fillRect(inner, listTop, 146, listHeight);
        sprites.drawCommands(graphics, 215, 0, left, listTop + menuIndex * 11);
        screen.drawTextAt(graphics, title, screen.getFont(3), inner + 2, top + 8, 6);
        for (int i = items.length - 1; i >= 0; i--) {
            int y = listTop + i * 11 + 3;
            screen.drawTextAt(graphics, items[i], font, textX, y, 20);
            if (items[i] == 76) {
                screen.drawTextAt(graphics, screen.soundEnabled ? 79 : 80, font, valueX, y, 24);
            } else if (items[i] == 77) {
                screen.drawTextAt(graphics, screen.vibrationEnabled ? 79 : 80, font, valueX, y, 24);
            } else if (items[i] == 78) {
                screen.drawTextAt(graphics, screen.effectsEnabled ? 79 : 80, font, valueX, y, 24);
            }
        }
    }

    /**
     * Draws a 136-pixel box, with 5-pixel sides and 8-pixel bars, around the lines last wrapped by
     * wrapString, centred vertically on their count.
     */
    private void drawConfirm(Graphics graphics) {
        SpriteBank sprites = screen.spriteSheet;
        BitmapFont font = screen.getFont(1);
        int lineHeight = font.frameHeight + 3;
        int textHeight = screen.lineCount * lineHeight;
        int x = screen.getCenterX();
        int textY = screen.getCenterY() - (textHeight >> 1);
        int boxY = textY - 3;
        int boxX = x - 68;
        sprites.applyColor(graphics, 0);
        graphics.fillRect(boxX - 5, boxY - 8, 146, 8);
        graphics.fillRect(boxX - 5, boxY, 5, textHeight + 3);
        graphics.fillRect(boxX + 136, boxY, 5, textHeight + 3);
        graphics.fillRect(boxX - 5, boxY + textHeight + 3, 146, 8);
        sprites.applyColor(graphics, 14);
        graphics.fillRect(boxX, boxY, 136, textHeight + 3);
        screen.drawLineList(graphics, font, lineHeight, x, textY, 17);
    }

    /**
     * Intro screen: the title and track name from sprite 222's anchors, the track info, and three
     * record rows 20 pixels apart starting at y 62, framed by side bars and a footer. A progress
     * bar shows while frameCount is below 100.
     */
    private void drawTrackIntro(Graphics graphics) {
        SpriteBank sprites = screen.spriteSheet;
        BitmapFont titleFont = screen.getFont(3);
        BitmapFont font = screen.getFont(1);
        int x = screen.getCenterX();
        int labelX = x + sprites.getAnchorX(249, 0, 0);
        int valueX = x + sprites.getAnchorX(249, 0, 1);
        int labelY = 62 + sprites.getAnchorY(249, 0, 0);
        int valueY = 62 + sprites.getAnchorY(249, 0, 1);
        int rowsHeight = 20 * RECORD_LABELS.length;
        int halfWidth = sprites.getBoundsWidth(249, 0) >> 1;
        sprites.applyColor(graphics, 46);
        graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        sprites.drawCommands(graphics, 222, 0, x, 8);
        sprites.applyColor(graphics, 0);
        graphics.fillRect(x - halfWidth - 5, 62, 5, rowsHeight);
        graphics.fillRect(x + halfWidth, 62, 5, rowsHeight);
        graphics.fillRect(x - halfWidth - 5, 62 + rowsHeight, halfWidth + 5 << 1, 8);
        screen.drawTextAt(graphics, 89, font, x, 8 + sprites.getAnchorY(222, 0, 0), 17);
        int nameY = 8 + sprites.getAnchorY(222, 0, 1);
        screen.drawTextAt(graphics, screen.getTrackName(screen.selectedIndex), titleFont, x, nameY, 17);
        int infoY = 8 + sprites.getAnchorY(222, 0, 2);
        screen.drawScrollingLines(0, graphics, trackInfoText, font, x, infoY, valueX - labelX, 17);
        for (int i = 0; i < RECORD_LABELS.length; i++) {
            sprites.drawCommands(graphics, 249, 0, x, 62 + 20 * i);
            screen.drawTextAt(graphics, RECORD_LABELS[i], font, labelX, labelY + 20 * i, 20);
            screen.drawLines(graphics, recordTexts[i], font, valueX, valueY + 20 * i, 24);
        }
        if (frameCount < 100) {
            screen.drawProgressBarAtBottom(graphics, frameCount);
        }
        screen.drawSoftKeyBar(graphics);
    }

    private void drawHelpScreen(Graphics graphics) {
        screen.spriteSheet.applyColor(graphics, 1);
        graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
        screen.drawPanel(graphics, 43);
    }

    /**
     * Text ids for the pause and options entries. menuKey switches on these same ids, so the lists
     * and its cases must change together.
     */
    private void buildMenus() {
        pauseMenuItems = new short[]{12, 34, 37, 36, 13, 15};
        optionItems = new short[]{76, 77, 78, 11};
    }

    /**
     * Routes input by state: an open menu takes all keys, command 1 pauses during the race, drift
     * keys apply while drifting, and driving keys apply otherwise. States 7 and 8 go to introKey.
     * Nothing reaches the car before the start.
     */
    public final void onPointer(int keys, int command) {
        if (menuOpen) {
            menuKey(keys, command);
            return;
        }
        if (screenState != 7 && screenState != 8) {
            if (command == 1) {
                menuOpen = true;
                screenState = 1;
                screen.setCursor(3, 6);
                redrawAll = true;
                screen.soundPlayer.stopCurrent();
                buildMenus();
                return;
            }
            if (!raceStarted) {
                return;
            }
            if (drifting) {
                driftKey(keys, command);
                return;
            }
            driveKey(keys, command);
            return;
        }
        introKey(keys, command);
    }

    /**
     * Menu navigation using the same key masks as driving: 0x2004 moves to the previous entry,
     * 0x4100 to the next, 0x1020 or command 6 selects, and command 3 goes back. Handled bits are
     * passed to clearFlags before acting.
     */
    private void menuKey(int keys, int command) {
        switch (screenState) {
            case 1:
                if ((keys & 0x2004) != 0) {
                    screen.clearFlags(8196);
                    // Adding length minus 1 before the modulo steps back without a negative index:
                    // entry 0 of 6 goes to (0 + 5) % 6 = 5.
                    menuIndex = (menuIndex + pauseMenuItems.length - 1) % pauseMenuItems.length;
                    return;
                }
                if ((keys & 0x4100) != 0) {
                    screen.clearFlags(16640);
                    menuIndex = (menuIndex + 1) % pauseMenuItems.length;
                    return;
                }
                if (command == 3) {
                    screen.resetActions();
                    screen.setCursor(0, 1);
                    screenState = 0;
                    redrawAll = true;
                    menuOpen = false;
                    return;
                }
                if ((keys & 0x1020) == 0 && command != 6) {
                    break;
                }
                screen.clearFlags(4128);
                screen.resetActions();
                // Each entry id leads to a state: 12 resumes, 34 opens the options list, 36 and 37
                // open the two panels, and 13 and 15 open the confirmation boxes for states 6 and
                // 5.
                switch (pauseMenuItems[menuIndex]) {
                    case 12:
                        screen.setCursor(0, 1);
                        screenState = 0;
                        redrawAll = true;
                        menuOpen = false;
                        break;
                    case 13:
                        {
                            screen.wrapString(14, screen.getFont(1), 136);
                            screen.setCursor(10, 9);
                            screenState = 6;
                            redrawAll = true;
                            break;
                        }
                    case 15:
                        {
                            screen.wrapString(16, screen.getFont(1), 136);
                            screen.setCursor(10, 9);
                            screenState = 5;
                            redrawAll = true;
                            break;
                        }
                    case 34:
                        screen.setCursor(3, 6);
                        menuIndex = 0;
                        screenState = 4;
                        redrawAll = true;
                        break;
                    case 36:
                        screen.setCursor(3, 0);
                        screen.setupVersionPage();
                        screenState = 3;
                        redrawAll = true;
                        break;
                    case 37:
                        screen.setCursor(3, 0);
                        screen.resetPaging();
                        screenState = 2;
                        redrawAll = true;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
            case 3:
                screen.turnPage(keys, command);
                if (command == 3) {
                    screen.resetActions();
                    screen.setCursor(3, 6);
                    screenState = 1;
                    redrawAll = true;
                    return;
                }
                break;
            case 4:
                {
                    if ((keys & 0x2004) != 0) {
                        screen.clearFlags(8196);
                        menuIndex = (menuIndex + optionItems.length - 1) % optionItems.length;
                        return;
                    }
                    if ((keys & 0x4100) != 0) {
                        screen.clearFlags(16640);
                        menuIndex = (menuIndex + 1) % optionItems.length;
                        return;
                    }
                    if (command == 3) {
                        screen.resetActions();
                        screen.setCursor(3, 6);
                        menuIndex = 0;
                        screenState = 1;
                        redrawAll = true;
                        return;
                    }
                    short item = optionItems[menuIndex];
                    switch (item) {
                        case 11:
                            if ((keys & 0x1020) == 0 && command != 6) {
                                break;
                            }
                            screen.clearFlags(4128);
                            screen.resetActions();
                            screen.setCursor(3, 6);
                            menuIndex = 0;
                            screenState = 1;
                            redrawAll = true;
                            break;
                        case 76:
                        case 77:
                        case 78:
                            // Toggle entries respond to either steering mask or to select. Item 76
                            // flips sound and plays a sample, 77 flips vibration and vibrates, and
                            // 78 flips effects.
                            if ((keys & 0x8010) == 0 && (keys & 0x10040) == 0 && (keys & 0x1020) == 0 && command != 6) {
                                break;
                            }
                            screen.clearFlags(102512);
                            screen.resetActions();
                            if (item == 76) {
                                screen.setSoundEnabled(!screen.soundEnabled);
                                screen.soundPlayer.play(2);
                                break;
                            }
                            if (item == 77) {
                                screen.vibrationEnabled = !screen.vibrationEnabled;
                                screen.vibrate(400);
                                break;
                            }
                            if (item == 78) {
                                screen.effectsEnabled = !screen.effectsEnabled;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            // Confirming in state 5 ends the race with null passed to setCheckpoints. Cancelling
            // returns to the pause list.
            case 5:
                if (command == 9) {
                    screen.resetActions();
                    screen.setCheckpoints(null);
                    gameOver = true;
                    return;
                }
                if (command == 10) {
                    screen.resetActions();
                    screen.setCursor(3, 6);
                    screenState = 1;
                    redrawAll = true;
                }
                break;
            case 6:
                // Confirming in state 6 leaves through quitToMenu and closes the menu.
                if (command == 9) {
                    screen.resetActions();
                    quitToMenu();
                    screenState = 0;
                    redrawAll = true;
                    menuOpen = false;
                    return;
                }
                if (command == 10) {
                    screen.resetActions();
                    screen.setCursor(3, 6);
                    screenState = 1;
                    redrawAll = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void introKey(int keys, int command) {
        switch (screenState) {
            case 7:
                // The intro screen accepts input only once loading is done. The help page shows
                // once per career (tutorialDone) before the race.
                if (frameCount >= 100 && ((keys & 0x1020) != 0 || command == 4)) {
                    screen.clearFlags(4128);
                    screen.resetActions();
                    screen.resetPaging();
                    if (screen.tutorialDone) {
                        screenState = 0;
                        redrawAll = true;
                        menuOpen = false;
                        screen.setCursor(0, 1);
                        return;
                    }
                    screen.tutorialDone = true;
                    screenState = 8;
                    return;
                }
                break;
            // Help page: turnPage handles paging, and select or command 4 starts the race view.
            case 8:
                screen.turnPage(keys, command);
                if ((keys & 0x1020) == 0 && command != 4) {
                    break;
                }
                screen.clearFlags(4128);
                screen.resetActions();
                screenState = 0;
                redrawAll = true;
                menuOpen = false;
                screen.setCursor(0, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the driving keys. A spin forces coasting with no steering. Going off road above 100.0
     * coasts with isDecaying instead of isDraining. Nitro toggles on 0x2004 if at least 25.0 fuel
     * is left, and 0x1020 starts a drift on a curve above 80.0 while on the road.
     */
    private void driveKey(int keys, int command) {
        boolean coast = false;
        if (spinning) {
            steerLeft = false;
            steerRight = false;
            coast = true;
        } else {
            steerLeft = (keys & 0x8010) != 0;
            steerRight = (keys & 0x10040) != 0;
            if (offRoad && player.charge > 6553600) {
                coast = true;
            }
            if ((keys & 0x2004) != 0) {
                if (nitroActive) {
                    setNitro(false);
                    nitroButtonSprite.select(159, true, false);
                } else if (nitroIdleTime >= 0 && nitroFuel >= 1638400) {
                    setNitro(true);
                    nitroButtonSprite.select(160, true, true);
                }
                screen.clearFlags(8196);
            }
            if (segmentCurves[player.segment] != 0 && (keys & 0x1020) != 0 && player.charge >= 5242880 && !offRoad) {
                startDrift();
                screen.clearFlags(4128);
                return;
            }
        }
        if (coast) {
            player.isCharging = false;
            if (offRoad && player.charge > 6553600) {
                player.isDraining = false;
                player.isDecaying = true;
                return;
            }
            player.isDraining = true;
            player.isDecaying = false;
            return;
        }
        // Charging needs no brake key, and either low charge (between -8.0 and 30.0) or no
        // steering key, so steering at speed stops charging. Example: at 50.0 with steerLeft held
        // the car coasts; at 20.0 it keeps charging.
        boolean slow = player.charge > -524288 && player.charge < 1966080;
        boolean straight = !steerLeft && !steerRight;
        player.isDraining = (keys & 0x4100) != 0;
        player.isDecaying = false;
        player.isCharging = !player.isDraining && (slow || straight);
    }

    /**
     * Starts the shift overlay for the current direction and clears the flash. startDownshift adds
     * the brake flash where the direction has one.
     */
    public final void startShift() {
        player.shifting = true;
        int direction = carDirection();
        shiftFlashSprite.active = false;
        shiftSprite.select(SHIFT_FRAMES[direction], true, false);
    }

    public final void startDownshift() {
        startShift();
        int direction = carDirection();
        if (brakeFrames[direction] != -1) {
            shiftFlashSprite.select(brakeFrames[direction], true, false);
        }
    }

    /**
     * Stops the current sound, plays sample 2, resets the spin phases and starts the spin
     * animation.
     */
    private void startSpin() {
        SoundPlayer sound = screen.soundPlayer;
        sound.stopCurrent();
        sound.play(2);
        spinning = true;
        spinTurned = false;
        spinStopped = false;
        playSpin();
    }

    /**
     * The spin frame follows the sign of lean, so the car spins the way it was leaning.
     */
    private void playSpin() {
        short frame;
        if (lean > 0) {
            frame = spinFrameRight;
        } else {
            frame = spinFrameLeft;
        }
        carSprite.select(frame, true, false);
        screen.vibrate(600);
    }

    private void finishSpinTurn() {
        spinTurned = true;
        spinStopped = false;
    }

    private void haltSpin() {
        spinStopped = true;
        spinWait = 0;
        carSprite.active = false;
        player.charge = 0;
    }

    /**
     * The spin runs in phases: advance the animation until it ends (spinTurned), then halt on the
     * next frame with the sprite inactive (charge zeroed), then wait 900 ms before endSpin.
     */
    private void updateSpin(int delta) {
        if (!spinTurned) {
            if (!carSprite.active) {
                finishSpinTurn();
                return;
            }
            carSprite.advance(delta);
            return;
        }
        if (!spinStopped) {
            if (!carSprite.active) {
                haltSpin();
                return;
            }
            carSprite.advance(delta);
            return;
        }
        if (spinWait < 900) {
            spinWait += delta;
            return;
        }
        endSpin();
    }

    /**
     * Restores the normal car frame and puts the car back on the centre line with a centred
     * target.
     */
    private void endSpin() {
        carSprite.select(carFrames[carDirection()], true, true);
        spinning = false;
        player.lateral = 0;
        player.targetLateral = 0;
    }

    /**
     * Starts looping sample -1 only when no spin is running and none of samples -1, 1 or 0 is
     * playing. Whether it starts then depends on drifting, draining, gear level and charge.
     */
    private void updateEngineSound() {
        SoundPlayer sound = screen.soundPlayer;
        if (!spinning && !sound.isPlaying(-1) && !sound.isPlaying(1)) {
            if (sound.isPlaying(0)) {
                return;
            }
            if (drifting) {
                if (!sound.isPlaying(-1)) {
                    sound.play(-1);
                    return;
                }
            } else if (!player.isDraining) {
                if (player.topLevel < player.levelCount - 1) {
                    if (!sound.isPlaying(-1) && player.charge > 0) {
                        sound.play(-1);
                        return;
                    }
                } else if (!sound.isPlaying(-1)) {
                    sound.play(-1);
                    return;
                }
            } else if (player.isDraining && !sound.isPlaying(-1) && player.charge > 0) {
                sound.play(-1);
            }
        }
    }

    /**
     * Loads one resource per step, waiting 64 ms between steps, and uses frameCount as progress
     * from 0 to 98; 100 marks loading as done and unlocks the race. The first step builds
     * resourceMask and chooses the frames for the player's car and the rival sprite pool.
     */
    private void loadStep(int delta) {
        ResourceLoader resources = screen.resources;
        if (loadDelay <= 0 && frameCount < 100) {
            if (frameCount <= 0) {
                resourceMask = 576460752303423488L;
                // Theme 0, theme 1 and any other theme each add their own bit.
                switch (screen.getTrackTheme(screen.selectedIndex)) {
                    case 0:
                        resourceMask |= 0x40L;
                        break;
                    case 1:
                        resourceMask |= 0x80L;
                        break;
                    default:
                        resourceMask |= 0x100L;
                        break;
                }
                // Each car type adds its own bit and picks its brake and spin frames. ownRival is
                // that type's bit in the rival list, so it can be left out.
                byte type = screen.currentCar;
                brakeFrames = BRAKE_FRAMES_A;
                long ownRival;
                switch (type) {
                    case 0:
                        resourceMask |= 0x10L;
                        ownRival = 16384L;
                        brakeFrames = BRAKE_FRAMES_C;
                        spinFrameRight = 103;
                        spinFrameLeft = 104;
                        break;
                    case 1:
                        resourceMask |= 1L;
                        ownRival = 1024L;
                        spinFrameRight = 39;
                        spinFrameLeft = 40;
                        break;
                    case 2:
                        resourceMask |= 2L;
                        ownRival = 2048L;
                        brakeFrames = BRAKE_FRAMES_C;
                        spinFrameRight = 41;
                        spinFrameLeft = 42;
                        break;
                    case 3:
                        resourceMask |= 8L;
                        ownRival = 8192L;
                        spinFrameRight = 43;
                        spinFrameLeft = 44;
                        break;
                    case 4:
                        resourceMask |= 0x20L;
                        ownRival = 32768L;
                        brakeFrames = BRAKE_FRAMES_B;
                        spinFrameRight = 101;
                        spinFrameLeft = 102;
                        break;
                    default:
                        resourceMask |= 4L;
                        ownRival = 4096L;
                        brakeFrames = BRAKE_FRAMES_D;
                        spinFrameRight = 99;
                        spinFrameLeft = 100;
                        break;
                }
                // Rival candidates are the six car bits with their matching sprite ids. The
                // player's type is removed, the rest are shuffled, and the first three are
                // requested. Afterwards rivalSprites holds sprite ids instead of indices.
                long[] rivalMasks = {16384L, 1024L, 2048L, 8192L, 32768L, 4096L};
                int[] spriteIds = {110, 105, 106, 107, 109, 108};
                resourceMask |= 0x200L;
                boolean ownListed = false;
                for (int i = 0; i < spriteIds.length; i++) {
                    if (ownRival == rivalMasks[i]) {
                        ownListed = true;
                        break;
                    }
                }
                if (ownListed) {
                    rivalSprites = new int[spriteIds.length - 1];
                } else {
                    rivalSprites = new int[spriteIds.length];
                }
                int count = 0;
                for (int i = 0; i < spriteIds.length; i++) {
                    if (!ownListed || rivalMasks[i] != ownRival) {
                        rivalSprites[count++] = i;
                    }
                }
                shuffleRivalSprites();
                for (int i = 0; i < 3; i++) {
                    resourceMask |= rivalMasks[rivalSprites[i]];
                }
                for (int i = 0; i < rivalSprites.length; i++) {
                    rivalSprites[i] = spriteIds[rivalSprites[i]];
                }
            }
            // Walks flagTable until one entry in the mask loads or the table ends; entries outside
            // the mask are skipped within the same call. Ids 29, 26 to 28, 17/21/23 and 18/22/24
            // load the road, the sky and the two roadside images. Any other id goes to the sprite
            // sheet.
            int loaded = 0;
            while (loaded < 1 && loadIndex < screen.entryCount) {
                int entry = loadIndex << 1;
                int id = (int) GameScreen.flagTable[entry + 0];
                long mask = GameScreen.flagTable[entry + 1];
                boolean failed = false;
                if ((mask & resourceMask) != 0L) {
                    if (id == 29) {
                        roadImage = resources.loadImage(id);
                        if (roadImage == null) {
                            failed = true;
                        } else {
                            loaded++;
                        }
                    } else if (id != 27 && id != 26 && id != 28) {
                        if (id != 21 && id != 23 && id != 17) {
                            if (id != 22 && id != 24 && id != 18) {
                                if (screen.spriteSheet.loadImage(resources, id)) {
                                    loaded++;
                                } else {
                                    failed = true;
                                }
                            } else {
                                roadsideImageA = resources.loadImage(id);
                                if (roadsideImageA == null) {
                                    failed = true;
                                } else {
                                    loaded++;
                                }
                            }
                        } else {
                            roadsideImageB = resources.loadImage(id);
                            if (roadsideImageB == null) {
                                failed = true;
                            } else {
                                loaded++;
                            }
                        }
                    } else {
                        skyImage = resources.loadImage(id);
                        if (skyImage == null) {
                            failed = true;
                        } else {
                            loaded++;
                        }
                    }
                }
                // A failed load leaves loadIndex on the same entry, so the loop tries it again.
                if (!failed) {
                    loadIndex++;
                }
                // Progress counts the entry just loaded twice, once in loaded and once in
                // loadIndex. With 50 entries and loadIndex 24 after a load, frameCount is 98 * 25
                // / 50 = 49.
                frameCount = 0 + 98 * (loaded + loadIndex) / screen.entryCount;
            }
            if (frameCount < 98) {
                loadDelay = 64;
                return;
            }
            // Finishes loading: creates the sprite slots the race draws with, samples the sky
            // colour, and sets frameCount to 100.
            loadDelay = Integer.MAX_VALUE;
            sparkSprite = screen.spriteSheet.createSlot();
            carSprite = screen.spriteSheet.createSlot();
            carSprite.select(80, true, true);
            nitroSprite = screen.spriteSheet.createSlot();
            nitroSprite.select(171, true, true);
            nitroButtonSprite = screen.spriteSheet.createSlot();
            nitroButtonSprite.select(159, true, false);
            leftSmokeSprite = screen.spriteSheet.createSlot();
            rightSmokeSprite = screen.spriteSheet.createSlot();
            draftSprite = screen.spriteSheet.createSlot();
            wheelSprite = screen.spriteSheet.createSlot();
            readSkyColor();
            frameCount = 100;
            screen.resources.clearCache();
            screen.setCursor(0, 4);
            return;
        }
        loadDelay -= delta;
    }

    /**
     * Advances every active animation by delta milliseconds. The wheel animation runs at four
     * times delta scaled by currentGain, so at gain 1.0 and delta 50 it advances 200.
     */
    private void updateSprites(int delta) {
        if (spinning) {
            updateSpin(delta);
        } else if (!player.finished || player.charge != 0) {
            carSprite.advance(delta);
        }
        if (nitroActive) {
            nitroSprite.advance(delta);
        }
        nitroButtonSprite.advance(delta);
        if (sparkSprite.active) {
            sparkSprite.advance(delta);
        }
        if (leftSmokeSprite.active) {
            leftSmokeSprite.advance(delta);
        }
        if (rightSmokeSprite.active) {
            rightSmokeSprite.advance(delta);
        }
        if (draftSprite.active) {
            draftSprite.advance(delta);
        }
        if (wheelSprite.active && player.charge > 0) {
            wheelSprite.advance(FixedMath.mul(player.currentGain(), delta << 16) >> 14);
        }
    }

    /**
     * Reads the track file twice: first for the segment count in its leading short, then, past
     * those two bytes, three ints per segment for length, curve and height. An IOException returns
     * early and leaves the rest unset. Starts and ends are cumulative: lengths 300 and 500 give
     * ends of 300 and 800, and a trackLength of 800.
     */
    private void loadTrack(int track) {
        try {
            InputStream stream = screen.resources.openResource(screen.getTrackFile(track));
            DataInputStream data = new DataInputStream(stream);
            segmentCount = data.readShort();
            data.close();
        } catch (IOException e) {
            return;
        }
        GameScreen.sleepMs(20);
        segmentCurves = new int[segmentCount];
        segmentStarts = new int[segmentCount];
        segmentEnds = new int[segmentCount];
        segmentLengths = new int[segmentCount];
        segmentInvLengths = new int[segmentCount];
        segmentSpeedFactors = new int[segmentCount];
        segmentHeights = new int[segmentCount];
        try {
            InputStream stream = screen.resources.openResource(screen.getTrackFile(track));
            DataInputStream data = new DataInputStream(stream);
            data.skipBytes(2);
            for (int i = 0; i < segmentCount; i++) {
                segmentLengths[i] = data.readInt();
                segmentCurves[i] = data.readInt();
                segmentHeights[i] = data.readInt();
            }
            data.close();
        } catch (IOException e) {
            return;
        }
        GameScreen.sleepMs(20);
        for (int i = 0; i < segmentCount; i++) {
            segmentLengths[i] *= 1;
            if (i == 0) {
                segmentStarts[i] = 0;
            } else {
                segmentStarts[i] = segmentEnds[i - 1];
            }
            segmentEnds[i] = segmentStarts[i] + segmentLengths[i];
        }
        trackLength = segmentEnds[segmentCount - 1];
        screen.ticks = trackLength;
        for (int i = 0; i < segmentCount; i++) {
            // segmentInvLengths holds 1 / length in 16.16. Curved segments also get 1 over the
            // scoreCapsB entry for their corner gear.
            segmentInvLengths[i] = FixedMath.div(65536, segmentLengths[i] << 16);
            int curve;
            if ((curve = segmentCurves[i]) != 0) {
                byte gear = cornerGear(curve);
                int speed = screen.scoreCapsB[gear];
                segmentSpeedFactors[i] = FixedMath.div(65536, speed);
            }
        }
    }

    /**
     * Sums curve times units over the 400 units ahead of the camera, crossing segment ends and
     * wrapping. Example: 100 straight units followed by a curve of 2 give 0 + 2 * 300 = 600.
     */
    private int measureCurveAhead() {
        int sum = 0;
        int remaining = 400;
        int position = cameraDistance + 32768 >> 16;
        int segment = cameraSegment;
        while (segmentEnds[segment] - position < remaining) {
            remaining -= segmentEnds[segment] - position;
            sum += segmentCurves[segment] * (segmentEnds[segment] - position);
            position += segmentEnds[segment] - position;
            segment++;
            if (segment >= segmentCount) {
                segment -= segmentCount;
                position -= trackLength;
            }
        }
        return sum + segmentCurves[segment] * remaining;
    }

    /**
     * Updates the steering input rate. Held keys add steerAccel per second up to ±maxLateralSpeed,
     * eight times faster when within 100 units behind a draft target. Released keys return it to 0
     * at steerReturn without overshoot. With charge between -8.0 and 30.0 it is zeroed.
     */
    private void updateLateral(int step) {
        int maxSpeed = this.maxLateralSpeed;
        if (hasDraftTarget && draftTimer >= 65536) {
            if (gapTo(draftTarget) < 6553600) {
                draftClose = true;
            } else {
                draftClose = false;
            }
        }
        if (steerLeft) {
            int amount = FixedMath.mul(steerAccel, step);
            if (hasDraftTarget && draftClose) {
                amount <<= 3;
            }
            lateralSpeed -= amount;
            if (lateralSpeed < -maxSpeed) {
                lateralSpeed = -maxSpeed;
            }
        }
        if (steerRight) {
            int amount = FixedMath.mul(steerAccel, step);
            if (hasDraftTarget && draftClose) {
                amount <<= 3;
            }
            lateralSpeed += amount;
            if (lateralSpeed > maxSpeed) {
                lateralSpeed = maxSpeed;
            }
        }
        if (!steerLeft && !steerRight) {
            if (lateralSpeed > 0) {
                lateralSpeed -= FixedMath.mul(steerReturn, step);
                if (lateralSpeed < 0) {
                    lateralSpeed = 0;
                }
            } else if (lateralSpeed < 0) {
                lateralSpeed += FixedMath.mul(steerReturn, step);
                if (lateralSpeed > 0) {
                    lateralSpeed = 0;
                }
            }
        }
        if (player.charge > -524288 && player.charge < 1966080) {
            lateralSpeed = 0;
        }
    }

    /**
     * Turning nitro on needs burst time left, starts the shake unless a drift bonus is running,
     * and resets the car to top level. Turning it off clears the bonus and refills the burst time.
     * Either way, the car's charging follows the new state.
     */
    public final void setNitro(boolean on) {
        if (on && nitroTime > 0) {
            nitroActive = true;
            if (nitroBonusTime <= 0) {
                shakeAmount = shakeStart;
            }
            nitroButtonSprite.select(160, true, true);
            if (!player.isAtTop()) {
                player.resetToTop();
            }
        } else {
            nitroActive = false;
            nitroBonusTime = 0;
            nitroTime = 196608;
            nitroButtonSprite.select(159, true, false);
        }
        player.setCharging(nitroActive);
    }

    /**
     * Scrolls the sky with the curve ahead (curveAhead << 13 times currentGain per second: 75
     * pixels for a curveAhead of 600 at gain 1.0) and with the steering drift, then wraps the
     * offset.
     */
    private void updateSkyScroll(int step) {
        if (curveAhead != 0 && player.charge > 0) {
            int rate = FixedMath.mul(curveAhead << 13, player.currentGain());
            skyScroll += FixedMath.mul(rate, step);
        }
        skyScroll += FixedMath.mul(steerDrift << 8, step);
        while (skyScroll < 0) {
            skyScroll += skyImage.getWidth() << 16;
        }
        while (skyScroll >= skyImage.getWidth()) {
            skyScroll -= skyImage.getWidth() << 16;
        }
    }

    /**
     * Copies the handling values from the screen into the player fields and gives every car the
     * same gear tables. Only cars[0], the player at this point, takes canAdvance from autoGear;
     * rivals get true.
     */
    private void applyCarSettings() {
        steerReturn = screen.capA;
        steerAccel = screen.capB;
        maxLateralSpeed = screen.capC;
        curveGrip = screen.capD;
        curveGripScale = FixedMath.div(65536, curveGrip);
        nitroRefillRate = FixedMath.mul(screen.capMax, 37500);
        for (int i = 0; i < cars.length; i++) {
            ChargeGauge car = cars[i];
            car.setTopLevel(screen.getCurrentGearCount());
            car.setWeights(screen.scoreCapsA);
            car.setDownThresholds(screen.scoreCapsC);
            car.setMaxCharges(screen.scoreCapsB);
            if (i == 0) {
                car.canAdvance = autoGear;
            } else {
                car.canAdvance = true;
            }
        }
    }

    /**
     * Holds all cars, resets the start flags, and begins step 3 with a first tick.
     */
    private void beginCountdown() {
        for (int i = 0; i < cars.length; i++) {
            cars[i].isCharging = false;
        }
        raceStarted = false;
        introDone = false;
        countdownStep = 3;
        redrawAll = true;
        countdownTick();
    }

    /**
     * Runs the pre-start timeline. The countdown sprite drops in during step 3, the intro road
     * rises for 2000 ms, and each 1500 ms tick lowers the step. Starting from step 3, the fourth
     * tick, 6000 ms after beginCountdown, starts the race and releases the cars.
     */
    private void updateIntro(int delta) {
        if (countdownStep == 3) {
            countdownY += 6000 * delta;
            if (countdownY > -1572864) {
                countdownY = -1572864;
            }
        }
        introElapsed += delta;
        if (introElapsed < 2000) {
            introOffset = FixedMath.mul(introSpeed, introElapsed << 16);
        } else {
            introDone = true;
            introOffset = 0;
        }
        countdownTimer -= delta;
        if (countdownTimer <= 0) {
            if (--countdownStep < 0) {
                startRace();
                releaseCars();
                return;
            }
            countdownTick();
        }
    }

    private void startRace() {
        raceStarted = true;
    }

    /**
     * Each tick restarts the 1500 ms timer. Sound plays only in state 0: sample 0 for steps above
     * 0 and sample 1 at step 0, reloading the players each time.
     */
    private void countdownTick() {
        countdownTimer = 1500;
        if (screenState == 0) {
            SoundPlayer sound = screen.soundPlayer;
            if (countdownStep > 0) {
                sound.stopCurrent();
                sound.unloadPlayer(1);
                sound.unloadPlayer(0);
                sound.loadPlayer(0, 1, 99);
                sound.play(0);
                return;
            }
            sound.stopCurrent();
            sound.unloadPlayer(0);
            sound.loadPlayer(1, 1, 99);
            sound.play(1);
        }
    }

    /**
     * Releases every car, shows start smoke for 500 ms, and blocks nitro refill for 5000 ms.
     */
    private void releaseCars() {
        startFlashTimer = 500;
        nitroLockTimer = 5000;
        for (int i = 0; i < cars.length; i++) {
            cars[i].isCharging = true;
        }
    }

    /**
     * Sets the handling values, the player's direction-indexed frames for its car type, the needle
     * bands and the collision sizes. Needs the player and the car lists to exist, since it reads
     * the player's gear limits.
     */
    private void initHandling() {
        applyCarSettings();
        lateralSpeed = 0;
        steerFactor = 131072;
        carFrames = new int[9];
        switch (screen.currentCar) {
            case 0:
                carFrames[0] = 93;
                carFrames[1] = 92;
                carFrames[2] = 91;
                carFrames[3] = 90;
                carFrames[4] = 98;
                carFrames[5] = 94;
                carFrames[6] = 95;
                carFrames[7] = 96;
                carFrames[8] = 97;
                break;
            case 1:
                carFrames[0] = 48;
                carFrames[1] = 47;
                carFrames[2] = 46;
                carFrames[3] = 45;
                carFrames[4] = 53;
                carFrames[5] = 49;
                carFrames[6] = 50;
                carFrames[7] = 51;
                carFrames[8] = 52;
                break;
            case 2:
                carFrames[0] = 57;
                carFrames[1] = 56;
                carFrames[2] = 55;
                carFrames[3] = 54;
                carFrames[4] = 62;
                carFrames[5] = 58;
                carFrames[6] = 59;
                carFrames[7] = 60;
                carFrames[8] = 61;
                break;
            case 3:
                carFrames[0] = 66;
                carFrames[1] = 65;
                carFrames[2] = 64;
                carFrames[3] = 63;
                carFrames[4] = 71;
                carFrames[5] = 67;
                carFrames[6] = 68;
                carFrames[7] = 69;
                carFrames[8] = 70;
                break;
            case 4:
                carFrames[0] = 84;
                carFrames[1] = 83;
                carFrames[2] = 82;
                carFrames[3] = 81;
                carFrames[4] = 89;
                carFrames[5] = 85;
                carFrames[6] = 86;
                carFrames[7] = 87;
                carFrames[8] = 88;
                break;
            default:
                carFrames[0] = 75;
                carFrames[1] = 74;
                carFrames[2] = 73;
                carFrames[3] = 72;
                carFrames[4] = 80;
                carFrames[5] = 76;
                carFrames[6] = 77;
                carFrames[7] = 78;
                carFrames[8] = 79;
                break;
        }
        nitroFrames = new int[9];
        nitroFrames[0] = 166;
        nitroFrames[1] = 165;
        nitroFrames[2] = 164;
        nitroFrames[3] = 163;
        nitroFrames[4] = 171;
        nitroFrames[5] = 167;
        nitroFrames[6] = 168;
        nitroFrames[7] = 169;
        nitroFrames[8] = 170;
        int part = maxLateralSpeed / 15;
        lapThresholdA = part;
        lapThresholdB = lapThresholdA + (part << 1);
        lapThresholdC = lapThresholdB + (part << 2);
        // Example: if the limit at index 5 is 200.0, collisionScale is 1/100, so a hit at charge
        // 100.0 pushes at the full maxLateralSpeed.
        collisionScale = FixedMath.div(65536, FixedMath.mul(player.getUpLimitAt(5), 32768));
        // Bands start two gears down. Gears 0 and 1 start at 0, and each gear g from 2 up starts
        // at the limit of gear g - 2, so gear 3 spans from the limit of gear 1 to its own.
        gearMinSpeeds = new int[screen.getCurrentGearCount()];
        gearMinSpeeds[0] = 0;
        gearMinSpeeds[1] = 0;
        for (int i = 2; i < gearMinSpeeds.length; i++) {
            gearMinSpeeds[i] = player.getUpLimitAt(i - 2);
        }
        gearSpeedScales = new int[screen.getCurrentGearCount()];
        for (int i = 0; i < gearSpeedScales.length; i++) {
            gearSpeedScales[i] = FixedMath.div(65536, player.getUpLimitAt(i) - gearMinSpeeds[i]);
        }
        firstGearSpeed = player.getUpLimitAt(1);
        topSpeed = player.getTopMax();
        collisionLengths = new int[9];
        collisionWidths = new int[9];
        collisionLengths[0] = 458752;
        collisionLengths[1] = 458752;
        collisionLengths[2] = 458752;
        collisionLengths[3] = 458752;
        collisionLengths[4] = 458752;
        collisionLengths[5] = 458752;
        collisionLengths[6] = 458752;
        collisionLengths[7] = 458752;
        collisionLengths[8] = 458752;
        collisionWidths[0] = 9830;
        collisionWidths[1] = 9830;
        collisionWidths[2] = 9830;
        collisionWidths[3] = 9830;
        collisionWidths[4] = 9830;
        collisionWidths[5] = 9830;
        collisionWidths[6] = 9830;
        collisionWidths[7] = 9830;
        collisionWidths[8] = 9830;
    }

    /**
     * Moves the player sideways each frame. Steering drift is sin(lateralSpeed) times steerFactor,
     * weakened by half of currentGain, times step. curveDrift eases toward the curve pull at 0.125
     * per second. Lateral position is clamped to ±1.4, anything beyond ±1.0 is off road, and going
     * off road while drifting ends the drift in a spin.
     */
    public final void updateSteering(int step) {
        steerDrift = 0;
        if (!drifting) {
            int amount = FixedMath.mul(FixedMath.sin(lateralSpeed), steerFactor);
            steerDrift = FixedMath.mul(FixedMath.mul(65536 - FixedMath.mul(32768, player.currentGain()), amount), step);
        }
        int target = FixedMath.mul(curvePull(), step);
        if (drifting) {
            target = 0;
        }
        int curve = segmentCurves[player.segment];
        // && binds tighter than ||, so the pull is cut to 0.9 in two cases: when not drifting on a
        // negative curve without steerLeft, or on any positive curve without steerRight.
        if (!drifting && curve < 0 && !steerLeft || curve > 0 && !steerRight) {
            target = FixedMath.mul(target, 58982);
        }
        boolean wasDeep = this.deepDrift;
        this.deepDrift = false;
        // curveDepth picks a time bucket in quarters: below 0.25, below 0.5, below 0.75, or the
        // deepest band, which also sets deepDrift.
        if (curve != 0) {
            if (offRoad) {
                driftTimeA = 0;
                driftTimeB = 0;
                driftTimeC = 0;
                driftTimeD = 0;
            } else if (curveDepth < 16384) {
                driftTimeA += step;
            } else if (curveDepth < 32768) {
                driftTimeB += step;
            } else if (curveDepth < 49152) {
                driftTimeC += step;
            } else {
                driftTimeD += step;
                this.deepDrift = true;
            }
        }
        // Leaving the deepest band copies its time into deepDriftTimer, which then counts down
        // while the car stays out of that band.
        if (!this.deepDrift && wasDeep) {
            deepDriftTimer = driftTimeD;
        } else if (!this.deepDrift && deepDriftTimer > 0) {
            deepDriftTimer -= step;
        }
        if (curveDrift < target) {
            curveDrift += FixedMath.mul(8192, step);
            if (curveDrift > target) {
                curveDrift = target;
            }
        } else if (curveDrift > target) {
            curveDrift -= FixedMath.mul(8192, step);
            if (curveDrift < target) {
                curveDrift = target;
            }
        }
        player.lateral += steerDrift;
        player.lateral += curveDrift;
        if (player.lateral > 91750) {
            player.lateral = 91750;
        } else if (player.lateral < -91750) {
            player.lateral = -91750;
        }
        offRoad = player.lateral < -65536 || player.lateral > 65536;
        if (offRoad && drifting) {
            comboCount = 1;
            stopDrift();
            startSpin();
        }
        // tilt eases toward tiltTarget at 8096 per second in 16.16.
        if (tilt < tiltTarget) {
            tilt += FixedMath.mul(8096, step);
            if (tilt > tiltTarget) {
                tilt = tiltTarget;
                return;
            }
        } else if (tilt > tiltTarget) {
            tilt -= FixedMath.mul(8096, step);
            if (tilt < tiltTarget) {
                tilt = tiltTarget;
            }
        }
    }

    /**
     * Row 0 gets curveAhead / 16, and each nearer row gets 7/8 of the row before, so the far road
     * bends most. Example: a curveAhead of 600 gives 37, 32 and 28 pixels for rows 0, 1 and 2.
     */
    private void updateRowCurves() {
        int curve = this.curveAhead;
        for (int i = 0; i < 64; i++) {
            rowCurveOffsets[i] = curve >> 4;
            curve = (curve >> 1) + (curve >> 2) + (curve >> 3);
        }
    }

    /**
     * Places the horizon 64 rows above the bottom of the road area, shifted 32 pixels per unit of
     * camera height above 1.0, and never lower than the highest slice top, so the road meets the
     * sky. Fills the area above the image with the sampled colour, and draws the image in two
     * pieces so the scroll wraps.
     */
    private void drawSky(Graphics graphics) {
        int height = skyImage.getHeight();
        int horizon = viewY + roadAreaHeight - 64 + (FixedMath.mul(cameraHeight - 65536, 2097152) + 32768 >> 16);
        int highest = 0;
        for (int i = 0; i < sliceCount; i++) {
            if (sliceTops[i] > highest) {
                highest = sliceTops[i];
            }
        }
        if (horizon < roadAreaHeight - highest) {
            horizon = roadAreaHeight - highest;
        }
        int skyTop = horizon - height;
        if (skyTop > 0) {
            graphics.setColor(skyR, skyG, skyB);
            graphics.fillRect(viewX, viewY, viewWidth, skyTop - viewY);
        }
        int offset;
        for (offset = (skyScroll >> 16) - shakeX; offset < 0; offset += skyImage.getWidth()) {}
        for (; offset >= skyImage.getWidth(); offset -= skyImage.getWidth()) {}
        graphics.drawRegion(skyImage, offset, 0, skyImage.getWidth() - offset, height, 0, 0, skyTop, 20);
        if (offset > 0) {
            graphics.drawRegion(skyImage, 0, 0, offset, height, 0, skyImage.getWidth() - offset, skyTop, 20);
        }
    }

    /**
     * Row 63 - i is 1.098 raised to i + 1, minus 1. Row 63 is about 0.1 unit ahead, row 62 about
     * 0.21, and row 0 about 400, matching the 400 units that buildSlices covers.
     */
    private void initDepthTable() {
        depthTable = new int[64];
        for (int i = 0; i < 64; i++) {
            depthTable[63 - i] = FixedMath.pow(71970, i + 1) - 65536;
        }
    }

    /**
     * Returns the index of the object with the greatest depth that is still within the farthest
     * row, or -1. placeObjects starts its walk there.
     */
    private int findNearestObject() {
        int best = -1;
        int bestIndex = -1;
        for (int i = 0; i < trackObjects.length; i++) {
            int depth;
            if ((depth = depthBetween(cameraDistance, trackObjects[i].distance)) <= depthTable[0] && depth >= best) {
                best = depth;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Maps whole-unit depth to one of eight sprite scales, with 0 the farthest. Each threshold is
     * roughly 0.55 times the one before.
     */
    private int carScaleIndex(int depth) {
        if (depth > 340) {
            return 0;
        }
        if (depth > 189) {
            return 1;
        }
        if (depth > 105) {
            return 2;
        }
        if (depth > 58) {
            return 3;
        }
        if (depth > 32) {
            return 4;
        }
        if (depth > 18) {
            return 5;
        }
        if (depth > 10) {
            return 6;
        }
        return 7;
    }

    /**
     * Takes the sky image's top-left pixel as the fill colour above the sky and for the first full
     * clear.
     */
    private void readSkyColor() {
        int[] pixel = new int[1];
        skyImage.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        skyR = (pixel[0] & 0xff0000) >> 16;
        skyG = (pixel[0] & 0xff00) >> 8;
        skyB = pixel[0] & 0xff;
    }

    private void initRowJitter() {
        rowJitter = new int[64];
        for (int i = 0; i < 64; i++) {
            rowJitter[i] = screen.randomInt(0, 100);
        }
    }

    /**
     * Rivals line up in pairs at ±0.6 lateral, with odd slots on the positive side. With
     * rivalCount 8, levelScale falls from about 0.96 for slot 0 to 0.80 for slot 7. aiTimer starts
     * 3 to 12 seconds negative, offset by slot, so the first AI decisions are spread out.
     */
    private void createRivals() {
        int spacing = FixedMath.div(12499, rivalCount << 16);
        rivals = new ChargeGauge[rivalCount];
        for (int i = 0; i < rivalCount; i++) {
            ChargeGauge rival = new ChargeGauge();
            rival.distance = startDistance(i);
            rival.segment = segmentAt(rival.distance);
            rival.nextSegment = rival.segment + 1;
            if (rival.nextSegment >= segmentCount) {
                rival.nextSegment = 0;
            }
            if ((i & 1) == 1) {
                rival.lateral = 39322;
            } else {
                rival.lateral = -39322;
            }
            rival.targetLateral = rival.lateral;
            rival.setKind(2);
            rival.code = i;
            rival.charge = 0;
            rival.levelScale = 52250 + FixedMath.mul(rivalCount - 1 - i << 16, spacing);
            rival.temper = randomTemper();
            rival.aiTimer = FixedMath.div(i << 16, rivalCount << 15) - (screen.randomInt(3, 12) << 16);
            rival.currentQ = 86508;
            rival.spriteVariant = screen.randomInt(0, 2);
            rivals[i] = rival;
        }
    }

    /**
     * Returns the first segment whose end lies beyond distance, or 0 when distance is at or past
     * the track's end.
     */
    private int segmentAt(int distance) {
        int sum = 0;
        for (int i = 0; i < segmentCount; i++) {
            if ((sum += segmentLengths[i]) << 16 > distance) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Grid slot position in 16.16: pairs sit 80 units apart, with the odd slot 10 units ahead of
     * its partner. With trackLength 3000, slots 0 to 3 sit at 3000, 3010, 2920 and 2930, and the
     * player's slot 8 at 2680.
     */
    private int startDistance(int slot) {
        return trackLength - (slot & ~1) * 40 + (slot & 1) * 10 << 16;
    }

    /**
     * The player is built with this canvas passed in, kind 1 and code 999, centred on grid slot
     * rivalCount with no charge.
     */
    private void createPlayer() {
        player = new ChargeGauge(this);
        player.lateral = 0;
        player.distance = startDistance(rivalCount);
        player.segment = segmentAt(player.distance);
        player.nextSegment = player.segment + 1;
        if (player.nextSegment >= segmentCount) {
            player.nextSegment = 0;
        }
        player.setKind(1);
        player.code = 999;
        player.charge = 0;
    }

    /**
     * cars and ranking start in the same order with the player first. finishOrder has room for
     * every car.
     */
    private void createCarLists() {
        cars = new ChargeGauge[rivalCount + 1];
        ranking = new ChargeGauge[cars.length];
        cars[0] = player;
        for (int i = 1; i < cars.length; i++) {
            cars[i] = rivals[i - 1];
        }
        for (int i = 0; i < cars.length; i++) {
            ranking[i] = cars[i];
        }
        finishOrder = new ChargeGauge[cars.length];
    }

    /**
     * Bubble sort ascending by distance, shrinking the scanned range each pass. Input that is
     * nearly sorted from one frame to the next takes one or two passes. Any swap requests a
     * position repaint.
     */
    private void sortByDistance() {
        boolean sorted = false;
        int last = cars.length - 1;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < last; i++) {
                if (cars[i + 1].distance < cars[i].distance) {
                    ChargeGauge swap = cars[i];
                    cars[i] = cars[i + 1];
                    cars[i + 1] = swap;
                    sorted = false;
                    redrawPosition = true;
                }
            }
            last--;
        }
    }

    /**
     * Sorts by lap and then distance, ascending, so the leader ends up last and gets position 0.
     * It records the cars on either side of the player and sets their targetQ: 60948 (about 0.93)
     * for the car ahead, 72089 (1.1) for the car behind, and 1.0 for the rest. animateCars passes
     * these to smoothQ.
     */
    private void updateRanking() {
        boolean sorted = false;
        int last = ranking.length - 1;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < last; i++) {
                int distance = ranking[i].distance;
                int nextDistance = ranking[i + 1].distance;
                int lap = ranking[i].lap;
                int nextLap = ranking[i + 1].lap;
                if (nextLap < lap || nextLap == lap && nextDistance < distance) {
                    ChargeGauge swap = ranking[i];
                    ranking[i] = ranking[i + 1];
                    ranking[i + 1] = swap;
                    sorted = false;
                }
            }
            last--;
        }
        for (int i = 0; i < ranking.length; i++) {
            ranking[i].position = ranking.length - i - 1;
            if (ranking[i].kind == 1) {
                carAhead = null;
                if (ranking[i].position > 0) {
                    carAhead = ranking[i + 1];
                }
                carBehind = null;
                if (i > 0) {
                    carBehind = ranking[i - 1];
                }
            }
            ranking[i].targetQ = 65536;
        }
        if (carAhead != null) {
            carAhead.targetQ = 60948;
        }
        if (carBehind != null) {
            carBehind.targetQ = 72089;
        }
    }

    /**
     * Seeds the screen's random generator with 100000 plus the track index before placing
     * anything. The array is sized exactly: posts every 500 units, 6 objects per segment, 2 signs
     * per curve and 4 markers. Example: 4000 units, 10 segments and 4 curves give 8 + 60 + 8 + 4 =
     * 80.
     */
    private void createObjects() {
        int theme = screen.getTrackTheme(screen.selectedIndex);
        screen.seedRandom(100000L + screen.selectedIndex);
        int curveCount = 0;
        for (int i = 0; i < segmentCount; i++) {
            if (segmentCurves[i] != 0) {
                curveCount++;
            }
        }
        int postCount = trackLength / 500;
        int objectCount = postCount + segmentCount * 6 + curveCount * 2;
        objectCount += 4;
        trackObjects = new TrackObject[objectCount];
        int index = 0;
        int position = 250;
        // Posts every 500 units starting at 250, alternating sides at ±1.25. On theme 2, every
        // third post is kind 18.
        for (int i = 0; i < postCount; i++) {
            int side = (i & 1) == 1 ? 81920 : -81920;
            int kind = 15;
            if (theme == 2 && i % 3 == 0) {
                kind = 18;
            }
            addObject(position << 16, side, kind, index++);
            position += 500;
        }
        for (int i = 0; i < segmentCount; i++) {
            // On theme 2, the first and last segments get six gate objects 100 units apart,
            // alternating at ±1.4; the last set starts 600 units before the segment end. Other
            // segments get six random scenery pieces spaced (length - 200) / 6 apart.
            if (theme == 2 && (i == 0 || i == segmentCount - 1)) {
                int distance = segmentStarts[i] << 16;
                if (i != 0) {
                    distance = segmentEnds[i] - 600 << 16;
                }
                int kind = screen.randomInt(0, 1) == 1 ? 16 : 17;
                for (int j = 0; j < 6; j++) {
                    addObject(distance, (j & 1) == 1 ? 91750 : -91750, kind, index++);
                    distance += 6553600;
                }
            } else {
                for (int j = 0; j < 6; j++) {
                    int kind = randomScenery();
                    addObject((segmentStarts[i] << 16) + FixedMath.mul(j << 16, FixedMath.div(segmentLengths[i] - 200 << 16, 393216)),
                            TrackObject.isCentered(kind) ? 0 : screen.randomInt(0, 1) == 1 ? 91750 : -91750, kind, index++);
                }
            }
        }
        // Two signs are placed 200 and 100 units before each curve, at +1.15 for negative curves
        // and -1.15 for positive ones.
        for (int i = 0; i < segmentCount; i++) {
            int next;
            if ((next = i + 1) >= segmentCount) {
                next = 0;
            }
            int curve;
            if ((curve = segmentCurves[next]) != 0) {
                int distance = segmentEnds[i] - 200 << 16;
                int kind = curve < 0 ? 5 : 6;
                int side = curve < 0 ? 75366 : -75366;
                addObject(distance, side, kind, index++);
                addObject(segmentEnds[i] - 100 << 16, side, kind, index++);
            }
        }
        // Kind 19 sits 10 units before the line, with markers at 1/4, 1/2 and 3/4 of the track.
        // trackLength << 14 is a quarter of the 16.16 length.
        addObject(trackLength - 10 << 16, 0, 19, index++);
        int quarter = trackLength << 14;
        int distance = quarter;
        addObject(distance, 0, 22, index++);
        int half = distance + quarter;
        addObject(half, 0, 21, index++);
        addObject(half + quarter, 0, 22, index);
    }

    private void addObject(int distance, int lateral, int kind, int index) {
        TrackObject object = new TrackObject();
        object.distance = distance;
        object.setKind(kind);
        object.lateral = lateral;
        trackObjects[index] = object;
    }

    /**
     * Bubble sort ascending by distance, run once after createObjects.
     */
    private void sortObjects() {
        boolean sorted = false;
        int last = trackObjects.length - 1;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < last; i++) {
                if (trackObjects[i + 1].distance < trackObjects[i].distance) {
                    TrackObject swap = trackObjects[i];
                    trackObjects[i] = trackObjects[i + 1];
                    trackObjects[i + 1] = swap;
                    sorted = false;
                }
            }
            last--;
        }
    }

    /**
     * Splits the 400 units (26214400) ahead of the camera into slices at segment ends. The first
     * slice keeps slope 1.0; later ones take their segment's height minus the camera's offset from
     * 1.0. The last slice takes whatever distance is left.
     */
    private void buildSlices() {
        int distance = this.cameraDistance;
        int segment = this.cameraSegment;
        int remaining = 26214400;
        int slope = 65536;
        sliceCount = 0;
        int length = (segmentEnds[segment] << 16) - distance;
        while (length <= remaining) {
            addSlice(length, slope);
            remaining -= length;
            distance += length;
            segment++;
            if (segment >= segmentCount) {
                segment -= segmentCount;
                distance -= trackLength << 16;
            }
            length = (segmentEnds[segment] << 16) - distance;
            slope = segmentHeights[segment] - (cameraHeight - 65536);
        }
        addSlice(remaining, slope);
    }

    /**
     * Blends toward the next segment's height over the last 300 units of the current one. Example:
     * 75 units from the end gives 225 / 300, three quarters of the rise.
     */
    private int currentHeight() {
        int toEnd;
        if ((toEnd = segmentEnds[player.segment] - (player.distance + 32768 >> 16)) <= 300) {
            int rise = segmentHeights[player.nextSegment] - segmentHeights[player.segment];
            int blend = FixedMath.mul(rise, FixedMath.div(300 - toEnd << 16, 19660800));
            return segmentHeights[player.segment] + blend;
        }
        return segmentHeights[player.segment];
    }

    private void addSlice(int length, int slope) {
        // Past 16 slices the farther road is left out.
        if (sliceCount == sliceLengths.length) {
            return;
        }
        sliceLengths[sliceCount] = length;
        sliceSlopes[sliceCount] = slope;
        sliceCount++;
    }

    private void projectSlices() {
        int top = 0;
        int total = 0;
        for (int i = 0; i < sliceCount; i++) {
            int slope = sliceSlopes[i];
            // Maps track length to screen rows at 64 rows per 400 units. For example, a 100-unit
            // slice gives 16 rows. The running total is rounded, so the rows never add up to more
            // than 64.
            int rows = FixedMath.mul(sliceLengths[i], FixedMath.div(4194304, 26214400));
            sliceRows[i] = (total + rows + 32768 >> 16) - (total + 32768 >> 16);
            total += rows;
            // top accumulates rows times slope, so flat road (slope 1.0) gains one pixel per row
            // and a rise gains more. sliceTops is rounded to whole pixels.
            top += FixedMath.mul(rows, slope);
            sliceTops[i] = top + 32768 >> 16;
        }
    }

    /**
     * Starts 5 units behind the player and steps back through segments until the camera lies
     * inside one, wrapping by a full track when the distance goes negative.
     */
    private void findCamera() {
        cameraDistance = player.distance - 327680;
        cameraSegment = player.segment;
        while (cameraDistance < segmentStarts[cameraSegment] << 16) {
            cameraSegment--;
            if (cameraDistance < 0) {
                cameraDistance += trackLength << 16;
                cameraSegment += segmentCount;
            }
        }
    }

    /**
     * Draws road rows from the farthest slice to the nearest, matching screen pixels to depth rows
     * by error stepping, and places cars and objects as each depth row passes. roadX shifts the
     * road against the player's lateral position by half the middle row's width per unit, so the
     * player sprite stays centred.
     */
    private void drawRoad(Graphics graphics) {
        if (!introDone) {
            introSlice();
        } else {
            buildSlices();
            projectSlices();
        }
        firstVisibleCar = findNearestCar();
        carCursor = firstVisibleCar;
        firstVisibleObject = findNearestObject();
        objectCursor = firstVisibleObject;
        int playerShift = FixedMath.mul(player.lateral, ROAD_WIDTHS[32] << 15) + 32768 >> 16;
        int roadX = centerX + shakeX - playerShift;
        int row = 0;
        int line = 0;
        for (int slice = sliceCount - 1; slice >= 0; slice--) {
            int rows;
            if ((rows = sliceRows[slice]) > 0) {
                int farDepth = depthTable[line];
                int nearDepth = 0;
                if (line < 63) {
                    nearDepth = depthTable[line + 1];
                }
                int sliceTop = sliceTops[slice];
                int clip = 0;
                // clip is the top of the nearest slice in front that rises above this one. Sprites
                // placed in this slice are cut at that height, so hills hide them.
                if (slice > 0) {
                    for (int other = slice - 1; other >= 0; other--) {
                        if (sliceTops[other] > sliceTops[slice]) {
                            clip = sliceTops[other];
                        }
                    }
                }
                line = row;
                int previousTop = 0;
                if (slice > 0) {
                    previousTop = sliceTops[slice - 1];
                }
                int height = sliceTop - previousTop;
                // Bresenham-style stepping between screen rows and depth lines
                int error = rows;
                int rows2 = rows << 1;
                int height2 = height << 1;
                int y = viewY + roadAreaHeight - sliceTop;
                int endY = y + height;
                // When height exceeds rows, every pixel gets a road line and the depth row
                // advances every height / rows pixels; for example, 16 rows over 32 pixels advance
                // every second pixel. Otherwise the loop steps through depth rows and draws a
                // pixel every rows / height of them.
                if (height > 0) {
                    if (rows < height) {
                        for (; y < endY; y++) {
                            drawRoadLine(graphics, line, y, nearDepth, roadX);
                            if ((error += rows2) >= height2) {
                                placeCars(graphics, line, y, roadX, nearDepth, farDepth, clip);
                                placeObjects(graphics, line, y, roadX, nearDepth, farDepth, clip);
                                error -= height2;
                                line++;
                                farDepth = nearDepth;
                                nearDepth = 0;
                                if (line < 63) {
                                    nearDepth = depthTable[line + 1];
                                }
                            }
                        }
                    } else {
                        while (y < endY) {
                            if ((error += height2) > rows2) {
                                drawRoadLine(graphics, line, y, nearDepth, roadX);
                                y++;
                                error -= rows2;
                            }
                            placeCars(graphics, line, y, roadX, nearDepth, farDepth, clip);
                            placeObjects(graphics, line, y, roadX, nearDepth, farDepth, clip);
                            line++;
                            farDepth = nearDepth;
                            nearDepth = 0;
                            if (line < 63) {
                                nearDepth = depthTable[line + 1];
                            }
                        }
                    }
                } else if (height < 0) {
                    // A slice lower than the one before it is hidden behind it, so only sprite
                    // positions are set and no road is drawn.
                    int drop = -height;
                    int drop2 = drop << 1;
                    if (rows < drop) {
                        for (; y > endY; y--) {
                            if ((error += rows2) >= drop2) {
                                placeCars(graphics, line, y, roadX, nearDepth, farDepth, clip);
                                placeObjects(graphics, line, y, roadX, nearDepth, farDepth, clip);
                                error -= drop2;
                                line++;
                                farDepth = nearDepth;
                                nearDepth = 0;
                                if (line < 63) {
                                    nearDepth = depthTable[line + 1];
                                }
                            }
                        }
                    } else {
                        while (y > endY) {
                            if ((error += drop2) > rows2) {
                                placeCars(graphics, line, y, roadX, nearDepth, farDepth, clip);
                                placeObjects(graphics, line, y, roadX, nearDepth, farDepth, clip);
                                y--;
                                error -= rows2;
                                farDepth = nearDepth;
                            }
                            line++;
                            nearDepth = 0;
                            if (line < 63) {
                                nearDepth = depthTable[line + 1];
                            }
                        }
                    }
                } else if (height == 0) {
                    // A slice with no screen height draws nothing; it skips its depth rows and
                    // then places sprites once.
                    int lineEnd = line + rows;
                    for (; line < lineEnd; line++) {
                        nearDepth = 0;
                        if (line < 63) {
                            nearDepth = depthTable[line + 1];
                        }
                    }
                    placeCars(graphics, line, y, roadX, nearDepth, farDepth, clip);
                    placeObjects(graphics, line, y, roadX, nearDepth, farDepth, clip);
                }
                row += rows;
            }
        }
    }

    /**
     * Assigns screen positions to every car whose depth lies between this row and the next nearer
     * one. It walks carCursor down the distance-sorted array, toward nearer cars, wrapping, and
     * stops when the cursor returns to where it started.
     */
    private void placeCars(Graphics graphics, int line, int y, int roadX, int nearDepth, int farDepth, int clip) {
        if (this.carCursor < 0) {
            return;
        }
        int start = this.carCursor;
        int depth;
        if ((depth = depthBetween(cameraDistance, cars[this.carCursor].distance)) < depthTable[0]) {
            for (; depth > nearDepth && depth <= farDepth; depth = depthBetween(cameraDistance, cars[this.carCursor].distance)) {
                // Lateral ±1.0 maps to half this row's road width, plus the row's curve offset.
                int offset = FixedMath.mul(cars[this.carCursor].lateral, ROAD_WIDTHS[line] >> 1 << 16) >> 16;
                cars[this.carCursor].screenX = roadX + offset + rowCurveOffsets[line];
                cars[this.carCursor].screenY = y;
                cars[this.carCursor].depth = depth;
                cars[this.carCursor].clipHeight = clip;
                if (--this.carCursor < 0) {
                    this.carCursor += cars.length;
                }
                if (start == this.carCursor) {
                    return;
                }
            }
        }
    }

    /**
     * Returns the index of the car with the greatest depth that still fits in the farthest row, or
     * -1 if there is none. The walk in placeCars begins there.
     */
    private int findNearestCar() {
        int best = -1;
        int bestIndex = -1;
        for (int i = 0; i < cars.length; i++) {
            int depth;
            if ((depth = depthBetween(cameraDistance, cars[i].distance)) <= depthTable[0] && depth >= best) {
                best = depth;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Forward distance from one track point to another in 16.16, adding a track length when the
     * target is behind.
     */
    private int depthBetween(int from, int to) {
        int depth;
        if ((depth = to - from) < 0) {
            depth += trackLength << 16;
        }
        return depth;
    }

    /**
     * Draws a rival at the scale for its depth. When effects are on and the race has started, the
     * car just ahead also gets a marker and its position number.
     */
    private void drawRival(Graphics graphics, ChargeGauge car) {
        int scale = carScaleIndex(car.depth + 32768 >> 16);
        screen.spriteSheet.drawCommands(graphics, rivalSprites[car.spriteVariant], scale, car.screenX, car.screenY);
        if (car == carAhead && raceStarted && screen.effectsEnabled) {
            int height = screen.spriteSheet.getBoundsHeight(rivalSprites[car.spriteVariant], scale);
            screen.spriteSheet.drawCommands(graphics, 173, 0, car.screenX, car.screenY - height);
            byte[] label;
            if ((label = positionLabels[car.position]) == null) {
                positionLabels[car.position] = GameScreen.digitsOf(car.position + 1);
                label = positionLabels[car.position];
            }
            screen.drawText(graphics, label, screen.getFont(1), car.screenX, car.screenY - height - 8, 3);
        }
    }

    /**
     * Maps object kinds to sprite ids, with -1 for kinds that have none. Scaled objects are
     * stretched by row: height from 0.1 at row 0 to 1.0 at row 63, and width from 60/319 to 1.0 to
     * match the road width, mirrored on the positive side.
     */
    private void drawObject(Graphics graphics, TrackObject object) {
        int scale = objectScaleIndex(object.depth + 32768 >> 16);
        int sprite = -1;
        if (object.kind == 5) {
            sprite = 179;
        } else if (object.kind == 6) {
            sprite = 180;
        } else if (object.kind == 7) {
            sprite = 182;
        } else if (object.kind == 8) {
            sprite = 183;
        } else if (object.kind == 9) {
            sprite = 184;
        } else if (object.kind == 10) {
            sprite = 181;
        } else if (object.kind == 11) {
            sprite = 186;
        } else if (object.kind == 14) {
            sprite = 185;
        } else if (object.kind == 15) {
            sprite = 192;
        } else if (object.kind == 16) {
            sprite = 188;
        } else if (object.kind == 17) {
            sprite = 189;
        } else if (object.kind == 18) {
            sprite = 187;
        } else if (object.kind == 19) {
            sprite = 190;
        } else if (object.kind == 20) {
            sprite = 191;
        } else if (object.kind == 21) {
            sprite = 193;
        } else if (object.kind == 22) {
            sprite = 194;
        }
        if (sprite >= 0) {
            if (object.scaled) {
                int scaleY = 6554 + FixedMath.mul(object.row << 16, objectScaleStepY);
                int scaleX = objectScaleBase + FixedMath.mul(object.row << 16, objectScaleStepX);
                screen.spriteSheet.drawFrame(graphics, sprite, 0, object.screenX, object.screenY, scaleX, scaleY, object.lateral > 0, false);
                return;
            }
            screen.spriteSheet.drawCommands(graphics, sprite, scale, object.screenX, object.screenY);
        }
    }

    /**
     * The same walk as placeCars, over trackObjects, also storing the row for scaled drawing.
     */
    private void placeObjects(Graphics graphics, int line, int y, int roadX, int nearDepth, int farDepth, int clip) {
        if (this.objectCursor < 0) {
            return;
        }
        int start = this.objectCursor;
        int depth;
        if ((depth = depthBetween(cameraDistance, trackObjects[this.objectCursor].distance)) < depthTable[0]) {
            for (; depth > nearDepth && depth <= farDepth; depth = depthBetween(cameraDistance, trackObjects[this.objectCursor].distance)) {
                int offset = FixedMath.mul(trackObjects[this.objectCursor].lateral, ROAD_WIDTHS[line] >> 1 << 16) >> 16;
                trackObjects[this.objectCursor].screenX = roadX + offset + rowCurveOffsets[line];
                trackObjects[this.objectCursor].screenY = y;
                trackObjects[this.objectCursor].depth = depth;
                trackObjects[this.objectCursor].clipHeight = clip;
                trackObjects[this.objectCursor].row = line;
                if (--this.objectCursor < 0) {
                    this.objectCursor += trackObjects.length;
                }
                if (start == this.objectCursor) {
                    return;
                }
            }
        }
    }

    /**
     * Eight object scales in 50-unit steps, from 340 down to 40.
     */
    private int objectScaleIndex(int depth) {
        if (depth > 340) {
            return 0;
        }
        if (depth > 290) {
            return 1;
        }
        if (depth > 240) {
            return 2;
        }
        if (depth > 190) {
            return 3;
        }
        if (depth > 140) {
            return 4;
        }
        if (depth > 90) {
            return 5;
        }
        if (depth > 40) {
            return 6;
        }
        return 7;
    }

    /**
     * Layers the player car: a spark first when sparkInFront is set (so the car covers it), then
     * the car, wheel, draft overlay, brake lights, shift overlays, nitro and smoke, and a spark on
     * top otherwise. During a spin only the car, smoke and spark are drawn.
     */
    private void drawPlayer(Graphics graphics, int y) {
        int x = centerX + shakeX;
        int direction = carDirection();
        if (sparkSprite.active && sparkInFront) {
            sparkSprite.paint(graphics, sparkX, sparkY, false);
        }
        if (!spinning) {
            carSprite.select(carFrames[direction], false, true);
        }
        carSprite.paint(graphics, x, y, false);
        if (!spinning) {
            short wheelFrame;
            if ((wheelFrame = WHEEL_FRAMES[direction]) == -1) {
                wheelSprite.active = false;
            } else {
                wheelSprite.select(wheelFrame, false, true);
                wheelSprite.paint(graphics, x, y, false);
            }
            if (!player.finished) {
                // The deep-drift message appears when in the deepest band without spinning or
                // drifting, or while its timer runs. The frame is resized only on the first frame
                // it appears.
                boolean wasShown = this.deepDriftShown;
                this.deepDriftShown = !spinning && !drifting && deepDrift || deepDriftTimer > 0;
                if (this.deepDriftShown && !wasShown) {
                    setMessageWidth(draftMessageWidth, 3);
                }
                showDraft = raceStarted && (hasDraftTarget || this.deepDriftShown);
                if (showDraft) {
                    short frame = DRAFT_FRAMES[direction];
                    draftSprite.select(frame, false, true);
                    draftSprite.paint(graphics, x, y, false);
                }
                // Brake lights show while draining or decaying, or within 300 ms of a hit.
                if ((player.isDraining || player.isDecaying || hitTimer > 0) && brakeFrames[carDirection()] != -1) {
                    screen.spriteSheet.drawCommands(graphics, brakeFrames[direction], carSprite.frame, x, y);
                }
                if (player.shifting) {
                    if (shiftFlashSprite.active) {
                        shiftFlashSprite.paint(graphics, x, y, false);
                    }
                    shiftSprite.paint(graphics, x, y, false);
                }
            }
            if (nitroActive) {
                nitroSprite.select(nitroFrames[direction], false, true);
                nitroSprite.paint(graphics, x, y, false);
            }
        }
        if (leftSmoke) {
            int frame;
            if ((frame = leftSmokeFrame(direction)) > -1) {
                leftSmokeSprite.select(frame, false, true);
                leftSmokeSprite.paint(graphics, x, y, false);
            } else {
                leftSmokeSprite.active = false;
            }
        }
        if (rightSmoke) {
            int frame;
            if ((frame = rightSmokeFrame(direction)) > -1) {
                rightSmokeSprite.select(frame, false, true);
                rightSmokeSprite.paint(graphics, x, y, false);
            } else {
                rightSmokeSprite.active = false;
            }
        }
        if (sparkSprite.active && !sparkInFront) {
            sparkSprite.paint(graphics, sparkX, sparkY, false);
        }
    }

    /**
     * Draws one screen row of road from the road image's row for this depth line, with roadside
     * strips on each visible side. Every other 64-unit stretch uses the alternate roadside image
     * and the mirrored road row, giving moving stripes. The 20 units before the line are drawn as
     * a plain line. Any exception leaves the row undrawn.
     */
    private void drawRoadLine(Graphics graphics, int line, int y, int depth, int roadX) {
        try {
            Image side = this.roadsideImageA;
            int left = roadX - ROAD_HALF_WIDTHS[line] + rowCurveOffsets[line];
            int sourceX = 0;
            int width = ROAD_WIDTHS[line];
            int jitter = rowJitter[line];
            int leftWidth = 0;
            int rightWidth = 0;
            int position;
            // This row's position on the track, wrapped into one lap.
            if ((position = cameraDistance + depth) > trackLength << 16) {
                position -= trackLength << 16;
            }
            // alternate stripe every 64 track units
            if ((position >> 22 & 1) == 1) {
                int mirrored = 63 - line;
                side = roadsideImageB;
                left = roadX - ROAD_HALF_WIDTHS_ALT[line] + rowCurveOffsets[line];
                sourceX = ROAD_WIDTHS[mirrored];
                width = ROAD_WIDTHS_ALT[line];
                jitter = rowJitter[mirrored];
                line = mirrored;
            }
            // Side strips are drawn only where the road edge is on screen, shortened by the row's
            // jitter.
            if (left > 0) {
                leftWidth = side.getWidth() - jitter;
            }
            int right;
            if ((right = left + width) < viewX + viewWidth) {
                rightWidth = side.getWidth() - jitter;
            }
            if (cameraDistance + depth > trackLength - 20 << 16 && cameraDistance + depth < trackLength << 16) {
                graphics.setColor(-4144960);
                graphics.drawLine(left, y, left + width - 1, y);
            } else if (width > 0) {
                graphics.drawRegion(roadImage, sourceX, line, width, 1, 0, left, y, 20);
            }
            if (leftWidth > 0) {
                graphics.drawRegion(side, 0, 0, leftWidth, 1, 0, left - side.getWidth() + jitter, y, 20);
            }
            if (rightWidth > 0) {
                graphics.drawRegion(side, jitter, 0, rightWidth, 1, 0, right, y, 20);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the cars and objects placed during drawRoad from farthest to nearest, merging the two
     * lists by depth and drawing the object first on ties. Each list's count is how far its cursor
     * moved; a value of 0 or less is taken as a full wrap. Each item's clipHeight sets the clip so
     * hill crests hide it.
     */
    private void drawSprites(Graphics graphics) {
        int carsLeft = 0;
        int carIndex = this.firstVisibleCar;
        int objectsLeft = 0;
        int objectIndex = this.firstVisibleObject;
        int clip = 0;
        graphics.setClip(viewX, viewY, viewWidth, roadAreaHeight);
        if (this.firstVisibleCar >= 0 && (carsLeft = this.firstVisibleCar - carCursor) <= 0) {
            carsLeft += cars.length;
        }
        if (this.firstVisibleObject >= 0 && (objectsLeft = this.firstVisibleObject - objectCursor) <= 0) {
            objectsLeft += trackObjects.length;
        }
        // draw cars and objects back to front
        while (carsLeft > 0 || objectsLeft > 0) {
            boolean takeCar = true;
            if (carsLeft > 0 && objectsLeft > 0) {
                if (cars[carIndex].depth <= trackObjects[objectIndex].depth) {
                    takeCar = false;
                }
            } else if (objectsLeft > 0) {
                takeCar = false;
            }
            TrackObject item;
            if (takeCar) {
                item = cars[carIndex];
                carsLeft--;
                if (--carIndex < 0) {
                    carIndex += cars.length;
                }
            } else {
                item = trackObjects[objectIndex];
                objectsLeft--;
                if (--objectIndex < 0) {
                    objectIndex += trackObjects.length;
                }
            }
            if (clip != item.clipHeight) {
                clip = item.clipHeight;
                graphics.setClip(viewX, viewY, viewWidth, roadAreaHeight - clip);
            }
            if (takeCar) {
                if (item.kind == 1) {
                    drawPlayer(graphics, item.screenY);
                    continue;
                }
                drawRival(graphics, (ChargeGauge) item);
                continue;
            }
            drawObject(graphics, item);
        }
    }

    /**
     * While off: fuel refills at nitroRefillRate per second once the start lock ends, capped at
     * 100.0, and shake fades at 8.0 per second. While on without a drift bonus: the burst timer
     * runs, fuel drains at 1200000 per second (about 18.3), and shake grows at 4.0 per second up
     * to 4.0. Running out of either ends nitro. Example: the minimum 25.0 fuel lasts about 1.4
     * seconds.
     */
    public final void updateNitro(int step) {
        if (!nitroActive) {
            if (nitroLockTimer <= 0) {
                nitroFuel += FixedMath.mul(nitroRefillRate, step);
                if (nitroFuel >= 6553600) {
                    nitroFuel = 6553600;
                }
            }
            nitroIdleTime += step;
            shakeAmount -= step << 3;
            if (shakeAmount < 0) {
                shakeAmount = 0;
            }
        } else if (nitroActive && nitroBonusTime <= 0) {
            nitroTime -= step;
            if (nitroTime <= 0) {
                setNitro(false);
            }
            nitroFuel -= FixedMath.mul(1200000, step);
            if (nitroFuel < 0) {
                nitroFuel = 0;
                setNitro(false);
                nitroButtonSprite.select(159, true, false);
            }
            shakeAmount += step << 2;
            if (shakeAmount > shakeMax) {
                shakeAmount = shakeMax;
            }
        }
        // The shake offset is a whole-pixel random value within ±shakeAmount.
        shakeX = screen.randomInt(-(shakeAmount >> 16), shakeAmount >> 16);
    }

    /**
     * Repaints dashboard parts; redrawAll repaints the base and marks every part. The top bar,
     * position and lap flags are set just before their tests, so those parts are drawn on every
     * call. The bonus message takes priority over the draft and deep-drift messages, which show
     * only outside drifts and spins.
     */
    private void drawHud(Graphics graphics) {
        if (redrawAll) {
            drawDashboard(graphics);
            drawSpeedUnit(graphics);
            redrawAll = false;
            redrawGear = true;
            redrawPosition = true;
            redrawBar = true;
            redrawFrame = true;
            redrawSpeed = true;
        }
        drawNeedle(graphics);
        if (redrawSpeed) {
            drawSpeed(graphics);
        }
        drawNitroBar(graphics);
        if (redrawGear) {
            drawGear(graphics);
            redrawGear = false;
        }
        if (!redrawBar && (redrawFrame || redrawPosition || drifting)) {
            redrawBar = true;
        }
        redrawBar = true;
        redrawPosition = true;
        redrawFrame = true;
        if (redrawBar) {
            drawTopBar(graphics);
            redrawBar = false;
        }
        if (redrawPosition) {
            drawPosition(graphics);
            drawLap(graphics);
            redrawPosition = false;
        }
        if (drifting) {
            drawBalanceMeter(graphics);
            drawBalanceMessage(graphics);
        }
        if (bonusMessageTimer > 0) {
            drawBonusMessage(graphics);
        } else if (!drifting && !spinning) {
            if (draftFull) {
                drawMessage(graphics, (byte) 3, (short) 182);
            } else if (deepDriftShown) {
                drawMessage(graphics, (byte) 3, (short) 183);
            }
        }
        screen.drawSoftKeys(graphics);
    }

    private void drawDashboard(Graphics graphics) {
        screen.spriteSheet.drawCommands(graphics, 143, 0, hudX, hudY);
    }

    /**
     * Draws the lights, with the shift light blinking every 128 ms below level 5 when charge is
     * within 1000000 (about 15.3) of upLimit. Then it draws the needle as a triangle from the
     * pivot. The angle jitters by up to 3072 either way, and the needle is clipped above hudY +
     * needleClipY.
     */
    private void drawNeedle(Graphics graphics) {
        SpriteBank sprites = screen.spriteSheet;
        sprites.drawCommands(graphics, 162, 0, lightsX, lightsY);
        if (player.charge > player.upLimit - 1000000 && player.level < 5 && (System.currentTimeMillis() >> 7 & 1L) == 1L) {
            sprites.drawCommands(graphics, 157, 0, lightsX, lightsY);
        }
        if (raceStarted) {
            int angle = needleAngleBase + FixedMath.mul(needleAngleRange, needleSpeed) + (screen.randomInt(0, 6144) - 3072);
            int sine = FixedMath.sin(angle);
            int cosine = FixedMath.cos(angle);
            int tipX = FixedMath.mul(cosine, needleLength) + 32768 >> 16;
            int tipY = FixedMath.mul(sine, needleLength) + 32768 >> 16;
            graphics.setColor(-1);
            int baseX = FixedMath.mul(sine, needleWidth) + 32768 >> 16;
            int baseY = FixedMath.mul(cosine, needleWidth) + 32768 >> 16;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(0, 0, viewWidth, hudY + needleClipY);
            graphics.fillTriangle(hudX + needleX + tipX, hudY + needleY + tipY, hudX + needleX + baseX, hudY + needleY - baseY, hudX + needleX - baseX, hudY + needleY + baseY);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private void drawGear(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(hudX + gearBoxX, hudY + gearBoxY, gearBoxWidth, gearBoxHeight);
        screen.spriteSheet.drawCommands(graphics, 158, player.level, hudX + gearBoxX, hudY + gearY);
        screen.drawText(graphics, gearText, screen.getFont(1), hudX + gearBoxX + gearTextX, hudY + gearY, 3);
    }

    private void drawLap(Graphics graphics) {
        BitmapFont font = screen.getFont(1);
        screen.drawTextAt(graphics, 108, font, rightX, 9, 40);
        screen.drawLines(graphics, lapText, font, rightX, 11, 24);
    }

    private void drawPosition(Graphics graphics) {
        BitmapFont font = screen.getFont(1);
        screen.drawTextAt(graphics, 109, font, 1, 9, 36);
        screen.drawLines(graphics, positionText, font, 1, 11, 20);
    }

    private void drawMessageParts(Graphics graphics, byte kind, byte[][] parts) {
        drawMessageBox(graphics, kind);
        if (parts != null) {
            screen.drawLines(graphics, parts, screen.getFont(1), screen.getCenterX(), messageY, 3);
        }
    }

    private void drawMessage(Graphics graphics, byte kind, short text) {
        drawMessageBox(graphics, kind);
        if (text != -1) {
            screen.drawTextAt(graphics, text, screen.getFont(1), screen.getCenterX(), messageY, 3);
        }
    }

    /**
     * Four message kinds: 0 and 1 are used by the drift balance messages, 2 by the bonus, and 3 by
     * the draft messages. Each has its own end sprites and outline colour, and kind 2 uses the
     * bonus pair of x positions.
     */
    private void drawMessageBox(Graphics graphics, byte kind) {
        int leftSprite = -1;
        int rightSprite = -1;
        int color = -1;
        int left = this.messageLeft;
        int right = this.messageRight;
        switch (kind) {
            case 0:
                leftSprite = 147;
                rightSprite = 148;
                color = 27;
                break;
            case 1:
                leftSprite = 153;
                rightSprite = 154;
                color = 32;
                break;
            case 2:
            case 3:
                leftSprite = 155;
                rightSprite = 156;
                color = 30;
                if (kind == 2) {
                    left = bonusLeft;
                    right = bonusRight;
                }
                break;
            default:
                break;
        }
        if (leftSprite != -1) {
            SpriteBank sprites = screen.spriteSheet;
            sprites.drawCommands(graphics, leftSprite, 0, left, messageY);
            sprites.drawCommands(graphics, rightSprite, 0, right, messageY);
            sprites.applyColor(graphics, color);
            graphics.drawRect(left, messageY - 5, right - left - 1, 9);
        }
    }

    /**
     * The text shows while balanceBlinkTimer is above 380, and the frame is empty for the rest of
     * each cycle.
     */
    private void drawBalanceMessage(Graphics graphics) {
        if (balanced) {
            if (balanceBlinkTimer > 380) {
                drawMessage(graphics, (byte) 0, (short) 116);
                return;
            }
            drawMessage(graphics, (byte) 0, (short) -1);
            return;
        }
        if (balanceBlinkTimer > 380) {
            drawMessage(graphics, (byte) 1, (short) 178);
            return;
        }
        drawMessage(graphics, (byte) 1, (short) -1);
    }

    /**
     * Clears the digit area above and to the left of the anchor, then draws the digits from
     * speedDigitStart to the end.
     */
    private void drawSpeed(Graphics graphics) {
        int x = speedDigitsX;
        int y = speedDigitsY;
        screen.spriteSheet.applyColor(graphics, 0);
        graphics.fillRect(hudX + x - speedDigitsWidth, hudY + y - speedDigitsHeight, speedDigitsWidth, speedDigitsHeight);
        screen.getFont(1).drawText(graphics, speedDigits, speedDigitStart, speedDigits.length - speedDigitStart, hudX + x, hudY + y, 40);
        redrawSpeed = false;
    }

    private void drawSpeedUnit(Graphics graphics) {
        int x = speedUnitX;
        screen.drawTextAt(graphics, 111, screen.getFont(1), hudX + x, hudY + speedUnitY, 40);
    }

    /**
     * The fill width is fuel / 100 of the bar, rounded: 50.0 fuel in a 45-pixel bar gives about
     * 22. The fill colour is drawn only below 25.0, the nitro minimum, and the empty part is
     * painted black. While the bonus message shows, the part just added flashes for 120 ms of
     * every 300.
     */
    private void drawNitroBar(Graphics graphics) {
        int x = nitroBarX;
        int y = screen.getHeight() + nitroBarY;
        int left = x - this.nitroBarWidth;
        int barWidth = this.nitroBarWidth;
        int barHeight = this.nitroBarHeight;
        int filled = FixedMath.mul(FixedMath.mul(nitroFuel, nitroFuelScale), barWidth << 16) + 32768 >> 16;
        nitroButtonSprite.paint(graphics, x, y, false);
        if (nitroFuel < 1638400) {
            screen.spriteSheet.applyColor(graphics, 20);
            graphics.fillRect(left, y, filled, barHeight);
        }
        if (filled < barWidth) {
            int empty = barWidth - filled;
            screen.spriteSheet.applyColor(graphics, 0);
            graphics.fillRect(left + barWidth - empty, y, empty, barHeight);
        }
        if (bonusMessageTimer > 0 && bonusMessageTimer % 300 > 180) {
            if (bonusBarWidth > filled) {
                bonusBarWidth = filled;
            }
            screen.spriteSheet.applyColor(graphics, 9);
            graphics.fillRect(left + filled - bonusBarWidth, y, bonusBarWidth, barHeight);
        }
    }

    /**
     * The frame is 3 - countdownStep clamped to 0..3, so step 3 shows frame 0 and the race start
     * keeps the last frame.
     */
    private void drawCountdown(Graphics graphics) {
        int frame;
        if ((frame = 3 - countdownStep) < 0) {
            frame = 0;
        } else if (frame > 3) {
            frame = 3;
        }
        screen.spriteSheet.drawCommands(graphics, 161, frame, screen.getCenterX(), screen.getCenterY() + (countdownY >> 16));
    }

    private void drawTopBar(Graphics graphics) {
        int width = screen.getWidth();
        SpriteBank sprites = screen.spriteSheet;
        sprites.applyColor(graphics, 0);
        graphics.fillRect(0, 2, width, 16);
        sprites.applyColor(graphics, 37);
        graphics.drawLine(0, 0, width, 0);
        graphics.drawLine(0, 18, width, 18);
        sprites.applyColor(graphics, 40);
        graphics.drawLine(0, 1, width, 1);
        graphics.drawLine(0, 19, width, 19);
        sprites.applyColor(graphics, 3);
        graphics.drawLine(0, 20, width, 20);
    }

    /**
     * Each second, alternates between text 177 for about 450 ms and the score line for the rest.
     */
    private void drawBonusMessage(Graphics graphics) {
        if (bonusMessageTimer % 1000 > 550) {
            drawMessage(graphics, (byte) 2, (short) 177);
            return;
        }
        drawMessageParts(graphics, (byte) 2, driftScoreText);
    }

    /**
     * Curves -4 to 4 map to table slots 0 to 8.
     */
    private int collisionIndex(int curve) {
        return curve + 4;
    }

    /**
     * Corner gear is 5 minus the size of the curve: a curve of ±2 gives gear 3.
     */
    private byte cornerGear(int curve) {
        if (curve < 0) {
            curve = -curve;
        }
        return (byte) (5 - curve);
    }

    /**
     * On a straight, clears tilt and depth and returns 0. On a curve, compares the player's gain
     * with the gain at the corner gear's limit to set the tilt target (only once charge reaches
     * that limit) and the pull strength. offset measures the player's 0..1 side position from the
     * curve's edge and becomes curveDepth. Example: curve 2 at lateral 0 gives offset -0.5,
     * shifted to -0.7 before scaling.
     */
    private int curvePull() {
        int curve;
        if ((curve = segmentCurves[player.segment]) == 0) {
            tiltTarget = 0;
            curveDepth = 0;
            return 0;
        }
        byte gear = cornerGear(curve);
        int gearSpeed = player.getUpLimitAt(gear);
        int limitRatio = FixedMath.mul(32768, player.gainFor(gearSpeed));
        int speedRatio = FixedMath.mul(32768, player.currentGain());
        int limitFactor = FixedMath.mul(65536 - limitRatio, steerFactor);
        int halfFactor = FixedMath.mul(32768, steerFactor);
        int speedFactor = FixedMath.mul(65536 - speedRatio, steerFactor);
        if (player.charge < gearSpeed) {
            tiltTarget = 0;
        } else {
            tiltTarget = -FixedMath.div(limitFactor - speedFactor, limitFactor - halfFactor);
            if (curve < 0) {
                tiltTarget = -tiltTarget;
            }
            tiltTarget = FixedMath.mul(tiltTarget, curveGripScale);
        }
        int pull = FixedMath.mul(limitFactor, FixedMath.div(speedRatio, limitRatio));
        int side = player.lateral + 65536 >> 1;
        int offset;
        if (curve < 0) {
            offset = 65536 - side;
        } else {
            offset = -side;
        }
        curveDepth = Math.abs(offset);
        int shifted = offset + (curve < 0 ? 13107 : -13107);
        return FixedMath.mul(FixedMath.mul(FixedMath.mul(shifted, 54613), pull), curveGripScale);
    }

    /**
     * Once per upcoming segment, a car within its brake distance of a curve has its top level
     * capped at the corner gear, unless it is the player on nitro; the segment is then marked as
     * checked. The player on auto gear gets its top level back on entering the checked segment,
     * and a car on a straight short of the brake distance is reset to top.
     */
    private void updateGears() {
        for (int i = 0; i < cars.length; i++) {
            ChargeGauge car = cars[i];
            if (car.checkedSegment != car.nextSegment) {
                if (car.checkedSegment == car.segment && car == player && autoGear && !player.isAtTop()) {
                    car.resetToTop();
                    downshiftPending = false;
                } else {
                    int nextCurve = segmentCurves[car.nextSegment];
                    int curve = segmentCurves[car.segment];
                    if (nextCurve != 0) {
                        int toCorner;
                        if ((toCorner = segmentStarts[car.nextSegment] - (car.distance + 32768 >> 16)) < 0) {
                            toCorner += trackLength;
                        }
                        // Brake distance in whole units: 800 for the player, and 640, 747 or 853
                        // for rivals of temper 1, 0 and 2.
                        int brakeDistance = 800;
                        if (car != player) {
                            if (car.temper == 1) {
                                brakeDistance = 640;
                            } else if (car.temper == 0) {
                                brakeDistance = 747;
                            } else {
                                brakeDistance = 853;
                            }
                        }
                        if (toCorner <= brakeDistance) {
                            byte gear = cornerGear(nextCurve);
                            if (car.topLevel > gear && (car != player || !nitroActive)) {
                                car.clampTopLevel(gear);
                                redrawGear = true;
                                gearText = GameScreen.digitsOf(player.level + 1);
                                if (car == player) {
                                    downshiftPending = true;
                                    startDownshift();
                                }
                            }
                            car.checkedSegment = car.nextSegment;
                        } else if (!car.isAtTop() && curve == 0 && (car != player || autoGear)) {
                            car.resetToTop();
                            downshiftPending = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the layout from the screen size. introSpeed is 62 pixels over 2000 ms. The object
     * scale steps divide by 63 so row 63 reaches 1.0, starting from 0.1 in height and 60/319 in
     * width.
     */
    private void initLayout() {
        viewX = 0;
        viewY = 0;
        viewWidth = screen.getWidth();
        viewHeight = screen.getHeight();
        centerX = viewX + (viewWidth >> 1);
        centerY = viewY + (viewHeight >> 1);
        roadAreaHeight = viewHeight - hudHeight - 1;
        hudX = centerX - 1;
        hudY = viewHeight;
        lightsX = screen.getWidth();
        lightsY = screen.getHeight() - 9;
        draftMessageWidth = Math.max(screen.measureString(182, screen.getFont(1)), screen.measureString(183, screen.getFont(1)));
        nitroBarWidth = 45;
        nitroBarHeight = 9;
        introSpeed = FixedMath.div(4063232, 131072000);
        rightX = viewWidth - 1;
        middleX = viewWidth >> 1;
        objectScaleStepY = FixedMath.div(58982, 4128768);
        objectScaleBase = FixedMath.div(ROAD_WIDTHS[0] << 16, ROAD_WIDTHS[63] << 16);
        objectScaleStepX = FixedMath.div(65536 - objectScaleBase, 4128768);
    }

    /**
     * Lap panel: the final-lap text when the next lap is the last, the finished text at the last
     * lap, and the lap label otherwise. Below it come the position and the lap time.
     */
    private void drawLapInfo(Graphics graphics) {
        BitmapFont font = screen.getFont(1);
        int x = screen.getCenterX();
        screen.spriteSheet.drawCommands(graphics, 174, 0, x, 31);
        if (player.lap + 1 == laps) {
            screen.drawTextAt(graphics, 86, font, x, 34, 17);
        } else if (player.lap == laps) {
            screen.drawTextAt(graphics, 100, font, x, 34, 17);
        } else {
            screen.drawLines(graphics, lapLabelText, font, x, 34, 17);
        }
        screen.drawLines(graphics, lapResultTexts[0], font, x, 51, 17);
        screen.drawLines(graphics, lapResultTexts[1], font, x, 63, 17);
    }

    private void beginLapInfo() {
        lapInfoTimer = 0;
        showLapInfo = true;
    }

    private void endLapInfo() {
        showLapInfo = false;
    }

    private void beginBestLap() {
        bestLapTimer = 0;
        showBestLap = true;
    }

    private void endBestLap() {
        showBestLap = false;
    }

    /**
     * Both lap panels close 4 seconds (262144) after they open.
     */
    private void updateLapInfo(int step) {
        if (showLapInfo) {
            lapInfoTimer += step;
            if (lapInfoTimer >= 262144) {
                endLapInfo();
            }
        }
        if (showBestLap) {
            bestLapTimer += step;
            if (bestLapTimer >= 262144) {
                endBestLap();
            }
        }
    }

    /**
     * Checks each pair of neighbours in distance order. Two cars touch when the gap is within the
     * sum of their half-lengths (14 units) and the lateral gap is within 0.3. The rear car drops
     * to 0.75 of the front car's charge; if it is the player, its level is refitted and a drift
     * turns into a spin. A touch involving the player sets lateralSpeed in proportion to charge,
     * up to maxLateralSpeed, shows a spark between the cars and vibrates.
     */
    private void handleCollisions(int step) {
        for (int i = 0; i < cars.length - 1; i++) {
            int next;
            if ((next = i + 1) == cars.length) {
                next = 0;
            }
            ChargeGauge car = cars[i];
            ChargeGauge other = cars[next];
            int gap;
            if ((gap = other.distance - car.distance) < 0) {
                gap += trackLength << 16;
            }
            if (gap <= collisionLengths[collisionIndex(segmentCurves[car.segment])] + collisionLengths[collisionIndex(segmentCurves[other.segment])]) {
                int sideGap;
                if ((sideGap = other.lateral - car.lateral) < 0) {
                    sideGap = -sideGap;
                }
                if (sideGap <= collisionWidths[collisionIndex(segmentCurves[car.segment])] + collisionWidths[collisionIndex(segmentCurves[other.segment])]) {
                    car.charge = FixedMath.mul(other.charge, 49152);
                    if (car.kind == 1) {
                        player.setLevel(gearForSpeed(car.charge));
                        redrawGear = true;
                        gearText = GameScreen.digitsOf(player.level + 1);
                        if (drifting) {
                            comboCount = 1;
                            stopDrift();
                            startSpin();
                        } else {
                            SoundPlayer sound = screen.soundPlayer;
                            if (!sound.isPlaying(-1)) {
                                sound.stopCurrent();
                                sound.play(-1);
                            }
                        }
                        hitTimer = 300;
                    }
                    if (car.kind == 1 || other.kind == 1) {
                        int push;
                        if ((push = FixedMath.mul(FixedMath.mul(car.charge, collisionScale), maxLateralSpeed)) > maxLateralSpeed) {
                            push = maxLateralSpeed;
                        }
                        if (car.lateral > other.lateral) {
                            lateralSpeed = push;
                        } else {
                            lateralSpeed = -push;
                        }
                        if (!sparkSprite.active) {
                            sparkSprite.select(172, true, false);
                            sparkX = other.screenX + car.screenX >> 1;
                            if (car.kind == 1) {
                                sparkInFront = true;
                                sparkY = other.screenY - 12;
                            } else {
                                sparkInFront = false;
                                sparkY = car.screenY - 12;
                            }
                        }
                        screen.vibrate(250);
                    }
                }
            }
        }
    }

    /**
     * Rivals ease toward targetLateral, building swerveSpeed by swerveAccel and dropping it to 0
     * when it points the wrong way, then clamp to ±1.0. A rival within 15 units behind a drifting
     * or spinning player jumps straight to the far edge.
     */
    private void updateRivalLateral(int step) {
        for (int i = 0; i < rivalCount; i++) {
            ChargeGauge rival = rivals[i];
            int gap = player.distance - rival.distance;
            boolean justBehind = gap > 0 && gap < 983040;
            if (justBehind && (drifting || spinning)) {
                int dodge = dodgeLateral(rival, player);
                rival.swerveSpeed = 0;
                rival.lateral = dodge;
            } else {
                if (rival.lateral < rival.targetLateral) {
                    if (rival.swerveSpeed < 0) {
                        rival.swerveSpeed = 0;
                    } else {
                        rival.swerveSpeed += FixedMath.mul(rival.swerveAccel, step);
                    }
                    rival.lateral += FixedMath.mul(rival.swerveSpeed, step);
                } else if (rival.lateral > rival.targetLateral) {
                    if (rival.swerveSpeed > 0) {
                        rival.swerveSpeed = 0;
                    } else {
                        rival.swerveSpeed -= FixedMath.mul(rival.swerveAccel, step);
                    }
                    rival.lateral += FixedMath.mul(rival.swerveSpeed, step);
                }
                if (rival.lateral < -65536) {
                    rival.lateral = -65536;
                } else if (rival.lateral > 65536) {
                    rival.lateral = 65536;
                }
            }
        }
    }

    /**
     * Plots every car on a circle by its lap fraction. The angle is the lap fraction times 6.283,
     * and the radius is 60 minus 10 times lateral, so the road edges fall on the 50 and 70 rings.
     * The cars ahead and behind get a square, and temper picks each rival's centre pixel colour.
     */
    private void drawRadar(Graphics graphics, boolean clear) {
        if (clear) {
            graphics.setColor(-16777216);
            graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
        }
        graphics.setColor(-10461088);
        graphics.drawArc(centerX - 60, centerY - 60, 120, 120, 0, 360);
        graphics.setColor(-8355712);
        graphics.drawArc(centerX - 50, centerY - 50, 100, 100, 0, 360);
        graphics.setColor(-8355712);
        graphics.drawArc(centerX - 70, centerY - 70, 140, 140, 0, 360);
        int playerX = 0;
        int playerY = 0;
        for (int i = 0; i < rivalCount + 1; i++) {
            ChargeGauge car = cars[i];
            int angle = FixedMath.mul(FixedMath.div(car.distance >> 4, trackLength << 12), 411775);
            int sine = FixedMath.sin(angle);
            int cosine = FixedMath.cos(angle);
            int radius = 3932160 - FixedMath.mul(655360, car.lateral);
            int dx = FixedMath.mul(cosine, radius);
            int dy = FixedMath.mul(sine, radius);
            int x = centerX + (dx >> 16);
            int y = centerY + (dy >> 16);
            if (car.kind == 1) {
                playerX = x;
                playerY = y;
            } else {
                if (car == carAhead) {
                    graphics.setColor(-256);
                    graphics.fillRect(x - 4, y - 4, 8, 8);
                } else if (car == carBehind) {
                    graphics.setColor(-16776961);
                    graphics.fillRect(x - 4, y - 4, 8, 8);
                }
                graphics.setColor(-4169632);
                graphics.fillRect(x - 1, y - 1, 3, 3);
                if (car.temper == 1) {
                    graphics.setColor(-16777216);
                } else if (car.temper == 2) {
                    graphics.setColor(-1);
                } else {
                    graphics.setColor(-32640);
                }
                graphics.fillRect(x, y, 1, 1);
            }
        }
        graphics.setColor(-10460992);
        graphics.fillRect(playerX - 1, playerY - 1, 3, 3);
        graphics.setColor(-8355585);
        graphics.fillRect(playerX, playerY, 1, 1);
    }

    /**
     * Rolls below 10 give temper 2, rolls from 10 to 19 give 1, and the rest give 0.
     */
    private int randomTemper() {
        int roll;
        if ((roll = screen.randomInt(1, 100)) < 10) {
            return 2;
        }
        if (roll < 20) {
            return 1;
        }
        return 0;
    }

    /**
     * Against a drifting or spinning player, picks the edge opposite the player. Otherwise picks a
     * spot 0.5 beyond the other car on this car's side, or on the far side if that would leave the
     * road.
     */
    private int dodgeLateral(ChargeGauge car, ChargeGauge other) {
        int lateral;
        if (other == player && (drifting || spinning)) {
            if (other.lateral < 0) {
                lateral = 65536;
            } else {
                lateral = -65536;
            }
        } else if (other.lateral < car.lateral) {
            if ((lateral = other.lateral + 32768) > 65536) {
                lateral = other.lateral - 32768;
            }
        } else if ((lateral = other.lateral - 32768) < -65536) {
            lateral = other.lateral + 32768;
        }
        return lateral;
    }

    /**
     * Moves 0.5 further from the other car's side, stopping at the road edge.
     */
    private int avoidLateral(ChargeGauge car, ChargeGauge other) {
        int lateral;
        if (other.lateral < car.lateral) {
            if ((lateral = car.lateral + 32768) > 65536) {
                lateral = 65536;
            }
        } else if ((lateral = car.lateral - 32768) < -65536) {
            lateral = -65536;
        }
        return lateral;
    }

    /**
     * Every aiInterval, each rival picks a target lateral. It dodges the car ahead when that car
     * is 67 to 200 units ahead and within 0.5 laterally. If the car behind is in that window,
     * temper 1 copies its line and temper 2 moves away. Otherwise it follows racingLine, or on a 0
     * line takes one of four lanes by (code + segment) & 3, plus a random ±0.1.
     */
    private void updateRivalSteering(int step) {
        for (int i = 0; i < rivalCount + 1; i++) {
            ChargeGauge car = cars[i];
            if (car.kind == 2) {
                car.aiTimer += step;
                if (car.aiTimer > car.aiInterval) {
                    car.aiTimer = 0;
                    int next;
                    if ((next = i + 1) >= rivalCount + 1) {
                        next = 0;
                    }
                    ChargeGauge ahead = cars[next];
                    int gap;
                    if ((gap = ahead.distance - car.distance) > 4390912 && gap < 13107200) {
                        int sideGap;
                        if ((sideGap = ahead.lateral - car.lateral) < 0) {
                            sideGap = -sideGap;
                        }
                        if (sideGap < 32768) {
                            car.targetLateral = dodgeLateral(car, ahead);
                            continue;
                        }
                    }
                    int previous;
                    if ((previous = i - 1) < 0) {
                        previous = rivalCount;
                    }
                    ChargeGauge behind = cars[previous];
                    int behindGap;
                    if ((behindGap = car.distance - behind.distance) > 4390912 && behindGap < 13107200) {
                        if (car.temper == 1) {
                            car.targetLateral = behind.lateral;
                            continue;
                        }
                        if (car.temper == 2) {
                            car.targetLateral = avoidLateral(car, behind);
                            continue;
                        }
                    }
                    car.targetLateral = racingLine(car);
                    if (car.targetLateral == 0) {
                        switch (car.code + car.segment & 3) {
                            case 0:
                                car.targetLateral = 39322;
                                break;
                            case 1:
                                car.targetLateral = 19661;
                                break;
                            case 2:
                                car.targetLateral = -19661;
                                break;
                            default:
                                car.targetLateral = -39322;
                                break;
                        }
                    }
                    car.targetLateral += screen.randomInt(0, 13107) - 6554;
                }
            }
        }
    }

    /**
     * Aims for curve times 0.25. On a straight, a car not at top level uses the next segment's
     * curve. Example: a curve of 2 gives 0.5.
     */
    private int racingLine(ChargeGauge car) {
        int curve;
        if ((curve = segmentCurves[car.segment]) == 0 && !car.isAtTop()) {
            int next;
            if ((next = car.segment + 1) >= segmentCount) {
                next -= segmentCount;
            }
            curve = segmentCurves[next];
        }
        return curveToLateral(curve);
    }

    private int curveToLateral(int curve) {
        return curve << 14;
    }

    // 0..8 sprite direction, 4 is straight ahead
    private int carDirection() {
        if (player.finished) {
            return 8;
        }
        int direction = 4;
        if (steerLeft) {
            direction = 3;
        } else if (steerRight) {
            direction = 5;
        }
        // Lean moves the frame toward 8 (negative lean) or 0 (positive lean) in steps sized to the
        // lean target. Example: steering right (5) with negative lean and target 51472, the
        // distance to 8 is 3 and a third is 17157; a lean of 20000 is below two thirds, so the
        // frame is 7.
        if (lean != 0) {
            int limit;
            if (lean < 0) {
                limit = 8;
            } else {
                limit = 0;
            }
            int diff = limit - direction;
            int sign = diff > 0 ? 1 : -1;
            int target;
            if ((target = this.leanTarget) == 0) {
                if (sign == 1) {
                    target = 51472;
                } else {
                    target = -51472;
                }
            }
            if (Math.abs(diff) == 1) {
                direction = limit;
            } else if (Math.abs(diff) == 2) {
                if (Math.abs(lean) < Math.abs(target) >> 1) {
                    direction += sign;
                } else {
                    direction = limit;
                }
            } else if (Math.abs(diff) == 3) {
                int third = Math.abs(target) / 3;
                if (Math.abs(lean) < third) {
                    direction += sign;
                } else if (Math.abs(lean) < third << 1) {
                    direction += 2 * sign;
                } else {
                    direction = limit;
                }
            } else if (Math.abs(diff) == 4) {
                int quarter = Math.abs(target) >> 2;
                if (Math.abs(lean) < quarter) {
                    direction += sign;
                } else if (Math.abs(lean) < quarter << 1) {
                    direction += 2 * sign;
                } else if (Math.abs(lean) < 3 * quarter) {
                    direction += 3 * sign;
                } else {
                    direction = limit;
                }
            }
        }
        return direction;
    }

    /**
     * Returns the lowest gear, checking 0 to 5, whose limit is at or above speed, or 0 if none is.
     */
    private byte gearForSpeed(int speed) {
        byte gear = 0;
        for (byte candidate = 0; candidate < 6; candidate++) {
            if (speed <= player.getUpLimitAt(candidate)) {
                gear = candidate;
                break;
            }
        }
        return gear;
    }

    /**
     * Before the intro ends, the road is one slice of all 64 rows whose top rises from 2 to 64
     * pixels as introOffset grows to 62.
     */
    private void introSlice() {
        sliceRows[0] = 64;
        sliceTops[0] = 64 - (62 - (introOffset + 32768 >> 16));
        sliceCount = 1;
    }

    /**
     * The frame's half-width is half the text width plus 3 pixels, centred on screen. Kind 2 sets
     * the bonus pair instead.
     */
    private void setMessageWidth(int width, int kind) {
        int half = (width >> 1) + 3;
        if (kind == 2) {
            bonusLeft = screen.getCenterX() - half;
            bonusRight = screen.getCenterX() + half;
            return;
        }
        messageLeft = screen.getCenterX() - half;
        messageRight = screen.getCenterX() + half;
    }

    /**
     * Starts the balance game with a random push direction and an 800 ms grace period. It hides
     * the bonus and lap panels, cuts nitro and charging, and clears steering.
     */
    private void startDrift() {
        driftStartTimer = 800;
        balanceBlinkTimer = 300;
        balanced = true;
        hideBonusMessage();
        showLapInfo = false;
        setNitro(false);
        player.isCharging = false;
        drifting = true;
        balanceDirection = screen.randomInt(0, 1);
        if (balanceDirection == 0) {
            balanceDirection = -1;
        }
        balance = 0;
        balanceLeft = false;
        balanceRight = false;
        steerLeft = false;
        steerRight = false;
        lateralSpeed = 0;
        setMessageWidth(screen.measureString(116, screen.getFont(1)), 0);
        driftPoints = 0;
    }

    /**
     * Leaves drift mode without scoring and restores charging; endDrift also scores the drift.
     */
    private void stopDrift() {
        drifting = false;
        player.isCharging = true;
        setMessageWidth(draftMessageWidth, 3);
    }

    /**
     * Scores a drift. driftPoints gains 1.0 per second, plus 5.0 more while balanced, and the
     * score is points >> 12. Example: 3 balanced seconds give 18.0, a score of 288, a bonus of
     * 144, 19.2 fuel and 2304 ms of bonus nitro. The flash width on the bar is the added fuel's
     * share of 43 pixels.
     */
    private void endDrift() {
        stopDrift();
        driftScore = driftPoints >> 12;
        int bonus;
        if ((bonus = driftScore >> 1) > bestDriftScore) {
            bestDriftScore = bonus;
        }
        totalBonus += bonus;
        driftScoreText[1] = GameScreen.digitsOf(bonus);
        nitroSprite.select(nitroFrames[carDirection()], false, true);
        nitroFuel += driftScore * 4368;
        if (nitroFuel >= 6553600) {
            nitroFuel = 6553600;
        }
        if (driftScore > 0) {
            nitroBonusTime = driftScore * 8;
            setNitro(true);
            BitmapFont font = screen.getFont(1);
            setMessageWidth(Math.max(screen.measureString(177, font), font.measureText(driftScoreText[0], 0, driftScoreText[0].length) + font.measureText(driftScoreText[1], 0, driftScoreText[1].length)), 2);
            int maxWidth = nitroBarWidth - 2;
            bonusBarWidth = FixedMath.mul(FixedMath.mul(driftScore * 4368, nitroFuelScale), maxWidth << 16) + 32768 >> 16;
            if (bonusBarWidth > maxWidth) {
                bonusBarWidth = maxWidth;
            }
            showBonusMessage();
        }
    }

    /**
     * balance is pushed away from the target at 0.5 per second plus 0.45 per unit of distance from
     * it. Held keys push it back at 1.0 plus 0.75 of |tiltTarget| per second. Within 0.5 of the
     * target counts as balanced, and reaching ±1.0 spins the car.
     */
    private void updateBalance(int step) {
        if (balance < balanceTarget && balanceDirection == 1) {
            balanceDirection = -1;
        } else if (balance > balanceTarget && balanceDirection == -1) {
            balanceDirection = 1;
        }
        int rate = FixedMath.mul(65536, 32768 + FixedMath.mul(29491, Math.abs(balance - balanceTarget)));
        balance += balanceDirection * FixedMath.mul(rate, step);
        int push = 65536 + FixedMath.mul(49152, Math.abs(tiltTarget));
        if (balanceLeft) {
            balance -= FixedMath.mul(push, step);
        } else if (balanceRight) {
            balance += FixedMath.mul(push, step);
        }
        boolean wasBalanced = this.balanced;
        this.balanced = Math.abs(balance - balanceTarget) <= 32768;
        boolean changed = !wasBalanced && this.balanced || wasBalanced && !this.balanced;
        driftPoints += step;
        if (this.balanced) {
            driftPoints += FixedMath.mul(327680, step);
        }
        if (changed) {
            setMessageWidth(screen.measureString(this.balanced ? 116 : 178, screen.getFont(1)), this.balanced ? 0 : 1);
        }
        if (Math.abs(balance) >= 65536) {
            comboCount = 1;
            stopDrift();
            startSpin();
        }
    }

    /**
     * The drift key ends and scores the drift. Steering keys feed the balance game after the grace
     * period, and releasing the 0x4100 key clears isDraining.
     */
    private void driftKey(int keys, int command) {
        if ((keys & 0x1020) != 0) {
            endDrift();
            screen.clearFlags(4128);
            return;
        }
        if (driftStartTimer <= 0) {
            balanceLeft = (keys & 0x8010) != 0;
            balanceRight = (keys & 0x10040) != 0;
        }
        if ((keys & 0x4100) == 0 && player.isDraining) {
            player.isDraining = false;
        }
    }

    /**
     * The meter blinks during the first 800 ms of a drift. The marker sits at middleX plus half
     * the meter width times balance.
     */
    private void drawBalanceMeter(Graphics graphics) {
        if (driftStartTimer <= 0 || balanceBlinkTimer > 150) {
            int marker = balanced ? 152 : 151;
            int width = screen.spriteSheet.getBoundsWidth(149, 0);
            screen.spriteSheet.drawCommands(graphics, 149, 0, middleX, driftMeterY);
            int x = middleX + (FixedMath.mul(width << 15, balance) >> 16);
            screen.spriteSheet.drawCommands(graphics, marker, 0, x, driftMeterY);
        }
    }

    /**
     * Smoke in order of priority: none while spinning, both sides during the start flash, the
     * negative or positive side when off road, none on a straight, and both while drifting.
     * Otherwise both show when the car has charge and the slide does not oppose the curve's sign.
     */
    private void updateSmoke(int step) {
        int curve = segmentCurves[player.segment];
        if (spinning) {
            leftSmoke = false;
            rightSmoke = false;
            return;
        }
        if (startFlashTimer > 0) {
            leftSmoke = true;
            rightSmoke = true;
            return;
        }
        if (offRoad) {
            if (player.lateral < 0) {
                leftSmoke = true;
                rightSmoke = false;
                return;
            }
            leftSmoke = false;
            rightSmoke = true;
            return;
        }
        if (curve == 0) {
            leftSmoke = false;
            rightSmoke = false;
            return;
        }
        if (drifting) {
            leftSmoke = true;
            rightSmoke = true;
            return;
        }
        int slide = curveDrift + steerDrift;
        if (curve != 0 && !drifting) {
            boolean smoke = player.charge > 0 && (slide >= 0 || curve <= 0) && (slide <= 0 || curve >= 0);
            leftSmoke = smoke;
            rightSmoke = smoke;
        }
    }

    /**
     * Direction 8 has no left smoke frame, and direction 0 has no right one.
     */
    private int leftSmokeFrame(int direction) {
        switch (direction) {
            case 0:
                return 117;
            case 1:
                return 115;
            case 2:
                return 113;
            case 3:
                return 111;
            case 4:
                return 204;
            case 5:
                return 118;
            case 6:
                return 120;
            case 7:
                return 122;
            default:
                return -1;
        }
    }

    private int rightSmokeFrame(int direction) {
        switch (direction) {
            case 1:
                return 116;
            case 2:
                return 114;
            case 3:
                return 112;
            case 4:
                return 205;
            case 5:
                return 119;
            case 6:
                return 121;
            case 7:
                return 123;
            case 8:
                return 124;
            default:
                return -1;
        }
    }

    private void animateCars(int step) {
        for (int i = 0; i < ranking.length; i++) {
            ranking[i].smoothQ(step);
        }
    }

    /**
     * Shows a marker for the car behind when it is within 120 units. The marker sits above the
     * dashboard, shifted by the lateral gap times half the nearest row's width and clamped to the
     * view.
     */
    private void drawBehindMarker(Graphics graphics) {
        int y = hudY - hudHeight - screen.spriteSheet.getBoundsHeight(173, 0);
        if (carBehind == null) {
            return;
        }
        int gap;
        if ((gap = player.distance - carBehind.distance >> 16) < 0) {
            gap += trackLength;
        }
        if (gap <= 120) {
            int lateralGap = carBehind.lateral - player.lateral;
            int offset = FixedMath.mul(ROAD_WIDTHS[63] << 15, lateralGap) + 32768 >> 16;
            int x;
            if ((x = (viewWidth >> 1) + offset) < viewX) {
                x = viewX;
            } else if (x >= viewX + viewWidth) {
                x = viewX + viewWidth - 1;
            }
            screen.spriteSheet.drawCommands(graphics, 173, 0, x, y);
            byte[] label;
            if ((label = positionLabels[carBehind.position]) == null) {
                positionLabels[carBehind.position] = GameScreen.digitsOf(carBehind.position + 1);
                label = positionLabels[carBehind.position];
            }
            screen.drawText(graphics, label, screen.getFont(1), x, y - 8, 3);
        }
    }

    /**
     * Each theme has two scenery kinds, chosen by a coin flip; an unknown theme gives kind 0.
     */
    private int randomScenery() {
        int first = 0;
        int second = 0;
        switch (screen.getTrackTheme(screen.selectedIndex)) {
            case 0:
                first = 11;
                second = 14;
                break;
            case 1:
                first = 9;
                second = 8;
                break;
            case 2:
                first = 10;
                second = 7;
                break;
            default:
                break;
        }
        return screen.randomInt(0, 1) == 1 ? first : second;
    }

    /**
     * Mixes the pool with 128 random index swaps.
     */
    private void shuffleRivalSprites() {
        for (int i = 0; i < 128; i++) {
            int from = screen.randomInt(0, rivalSprites.length - 1);
            int to = screen.randomInt(0, rivalSprites.length - 1);
            if (from != to) {
                int swap = rivalSprites[from];
                rivalSprites[from] = rivalSprites[to];
                rivalSprites[to] = swap;
            }
        }
    }
}
