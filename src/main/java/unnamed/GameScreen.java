/*
 * Runs the game's single canvas, which loads all data, drives each frame, reads keys, keeps
 * progress and the save, and routes sound requests. initialize creates the one instance, and
 * startNewGame must then run before any frame so that resources, text, renderer and board exist;
 * startTimer schedules a task every 50 ms. Each tick and each paint go to the active race, else to
 * the extras grid, else to the board, in that priority. Progress lives in static fields shared by
 * all callers: location thresholds gate the map, medals per step rank the cars, and one record in
 * the record store holds it all. Sound is only requested through CacheWorker, gated by the sound
 * and music flags.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.rms.RecordStore;

import com.ea.nfs10.MonkeyApp;

/**
 * The game's canvas: frame loop, keys, data, progress and save, sound requests and the switch between the board
 * and a race.
 */
public final class GameScreen extends Canvas {
    /**
     * Key bits that keyBit maps device codes to; they are ORed together in keys[0] and keys[1], so
     * any mask of them can be tested at once.
     */
    public static final int KEY_UP = 0x4;
    public static final int KEY_LEFT = 0x8;
    public static final int KEY_FIRE = 0x10;
    public static final int KEY_RIGHT = 0x20;
    public static final int KEY_DOWN = 0x100;
    public static final int KEY_NUM4 = 0x800;
    public static final int KEY_NUM5 = 0x1000;
    public static final int KEY_NUM2 = 0x2000;
    public static final int KEY_NUM8 = 0x4000;
    public static final int KEY_NUM6 = 0x8000;
    public static final int KEY_SOFT_LEFT = 0x10000;
    public static final int KEY_SOFT_RIGHT = 0x20000;
    public static final int KEY_NUM0 = 0x40000;
    public static final int KEY_STAR = 0x80000;
    public static final int KEY_POUND = 0x100000;

    /**
     * Record store name; the save is always one record, and write and load both use record id 1.
     */
    private static final String SAVE_NAME = "nfs10";
    /**
     * Number of units, returned by getTrackCount and matching the seven entries of party and
     * getUnitList.
     */
    private static final int UNIT_COUNT = 7;
    /**
     * Eight locations with two steps each (getStepCount returns 2 and locations clamp to 7) give
     * 16 steps, one rank per step.
     */
    private static final int STEP_COUNT = 16;

    /**
     * Set by initialize; getInstance returns null until then.
     */
    private static GameScreen instance;
    /**
     * paint clears this in a finally block, so it drops back to false even when a painter throws.
     */
    private static boolean ticking;
    private static final Random random = new Random();

    /** Image assets preloaded by the loading screens: (resource id, flags) pairs; flag 2 = 2-D frame image. */
    public static long[] assets = {23, 2, 24, 2, 25, 2, 26, 2, 27, 2};

    /** The player profile exists once progress was saved. */
    public static boolean registered;
    /**
     * Scroll offset of the on-screen text list, kept within 0..getListSize()-1 by scrollList.
     */
    public static int listPosition;

    private static boolean soundOn;
    private static boolean musicOn = true;
    /**
     * Progress points, capped at 100 by addReward, so the value always fits the single byte it is
     * saved in.
     */
    private static int bonus;
    /**
     * Next location whose route the map has not played yet; takeRoute offers it and clearRoute
     * moves it past the shown one.
     */
    private static int revealed = 1;
    private static boolean rewardClaimed;
    private static byte leader;
    /**
     * One flag per location, set by finishRace even after a lost race; hasPendingScript reads it
     * for the current location.
     */
    private static boolean[] visited = new boolean[8];
    /**
     * Medal per step: 0 none, 1 gold, 2 silver, 3 bronze, so a lower non-zero number is better.
     */
    private static byte[] ranks = new byte[STEP_COUNT];

    private final MonkeyApp app;
    /**
     * keys[0] holds keys pressed since the last tick and is consumed by tick; keys[1] holds keys
     * still held down.
     */
    public final int[] keys = new int[2];
    public boolean landscape;
    public boolean started;
    public int viewMode;
    public byte lastIndex;
    public int scanIndex;
    /**
     * Number of (id, flags) pairs in assets, five with the table as shown.
     */
    public int trackCount = assets.length >> 1;

    private boolean running;
    private boolean paused;
    private boolean loaded;
    private boolean exitConfirmed;
    private boolean menuShown;
    /**
     * Sequence the board returns to after a level, 19 until setReturnSequence changes it.
     */
    private int startSequence = 19;
    private Timer timer;
    private ResourceCache resources;
    private AnimationData sequenceBank;
    private TextLayer textLayer;
    private Renderer renderer;
    private BoardScene board;
    private CharacterRig race;
    private GridView extras;
    private byte location;
    /**
     * Step chosen in the level picker, or -1 when the location was picked on the map;
     * enterLocation falls back to a default step on -1.
     */
    private int pickedStep = -1;
    private int[] route;
    private int currentLevel;
    private byte unit;
    private byte[] party = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Up to eight floating texts, each [text, x, y, style, centred, time left]; an empty slot is
     * null.
     */
    private final int[][] floating = new int[8][];

    private GameScreen(MonkeyApp app) {
        this.app = app;
    }

