package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import game.MonkeyApp;

/**
 * Starts the real MIDlet in headless MicroEmulator and then drives its clock itself: the game's
 * own ticker is held (hidden), and each step runs one GameScreen tick and one paint.
 */
public final class Phone {

    static {
        // record stores go to a fresh folder of this test run
        File home = new File("target/phone-home-" + System.nanoTime());
        // This runs before the emulator starts, so every record store of the run lands in this
        // folder.
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
    }

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final GameScreen game;
    private final Graphics graphics;

    /** Deletes the record stores, as on a phone where the game never ran. */
    public static void wipe() {
        // With --rms file, the emulator keeps its record stores under this folder.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** Starts the MIDlet; extra JAD lines (such as "Force-Locale: en") are added to the JAD. */
    public Phone(String... jadLines) throws Exception {
        File jad = new File("target/test-" + System.nanoTime() + ".jad");
        FileWriter w = new FileWriter(jad);
        // About reads MIDlet-Version from here.
        w.write("MIDlet-1: Racing, /icon.png, game.MonkeyApp\nMIDlet-Name: Racing\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n");
        for (String line : jadLines) w.write(line + "\n");
        w.close();
        // the 240 x 320 phone that the README start command opens
        String device = new File("src/main/device").toURI().toString();
        // The system class loader gives the MIDlet the test's classes, so GameScreen.getInstance
        // below sees the running game.
        Headless.main(new String[] {"--classpath", device, "--device", "racing/device.xml",
                "--rms", "file", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "game.MonkeyApp"});
        game = GameScreen.getInstance();
        graphics = Image.createImage(game.getWidth(), game.getHeight()).getGraphics();
        // hidden holds the game's own ticker, so only step advances the game.
        game.hidden = true;
        // This gives the MIDlet thread time to run startApp before the test touches the game.
        Thread.sleep(50);
        waitLoaded();
    }

    /** One frame of the given length in ms. */
    public void step(int ms) {
        game.tick(ms);
        game.paint(graphics);
    }

    public void steps(int count, int ms) {
        for (int i = 0; i < count; i++) step(ms);
    }

    public void press(int keyCode) {
        game.keyPressed(keyCode);
        // A step after both the press and the release lets the game see each one, and every press
        // costs 100 ms of game time.
        step(50);
        game.keyReleased(keyCode);
        step(50);
    }

    public void press(int... keyCodes) {
        for (int k : keyCodes) press(k);
    }

    /** Waits until the current screen's setup has run, stepping the clock meanwhile. */
    public void waitLoaded() throws Exception {
        // Setup runs on its own thread, so the wait is up to 4 s of real time and not of steps.
        for (int i = 0; i < 400 && (screen() == null || !screen().running); i++) {
            Thread.sleep(10);
        }
        if (screen() == null || !screen().running) throw new AssertionError("screen did not load");
    }

    /** Steps until the menu (or race) has loaded its images. */
    public void waitReady() throws Exception {
        waitLoaded();
        // This allows up to 2000 * 70 ms = 140 s of game time.
        for (int i = 0; i < 2000 && screen().frameCount < 100; i++) step(70);
    }

    /** Waits until the MIDlet has been destroyed and has had the time to save. */
    public void waitDestroyed() throws Exception {
        for (int i = 0; i < 100 && !(Boolean) get(MonkeyApp.instance, "destroyed"); i++) Thread.sleep(20);
        if (!(Boolean) get(MonkeyApp.instance, "destroyed")) throw new AssertionError("not destroyed");
        // The flag is set before the save ends, so the wait gives the save time to finish.
        Thread.sleep(1500);
    }

    public GameLoop screen() {
        return (GameLoop) get(game, "screen");
    }

    public MainMenuScreen menu() {
        return (MainMenuScreen) screen();
    }

    public RaceCanvas race() {
        return (RaceCanvas) screen();
    }

    /** The menu's state (MainMenuScreen.currentState). */
    public int menuState() {
        return ((Number) get(menu(), "currentState")).intValue();
    }

    /** Steps until the menu shows the state, at most timeoutMs of game time. */
    public void untilMenuState(int state, int timeoutMs) throws Exception {
        waitReady();
        // t counts game time in 100-ms steps.
        for (int t = 0; t < timeoutMs && menuState() != state; t += 100) step(100);
        if (menuState() != state) throw new AssertionError("menu state " + menuState() + ", expected " + state);
    }

    /** The race's state (RaceCanvas.screenState). */
    public int raceState() {
        return ((Number) get(race(), "screenState")).intValue();
    }

    /** Steps until the race shows the state, at most timeoutMs of game time. */
    public void untilRaceState(int state, int timeoutMs) throws Exception {
        waitReady();
        for (int t = 0; t < timeoutMs && raceState() != state; t += 100) step(100);
        if (raceState() != state) throw new AssertionError("race state " + raceState() + ", expected " + state);
    }

    /** From the menu's state 32 (a race chosen): waits for the race to load and passes its intro and help. */
    public void enterRace() throws Exception {
        for (int i = 0; i < 50 && !(screen() instanceof RaceCanvas); i++) step(100);
        untilRaceState(7, 1000);
        press(FIRE);
        // State 8, the help, does not always appear. State 0 is the race running.
        if (raceState() == 8) press(FIRE);
        if (raceState() != 0) throw new AssertionError("race state " + raceState());
    }

    /** Steps the race until the menu opens after it, steering along the racing line (the middle of the
     *  road on straights, the fast side in curves, around slower cars) and firing the nitro on
     *  straights when it is full. */
    public void finishRace() throws Exception {
        int held = 0;
        // This runs at most 600000 ms, ten minutes of game time.
        for (int t = 0; t < 600000 && screen() instanceof RaceCanvas; t += 100) {
            ChargeGauge player = (ChargeGauge) get(screen(), "player");
            int curve = ((int[]) get(screen(), "segmentCurves"))[player.segment];
            // 45875 is 0.7 of the way to the edge, on the side of the curve's sign.
            int target = curve > 0 ? 45875 : curve < 0 ? -45875 : 0;
            for (ChargeGauge car : (ChargeGauge[]) get(screen(), "rivals")) {
                // a slower car just ahead is passed on its other side
                int gap = car.distance - player.distance;
                // The car is only passed when it is less than 40 units ahead and within 0.4
                // (26214) of the line. The new target is 0.5 to its other side, kept within ±0.75.
                if (gap > 0 && gap < 40 << 16 && car.charge < player.charge && Math.abs(car.lateral - target) < 26214)
                    target = Math.max(-49152, Math.min(49152, car.lateral > target ? car.lateral - 32768 : car.lateral + 32768));
            }
            int error = player.lateral - target;
            // There is a dead band of ±0.15 (9830), and a car too far to the positive side steers
            // LEFT.
            int want = error > 9830 ? LEFT : error < -9830 ? RIGHT : 0;
            // Keys stay held, so only a change of direction is sent.
            if (want != held) {
                if (held != 0) game.keyReleased(held);
                if (want != 0) game.keyPressed(want);
                held = want;
            }
            // 100 << 16 is a full tank.
            if (curve == 0 && ((Number) get(screen(), "nitroFuel")).intValue() == 100 << 16) {
                game.keyPressed(UP);
                step(50);
                game.keyReleased(UP);
            }
            step(100);
        }
        // The key is released so the screen after the race sees no held key.
        if (held != 0) game.keyReleased(held);
        waitLoaded();
    }

    /** Starts the game anew and brings it to the main menu: language, sound question, logo, title. */
    public static Phone atMainMenu(String... jadLines) throws Exception {
        wipe();
        Phone phone = new Phone(jadLines);
        phone.waitReady();
        // State 0 is the language question, and FIRE picks the first language.
        if (phone.menuState() == 0) phone.press(FIRE);
        phone.untilMenuState(1, 2000);
        phone.press(SOFT_RIGHT);
        phone.untilMenuState(4, 20000);
        return phone;
    }

    /** The rows that the last wrapString left in GameScreen.lineBuffer, each up to its end mark. */
    public byte[][] lines() {
        byte[][] buffer = (byte[][]) get(game, "lineBuffer");
        byte[][] lines = new byte[game.lineCount][];
        for (int i = 0; i < lines.length; i++) {
            int n = 0;
            while (buffer[i][n] >= 0) n++;
            lines[i] = java.util.Arrays.copyOf(buffer[i], n);
        }
        return lines;
    }

    public static Object get(Object target, String name) {
        try {
            Field f = field(target.getClass(), name);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        // The search walks up the superclasses, so fields declared in a parent class such as
        // GameLoop are found too.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