    /**
     * Must run before getInstance is used; it also hands the midlet to AppContext.
     */
    public static void initialize(MonkeyApp app) {
        instance = new GameScreen(app);
        AppContext.midlet = app;
    }

    public static GameScreen getInstance() {
        return instance;
    }

    public final MonkeyApp getApp() {
        return this.app;
    }

    /** Loads the data, builds the board and enters the first sequence. */
    public final void startNewGame() {
        // The cache comes first because every later loader reads from it; resources 7, 4, 6 and 5
        // feed the script, text layer, renderer and animation player in that order.
        this.resources = new ResourceCache();
        this.sequenceBank = new AnimationData();
        this.sequenceBank.load(this.resources);
        FrameRenderer.loadPalette(this.resources);
        FrameRenderer.loadPartTable(this.resources);
        FrameRenderer.loadFrames(this.resources);
        ScriptInterpreter.load(new DataInputStream(this.resources.openResource(7)));
        this.textLayer = new TextLayer(this.resources.openResource(4));
        this.renderer = new Renderer(this.resources.openResource(6));
        AnimationPlayer player = new AnimationPlayer(new DataInputStream(this.resources.openResource(5)), this.textLayer, this.resources, this.renderer);
        this.board = new BoardScene(this, this.textLayer, this.renderer, player);
        // attach needs the finished board, so it runs only after the board was built from the same
        // renderer, player and text layer.
        this.renderer.attach(this.board, player, this.textLayer);
        CacheWorker.getInstance().setLoader(this.resources);
        // load must run before setEnabled, because soundOn only takes its saved value here.
        load();
        CacheWorker.getInstance().setEnabled(soundOn);
        // running is set before the first sequence is entered, so isReady reports true once the
        // board has something to show.
        this.running = true;
        this.renderer.setSequence(this.renderer.getFirst());
    }

    public final void startTimer() {
        this.timer = new Timer();
        // No initial delay and a fixed 50 ms period; shutdown cancels this timer.
        this.timer.schedule(new FrameTimerTask(this), 0L, 50L);
    }

    /** Advances the current screen by dt milliseconds. */
    public final void tick(int dt) {
        // Only the bits present now are cleared at the end, so a key that keyPressed adds while
        // this tick runs survives into the next tick.
        int pressed = this.keys[0];
        // Same priority as paint: a race owns the frame, then the extras grid, then the board.
        if(this.race != null) {
            this.race.update(dt);
        } else if(this.extras != null) {
            // Fire, 5 or either soft key closes the extras and returns to sequence 7 when a
            // profile exists, or to 9 without one.
            if((this.keys[0] & (KEY_FIRE | KEY_NUM5 | KEY_SOFT_LEFT | KEY_SOFT_RIGHT)) != 0) {
                this.extras = null;
                this.renderer.setSequence(hasSave() ? 7 : 9);
            }
        } else {
            this.board.handleInput(0, this.keys);
            this.board.update(dt);
        }
        // Each text's time counts down by dt and the slot frees at zero; at 50 ms per tick the
        // default 2000 ms lasts 40 ticks.
        for(int i = 0; i < this.floating.length; ++i) {
            if(this.floating[i] != null && (this.floating[i][5] -= dt) <= 0) {
                this.floating[i] = null;
            }
        }
        this.keys[0] &= ~pressed;
    }

    protected final void paint(Graphics g) {
        try {
            // Before startNewGame no board exists and nothing is drawn.
            if(this.race != null) {
                this.race.paint(g);
            } else if(this.extras != null) {
                this.extras.render(g);
            } else if(this.board != null) {
                this.board.paint(g);
            }
        } finally {
            ticking = false;
        }
    }

    /**
     * A press marks the key both as newly pressed and as held.
     */
    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        this.keys[0] |= bit;
        this.keys[1] |= bit;
    }

    /**
     * Only the held bit clears; the pressed bit stays until the next tick consumes it, so a quick
     * tap between ticks is still seen.
     */
    protected final void keyReleased(int keyCode) {
        this.keys[1] &= ~keyBit(keyCode);
    }

    private static int keyBit(int keyCode) {
        // Negative codes are mapped directly to the arrow, fire and soft-key bits, and digits,
        // star and pound use the Canvas constants; any other code gives 0 and so changes no bit.
        switch (keyCode) {
            case -1: return KEY_UP;
            case -2: return KEY_DOWN;
            case -3: return KEY_LEFT;
            case -4: return KEY_RIGHT;
            case -5: return KEY_FIRE;
            case -6: return KEY_SOFT_LEFT;
            case -7: return KEY_SOFT_RIGHT;
            case Canvas.KEY_NUM2: return KEY_NUM2;
            case Canvas.KEY_NUM4: return KEY_NUM4;
            case Canvas.KEY_NUM5: return KEY_NUM5;
            case Canvas.KEY_NUM6: return KEY_NUM6;
            case Canvas.KEY_NUM8: return KEY_NUM8;
            case Canvas.KEY_NUM0: return KEY_NUM0;
            case Canvas.KEY_STAR: return KEY_STAR;
            case Canvas.KEY_POUND: return KEY_POUND;
            default: return 0;
        }
    }

    public final boolean isReady() {
        return this.running;
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public final boolean isSuspended() {
        return this.paused;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final void pauseGame() {
        // The board may not exist yet, so audio pauses only when it does.
        this.paused = true;
        if(this.board != null) {
            this.board.pauseAudio();
        }
    }

    public final void resumeGame() {
        this.paused = false;
        // Board audio resumes only when no race is running.
        if(this.race == null) {
            this.board.resumeAudio();
        }
    }

    public final void shutdown() {
        this.running = false;
        // timer stays null when startTimer was never called.
        if(this.timer != null) {
            this.timer.cancel();
        }
        stopMusic();
    }

    public final void quit() {
        this.board.unload();
    }

    public static boolean isUpdating() {
        return ticking;
    }

    public static void setTicking(boolean value) {
        ticking = value;
    }

    public static void yieldFrame() {
        Thread.yield();
    }

    public static void waitFor(long ms, int nanos) {
        try {
            // An interruption just ends the wait early.
            Thread.sleep(ms, nanos);
        } catch (InterruptedException e) {
        }
    }

    public static void fillShorts(short[] array, int value) {
        for(int i = 0; i < array.length; ++i) {
            array[i] = (short) value;
        }
    }

    public static void fillBytes(byte[] array, byte value) {
        for(int i = 0; i < array.length; ++i) {
            array[i] = value;
        }
    }

    public static int indexOfShort(int value, short[] array) {
        return indexOfShortFrom(value, array, 0);
    }

    public static int indexOfShortFrom(int value, short[] array, int from) {
        // A negative start counts as 0; the result is the first match at or after it, or -1.
        for(int i = Math.max(from, 0); i < array.length; ++i) {
            if(array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfByte(int value, byte[] array) {
        return indexOfByteFrom(value, array, 0);
    }

    public static int indexOfByteFrom(int value, byte[] array, int from) {
        for(int i = Math.max(from, 0); i < array.length; ++i) {
            if(array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public final ResourceCache getResources() {
        return this.resources;
    }

    /** Cache group of a resource: models in group 1, images in group 2. */
    public final int getResourceFlags(int key) {
        // Keys 2, 3 and 70 upward except 73 and 74 go to group 1, all others to group 2; for
        // example 80 gives 1, while 73 and 10 give 2.
        return key == 2 || key == 3 || key >= 70 && key != 73 && key != 74 ? 1 : 2;
    }

    public final int getScreenWidth() {
        return getWidth();
    }

    public final int getScreenHeight() {
        return getHeight();
    }

    public final TextLayer getTextLayer() {
        return this.textLayer;
    }

    public final Renderer getRenderer() {
        return this.renderer;
    }

    public final BoardScene getBoard() {
        return this.board;
    }

    public final CharacterRig getRace() {
        return this.race;
    }

    public final AnimationData getSequenceBank() {
        return this.sequenceBank;
    }

    public final int random(int lo, int hi) {
        // The unsigned shift keeps the value non-negative before the modulo, so the range is
        // inclusive at both ends: random(0, 99) gives 0..99.
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    public final int randomPercent() {
        return random(0, 99);
    }

    // ---- front end ----

    public final TextBuffer getTitle(int seq) {
        return this.textLayer.getText(this.renderer.getTitleId(seq));
    }

    public final TextBuffer getDefaultText(int id, TextBuffer buffer) {
        return buffer.append(this.textLayer.getText(id));
    }

    /** Entering the loading screen of the start: the board loads for the front end. */
    public final void showScreen(int seq) {
        this.menuShown = false;
    }

    /** Entering the loading screen that returns from a level: after loading, the board goes to the start sequence. */
    public final void openMenu() {
        this.menuShown = true;
    }

    public final boolean isMenuShown() {
        return this.menuShown;
    }

    public final int getStartSequence() {
        return this.startSequence;
    }

    /** After a level the board returns here; the map is entered through 21, which first shows new routes. */
    public final void setReturnSequence(int seq) {
        // Sequence 25 is replaced by 21, so a level ending at 25 comes back through 21 and its new
        // routes.
        this.startSequence = seq == 25 ? 21 : seq;
    }

    /** 2 until the splash that ends the start was shown: the board then starts at the start sequence. */
    public final int getDifficulty() {
        return this.loaded ? 0 : 2;
    }

    public final void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public final void setExitConfirmed(boolean confirmed) {
        this.exitConfirmed = confirmed;
    }

    /** A new game without a profile starts from empty progress. */
    public final void setRestartPending(boolean pending) {
        if(pending) {
            resetProgress();
        }
    }

    /** The interactive layout children are hidden while a transition runs. */
    public static boolean isItemSelected() {
        // Reads the renderer through the singleton, so startNewGame must have run.
        return instance.renderer.isBusy();
    }

    public final void resetKeyState() {
        this.keys[0] = 0;
    }

    public final void clearKeyFlags(int mask) {
        this.keys[1] &= ~mask;
    }

    public final void resetStatics() {
        listPosition = 0;
    }

    public final void scrollList(int delta) {
        // Clamps into 0..size-1; with 5 lines and position 4, +1 stays 4, and with no lines the
        // lower bound 0 wins over -1.
        listPosition = Math.max(0, Math.min(getListSize() - 1, listPosition + delta));
    }

    /** Lines of the text list on screen. */
    public final int getListSize() {
        return BaseScreen.getScratch()[0];
    }

    public static String formatNumber(int value) {
        return String.valueOf(value);
    }

    public static void openExtras() {
        GameScreen screen = instance;
        // While extras is set, tick and paint route to this grid instead of the board.
        screen.extras = new GridView(screen.getScreenWidth(), screen.getScreenHeight());
        screen.extras.setTitle(screen.textLayer.getText(159).toString());
    }

    public final void startGroup(int group) {
        this.resources.setLimit(group, -1);
    }

    public final int getTrackCount() {
        return UNIT_COUNT;
    }

    /** Floating texts of the scripts: [text, x, y, style, centred, time left]. */
    public final void spawnText(int textId, int x, int y, int style, int unused, int time, boolean odd) {
        // The given time is ignored; these texts always last 2000 ms.
        addFloating(textId, x, y, style, false, 2000);
    }

    public final void spawnTimed(int textId, int x, int y, int style, int unused, int time, boolean odd) {
        addFloating(textId, x, y, style, false, time);
    }

    public final void spawnCentered(int textId, int x, int y, int style, int unused, int time, boolean odd) {
        // The x given is ignored when drawn, since centred texts use half the screen width.
        addFloating(textId, x, y, style, true, 2000);
    }

    private void addFloating(int textId, int x, int y, int style, boolean centred, int time) {
        // Takes the first free slot; with all eight in use the new text is dropped.
        for(int i = 0; i < this.floating.length; ++i) {
            if(this.floating[i] == null) {
                this.floating[i] = new int[]{textId, x, y, style, centred ? 1 : 0, time};
                return;
            }
        }
    }

    public final void paintOverlay(Graphics g) {
        this.textLayer.setGraphics(g);
        for(int i = 0; i < this.floating.length; ++i) {
            int[] f = this.floating[i];
            if(f != null) {
                // Anchors 17 (HCENTER | TOP) and 20 (LEFT | TOP) match the centred flag: centred
                // texts sit at mid-screen, others at their own x.
                this.textLayer.drawText(f[0], f[3], f[4] == 1 ? getScreenWidth() >> 1 : f[1], f[2], f[4] == 1 ? 17 : 20);
            }
        }
    }

    /** Board HUD: progress points. */
    public final void paintHud(Graphics g) {
        g.setColor(0xffffff);
        // Anchor 24 is RIGHT | TOP, so the text ends 4 pixels from the right edge.
        g.drawString(bonus + "/100", getScreenWidth() - 4, 4, 24);
    }

    public final void drawBar(Graphics g, int x, int y, int value, int max, int segments, boolean vertical) {
        // Lit segments are value * segments / max rounded down; value 7 of max 10 over 5 segments
        // lights 3. Each segment is 7 pixels wide every 9 pixels, and vertical is not used.
        int filled = max > 0 ? value * segments / max : 0;
        for(int i = 0; i < segments; ++i) {
            g.setColor(i < filled ? 0xffc800 : 0x505050);
            g.fillRect(x + i * 9, y, 7, 5);
        }
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    // ---- map, locations and progress ----

    public final int getLocationX(int i) {
        // MapData.locations holds triples (x, y, required points); indices above 7 read location
        // 7.
        return MapData.locations[Math.min(i, 7) * 3];
    }

    public final int getLocationY(int i) {
        return MapData.locations[Math.min(i, 7) * 3 + 1];
    }

    /** Bend points of the path from location i to i + 1, at a third and two thirds of the way. */
    public final int getPathX1(int i) {
        // The path bends at (x0 + (x1 - x0) / 3, y0) and (x1, y0 + (y1 - y0) * 2 / 3); from (10,
        // 20) to (40, 50) that is (20, 20) and (40, 40).
        return getLocationX(i) + (getLocationX(i + 1) - getLocationX(i)) / 3;
    }

    public final int getPathY1(int i) {
        return getLocationY(i);
    }

    public final int getPathX2(int i) {
        return getLocationX(i + 1);
    }

    public final int getPathY2(int i) {
        return getLocationY(i) + (getLocationY(i + 1) - getLocationY(i)) * 2 / 3;
    }

    public final byte getCurrentLocation() {
        return this.location;
    }

    public final byte getSelectedLocation() {
        return this.location;
    }

    /** Location i is unlocked: the progress reached its threshold. */
    public final boolean isUnlocked(int i) {
        // Locations above 7 use location 7's threshold, through getRequiredBonus.
        return bonus >= getRequiredBonus(i);
    }

    public final int resolveLocation(int index) {
        return Math.min(index, 7);
    }

    /** Mode 3 selects a location from the map; mode 2 picks a step from the level picker. */
    public final void setLocation(int mode, int value) {
        // Two steps per location, so a picked step maps to its location by halving: step 5 is
        // location 2. Any other mode clears the picked step and sets viewMode to 3.
        if(mode == 2) {
            this.pickedStep = value;
            this.location = (byte) (value >> 1);
        } else {
            this.pickedStep = -1;
            this.location = (byte) value;
            this.viewMode = 3;
        }
    }

    public final int neighbourUp(int loc) {
        return neighbour(loc, 0, -1);
    }

    public final int neighbourDown(int loc) {
        return neighbour(loc, 0, 1);
    }

    public final int neighbourLeft(int loc) {
        return neighbour(loc, -1, 0);
    }

    public final int neighbourRight(int loc) {
        return neighbour(loc, 1, 0);
    }

    /** The nearest unlocked location in direction (dx, dy), or loc itself. */
    private int neighbour(int loc, int dx, int dy) {
        // along is the offset projected on the direction and the abs term is the sideways offset,
        // so only unlocked locations within 45 degrees of the direction count. Moving right from
        // (0, 0), a location at (10, 4) qualifies but (10, 12) does not; the nearest by squared
        // distance wins, and loc itself is returned when none qualifies.
        int best = loc;
        int bestDistance = Integer.MAX_VALUE;
        for(int i = 0; i < 8; ++i) {
            int x = getLocationX(i) - getLocationX(loc);
            int y = getLocationY(i) - getLocationY(loc);
            int along = x * dx + y * dy;
            if(i != loc && isUnlocked(i) && along > 0 && along >= Math.abs(x * dy + y * dx)) {
                int distance = x * x + y * y;
                if(distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
        }
        return best;
    }

    public final int previousLocation(int loc) {
        return Math.max(loc - 1, 0);
    }

    public final int nextLocation(int loc) {
        // Moves forward only when the next location is unlocked, and never past 7.
        return isUnlocked(loc + 1) ? Math.min(loc + 1, 7) : loc;
    }

    public final int firstLocation(int loc) {
        return 0;
    }

    public final int lastLocation(int loc) {
        int last = 0;
        // Stops at the first locked location, even when a later one meets its threshold.
        while(last < 7 && isUnlocked(last + 1)) {
            ++last;
        }
        return last;
    }

    public final boolean isVisited(int loc) {
        return visited[loc];
    }

    /** The current location's first-visit script has not run yet. */
    public final boolean hasPendingScript() {
        return !visited[this.location];
    }

    public final int getNameIndex(int loc) {
        return loc;
    }

    public static int getNameId(int index) {
        return 160 + index;
    }

    public static int getDescriptionId(int loc) {
        return 170 + loc;
    }

    public final int getStepCount(int loc) {
        return 2;
    }

    /**
     * Step ids are loc * 2 + i, so location 3 owns steps 6 and 7.
     */
    public final int getStepId(int loc, int i) {
        return (loc << 1) + i;
    }

    public static int getStepEffect(int step) {
        return 60;
    }

    public final int getFirstStep(int loc) {
        return loc << 1;
    }

    /** Frame of the step marker in sequences 41/42. */
    public final int getFrame(int step) {
        // Only the low three bits pick the marker frame: step 9 shows frame 1.
        return step & 7;
    }

    /** Medal of a step: 0 none, 1 gold, 2 silver, 3 bronze. */
    public static int getRank(int step) {
        // Out-of-range steps, including -1, read as no medal.
        return step >= 0 && step < STEP_COUNT ? ranks[step] : 0;
    }

    /** Medal points of a location: 3 for gold, 2 for silver, 1 for bronze. */
    public final int getStepsDone(int loc) {
        // A gold and a silver give 3 + 2 = 5; two golds give the maximum of 6.
        int points = 0;
        for(int i = 0; i < getStepCount(loc); ++i) {
            int rank = getRank(getStepId(loc, i));
            points += rank > 0 ? 4 - rank : 0;
        }
        return points;
    }

    /** The next unlocked location the map has not shown yet: the map plays the route to it. */
    public final int[] takeRoute() {
        // Also points the board's target at that location; when nothing new is unlocked the
        // earlier route is returned unchanged, which is null once clearRoute has run.
        if(revealed < 8 && isUnlocked(revealed)) {
            BoardScene.targetIndex = revealed;
            this.route = new int[]{revealed};
        }
        return this.route;
    }

    /** The route taken counts as shown. */
    public final void clearRoute() {
        if(this.route != null) {
            // Marks everything up to the route's location as shown, so the next takeRoute looks
            // one further.
            revealed = this.route[0] + 1;
            this.route = null;
        }
    }

    public final int getBonusCount() {
        return bonus;
    }

    public static int getRequiredBonus(int loc) {
        return MapData.locations[Math.min(loc, 7) * 3 + 2];
    }

    public final void addReward(int amount, int kind) {
        // kind does not matter; points are capped at 100, so 95 + 10 gives 100.
        bonus = Math.min(100, bonus + amount);
    }

    public final void claimReward() {
        rewardClaimed = true;
    }

    /** The final reward was claimed. */
    public final boolean isSoundOn() {
        return rewardClaimed;
    }

    /** Medals won. */
    public static int getCollected() {
        int count = 0;
        for(int i = 0; i < STEP_COUNT; ++i) {
            count += ranks[i] > 0 ? 1 : 0;
        }
        return count;
    }

    public final int getTotal() {
        return STEP_COUNT;
    }

    /** The final location's race was won. */
    public static boolean hasCompleted() {
        // Step 15 is the second step of location 7, the last step.
        return ranks[STEP_COUNT - 1] > 0;
    }

    /** 2 = the location is raced with the default unit, without the party scene. */
    public final int getBattleType() {
        // Indexed by the current location.
        return MapData.battleTypes[this.location];
    }

    /** Level picker: group g is location g, its options are its steps. */
    public final int getOption(int group, int index) {
        return getStepId(group, index);
    }

    public final int getOptionCount(int group) {
        return getStepCount(group);
    }

    public final int getOptionType(int step) {
        return MapData.levelKinds[step];
    }

    public static int getOptionTextId(int type) {
        return 250 + type;
    }

    public final boolean hasSave() {
        return registered;
    }

    public final void save() {
        registered = true;
        write();
    }

    /** Writes the profile flag, settings and progress to the record store. */
    private void write() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order here must match load exactly, since the record has no tags; bonus,
            // revealed, leader, unit and location are written as single bytes.
            out.writeBoolean(registered);
            out.writeBoolean(soundOn);
            out.writeBoolean(musicOn);
            out.writeByte(bonus);
            out.writeByte(revealed);
            out.writeBoolean(rewardClaimed);
            out.writeByte(leader);
            out.writeByte(this.unit);
            out.writeByte(this.location);
            for(int i = 0; i < visited.length; ++i) {
                out.writeBoolean(visited[i]);
            }
            out.write(ranks);
            byte[] data = bytes.toByteArray();
            // true creates the store when absent; the first save adds the record, later saves
            // overwrite record 1.
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // On any failure the save is only logged.
            AppContext.log("save: " + e);
        }
    }

    /** Reads the save; without one the profile, settings and progress start empty. */
    private void load() {
        // Defaults are set first, so with no record, or when the store cannot be opened, they
        // stand; a read that fails partway keeps the fields read before it.
        registered = false;
        soundOn = false;
        musicOn = true;
        leader = 0;
        this.unit = 0;
        resetProgress();
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
            if(store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                registered = in.readBoolean();
                soundOn = in.readBoolean();
                musicOn = in.readBoolean();
                bonus = in.readByte();
                revealed = in.readByte();
                rewardClaimed = in.readBoolean();
                leader = in.readByte();
                this.unit = in.readByte();
                this.location = in.readByte();
                for(int i = 0; i < visited.length; ++i) {
                    visited[i] = in.readBoolean();
                }
                in.readFully(ranks);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            AppContext.log("load: " + e);
        }
    }

    /** Empties the progress; settings and units stay. */
    public final void resetProgress() {
        // Only progress is reset: the profile flag, sound and music flags, leader and unit keep
        // their values.
        bonus = 0;
        revealed = 1;
        rewardClaimed = false;
        this.location = 0;
        for(int i = 0; i < visited.length; ++i) {
            visited[i] = false;
        }
        fillBytes(ranks, (byte) 0);
    }

    // ---- races ----

    /** Races the picked step, or the first step of the location without a gold medal. */
    public final void enterLocation(int loc) {
        // Without a picked step the location's first step is raced, or its second once the first
        // holds gold; at location 2 with gold on step 4, step 5 is raced.
        int step = this.pickedStep;
        if(step < 0) {
            step = getStepId(this.location, getRank(getStepId(this.location, 0)) == 1 ? 1 : 0);
        }
        this.currentLevel = step;
        stopMusic();
        // Both key sets are cleared so keys pressed on the board do not act in the race.
        this.keys[0] = this.keys[1] = 0;
        this.race = new CharacterRig(this, step, this.unit);
    }

    public final int getCurrentLevel() {
        return this.currentLevel;
    }

    public final byte getUnit() {
        return this.unit;
    }

    /** Stores a race's result (rank 1-3 = medal, 0 = lost) and returns to the board at the return sequence. */
    public final void finishRace(int rank, int points) {
        int step = this.currentLevel;
        // Only a better medal replaces the stored one: bronze 3 is replaced by silver 2, but a
        // later bronze leaves silver, and a loss (0) changes nothing.
        if(rank > 0 && (ranks[step] == 0 || rank < ranks[step])) {
            ranks[step] = (byte) rank;
        }
        visited[this.location] = true;
        addReward(points, 0);
        // save sets the profile flag, so finishing any race creates the profile.
        save();
        this.race = null;
        this.keys[0] = this.keys[1] = 0;
        this.renderer.setSequence(6);
    }

    public final int getAggression() {
        // Rises 3072 per step from 16384 and is capped at 65536; step 4 gives 28672.
        return Math.min(65536, 16384 + this.currentLevel * 3072);
    }

    public final int getCatchUp() {
        return 5 + this.currentLevel;
    }

    public final boolean isHardMode() {
        // Steps 12 and above, that is locations 6 and 7.
        return this.currentLevel >= 12;
    }

    public final int getStageVariant() {
        return this.currentLevel & 1;
    }

    public final int getPlayerHealth() {
        // Defense 3 gives 80 + 30 = 110.
        return 80 + getDefense(this.unit) * 10;
    }

    public final int getPlayerModel() {
        return this.unit;
    }

    /** Footprint of a model along the road, in track units: cars 0..9, props and pickups above. */
    public final int getModelLength(int model) {
        return model <= 9 ? 29491 : 16384;
    }

    public final int getModelWidth(int model) {
        return model <= 9 ? 13107 : 16384;
    }

    public static int toKmh(int speed) {
        return FixedMath.mul(speed, 24 << 16) >> 16;
    }

    // ---- units ----

    public final byte[] getUnitList() {
        // A new array on each call, so callers may change it freely.
        return new byte[]{0, 1, 2, 3, 4, 5, 6};
    }

    public final byte[] getParty() {
        return this.party;
    }

    public final void setParty(byte[] party) {
        this.party = party;
    }

    /** The unit raced next; none chosen yet means the leader. */
    public final void setUnit(byte unit) {
        // A negative unit means none was chosen and the leader is raced.
        this.unit = unit < 0 ? leader : unit;
    }

    public static byte getDefaultUnit() {
        return leader;
    }

    public static void setLeader(byte unit) {
        leader = unit;
    }

    public final int getUnitNameId(int unit) {
        return 200 + unit;
    }

    public final int getSpriteId(int unit) {
        return 16 + unit;
    }

    /** Mesh keys: bank in the high byte, root in the low byte. */
    public final int getBodyMeshKey(int unit) {
        // Body mesh keys are the unit itself, second meshes add 0x100, and only unit 0 has an
        // optional part at 0x200; -1 means none.
        return unit;
    }

    public final int getSecondMeshKey(int unit) {
        return 0x100 | unit;
    }

    public final int getOptionalPartKey(int unit) {
        return unit == 0 ? 0x200 : -1;
    }

    /** Stat 0 is the top speed in km/h (16.16). */
    public final int getStat(int stat, int unit) {
        // The stat argument is not used: speed 3 gives 210 in the integer part.
        return (180 + getSpeed(unit) * 10) << 16;
    }

    /** Cars gain a level for every four medals won, up to 5. */
    public final int getLevel(int unit) {
        // unit is not used; 9 medals give level 3, and 16 give 5.
        return Math.min(5, 1 + getCollected() / 4);
    }

    public final int getLevelValue(int unit, int level) {
        // Level 5 gives 4096 + 2045 = 6141.
        return 4096 + level * 409;
    }

    public final int getAttack(int unit) {
        // MapData.unitStats holds four values per unit: attack, defense, speed, magic.
        return MapData.unitStats[unit * 4];
    }

    public final int getDefense(int unit) {
        return MapData.unitStats[unit * 4 + 1];
    }

    public final int getSpeed(int unit) {
        return MapData.unitStats[unit * 4 + 2];
    }

    public final int getMagic(int unit) {
        return MapData.unitStats[unit * 4 + 3];
    }

    public static int getMaxAttack(int unit) {
        return 5;
    }

    public static int getMaxDefense(int unit) {
        return 5;
    }

    public static int getMaxSpeed(int unit) {
        return 5;
    }

    public static int getMaxMagic(int unit) {
        return 5;
    }

    /**
     * The rig of a unit: [0] root, [1] scaled group, [2] heli body, [3] car body, [4] body mesh, [5] second mesh,
     * [6] optional part, [7]/[12] markers, [8]-[11] wheels, [13]-[15] flames, [19]/[20] brake lights,
     * [29] animation root; [27] is not used.
     */
    public final Node[] buildUnitNodes(int unit, Node bodyMesh, Node secondMesh, Node optionalPart, Node d, Node e, Node f, Node g, Node h,
            Node markerA, Node markerB, Node l, boolean shadow) {
        // The markers are duplicated so one source node can serve many rigs. Slots 4 to 29 get an
        // empty Group when unset, except 6 and 27, which stay null when empty. Each filled slot is
        // detached from any earlier parent before going under the car body, because M3G rejects a
        // child that still has a parent.
        Node[] nodes = new Node[30];
        Group root = new Group();
        Group scaled = new Group();
        Group heli = new Group();
        Group body = new Group();
        root.addChild(scaled);
        scaled.addChild(heli);
        scaled.addChild(body);
        nodes[0] = root;
        nodes[1] = scaled;
        nodes[2] = heli;
        nodes[3] = body;
        nodes[4] = bodyMesh;
        nodes[5] = secondMesh;
        nodes[6] = optionalPart;
        nodes[7] = markerA != null ? (Node) markerA.duplicate() : null;
        nodes[12] = markerB != null ? (Node) markerB.duplicate() : null;
        for(int i = 4; i < 30; ++i) {
            if(nodes[i] == null && i != 6 && i != 27) {
                nodes[i] = new Group();
            }
            if(nodes[i] != null) {
                body.addChild(detachNode(nodes[i]));
            }
        }
        return nodes;
    }

    // ---- M3G helpers (fixed point arguments) ----

    public final Graphics3D getGraphics3D() {
        return Graphics3D.getInstance();
    }

    /** Puts the image on the first texture of every mesh under the node. */
    public static void bindImage(Node node, Image2D image) {
        // Walks groups recursively; only appearance 0 and texture unit 0 of each mesh are touched,
        // reusing an existing texture and creating one only when absent.
        if(node instanceof Group) {
            for(int i = 0; i < ((Group) node).getChildCount(); ++i) {
                bindImage(((Group) node).getChild(i), image);
            }
        } else if(node instanceof Mesh && image != null) {
            Appearance appearance = ((Mesh) node).getAppearance(0);
            if(appearance.getTexture(0) == null) {
                appearance.setTexture(0, new Texture2D(image));
            } else {
                appearance.getTexture(0).setImage(image);
            }
        }
    }

    /** Sets the rendering layer of every mesh under the node. */
    public static void setAppearanceFlags(Node node, int layer) {
        if(node instanceof Group) {
            for(int i = 0; i < ((Group) node).getChildCount(); ++i) {
                setAppearanceFlags(((Group) node).getChild(i), layer);
            }
        } else if(node instanceof Mesh) {
            ((Mesh) node).getAppearance(0).setLayer(layer);
        }
    }

    public static Node detachNode(Node node) {
        // Does nothing for null or an unparented node and returns the node, so the call can be
        // nested in addChild.
        if(node != null && node.getParent() instanceof Group) {
            ((Group) node.getParent()).removeChild(node);
        }
        return node;
    }

    /**
     * Arguments are 16.16 fixed point: 65536 is 1.0.
     */
    public static void translateNode(Node node, int x, int y, int z) {
        ((Transformable) node).setTranslation(x / 65536f, y / 65536f, z / 65536f);
    }

    public static void rotateGroup(Group group, int degrees, int ax, int ay, int az) {
        group.setOrientation(degrees / 65536f, ax / 65536f, ay / 65536f, az / 65536f);
    }

    public static void setPerspective(Camera camera, int fovy, int aspect, int near, int far) {
        camera.setPerspective(fovy / 65536f, aspect / 65536f, near / 65536f, far / 65536f);
    }

    public static void translateTransform(Transform t, int x, int y, int z) {
        t.postTranslate(x / 65536f, y / 65536f, z / 65536f);
    }

    /** Camera placed at the eye, looking at the target. */
    public static void translateTransform(Transform t, int ex, int ey, int ez, int tx, int ty, int tz) {
        // Translates to the eye, yaws so the camera's -z axis faces the target on the ground
        // plane, then pitches about x; a target straight ahead on -z gives yaw 0, and one above
        // the eye gives a positive pitch.
        double dx = (tx - ex) / 65536.0;
        double dy = (ty - ey) / 65536.0;
        double dz = (tz - ez) / 65536.0;
        t.postTranslate(ex / 65536f, ey / 65536f, ez / 65536f);
        t.postRotate((float) Math.toDegrees(Math.atan2(-dx, -dz)), 0, 1, 0);
        t.postRotate((float) Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))), 1, 0, 0);
    }

    public static void rotateTransform(Transform t, int degrees, int ax, int ay, int az) {
        t.postRotate(degrees / 65536f, ax / 65536f, ay / 65536f, az / 65536f);
    }

    /** Wheels [8]-[11] turn about x. */
    public static void spinWheels(int radians, Node[] nodes) {
        // setOrientation replaces the rotation, so the angle passed is absolute, not added to the
        // last frame's.
        for(int i = 8; i <= 11; ++i) {
            ((Transformable) nodes[i]).setOrientation(FixedMath.toDegrees(radians) / 65536f, 1, 0, 0);
        }
    }

    /** The rotor [4] turns about y. */
    public static void spinRotor(int radians, Node[] nodes) {
        ((Transformable) nodes[4]).setOrientation(FixedMath.toDegrees(radians) / 65536f, 0, 1, 0);
    }

    public static void resetFlash(Node[] nodes) {
        ((Transformable) nodes[1]).setScale(1, 1, 1);
    }

    /** Reticle scale, 1310 = full size. */
    public static void setFlashScale(int scale, Node[] nodes) {
        // Scales the scaled group [1]; 1310 gives 1.0 and 655 gives 0.5.
        float s = scale / 1310f;
        ((Transformable) nodes[1]).setScale(s, s, s);
    }

    // ---- sound ----

    public final void playSound(int id) {
        // Effects play once; nothing is requested while sound is off.
        if(soundOn) {
            CacheWorker.getInstance().setLoopCount(1);
            CacheWorker.getInstance().requestSelect(id);
        }
    }

    /** Menu music, looped, while music is on. */
    public final void selectTrack(int track) {
        if(soundOn && musicOn) {
            // A loop count of -1 repeats the track until stopped; both sound and music must be on.
            CacheWorker.getInstance().setLoopCount(-1);
            CacheWorker.getInstance().requestSelect(track);
        }
    }

    public final void stopMusic() {
        CacheWorker.getInstance().requestStop();
    }

    /**
     * Saved at once; write keeps the profile flag as it is, so this creates no profile.
     */
    public final void setSoundEnabled(boolean enabled) {
        soundOn = enabled;
        CacheWorker.getInstance().setEnabled(enabled);
        write();
    }

    public static boolean isMusicEnabled() {
        return musicOn;
    }

    public final void setMusicEnabled(boolean enabled) {
        musicOn = enabled;
        // Track 0 is the menu music; with sound off selectTrack requests nothing, but the music
        // flag is still saved.
        if(enabled) {
            selectTrack(0);
        } else {
            stopMusic();
        }
        write();
    }
}
