/*
 * Runs a board screen whose behaviour follows the sequence id reported by the shared renderer held
 * in `state`. The screen first loads assets over many frames, then shows either a scrolling 2D
 * location map or an M3G 3D scene of unit models. `update` moves the loading through progress
 * bands and picks the first sequence; `enterState` prepares each sequence as it starts;
 * `onCommand` turns menu commands into navigation and sequence changes. `paintRegion` draws the
 * map and `paintItem` draws the 3D view and the stat bars. The integer `mode` drives a map
 * animation that reveals steps, draws a path and plays an unlock effect, and most commands are
 * ignored while it runs. `setupScene` must build the world and camera before `showUnit`,
 * `selectUnit` or a 3D paint use them, and the unit node arrays only exist once loading has passed
 * its third band.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

final class BoardScene extends BaseScreen {
    /**
     * Location index the map is focused on. Navigation commands keep it mirrored into the engine's
     * `scanIndex` and `lastIndex`.
     */
    private int location = 0;
    /**
     * Position in the engine's asset list during the second loading band. Each entry takes two
     * slots of `GameScreen.assets`: an id, then a flags word.
     */
    private int loadIndex;
    /**
     * Number of flagged images loaded so far. Divided by `loadTotal` to turn the image phase into
     * a percentage.
     */
    private int loadedCount;
    /**
     * Loading percentage from 0 to 100 that also selects the phase. Below 10 assets are counted,
     * below 60 images are loaded, below 95 objects are built one per frame, and 95 to 100 leads to
     * choosing the first sequence.
     */
    private int loadProgress;
    /**
     * Re-entry guard: it is set for the duration of one loading step in `update` and cleared at
     * its end.
     */
    private boolean loading = false;
    /**
     * Count of assets whose flags have bit 2 set, found in the first loading pass.
     */
    private int loadTotal;
    /**
     * Total steps of the object-building phase: eight fixed steps plus one per unit. For example,
     * 7 units give 15 steps.
     */
    private int loadSteps;
    private int loadStep;
    /**
     * Milliseconds to wait before the image scan continues. It is counted down by the elapsed time
     * while positive, and the scan resets it to 0 after each entry it passes.
     */
    private int defaultDelay = 0;
    /**
     * Index into a unit list of the unit in focus. `updateCamera` offsets the camera by it and
     * `showUnit`/`selectUnit` set it.
     */
    private byte currentIndex = -1;
    /**
     * Unit id whose name, stats and bars are displayed. Also the unit handed to the engine when a
     * location is entered.
     */
    private byte shownUnit = -1;
    /**
     * Becomes true on the second camera update after the scene is set up. `paintItem` renders the
     * party scene only while it is true.
     */
    private boolean ready = false;
    private Camera camera;
    private Transform cameraTransform;
    /**
     * Node arrays of the party members placed in a row by `enterState` for sequences 22 and 23.
     * `update` waits for it to be non-null before moving the camera in those sequences.
     */
    private Node[][] partyNodes;
    /**
     * Node array of the single unit currently on display. `showUnit` removes its root from the
     * world before adding the next one.
     */
    private Node[] shownUnitNodes;
    /**
     * Scene prop loaded at loading step 7 and scaled to a tenth. `enterState` adds it to the party
     * scene.
     */
    private Node firstNode;
    /**
     * Second prop from loading step 7. `showUnit` adds it to the single-unit scene.
     */
    private Node secondNode;
    /**
     * M3G scene root. `setupScene` replaces it each time it runs, so nodes added to an earlier
     * world are not rendered with the new one.
     */
    private World world = null;
    /**
     * Transform that mirrors the x and y axes. It is built once at loading step 7.
     */
    private Transform scaleTransform;
    /**
     * Transform that turns 180 degrees about the y axis. It is built at loading step 7.
     */
    private Transform rotateTransform;
    /**
     * Camera orbit angle in the fixed-point form used by `FixedMath.rotate`. `FixedMath.wrapAngle`
     * keeps it within one turn.
     */
    private int cameraAngle;
    /**
     * Six camera values in two triples, indices 0-2 and 3-5. Each is shifted left by 3 before it
     * goes to `translateTransform`.
     */
    private int[] cameraParams;
    /**
     * Static 3D viewport rectangle and its width/height ratio. `setupScene` fills them and
     * `paintItem` reads them.
     */
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewScale;
    /**
     * Runs the script sections chosen by `ScriptInterpreter.selectSection` in sequences 24 to 26.
     * It calls back into `onScriptCommand` for the commands this screen handles.
     */
    private ScriptInterpreter interpreter = new ScriptInterpreter(null, this);
    /**
     * Screen size, captured at construction and refreshed at every `paint` so map tiling and fills
     * follow the current display.
     */
    private int screenWidth = engine.getScreenWidth();
    private int screenHeight = engine.getScreenHeight();
    /**
     * Angle in degrees of the tick mark drawn by `paintItem` item 19. It is reset to 60 when
     * sequences 5 and 6 start.
     */
    private static int arrowAngle;
    /**
     * Inner radius in pixels of that tick mark; the tick runs from this radius out to 7 pixels
     * beyond it.
     */
    private short arrowRadius = 30;
    /**
     * Current map scroll offset. Each `updateMap` call eases it one eighth of the way toward
     * `cellX`/`cellY`.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Horizontal jitter added to the map origin while `walking` is set; it is zero otherwise.
     */
    private int swayX;
    private int swayY;
    /**
     * Scroll target: the map position the view eases toward.
     */
    private int cellX;
    private int cellY;
    /**
     * Milliseconds accumulated since the last scroll retarget; `centerOnCurrent` starts it at 200.
     */
    private int moveTimer;
    /**
     * Effect played above location 6 when the bonus reward is claimed.
     */
    private Effect cursorAnim = new Effect();
    /**
     * Pulsing highlight drawn on the current location when no animation is running.
     */
    private Effect selectAnim = new Effect();
    /**
     * Effect restarted each time a step is revealed, and drawn at the step being revealed.
     */
    private Effect stepAnim = new Effect();
    /**
     * Front and back unlock effects played over the newly unlocked location in mode 7.
     */
    private Effect unlockAnim = new Effect();
    private Effect unlockBackAnim = new Effect();
    /**
     * Display state of up to five steps around the selected location: 0 hidden, 1 appearing (its
     * effect is drawn), 3 shown with an arrow and icon.
     */
    private int[] stepStates = new int[5];
    /**
     * Phase of the map animation. 0 is idle, 1 reveals steps, 2 blinks, 3 highlights, 4 collapses,
     * 5 clears, 6 grows the path, 7 plays the unlock effect and 8 is finished. `onCommand` accepts
     * input only in 0 and 8.
     */
    private int mode;
    /**
     * Update count since the last `setMode`; each phase waits on it.
     */
    private int modeTimer;
    /**
     * Slot in `stepStates` being revealed during mode 1.
     */
    private int pathIndex;
    /**
     * Updates spent on the current path segment in mode 6. It is also the length in pixels drawn
     * along the segment's longer axis.
     */
    private int pathTick;
    /**
     * Which of the three path segments (0 to 2) is growing; reaching 3 ends mode 6.
     */
    private int pathSegment;
    /**
     * Exit-view phase in sequence 27: 0 idle, 1 steps spreading out, 2 spread, 3 closing before
     * returning to sequence 25.
     */
    private int exitState;
    /**
     * Jitter offsets read at even indices by `updateMap`.
     */
    private static final int[] swayTable;
    /**
     * While true, `updateMap` jitters the map horizontally; mode 1 sets it while a step is
     * appearing.
     */
    private boolean walking;
    /**
     * Distance in pixels from a location to its steps in `drawSteps`. Modes and the exit view
     * animate it between 10 and 60.
     */
    private int radius;
    /**
     * Global index of the first step of the selected location, set by `resetSteps`. `drawSteps`
     * numbers the steps from it.
     */
    private static int startIndex;
    /**
     * Set by command 24 so that the next progress reset (command 10) continues to sequence 16 or
     * 25 instead of the menu.
     */
    private boolean confirmPending;
    /**
     * True while the view travels along a newly unlocked path; navigation and entering are refused
     * meanwhile.
     */
    private boolean moving;
    /**
     * Location being unlocked, or -1 when none. The path drawn leads from `targetIndex - 1` to it,
     * and mode 8 commits it as the current location.
     */
    public static int targetIndex;
    /**
     * Set by script command 8. Sequences 24 and 26 run their script until it is cleared.
     */
    private static boolean hintsOn;
    /**
     * Track number passed to `engine.selectTrack` when a sequence starts or audio resumes.
     */
    private int menuIndex;
    /**
     * Marker nodes sharing image 73, built at loading step 6 and passed into every unit's node
     * array.
     */
    private Node markerNodeA;
    private Node markerNodeB;
    /**
     * Per-unit node arrays built during loading and indexed by unit id. Slot 0 is the root
     * attached to the world and slot 1 is rescaled to 1. Slots 5, 8, 9, 10 and 11 receive the
     * unit's sprite image; slot 6 is shown and slot 27 hidden.
     */
    private Node[][] unitNodes;
    /**
     * Per-unit flags indexed like `unitNodes`. Every setup path resets them to false, and
     * `selectUnit` resets the player when the unit's busy flag is set.
     */
    private boolean[] unitReady;
    private boolean[] unitBusy;
    /**
     * Six camera configurations of six values each; this screen reads index 4 (party row) and
     * index 5 (orbit view).
     */
    private static final int[][] cameraPresets;
    /**
     * Marks that the camera has been placed once, so the next `updateCamera` sets `ready`.
     */
    private boolean cameraPending;
    /**
     * Two-element scratch array that receives the rotated x/z pair from `FixedMath.rotate`.
     */
    private static final int[] cameraTemp;
    /**
     * Route taken from the engine by `startRoute`; a non-null route starts the step reveal.
     */
    private int[] routeData;
    /**
     * Milliseconds left before a requested transition completes; `setTransition` sets it to 600.
     */
    private int transitionTimer;
    /**
     * When true, the renderer is stopped as soon as `transitionTimer` runs out.
     */
    private boolean transitionPending;
    /**
     * List index of the unit waiting to be shown, or -1. `applyPendingUnit` consumes it.
     */
    private int pendingUnitIndex;
    /**
     * Direction of the last unit change: positive picks transition 10, otherwise 8.
     */
    private int pendingUnitStep;
    /**
     * Selected option group (0 up to `getOptionGroupCount() - 1`) and the selected entry inside
     * it.
     */
    private int optionIndex;
    private int optionSub;
    /**
     * Text ids for the option group names, one per group; `getOptionGroupCount` never exceeds 7,
     * the length of this table.
     */
    private short[] optionIds;

    /**
     * Starts idle in mode 0 with the steps collapsed to radius 10 and no unit change pending; the
     * other fields keep their Java defaults until loading and `enterState` fill them.
     */
    public BoardScene(GameScreen game, TextLayer textLayer, Renderer renderer, AnimationPlayer player) {
        super(game, textLayer, renderer, player);
        new Effect();
        new Effect();
        this.mode = 0;
        this.modeTimer = 0;
        this.pathIndex = 0;
        this.pathTick = 0;
        this.pathSegment = 0;
        this.exitState = 0;
        this.walking = false;
        this.radius = 10;
        this.menuIndex = -1;
        this.cameraPending = false;
        new TextBuffer(256, 0);
        this.pendingUnitIndex = -1;
        this.pendingUnitStep = 0;
        this.optionIndex = 0;
        this.optionSub = 0;
        this.optionIds = new short[]{275, 276, 277, 278, 279, 280, 281};
    }

    /**
     * Sends the next loading pass back to the asset-counting phase by dropping progress below 10.
     */
    public final void resetLoading() {
        this.loadProgress = 0;
    }

    public final void pauseAudio() {
        this.engine.stopMusic();
    }

    /**
     * Waits half a second, then restarts the menu track unless sequence 19 is current.
     */
    public final void resumeAudio() {
        int current = this.state.getCurrent();

        try {
            Thread.sleep(500L);
        } catch (Exception ignored) {
        }

        if(current != 19) {
            this.engine.selectTrack(this.menuIndex);
        }

    }

    /**
     * Releases resource groups 2, 1 and 5, waits, then stops the engine loop. `update` sends
     * sequence 20 to `game.quit()` instead.
     */
    public final void unload() {
        GameScreen game = this.engine;
        ResourceCache resources = game.getResources();
        resources.releaseGroup(2);
        resources.releaseGroup(1);
        resources.releaseGroup(5);
        GameScreen.waitFor(2L, 0);
        game.setRunning(false);
    }

    /**
     * Per-frame step. It advances the renderer, counts down any pending transition, then does the
     * work of the current sequence. Exceptions are printed and swallowed so one bad frame does not
     * stop the loop.
     */
    public final void update(int elapsed) {
        try {
            GameScreen game = this.engine;
            this.state.update(elapsed);
            // A transition started with `setTransition(true)` stops the renderer once 600 ms have
            // elapsed. For example, at 50 ms per frame that takes 12 updates; `onSequenceEnd` only
            // starts the timer and stops nothing.
            if(this.transitionTimer > 0) {
                this.transitionTimer -= elapsed;
                if(this.transitionTimer <= 0 && this.transitionPending) {
                    this.state.stop();
                    this.transitionPending = false;
                }
            }

            switch (this.state.getCurrent()) {
                case 5:
                case 6:
                    // Each call performs exactly one loading step, so the loading screen can
                    // redraw between steps.
                    if(!this.loading) {
                        this.loading = true;
                        GameScreen loader = this.engine;
                        ResourceCache resources = loader.getResources();
                        try {
                            // The short sleep and yield hand time to other threads between loading
                            // steps.
                            Thread.sleep(10L);
                        } catch (InterruptedException ignored) {
                        }
                        Thread.yield();
                        if(this.loadProgress < 10) {
                            // first pass: count the assets that still have to be loaded
                            loader.startGroup(2);
                            this.loadedCount = 0;
                            this.loadTotal = 0;
                            this.loadIndex = 0;
                            for(int i = 0; i < loader.trackCount; ++i) {
                                long flags;
                                // Bit 2 of an asset's flags marks an image that must be loaded in
                                // the next phase.
                                if(((flags = GameScreen.assets[(i << 1) + 1]) & 2L) != 0L) {
                                    ++this.loadTotal;
                                }
                            }

                            // Sizes the per-unit arrays from the track count; the object phase
                            // fills one entry per unit.
                            int unitCount = loader.getTrackCount();
                            this.unitNodes = new Node[unitCount][];
                            this.unitBusy = new boolean[unitCount];
                            this.unitReady = new boolean[unitCount];
                            // For example, 7 units give 15 object steps.
                            this.loadSteps = unitCount + 8;
                            this.loadProgress = 10;
                        } else if(this.loadProgress < 60) {
                            if(this.defaultDelay > 0) {
                                this.defaultDelay -= elapsed;
                            } else {
                                int loaded = 0;
                                // At most one flagged image loads per call: the loop ends once
                                // `loaded` is positive. Entries without bit 2 are skipped within
                                // the same call.
                                while(loaded <= 0 && this.loadIndex < loader.trackCount) {
                                    int slot = this.loadIndex << 1;
                                    int assetId = (int) GameScreen.assets[slot];
                                    long flags = GameScreen.assets[slot + 1];
                                    boolean retry = false;
                                    if((flags & 2L) != 0L) {
                                        if(FrameRenderer.loadImage(resources, assetId)) {
                                            ++loaded;
                                            ++this.loadedCount;
                                        } else {
                                            // A failed load leaves `loadIndex` unchanged, so the
                                            // loop tries the same asset again instead of skipping
                                            // it.
                                            retry = true;
                                        }
                                    }

                                    if(!retry) {
                                        ++this.loadIndex;
                                        this.defaultDelay = 0;
                                    }
                                }

                                // Maps image progress into 10..60. For example, 3 of 12 images
                                // gives 10 + 150/12 = 22. With no flagged images the phase ends at
                                // once at 60.
                                if(this.loadTotal > 0) {
                                    this.loadProgress = 10 + 50 * this.loadedCount / this.loadTotal;
                                } else {
                                    this.loadProgress = 60;
                                }
                            }
                        } else if(this.loadProgress < 95) {
                            // one object per frame: shared images, markers, then one unit per step
                            switch (this.loadStep) {
                                case 0:
                                    resources.getImage2D(73);
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    resources.getObject(70, 2);
                                    break;
                                case 3:
                                    resources.getObject(71, 2);
                                    break;
                                case 4:
                                    resources.getObject(3, 1);
                                    break;
                                case 5:
                                    resources.getObject(2, 1);
                                    break;
                                case 6: {
                                    Image2D image = resources.getImage2D(73);
                                    Node markerA = resources.getMeshNode(1044);
                                    Node markerB = resources.getMeshNode(1029);
                                    // Both markers share image 73 and get appearance flag 8.
                                    GameScreen.bindImage(markerA, image);
                                    GameScreen.setAppearanceFlags(markerA, 8);
                                    this.markerNodeA = markerA;
                                    GameScreen.bindImage(markerB, image);
                                    GameScreen.setAppearanceFlags(markerB, 8);
                                    this.markerNodeB = markerB;
                                    break;
                                }
                                case 7: {
                                    // Image 74 is bound to both props before they are scaled down
                                    // to a tenth.
                                    Image2D image = resources.getImage2D(74);
                                    this.firstNode = resources.loadNode(92);
                                    GameScreen.bindImage(this.firstNode, image);
                                    this.secondNode = resources.loadNode(93);
                                    GameScreen.bindImage(this.secondNode, image);
                                    ((Transformable) this.firstNode).setScale(0.1F, 0.1F, 0.1F);
                                    ((Transformable) this.secondNode).setScale(0.1F, 0.1F, 0.1F);
                                    this.scaleTransform = new Transform();
                                    this.scaleTransform.postScale(-1.0F, -1.0F, 1.0F);
                                    this.rotateTransform = new Transform();
                                    this.rotateTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
                                    break;
                                }
                                default: {
                                    // Unit steps start after the eight fixed ones, so step 8
                                    // builds unit 0.
                                    int unit = this.loadStep - 8;
                                    GameScreen unitSource = this.engine;
                                    ResourceCache unitResources = unitSource.getResources();
                                    Image2D image = unitResources.getImage2D(unitSource.getSpriteId(unit));
                                    Node bodyMesh;
                                    // `cloneAppearance` runs on the body mesh before the unit's
                                    // sprite image is bound to it.
                                    ResourceCache.cloneAppearance(bodyMesh = unitResources.getMeshNode(unitSource.getBodyMeshKey(unit)));
                                    Node secondMesh = unitResources.getMeshNode(unitSource.getSecondMeshKey(unit));
                                    Node optionalPart = unitResources.getMeshNode(unitSource.getOptionalPartKey(unit));
                                    GameScreen.bindImage(bodyMesh, image);
                                    GameScreen.bindImage(secondMesh, image);
                                    // The optional part mesh may be null; the null check skips it,
                                    // and it is still passed as null to `buildUnitNodes`.
                                    if(optionalPart != null) {
                                        unitResources.getImage2D(73);
                                        GameScreen.bindImage(optionalPart, image);
                                    }

                                    // Packs the meshes and both markers into the unit's node
                                    // array, which is stored by unit id. `enterState` and
                                    // `showUnit` later read slots such as 0, 1, 5, 6 and 27 from
                                    // this array.
                                    Node[] nodes = unitSource.buildUnitNodes(unit, bodyMesh, secondMesh, optionalPart, null, null, null, null, null, this.markerNodeA, this.markerNodeB, null, true);
                                    this.unitNodes[unit] = nodes;
                                    this.unitReady[unit] = false;
                                    this.unitBusy[unit] = false;
                                    break;
                                }
                            }

                            ++this.loadStep;
                            // Maps object steps into 60..95. For example, step 6 of 15 gives 60 +
                            // 210/15 = 74. At the last step the formula already reaches 95, and
                            // the next branch takes over.
                            this.loadProgress = 60 + 35 * this.loadStep / this.loadSteps;
                            if(this.loadStep == this.loadSteps) {
                                this.loadProgress = 95;
                            }
                        } else if(this.loadProgress < 100) {
                            // One extra frame at 95 before 100 lets the finished progress bar
                            // show.
                            this.loadProgress = 100;
                        } else if(this.loadProgress >= 100) {
                            // Chooses the first sequence once loading is complete. With the menu
                            // not shown and not paused, difficulty 2 starts at the engine's start
                            // sequence if it has one (-1 means none); otherwise the main menu
                            // opens, 7 with a save or 9 without.
                            if(!loader.isMenuShown() && !loader.isPaused()) {
                                if(loader.getDifficulty() == 2) {
                                    int start = this.engine.getStartSequence();
                                    this.state.setSequence(start != -1 ? start : (int) this.getMenuSequence());
                                } else {
                                    this.state.setSequence(this.getMenuSequence());
                                }
                            } else {
                                int start = this.engine.getStartSequence();
                                // A bonus count of at least 99 with sound off forces sequence 25
                                // at location 6, syncing both engine indices.
                                if(this.engine.getBonusCount() >= 99 && !this.engine.isSoundOn()) {
                                    start = 25;
                                    GameScreen target = this.engine;
                                    this.engine.lastIndex = 6;
                                    target.scanIndex = 6;
                                    this.location = 6;
                                }

                                // Start values -1 and 0 both fall back to sequence 21.
                                this.state.setSequence(start != -1 && start != 0 ? start : 21);
                            }
                        }

                        this.loading = false;
                    }
                    // Loading sequences return here, so the player enabling in the default branch
                    // does not run while loading.
                    return;
                case 11:
                    this.updateCamera(elapsed);
                    return;
                case 20:
                    game.quit();
                    return;
                case 22:
                case 23:
                    // The party scene accepts player input; the camera only moves once
                    // `enterState` has built `partyNodes`.
                    this.player.setEnabled(true);
                    if(this.partyNodes != null) {
                        this.updateCamera(elapsed);
                        return;
                    }
                    break;
                case 24:
                    this.interpreter.execute(elapsed, null);
                    // The hint script runs until script command 8 clears `hintsOn`, then sequence
                    // 15 follows.
                    if(!hintsOn) {
                        this.state.setSequence(15);
                        return;
                    }
                    break;
                case 25:
                    this.interpreter.execute(elapsed, null);
                    this.updateMap(elapsed);
                    // Player input is allowed only while the focused location is unlocked.
                    this.player.setEnabled(this.engine.isUnlocked(this.location));
                    return;
                case 26:
                    this.interpreter.execute(elapsed, null);
                    // When the location's script has finished, the location is entered. Battle
                    // type 2 enters directly with the default unit; the others go to party
                    // selection, sequence 22.
                    if(!hintsOn) {
                        this.setLocation(this.location, 3);
                        this.engine.setReturnSequence(25);
                        if(this.engine.getBattleType() == 2) {
                            this.shownUnit = GameScreen.getDefaultUnit();
                            this.engine.setUnit(this.shownUnit);
                            this.setLocation(this.location, 3);
                            this.enterLocation();
                            return;
                        }

                        this.state.setSequence(22);
                        return;
                    }
                    break;
                case 27:
                    this.updateMap(elapsed);
                    this.player.setEnabled(this.engine.isUnlocked(this.location));
                    return;
                default:
                    this.player.setEnabled(true);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the screen size first so that `paintRegion` and `paintItem`, reached through the
     * renderer, use current values.
     */
    public final void paint(Graphics graphics) {
        this.screenWidth = this.engine.getScreenWidth();
        this.screenHeight = this.engine.getScreenHeight();
        this.state.paint(graphics, 0, 0, this.screenWidth, this.screenHeight, true);
        this.engine.paintOverlay(graphics);
    }

    /**
     * Snaps the scroll target to the current location and ends any path travel.
     */
    private void centerOnCurrent() {
        this.cellX = this.engine.getLocationX(this.location);
        this.cellY = this.engine.getLocationY(this.location);
        this.moveTimer = 200;
        this.moving = false;
    }

    /**
     * Retargets the scroll unless the exit view (sequence 27) is up; that view keeps the map where
     * it is.
     */
    private void scrollToLocation(int target) {
        if(this.state.getCurrent() != 27) {
            this.cellX = this.engine.getLocationX(target);
            this.cellY = this.engine.getLocationY(target);
            this.moveTimer = 0;
        }
    }

    private void scrollTo(int x, int y) {
        if(this.state.getCurrent() != 27) {
            this.cellX = x;
            this.cellY = y;
            this.moveTimer = 0;
        }
    }

    /**
     * Advances the map animation one tick, then eases the scroll and updates the effects. The step
     * machine runs outside sequence 27 and the exit-view radius animation runs inside it.
     */
    private void updateMap(int elapsed) {
        if(this.walking) {
            // `random(0, 3)` shifted left picks an even index of `swayTable`; for example, 2
            // selects index 4, a sway of 2 pixels.
            this.swayX = swayTable[this.engine.random(0, 3) << 1];
        } else {
            this.swayX = 0;
            this.swayY = 0;
        }

        if(this.state.getCurrent() != 27) {
            switch (this.mode) {
                case 1:
                    // reveal the steps around the location one after another
                    if(this.modeTimer >= 50) {
                        if(this.stepStates[this.pathIndex] == 3) {
                            this.stepAnim.start(GameScreen.getStepEffect(this.engine.getStepId(this.engine.getCurrentLocation(), this.pathIndex)), 0);
                            this.modeTimer = 0;
                            ++this.pathIndex;
                            if(this.pathIndex == this.engine.getStepCount(this.engine.getCurrentLocation())) {
                                this.setMode(2);
                                break;
                            }

                            this.stepStates[this.pathIndex] = 1;
                            this.walking = true;
                        }
                    } else if(this.modeTimer == 10 && this.stepStates[this.pathIndex] == 1) {
                        this.stepAnim.start(GameScreen.getStepEffect(this.engine.getStepId(this.engine.getCurrentLocation(), this.pathIndex)), 0);
                        this.stepStates[this.pathIndex] = 3;
                        this.walking = false;
                    }

                    ++this.modeTimer;
                    break;
                case 2:
                    if(this.modeTimer > 8) {
                        this.setMode(3);
                    }
                    break;
                case 3:
                    if(this.modeTimer > 30) {
                        this.setMode(4);
                    }
                    break;
                case 4:
                    // After 8 updates the steps close in by 10 pixels per update. From 60 they
                    // reach 0 in six updates, and then mode 5 begins.
                    if(this.modeTimer > 8) {
                        if(this.radius >= 10) {
                            this.radius -= 10;
                        }

                        if(this.radius < 10) {
                            this.setMode(5);
                        }
                    }
                    break;
                case 5:
                    if(this.modeTimer > 8) {
                        // From location 6 onward there is no path to animate: the animation
                        // finishes at once and the exit view opens on location 6.
                        if(this.engine.getCurrentLocation() >= 6) {
                            this.setMode(8);
                            this.engine.scanIndex = 6;
                            this.location = 6;
                            this.engine.lastIndex = 6;
                            this.state.setSequence(27);
                            break;
                        }

                        this.setMode(6);
                    }
                    break;
                case 6: {
                    // `pathTick` is the number of pixels drawn so far along the longer axis of the
                    // segment.
                    ++this.pathTick;
                    int[] points = this.getPathPoints(targetIndex - 1);
                    int fromX = 0;
                    int fromY = 0;
                    int toX = 0;
                    int toY = 0;
                    switch (this.pathSegment) {
                        case 0:
                            fromX = points[0];
                            fromY = points[1];
                            toX = points[2];
                            toY = points[3];
                            break;
                        case 1:
                            fromX = points[2];
                            fromY = points[3];
                            toX = points[4];
                            toY = points[5];
                            break;
                        case 2:
                            fromX = points[4];
                            fromY = points[5];
                            toX = points[6];
                            toY = points[7];
                            break;
                        default:
                            break;
                    }

                    int distanceX = Math.abs(toX - fromX);
                    int distanceY = Math.abs(toY - fromY);
                    // A segment ends once the tick exceeds both axis distances. For example, dx 40
                    // and dy 15 take 41 updates; after the third segment the unlock effect (mode
                    // 7) starts.
                    if(this.pathTick > distanceX && this.pathTick > distanceY) {
                        ++this.pathSegment;
                        this.pathTick = 0;
                        if(this.pathSegment >= 3) {
                            this.setMode(7);
                        }
                    }
                    break;
                }
                case 7:
                    // Both unlock effects advance until the front effect ends, then the animation
                    // finishes and sequence 15 is pushed on top.
                    if(this.unlockAnim.isActive()) {
                        this.unlockBackAnim.update(elapsed);
                        this.unlockAnim.update(elapsed);
                        break;
                    }

                    this.setMode(8);
                    this.state.pushSequence(15);
                    break;
                default:
                    break;
            }

            ++this.modeTimer;
        } else if(this.state.getCurrent() == 27) {
            // Spreading grows the radius by 5 per update up to 60; from 10 that takes 10 updates.
            // Closing shrinks it by 10 per update, then returns to the map (sequence 25) with the
            // radius reset to 10.
            if(this.exitState == 1) {
                if(this.radius < 60) {
                    this.radius += 5;
                } else {
                    this.radius = 60;
                    this.exitState = 2;
                }
            } else if(this.exitState == 3) {
                if(this.radius >= 10) {
                    this.radius -= 10;
                }

                if(this.radius < 10) {
                    this.setMode(0);
                    this.exitState = 0;
                    this.state.setSequence(25);
                    this.radius = 10;
                }
            }
        }

        this.moveTimer += elapsed;
        // The shift applies to the whole sum, so the scroll moves one eighth of the remaining
        // distance per update. For example, from 0 toward 80 it goes to 10, then (70 + 80) >> 3 =
        // 18.
        int nextScrollX = this.scrollX * 7 + this.cellX >> 3;
        int nextScrollY = this.scrollY * 7 + this.cellY >> 3;
        this.scrollX = nextScrollX;
        this.scrollY = nextScrollY;
        // The exit view updates only the step effect; the select and cursor effects are left
        // paused.
        if(this.state.getCurrent() == 27) {
            if(this.stepAnim.isActive()) {
                this.stepAnim.update(elapsed);
            }
            return;
        }

        if(this.selectAnim.isActive()) {
            this.selectAnim.update(elapsed);
        }

        if(this.cursorAnim.isActive()) {
            this.cursorAnim.update(elapsed);
        }

    }

    // draws a 4 pixel wide line from (x1, y1) to (x2, y2) as two triangles
    private static void drawArrow(Graphics graphics, int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        int length;
        // The square root result shifted right by 8 serves as the length. A zero length draws
        // nothing, which also avoids dividing by zero below.
        if((length = FixedMath.sqrt(dx * dx + dy * dy) >> 8) != 0) {
            // `dirX`/`dirY` is the direction scaled by 65536. The normal is that vector turned a
            // quarter turn, and offsets of ±2 along it give the corners of the 4-pixel band.
            int dirX = (dx << 16) / length;
            int dirY = (dy << 16) / length;
            int normalX = dirY * -1;
            int normalY = dirX;
            int startLeftX = x1 + (normalX * -2 >> 16);
            int startRightX = x1 + (normalX * 2 >> 16);
            int endLeftX = x2 + (normalX * -2 >> 16);
            int endRightX = x2 + (normalX * 2 >> 16);
            int startLeftY = y1 + (normalY * -2 >> 16);
            int startRightY = y1 + (normalY * 2 >> 16);
            int endLeftY = y2 + (normalY * -2 >> 16);
            int endRightY = y2 + (normalY * 2 >> 16);
            graphics.fillTriangle(startLeftX, startLeftY, startRightX, startRightY, endRightX, endRightY);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.fillTriangle(startLeftX, startLeftY, endLeftX, endLeftY, endRightX, endRightY);
        }

    }

    /**
     * Returns eight values: the start location, two bend points, then location `index + 1`.
     * Consecutive pairs form the three segments of the path between neighbouring locations.
     */
    private int[] getPathPoints(int index) {
        int[] points;
        (points = new int[8])[0] = this.engine.getLocationX(index);
        points[1] = this.engine.getLocationY(index);
        points[2] = this.engine.getPathX1(index);
        points[3] = this.engine.getPathY1(index);
        points[4] = this.engine.getPathX2(index);
        points[5] = this.engine.getPathY2(index);
        points[6] = this.engine.getLocationX(index + 1);
        points[7] = this.engine.getLocationY(index + 1);
        return points;
    }

    private void syncLocation() {
        // A scan index above 6 is resolved to a real location, and the resolved value is written
        // back as `lastIndex`.
        if(this.engine.scanIndex > 6) {
            this.location = this.engine.resolveLocation(this.engine.scanIndex);
            this.engine.lastIndex = (byte) this.location;
            return;
        }

        this.location = this.engine.scanIndex;
    }

    /**
     * Handles this screen's script commands. Each case reads its arguments from the interpreter's
     * stream in a fixed order.
     */
    public final void onScriptCommand(int command, ScriptInterpreter script) {
        switch (command) {
            case 8: {
                int flag;
                if((flag = ScriptInterpreter.readByte()) == 1) {
                    hintsOn = true;
                    break;
                }

                hintsOn = false;
                return;
            }
            case 24: {
                // All six arguments are read before branching, so the stream moves past the whole
                // block even when the kind matches no case.
                int textId = ScriptInterpreter.readShort();
                int x = ScriptInterpreter.readByte();
                int y = ScriptInterpreter.readByte();
                int style = ScriptInterpreter.readByte();
                int kind = ScriptInterpreter.readByte();
                int duration = ScriptInterpreter.readInt();
                switch (kind) {
                    // Kinds 0 and 1 use a fixed duration and kinds 2 and 3 use the scripted one;
                    // in each pair the boolean flag differs. Kind 4 is a centered text.
                    case 0:
                        this.engine.spawnText(textId, x, y, style, -1, 135200, false);
                        return;
                    case 1:
                        this.engine.spawnText(textId, x, y, style, -1, 135200, true);
                        return;
                    case 2:
                        this.engine.spawnTimed(textId, x, y, style, -1, duration, false);
                        return;
                    case 3:
                        this.engine.spawnTimed(textId, x, y, style, -1, duration, true);
                        return;
                    case 4:
                        this.engine.spawnCentered(textId, x, y, style, -1, 135200, true);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 25: {
                int reward = ScriptInterpreter.readByte();
                this.engine.addReward(reward, 5);
                break;
            }
            default:
                break;
        }

    }

    // draws the steps placed on a circle around the given location
    private void drawSteps(Graphics graphics, int location, int originX, int originY) {
        int count = this.engine.getStepCount(location);
        int first = startIndex;
        int last = first + this.engine.getStepCount(location) - 1;
        // Spreads the steps evenly from 45 degrees. For example, 4 steps are 90 degrees apart, at
        // 45, 135, 225 and 315. The 0.0174532925 factor converts degrees to radians.
        int angleStep = 360 / count;
        int angle = 45;
        int slot = 0;

        for(int step = first; step <= last; ++step) {
            int x = originX + (int) (this.radius * Math.cos(angle * 0.0174532925)) + this.engine.getLocationX(location) - 4;
            int y = originY + (int) (this.radius * Math.sin(angle * 0.0174532925)) + this.engine.getLocationY(location) - 4;
            // `slot` counts from 0 and indexes `stepStates`; `step` is the global step index used
            // for frames and ranks.
            if(this.stepStates[slot] == 1) {
                this.stepAnim.draw(graphics, x, y);
            } else if(this.stepStates[slot] == 3) {
                // In the exit view, each shown step gets an arrow from the location, an icon that
                // stands out for the current step, and a rank badge (frames 52 to 54).
                if(this.state.getCurrent() == 27) {
                    if(this.exitState != 0) {
                        byte current = this.engine.getCurrentLocation();
                        if(step == current) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }

                        drawArrow(graphics, originX + this.engine.getLocationX(location) - 4, originY + this.engine.getLocationY(location) - 4, x, y);
                        if(step == current) {
                            FrameRenderer.drawFrame(graphics, 41, this.engine.getFrame(step), x, y);
                        } else {
                            FrameRenderer.drawFrame(graphics, 42, this.engine.getFrame(step), x, y);
                        }

                        switch (GameScreen.getRank(step)) {
                            case 1:
                                FrameRenderer.drawFrame(graphics, 52, 0, x, y);
                                break;
                            case 2:
                                FrameRenderer.drawFrame(graphics, 53, 0, x, y);
                                break;
                            case 3:
                                FrameRenderer.drawFrame(graphics, 54, 0, x, y);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    if(this.mode == 2) {
                        // Mode 2 blinks the arrows, switching color every 3 ticks; mode 3
                        // highlights the first step only.
                        if(this.modeTimer % 6 < 3) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                    } else if(step == first && this.mode == 3) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(0);
                    }

                    // Arrows are hidden while the steps move in or out (modes 1 and 4).
                    if(this.mode != 4 && this.mode != 1) {
                        drawArrow(graphics, originX + this.engine.getLocationX(location), originY + this.engine.getLocationY(location), x, y);
                    }

                    if(step == first && this.mode == 3 || this.mode == 1 || this.mode == 2 || this.mode == 4) {
                        FrameRenderer.drawFrame(graphics, 41, this.engine.getFrame(step), x, y);
                    } else {
                        FrameRenderer.drawFrame(graphics, 42, this.engine.getFrame(step), x, y);
                    }
                }
            }

            ++slot;
            angle += angleStep;
        }

    }

    /**
     * Applies the side effects of entering a mode, then resets `modeTimer`.
     */
    private void setMode(int newMode) {
        switch (newMode) {
            case 1:
                // Revealing starts with the steps at full radius and the first slot appearing.
                this.radius = 60;
                this.stepStates[0] = 1;
                this.walking = true;
                break;
            case 5:
                this.setStepStates(0);
                break;
            case 6: {
                this.pathTick = 0;
                this.pathSegment = 0;
                this.moving = true;
                // Scrolls to the midpoint between the previous location and the target. For
                // example, x values 20 and 100 give 60.
                int[] to = this.getPathPoints(targetIndex);
                int[] from = this.getPathPoints(targetIndex - 1);
                this.scrollTo(to[0] + from[0] >> 1, to[1] + from[1] >> 1);
                break;
            }
            case 7: {
                byte selected;
                // `locationSprites` holds three entries per location: the front unlock effect, the
                // back effect, and the map sprite used by `paintRegion`. -1 means the location has
                // no unlock effect.
                int firstSprite = (selected = this.engine.getSelectedLocation()) * 3;
                int secondSprite = selected * 3 + 1;
                if(MapData.locationSprites[firstSprite] != -1) {
                    this.unlockAnim.start(MapData.locationSprites[firstSprite], 0);
                    if(MapData.locationSprites[secondSprite] != -1) {
                        this.unlockBackAnim.start(MapData.locationSprites[secondSprite], 0);
                    }

                    this.pathTick = 0;
                    this.pathSegment = 0;
                    break;
                }

                // Without an unlock effect the animation finishes immediately. `newMode` is set to
                // 8 so the assignment below does not undo the nested `setMode(8)` by storing 7.
                this.setMode(8);
                this.state.pushSequence(15);
                newMode = 8;
                break;
            }
            case 8: {
                // Commits the target as the current location in every index that tracks it, and
                // clears `targetIndex` to -1 so the map draws all locations normally.
                int[] points = this.getPathPoints(targetIndex);
                this.scrollTo(points[0], points[1]);
                this.engine.lastIndex = (byte) targetIndex;
                targetIndex = -1;
                this.location = this.engine.lastIndex;
                this.engine.scanIndex = this.location;
                this.moving = false;
                break;
            }
            default:
                break;
        }

        this.modeTimer = 0;
        this.mode = newMode;
    }

    private void resetSteps() {
        byte selected = this.engine.getSelectedLocation();
        // Points step numbering at the selected location and collapses the steps to radius 10.
        startIndex = this.engine.getFirstStep(selected);
        this.radius = 10;
    }

    private void setStepStates(int value) {
        // Covers all five slots of `stepStates`.
        for(int i = 0; i < 5; ++i) {
            this.stepStates[i] = value;
        }

    }

    /**
     * Called when a sequence begins; prepares the state each sequence relies on before it runs.
     */
    public final void enterState(int id) {
        GameScreen game = this.engine;
        switch (id) {
            case 5:
                arrowAngle = 60;
                game.showScreen(8);
                return;
            case 6:
                arrowAngle = 60;
                game.openMenu();
                return;
            case 7:
            case 9:
                this.menuIndex = 0;
                this.engine.selectTrack(this.menuIndex);
                return;
            case 10:
                // Sequence 10 reached from menu 7 or 9 is skipped by jumping to its follow-up.
                if(this.state.getPrevious() != 7 && this.state.getPrevious() != 9) {
                    break;
                }

                this.state.jumpTo(this.state.getNextSequence(10), 0);
                return;
            case 11: {
                // The showcase view shows all seven units: the party is set to ids 0 to 6 and unit
                // 0 is displayed.
                this.optionSub = 0;
                this.optionIndex = 0;
                this.setupScene(true);
                this.menuIndex = 0;
                this.engine.selectTrack(this.menuIndex);
                byte[] units = new byte[7];

                for(int i = 0; i <= 6; ++i) {
                    units[i] = (byte) i;
                }

                game.setParty(units);
                this.showUnit(units, (byte) 0);
                this.state.jumpTo(this.state.getNextSequence(id), 0);
                return;
            }
            case 13:
                GameScreen.openExtras();
                return;
            case 19:
                this.engine.setExitConfirmed(true);
                return;
            case 22:
            case 23: {
                this.setupScene(false);
                // Battle type 2 skips party selection and enters the location with the default
                // unit.
                if(this.engine.getBattleType() == 2) {
                    this.shownUnit = GameScreen.getDefaultUnit();
                    this.engine.setUnit(this.shownUnit);
                    this.setLocation(this.location, 3);
                    this.enterLocation();
                    return;
                }

                byte[] party = this.engine.getParty();
                game.setParty(party);
                GameScreen.detachNode(this.firstNode);
                ((Group) this.world).addChild(GameScreen.detachNode(this.firstNode));
                this.partyNodes = new Node[party.length][];
                GameScreen source = this.engine;
                ResourceCache resources = source.getResources();
                for(int i = 0; i < party.length; ++i) {
                    byte unit = party[i];
                    Node[] nodes = this.unitNodes[unit];
                    Image2D image = resources.getImage2D(source.getSpriteId(unit));
                    GameScreen.bindImage(nodes[5], image);
                    GameScreen.bindImage(nodes[11], image);
                    GameScreen.bindImage(nodes[8], image);
                    GameScreen.bindImage(nodes[10], image);
                    GameScreen.bindImage(nodes[9], image);
                    this.unitReady[unit] = false;
                    this.unitBusy[unit] = false;
                    this.partyNodes[i] = nodes;
                    // party members stand in a row along the x axis
                    GameScreen.translateNode(nodes[0], -131072 - i * 262144, 0, 0);
                    if(this.partyNodes != null && this.partyNodes[i][0] != null) {
                        ((Group) this.world).removeChild(this.partyNodes[i][0]);
                    }

                    GameScreen.detachNode(nodes[0]);
                    ((Group) this.world).addChild(nodes[0]);
                    ((Transformable) nodes[1]).setScale(1.0F, 1.0F, 1.0F);
                    if(this.partyNodes[i][6] != null) {
                        this.partyNodes[i][6].setRenderingEnable(true);
                    }

                    if(this.partyNodes[i][27] != null) {
                        this.partyNodes[i][27].setRenderingEnable(false);
                    }
                }

                // Focus starts on the last party member.
                this.selectUnit(party, (byte) (party.length - 1));
                // View mode 2 uses the orbit preset and other modes use the party-row preset.
                if(this.engine.viewMode == 2) {
                    this.applyCameraPreset(5, true);
                    break;
                }

                this.applyCameraPreset(4, true);
                return;
            }
            case 24:
                ScriptInterpreter.selectSection(32);
                return;
            case 25:
                // Entering the map refreshes the location from the engine, snaps the scroll to it,
                // collapses the steps and syncs `lastIndex` to the selected location.
                this.syncLocation();
                this.centerOnCurrent();
                this.walking = false;
                this.resetSteps();
                this.menuIndex = 0;
                this.engine.selectTrack(this.menuIndex);
                this.engine.lastIndex = this.engine.getSelectedLocation();
                this.location = this.engine.getCurrentLocation();
                break;
            case 26:
                // Each location has two `locationScripts` entries; the odd one is the script
                // section played before entering it.
                ScriptInterpreter.selectSection(MapData.locationScripts[(this.engine.getCurrentLocation() << 1) + 1]);
                return;
            case 27:
                // The exit view starts with every step shown at radius 10, centered on the
                // location's first step, and `exitState` 1 starts spreading them out.
                this.syncLocation();
                this.centerOnCurrent();
                this.resetSteps();
                this.setStepStates(3);
                this.menuIndex = 0;
                this.engine.selectTrack(this.menuIndex);
                this.engine.lastIndex = (byte) startIndex;
                this.location = startIndex;
                this.exitState = 1;
                return;
            default:
                break;
        }

    }

    /**
     * Called when a sequence finishes. The second switch reads the current sequence again, so it
     * sees any change the first switch made; for example, leaving 19 sets 7 or 9, which start no
     * route.
     */
    public final void onSequenceEnd(int id) {
        switch (this.state.getCurrent()) {
            case 19:
                this.state.setSequence(this.getMenuSequence());
                this.engine.setLoaded(true);
                this.engine.started = true;
                break;
            default:
                break;
        }

        switch (this.state.getCurrent()) {
            // Reaching 21 or 25 collects any pending route, which may start the step reveal (mode
            // 1).
            case 21:
                this.startRoute();
                break;
            case 25:
                this.startRoute();
                // The reward is claimed here, under the same bonus and sound test used when
                // loading ends, and the cursor effect plays above location 6.
                if(this.engine.getBonusCount() >= 99 && !this.engine.isSoundOn()) {
                    this.engine.claimReward();
                    this.cursorAnim.start(13, 0);
                }
                break;
            default:
                break;
        }

        // When a follow-up sequence exists, the 600 ms timer starts without marking a stop.
        if(this.state.getNextSequence(id) != -1) {
            this.setTransition(false);
        }

    }

    public final void onTransitionDone() {
        // A unit change deferred until a transition finishes is applied here.
        if(this.pendingUnitIndex != -1) {
            this.applyPendingUnit();
        }

    }

    public final boolean isModal() {
        return false;
    }

    public final boolean isOverlay() {
        return false;
    }

    public final int getSoftKey(int key) {
        return -2;
    }

    /**
     * Returns -5 while the renderer is busy, -1 for keys 2, 3, 4, 46 and 47, and -3 for any other
     * key.
     */
    public final int getKeyAction(int key) {
        if(this.state.isBusy()) {
            return -5;
        }

        switch (key) {
            case 2:
            case 3:
            case 4:
            case 46:
            case 47:
                return -1;
            default:
                return -3;
        }
    }

    public final boolean isTransitionPending() {
        return this.transitionPending;
    }

    public final void startTransition() {
        this.setTransition(true);
    }

    /**
     * Copies the preset into the live camera values and restarts the orbit angle.
     */
    private void applyCameraPreset(int preset, boolean immediate) {
        System.arraycopy(cameraPresets[preset], 0, this.cameraParams, 0, this.cameraParams.length);
        this.cameraAngle = 0;
    }

    private void setupScene(boolean withHeader) {
        // The header variant leaves an 80-pixel strip at the top above the 3D viewport.
        if(withHeader) {
            viewX = 0;
            viewY = 80;
            viewWidth = this.screenWidth;
            viewHeight = this.screenHeight - 80;
        } else {
            viewX = 0;
            viewY = 0;
            viewWidth = this.screenWidth;
            viewHeight = this.screenHeight;
        }

        // Width over height as a fixed-point ratio for the perspective call. For example, 240 by
        // 240 gives 65536.
        viewScale = FixedMath.div(viewWidth << 16, viewHeight << 16);
        this.camera = new Camera();
        GameScreen.setPerspective(this.camera, 3801088, viewScale, 65536, 3276800);
        this.world = new World();
        ((Group) this.world).addChild(this.camera);
        this.world.setActiveCamera(this.camera);
        Background background;
        (background = new Background()).setColorClearEnable(false);
        background.setDepthClearEnable(true);
        this.world.setBackground(background);
        this.cameraAngle = 0;
        this.cameraTransform = new Transform();
        this.cameraParams = new int[6];
        if(this.engine.viewMode == 2) {
            System.arraycopy(cameraPresets[5], 0, this.cameraParams, 0, this.cameraParams.length);
            return;
        }

        System.arraycopy(cameraPresets[4], 0, this.cameraParams, 0, this.cameraParams.length);
    }

    private void updateCamera(int elapsed) {
        // In view mode 2 the angle advances by `mul(19660, elapsed << 6)` each update; in other
        // modes it is only wrapped.
        if(this.engine.viewMode == 2) {
            // orbit around the party
            this.cameraAngle = FixedMath.wrapAngle(this.cameraAngle + FixedMath.mul(19660, elapsed << 6));
        } else {
            this.cameraAngle = FixedMath.wrapAngle(this.cameraAngle);
        }

        int[] preset = cameraPresets[4];
        int[] temp = cameraTemp;
        if(this.engine.viewMode == 2) {
            int[] orbit;
            // Rotates each triple's x/z pair about the vertical axis by the angle and keeps its y
            // value.
            FixedMath.rotate((orbit = cameraPresets[5])[0], orbit[2], temp, this.cameraAngle);
            this.cameraParams[0] = temp[0];
            this.cameraParams[1] = orbit[1];
            this.cameraParams[2] = temp[1];
            FixedMath.rotate(orbit[3], orbit[5], temp, this.cameraAngle);
            this.cameraParams[3] = temp[0];
            this.cameraParams[4] = orbit[4];
            this.cameraParams[5] = temp[1];
        } else {
            // ease towards the selected party member
            FixedMath.rotate(preset[0], preset[2], temp, this.cameraAngle);
            // Eases one eighth per update toward the rotated preset, offset by `-13107 -
            // (currentIndex << 15)`. After the shift left by 3 in `translateTransform`, each index
            // step moves the camera 262144, the spacing between party members.
            this.cameraParams[0] = this.cameraParams[0] * 7 + (temp[0] + (-13107 - (this.currentIndex << 15))) >> 3;
            this.cameraParams[1] = preset[1];
            this.cameraParams[2] = temp[1];
            FixedMath.rotate(preset[3], preset[5], temp, this.cameraAngle);
            this.cameraParams[3] = this.cameraParams[3] * 7 + (temp[0] + (-13107 - (this.currentIndex << 15))) >> 3;
            this.cameraParams[4] = preset[4];
            this.cameraParams[5] = temp[1];
        }

        GameScreen.translateTransform(this.cameraTransform, this.cameraParams[0] << 3, this.cameraParams[1] << 3, this.cameraParams[2] << 3, this.cameraParams[3] << 3, this.cameraParams[4] << 3, this.cameraParams[5] << 3);
        // rendering starts one update after the camera was first placed
        if(this.cameraPending) {
            this.ready = true;
            this.cameraPending = false;
            return;
        }

        // The first call only marks the camera as placed; `ready`, which enables rendering, is set
        // on the next call.
        if(!this.ready) {
            this.cameraPending = true;
        }

    }

    /**
     * Displays one unit alone for the showcase. `shownUnit` is taken from `units`, while the nodes
     * and sprite come from the engine's unit list at the same index.
     */
    private void showUnit(byte[] units, byte index) {
        this.currentIndex = index;
        byte unit = units[this.currentIndex];
        this.player.reset();
        GameScreen game = this.engine;
        byte[] unitList = this.engine.getUnitList();
        ((Group) this.world).addChild(GameScreen.detachNode(this.secondNode));
        ResourceCache resources = game.getResources();
        byte shown = unitList[this.currentIndex];
        Node[] nodes = this.unitNodes[shown];
        Image2D image = resources.getImage2D(game.getSpriteId(shown));
        GameScreen.bindImage(nodes[5], image);
        GameScreen.bindImage(nodes[11], image);
        GameScreen.bindImage(nodes[8], image);
        GameScreen.bindImage(nodes[10], image);
        GameScreen.bindImage(nodes[9], image);
        this.unitReady[shown] = false;
        this.unitBusy[shown] = false;
        GameScreen.translateNode(nodes[0], 0, 0, 0);
        // Only one unit root stays in the world: the previous one is removed first.
        if(this.shownUnitNodes != null && this.shownUnitNodes[0] != null) {
            ((Group) this.world).removeChild(this.shownUnitNodes[0]);
        }

        ((Transformable) nodes[1]).setScale(1.0F, 1.0F, 1.0F);
        ((Group) this.world).addChild(GameScreen.detachNode(nodes[0]));
        this.shownUnitNodes = nodes;
        if(this.shownUnitNodes[6] != null) {
            this.shownUnitNodes[6].setRenderingEnable(true);
        }

        if(this.shownUnitNodes[27] != null) {
            this.shownUnitNodes[27].setRenderingEnable(false);
        }

        this.shownUnit = unit;
    }

    /**
     * Moves camera focus to another party member without changing the scene. The player restarts
     * only when the unit differs from the shown one or is marked busy.
     */
    private void selectUnit(byte[] units, byte index) {
        this.currentIndex = index;
        byte unit = units[this.currentIndex];
        boolean busy = this.unitBusy[unit];
        if(unit != this.shownUnit || busy) {
            this.player.reset();
            this.shownUnit = unit;
        }

    }

    /**
     * Stores the location and tells the engine, together with a mode that differs between callers
     * (3 for map entry, 2 for option selection).
     */
    private void setLocation(int location, int mode) {
        GameScreen game = this.engine;
        this.location = location;
        game.setLocation(mode, this.location);
    }

    private void enterLocation() {
        this.engine.enterLocation(this.location);
    }

    /**
     * Takes the engine's pending route and starts the step reveal when there is one. The engine's
     * route is cleared in either case, and the result is false in every case.
     */
    private boolean startRoute() {
        this.routeData = this.engine.takeRoute();
        if(this.routeData != null) {
            this.setMode(1);
        }

        this.engine.clearRoute();
        return false;
    }

    public final void handleInput(int source, int[] keys) {
        // While the renderer is locked, input is dropped. Otherwise both the renderer and the
        // player receive the same keys, with source 0.
        if(this.state.isLocked()) {
            return;
        }

        this.state.handleInput(0, keys);
        this.player.handleInput(0, keys);
    }

    public final TextBuffer getText(int id) {
        return this.getText(id, this.strings.createBuffer());
    }

    /**
     * Fills a text slot for the renderer by id. Some ids return a shared string directly, others
     * append into `buffer`, and ids not handled here go to the engine.
     */
    public final TextBuffer getText(int id, TextBuffer buffer) {
        switch (id) {
            case 3:
                return this.engine.getTitle(this.state.getCurrent());
            case 8:
                buffer.append(this.strings.getText(GameScreen.getDescriptionId(this.engine.getSelectedLocation())));
                return buffer;
            case 9:
                return this.strings.getText(GameScreen.getNameId(this.engine.getNameIndex(this.engine.getCurrentLocation())));
            case 10:
                buffer.append(this.strings.getText(154));
                return buffer;
            case 11:
                buffer.append(this.strings.getText(153));
                return buffer;
            case 17:
                return this.strings.getText(this.engine.getUnitNameId(this.shownUnit));
            case 18:
                return MessageIds.build(0, 0, null);
            case 19:
                return MessageIds.build(1, 0, null);
            case 20:
                return MessageIds.build(2, 0, null);
            case 21:
                return MessageIds.build(3, 0, null);
            case 22:
                return MessageIds.build(4, 0, null);
            case 24:
                // While the bonus count is below the location's requirement, text 189 is formatted
                // with the location name and 100 minus the requirement; for example, a requirement
                // of 40 gives "60".
                if(this.engine.getBonusCount() < GameScreen.getRequiredBonus(this.engine.lastIndex)) {
                    TextBuffer[] args;
                    (args = new TextBuffer[2])[0] = this.strings.getText(GameScreen.getNameId(this.engine.getSelectedLocation()));
                    args[1] = new TextBuffer("" + (100 - GameScreen.getRequiredBonus(this.engine.lastIndex)));
                    buffer.append(this.strings.getText(189).format(args));
                } else {
                    buffer.append(this.strings.getText(GameScreen.getDescriptionId(this.engine.getSelectedLocation())));
                }

                return buffer;
            case 25:
                // The location name is blank while its bonus is lacking or while the map animation
                // (modes 1 to 7) is running; `paintItem` item 21 uses the same test.
                if(this.engine.getBonusCount() < GameScreen.getRequiredBonus(this.engine.getCurrentLocation())) {
                    buffer.append(" ");
                    return buffer;
                }

                if(this.mode > 0 && this.mode < 8) {
                    buffer.append(" ");
                    return buffer;
                }

                return this.strings.getText(GameScreen.getNameId(this.engine.getNameIndex(this.engine.getCurrentLocation())));
            case 35: {
                int stat = this.engine.getStat(0, this.shownUnit);
                // Multiplies the level value at `level - 1` by the unit's first stat, then shifts
                // right by 12 before formatting.
                buffer.append(GameScreen.formatNumber(FixedMath.mul(this.engine.getLevelValue(this.shownUnit, (byte) (this.engine.getLevel(this.shownUnit) - 1)), stat) >> 12));
                buffer.append(" ");
                buffer.append(this.strings.getText(242));
                return buffer;
            }
            case 37:
                return this.strings.getText(this.optionIds[this.optionIndex]);
            case 38:
                return this.strings.getText(GameScreen.getOptionTextId(this.engine.getOptionType(this.engine.getOption(this.optionIndex, this.optionSub))));
            case 45:
                buffer.append(" : ");
                buffer.append(this.engine.getStepsDone(this.engine.getSelectedLocation()));
                buffer.append("/");
                // The maximum allows three per step, counting one more than the step count; for
                // example, 4 steps give 15.
                buffer.append((this.engine.getStepCount(this.engine.getCurrentLocation()) + 1) * 3);
                return buffer;
            case 47:
                buffer.append(100 - this.engine.getBonusCount());
                return buffer;
            case 48:
                buffer.append(GameScreen.getCollected());
                buffer.append("/");
                buffer.append(this.engine.getTotal());
                return buffer;
            case 49:
                // Names the highest option group: the count minus one.
                buffer.append(this.strings.getText(GameScreen.getNameId(this.getOptionGroupCount() - 1)));
                return buffer;
            case 56:
                buffer.append(" :");
                return buffer.append(100 - this.engine.getBonusCount());
            default:
                return this.engine.getDefaultText(id, buffer);
        }
    }

    /**
     * Starts the 600 ms transition countdown; `pending` decides whether the renderer is stopped
     * when it ends.
     */
    private void setTransition(boolean pending) {
        this.transitionTimer = 600;
        this.transitionPending = pending;
    }

    public final int mapItem(int item) {
        return item;
    }

    public final int mapValue(int value) {
        return value;
    }

    public final int getItemState(int item) {
        switch (item) {
            case 4:
                // Item 4 reports -1 while the current location's bonus requirement is not met, and
                // 0 otherwise.
                if(this.engine.getBonusCount() < GameScreen.getRequiredBonus(this.engine.getCurrentLocation())) {
                    return -1;
                }
                break;
            default:
                break;
        }

        return 0;
    }

    public final void paintRegion(Graphics graphics, int id, int left, int top, int right, int bottom) {
        switch (id) {
            case 2: {
                // The map keeps 55 pixels free at the bottom; its center moves against the scroll
                // offset.
                int mapBottom = bottom - 55;
                int centerX = (right - left >> 1) + left - this.scrollX;
                int centerY = (mapBottom - top >> 1) + top - this.scrollY;
                int tileWidth = FrameRenderer.getFrameWidth(72, 0);
                int tileHeight = FrameRenderer.getFrameHeight(72, 0);
                int originX = centerX + this.swayX;
                int originY = centerY;
                // Java's `%` keeps the sign of the dividend, so the first tile usually starts left
                // of or at 0. For example, origin 100, screen 240 and tile 32 give -140 % 32 =
                // -12.
                int startX = (originX - this.screenWidth) % tileWidth;
                int startY = (originY - this.screenHeight) % tileHeight;

                for(int x = startX; x <= this.screenWidth; x += tileWidth) {
                    for(int y = startY; y <= this.screenHeight; y += tileHeight) {
                        FrameRenderer.drawFrame(graphics, 72, 0, x, y);
                    }
                }

                FrameRenderer.drawFrame(graphics, 24, 0, originX, originY);

                // Loop value `i` stands for location `i - 1`. The third `locationSprites` entry of
                // that location is drawn unless it is the target still being unlocked.
                for(int i = 1; i < 7; ++i) {
                    if((targetIndex != i || this.mode >= 8) && this.engine.isUnlocked(i)) {
                        int x = originX + this.engine.getLocationX(i - 1);
                        int y = originY + this.engine.getLocationY(i - 1);
                        int sprite;
                        if((sprite = (i - 1) * 3 + 2) != -1) {
                            FrameRenderer.drawFrame(graphics, MapData.locationSprites[sprite], 0, x, y);
                        }
                    }
                }

                if(this.state.getCurrent() != 27) {
                    graphics.setColor(65280);
                } else {
                    graphics.setColor(6710886);
                }

                // The path into each unlocked location is drawn in three segments, in a color that
                // differs in the exit view. The target's path stays hidden until mode 7.
                for(int i = 1; i < 7; ++i) {
                    if((targetIndex != i || this.mode >= 7) && this.engine.isUnlocked(i)) {
                        int[] points = this.getPathPoints(i - 1);
                        drawArrow(graphics, originX + points[0], originY + points[1], originX + points[2], originY + points[3]);
                        drawArrow(graphics, originX + points[2], originY + points[3], originX + points[4], originY + points[5]);
                        drawArrow(graphics, originX + points[4], originY + points[5], originX + points[6], originY + points[7]);
                    }
                }

                if(this.mode == 6) {
                    // path to the target grows segment by segment
                    graphics.setColor(65280);
                    int[] points = this.getPathPoints(targetIndex - 1);
                    int fromX = 0;
                    int fromY = 0;
                    int toX = 0;
                    int toY = 0;

                    // Earlier segments are drawn in full; only the current one grows.
                    for(int segment = this.pathSegment; segment >= 0; --segment) {
                        switch (segment) {
                            case 0:
                                fromX = points[0];
                                fromY = points[1];
                                toX = points[2];
                                toY = points[3];
                                break;
                            case 1:
                                fromX = points[2];
                                fromY = points[3];
                                toX = points[4];
                                toY = points[5];
                                break;
                            case 2:
                                fromX = points[4];
                                fromY = points[5];
                                toX = points[6];
                                toY = points[7];
                                break;
                            default:
                                break;
                        }

                        int stepX = toX - fromX;
                        int stepY = toY - fromY;
                        // The current segment is scaled so that its longer axis advances 65536 per
                        // tick, one pixel after the shift right by 16. For example, dx 40, dy 20
                        // and tick 10 give stepY 32768, drawing to (+10, +5).
                        if(this.pathSegment == segment) {
                            if(stepX == 0) {
                                if(stepY > 0) {
                                    stepY = 65536;
                                } else {
                                    stepY = -65536;
                                }
                            } else if(stepY == 0) {
                                if(stepX > 0) {
                                    stepX = 65536;
                                } else {
                                    stepX = -65536;
                                }
                            } else if(Math.abs(stepX) > Math.abs(stepY)) {
                                stepY = (stepY << 16) / Math.abs(stepX);
                                if(stepX > 0) {
                                    stepX = 65536;
                                } else {
                                    stepX = -65536;
                                }
                            } else {
                                stepX = (stepX << 16) / Math.abs(stepY);
                                if(stepY > 0) {
                                    stepY = 65536;
                                } else {
                                    stepY = -65536;
                                }
                            }

                            toX = fromX + (stepX * this.pathTick >> 16);
                            toY = fromY + (stepY * this.pathTick >> 16);
                        }

                        drawArrow(graphics, originX + fromX, originY + fromY, originX + toX, originY + toY);
                    }
                }

                // Everything below draws within the map area only; the clip is restored at the
                // end.
                graphics.setClip(left, top, right - left, mapBottom - top);
                byte selected = this.engine.getSelectedLocation();
                if(this.state.getCurrent() != 27) {
                    int selectedX = centerX + this.engine.getLocationX(selected);
                    int selectedY = centerY + this.engine.getLocationY(selected);
                    if(this.mode != 0) {
                        this.drawSteps(graphics, selected, centerX, centerY);
                        // Frame 19 marks a location whose bonus requirement is not met. In modes
                        // 1, 2 and 5 the selected location uses frame 20, otherwise frame 21.
                        if(this.mode != 5 && this.mode != 1 && this.mode != 2) {
                            if(this.engine.getBonusCount() < GameScreen.getRequiredBonus(this.engine.getCurrentLocation())) {
                                FrameRenderer.drawFrame(graphics, 19, 0, selectedX, selectedY);
                            } else {
                                FrameRenderer.drawFrame(graphics, 21, selected, selectedX, selectedY);
                            }
                        } else if(this.engine.getBonusCount() < GameScreen.getRequiredBonus(this.engine.getCurrentLocation())) {
                            FrameRenderer.drawFrame(graphics, 19, 0, selectedX, selectedY);
                        } else {
                            FrameRenderer.drawFrame(graphics, 20, selected, selectedX, selectedY);
                        }
                    }

                    if(this.mode == 7) {
                        this.unlockBackAnim.draw(graphics, selectedX, selectedY);
                        this.unlockAnim.draw(graphics, selectedX, selectedY);
                    }

                    if(this.mode >= 0 && this.mode <= 8) {
                        for(int i = 0; i < 7; ++i) {
                            int x = centerX + this.engine.getLocationX(i);
                            int y = centerY + this.engine.getLocationY(i);
                            if(this.engine.isUnlocked(i)) {
                                // The pulse effect is restarted whenever it has ended, so it shows
                                // on the current location whenever no animation is running.
                                if((this.mode == 0 || this.mode == 8) && i == this.engine.getCurrentLocation()) {
                                    if(this.selectAnim.isActive()) {
                                        this.selectAnim.draw(graphics, x, y);
                                    } else {
                                        this.selectAnim.start(60, 4);
                                    }
                                }

                                if(targetIndex != i || this.mode == 7 || this.mode == 8) {
                                    if(i == this.engine.getCurrentLocation()) {
                                        if(this.engine.getBonusCount() < GameScreen.getRequiredBonus(i)) {
                                            FrameRenderer.drawFrame(graphics, 19, 0, x, y);
                                        } else {
                                            FrameRenderer.drawFrame(graphics, 20, i, x, y);
                                        }
                                    } else if(this.engine.getBonusCount() < GameScreen.getRequiredBonus(i)) {
                                        FrameRenderer.drawFrame(graphics, 19, 0, x, y);
                                    } else {
                                        FrameRenderer.drawFrame(graphics, 21, i, x, y);
                                    }

                                    // Above location 6, raised 30 pixels, the reward effect plays;
                                    // once it ends and sound is on, the last frame of sequence 13
                                    // stays shown.
                                    if(this.cursorAnim.isActive()) {
                                        this.cursorAnim.draw(graphics, centerX + this.engine.getLocationX(6), centerY + this.engine.getLocationY(6) - 30);
                                    } else if(this.engine.isSoundOn()) {
                                        FrameRenderer.drawFrame(graphics, 13, FrameRenderer.getSequenceLength(13) - 1, centerX + this.engine.getLocationX(6), centerY + this.engine.getLocationY(6) - 30);
                                    }
                                }
                            }
                        }
                    }
                } else if(this.state.getCurrent() == 27) {
                    // The exit view shows the steps, the selected location with its rank badge
                    // (frames 55 to 57), and a plain frame for every other location.
                    this.drawSteps(graphics, selected, centerX, centerY);
                    int selectedX = centerX + this.engine.getLocationX(selected);
                    int selectedY = centerY + this.engine.getLocationY(selected);
                    if(selected == this.engine.getCurrentLocation()) {
                        FrameRenderer.drawFrame(graphics, 20, selected, selectedX, selectedY);
                    } else {
                        FrameRenderer.drawFrame(graphics, 21, selected, selectedX, selectedY);
                    }

                    switch (GameScreen.getRank(selected)) {
                        case 1:
                            FrameRenderer.drawFrame(graphics, 55, 0, selectedX, selectedY);
                            break;
                        case 2:
                            FrameRenderer.drawFrame(graphics, 56, 0, selectedX, selectedY);
                            break;
                        case 3:
                            FrameRenderer.drawFrame(graphics, 57, 0, selectedX, selectedY);
                            break;
                        default:
                            break;
                    }

                    for(int i = 0; i < 7; ++i) {
                        int x = centerX + this.engine.getLocationX(i);
                        int y = centerY + this.engine.getLocationY(i);
                        if(i != selected) {
                            FrameRenderer.drawFrame(graphics, 83, 0, x, y);
                        }
                    }
                }

                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Paints one renderer item at (x, y). Item 2 is the 3D view, items 8 to 11 are stat bars and
     * item 32 is a tiled backdrop.
     */
    public final void paintItem(Graphics graphics, int id, int x, int y) {
        switch (id) {
            case 2: {
                int viewportY = viewY;
                int width = viewWidth;
                int height = viewHeight;
                Graphics3D g3d = this.engine.getGraphics3D();
                FrameRenderer.applyPaletteColor(graphics, 0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

                // Graphics3D must release its target after binding, so `releaseTarget` sits in the
                // `finally` block and runs even if rendering throws.
                try {
                    g3d.bindTarget(graphics);
                    g3d.setViewport(0, viewportY, width, height);
                    // View mode 3 shows the party row and renders nothing until `ready` is set.
                    // Other modes show the single unit with a different perspective value.
                    if(this.engine.viewMode == 3) {
                        GameScreen.setPerspective(this.camera, 3801088, viewScale, 65536, 3276800);
                        g3d.setCamera(this.camera, this.cameraTransform);
                        ((Transformable) this.camera).setTransform(this.cameraTransform);
                        ((Transformable) this.camera).setTransform(this.cameraTransform);
                        if(this.ready) {
                            this.firstNode.setRenderingEnable(true);

                            // Party nodes are enabled again every frame before the world renders.
                            for(int i = 0; i < this.partyNodes.length; ++i) {
                                this.partyNodes[i][0].setRenderingEnable(true);
                                this.partyNodes[i][7].setRenderingEnable(true);
                                this.partyNodes[i][4].setRenderingEnable(true);
                                this.partyNodes[i][12].setRenderingEnable(true);
                                ((Transformable) this.partyNodes[i][0]).setTransform(null);
                            }

                            g3d.render(this.world);
                        }
                    } else {
                        GameScreen.setPerspective(this.camera, 5898240, viewScale, 65536, 3276800);
                        g3d.setCamera(this.camera, this.cameraTransform);
                        ((Transformable) this.camera).setTransform(this.cameraTransform);
                        this.secondNode.setRenderingEnable(true);
                        if(this.ready) {
                            this.shownUnitNodes[0].setRenderingEnable(true);
                            this.shownUnitNodes[7].setRenderingEnable(true);
                            this.shownUnitNodes[4].setRenderingEnable(true);
                            this.shownUnitNodes[12].setRenderingEnable(true);
                        }

                        ((Transformable) this.shownUnitNodes[0]).setTransform(null);
                        g3d.render(this.world);
                    }
                } finally {
                    g3d.releaseTarget();
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                }
                break;
            }
            case 3:
                return;
            case 4:
                return;
            case 7:
                if(this.engine.isUnlocked(this.engine.getCurrentLocation())) {
                    return;
                }
                break;
            case 8: {
                // Each bar compares the shown unit's current value with its maximum for that stat.
                int max = GameScreen.getMaxAttack(this.shownUnit);
                int value = this.engine.getAttack(this.shownUnit);
                this.engine.drawBar(graphics, x, y, value, max, 5, false);
                return;
            }
            case 9: {
                int max = GameScreen.getMaxDefense(this.shownUnit);
                int value = this.engine.getDefense(this.shownUnit);
                this.engine.drawBar(graphics, x, y, value, max, 5, false);
                return;
            }
            case 10: {
                int max = GameScreen.getMaxSpeed(this.shownUnit);
                int value = this.engine.getSpeed(this.shownUnit);
                this.engine.drawBar(graphics, x, y, value, max, 5, false);
                return;
            }
            case 11: {
                int max = GameScreen.getMaxMagic(this.shownUnit);
                int value = this.engine.getMagic(this.shownUnit);
                this.engine.drawBar(graphics, x, y, value, max, 5, false);
                return;
            }
            case 19:
                graphics.setColor(16711680);
                // Draws a 7-pixel tick along `arrowAngle` from `arrowRadius` outward. For example,
                // at 60 degrees and radius 30 it runs from x + 15 to x + 18.
                GameScreen.drawLine(graphics, (int) (this.arrowRadius * Math.cos(arrowAngle * 0.0174532925)) + x,
                        (int) (this.arrowRadius * Math.sin(arrowAngle * 0.0174532925)) + y,
                        (int) ((this.arrowRadius + 7) * Math.cos(arrowAngle * 0.0174532925)) + x,
                        (int) ((this.arrowRadius + 7) * Math.sin(arrowAngle * 0.0174532925)) + y);
                return;
            case 21:
                // Backs the location name with a strip 7 pixels wider than the text, only when
                // `getText` 25 shows the name.
                if(this.engine.getBonusCount() >= GameScreen.getRequiredBonus(this.engine.getCurrentLocation()) && (this.mode <= 0 || this.mode >= 8)) {
                    short width = (short) (this.strings.getTextWidth(GameScreen.getNameId(this.engine.getNameIndex(this.engine.getCurrentLocation())), 0) + 7);
                    graphics.setColor(0);
                    graphics.fillRect(x - width, y, width, this.strings.getFontHeight(0));
                    return;
                }
                break;
            case 24:
                this.engine.paintHud(graphics);
                break;
            case 32: {
                GameScreen game = GameScreen.getInstance();
                FrameRenderer.applyPaletteColor(graphics, 0);
                graphics.fillRect(0, 0, game.getScreenWidth(), game.getScreenHeight());
                int tileWidth = FrameRenderer.getFrameWidth(72, 0);
                int tileHeight = FrameRenderer.getFrameHeight(72, 0);
                for(int tileX = 0; tileX <= game.getScreenWidth(); tileX += tileWidth) {
                    for(int tileY = 0; tileY <= game.getScreenHeight(); tileY += tileHeight) {
                        FrameRenderer.drawFrame(graphics, 72, 0, tileX, tileY);
                    }
                }
                return;
            }
            default:
                break;
        }

    }

    public final boolean isItemEnabled(int item) {
        GameScreen game = this.engine;
        switch (item) {
            case 3:
                // Item 3 is enabled only when a save exists; every other item is enabled.
                return game.hasSave();
            default:
                return true;
        }
    }

    /**
     * Moves the shown unit by `step` through the engine's unit list, wrapping at both ends. For
     * example, with 4 units, index 0 and step -1 give 3. If the shown unit is not in the list, the
     * search ends at `count`.
     */
    private void cycleUnit(int step) {
        byte[] units = this.engine.getUnitList();
        int count = units.length;
        int i;
        for(i = 0; i < count && units[i] != this.shownUnit; ++i) {
        }

        int next;
        if((next = i + step) < 0) {
            next = count - 1;
        } else if(next >= count) {
            next = 0;
        }

        // Single-unit lists keep the same unit; the sound plays either way.
        if(this.engine.getUnitList().length > 1) {
            this.pendingUnitIndex = next;
            this.pendingUnitStep = step;
            if(this.pendingUnitIndex != -1) {
                this.applyPendingUnit();
            }
        }

        this.engine.playSound(3);
    }

    /**
     * Applies the deferred unit change: focus only in view mode 3, otherwise the displayed unit is
     * swapped. Forward steps use transition 10 and backward steps use transition 8.
     */
    private void applyPendingUnit() {
        if(this.pendingUnitIndex != -1) {
            if(this.engine.viewMode == 3) {
                this.selectUnit(this.engine.getUnitList(), (byte) this.pendingUnitIndex);
            } else {
                this.showUnit(this.engine.getUnitList(), (byte) this.pendingUnitIndex);
            }

            if(this.pendingUnitStep > 0) {
                this.state.setTransition(10);
            } else {
                this.state.setTransition(8);
            }

            this.pendingUnitIndex = -1;
        }

    }

    /**
     * Main menu sequence: 7 when a save exists, 9 otherwise.
     */
    private short getMenuSequence() {
        if(this.engine.hasSave()) {
            return 7;
        }
        return 9;
    }

    /**
     * Handles menu commands. Any command is ignored while the map animation is in modes 1 to 7.
     */
    public final void onCommand(int command, short value) {
        GameScreen game = this.engine;
        Renderer renderer = this.state;
        if(this.mode != 8 && this.mode != 0) {
            return;
        }

        switch (command) {
            case 5:
                if(value == 0) {
                    game.setSoundEnabled(true);
                }

                renderer.setSequence(2);
                return;
            case 6:
                this.state.setSequence(value);
                return;
            case 7:
                this.engine.scrollList(1);
                this.engine.playSound(3);
                // The player is notified only while the list position has not reached its end.
                if(GameScreen.listPosition < this.engine.getListSize() - 1) {
                    this.player.notifyChange();
                    return;
                }
                break;
            case 8:
                this.engine.scrollList(-1);
                this.engine.playSound(3);
                if(GameScreen.listPosition > 0) {
                    this.player.notifyChange();
                    return;
                }
                break;
            case 9:
                if(this.state.getCurrent() == 25) {
                    renderer.setSequence(8);
                    return;
                }

                this.state.setSequence(this.getMenuSequence());
                return;
            case 10:
                // Progress is reset to location 0 and saved. After a confirmation from command 24,
                // play continues at 16 (after completion) or 25; otherwise the main menu opens.
                game.resetProgress();
                this.setLocation(0, 3);
                game.save();
                if(this.confirmPending) {
                    this.confirmPending = false;
                    if(GameScreen.hasCompleted()) {
                        game.setRestartPending(true);
                        renderer.setSequence(16);
                        return;
                    }

                    renderer.setSequence(25);
                    return;
                }

                this.state.setSequence(this.getMenuSequence());
                return;
            case 11:
                game.quit();
                return;
            case 12:
                game.setSoundEnabled(true);
                return;
            case 13:
                game.setSoundEnabled(false);
                return;
            case 14:
                game.setMusicEnabled(!GameScreen.isMusicEnabled());
                return;
            case 15:
                return;
            case 16:
                this.cycleUnit(-1);
                return;
            case 17:
                this.cycleUnit(1);
                return;
            case 18:
                // Locations below 7 set and save the shown unit as leader, then enter with the
                // default unit; higher locations enter with the shown unit.
                if(this.location < 7) {
                    GameScreen.setLeader(this.shownUnit);
                    game.save();
                    game.setUnit(GameScreen.getDefaultUnit());
                } else {
                    game.setUnit(this.shownUnit);
                }

                this.setLocation(this.location, 3);
                this.enterLocation();
                return;
            case 19:
                this.startRoute();
                this.state.popSequence();
                return;
            case 20:
                this.state.setSequence(25);
                return;
            case 21:
                this.engine.viewMode = 2;
                renderer.setSequence(11);
                return;
            case 22:
                // In the exit view, back starts the closing animation, which then returns to
                // sequence 25.
                if(renderer.getCurrent() == 27) {
                    this.exitState = 3;
                    return;
                }

                renderer.setSequence(25);
                return;
            case 23:
                if(GameScreen.registered) {
                    renderer.setSequence(8);
                    return;
                }

                game.setRestartPending(true);
                renderer.setSequence(16);
                return;
            case 24:
                if(GameScreen.registered) {
                    this.confirmPending = true;
                    renderer.pushSequence(18);
                    return;
                }
                break;
            case 25:
                game.setUnit(this.shownUnit);
                // Enters the location picked from the option lists, remembering the current
                // sequence to come back to.
                this.setLocation(this.engine.getOption(this.optionIndex, this.optionSub), 2);
                game.setReturnSequence(renderer.getCurrent());
                this.enterLocation();
                return;
            case 29:
                // Map navigation is refused during path travel or while the renderer is not ready.
                // Each move updates both engine indices and scrolls to the new location.
                if(!this.moving && renderer.isReady()) {
                    this.location = this.engine.neighbourUp(this.location);
                    this.setLocation(this.location, 3);
                    this.engine.scanIndex = this.location;
                    this.engine.lastIndex = (byte) this.location;
                    this.scrollToLocation(this.location);
                    return;
                }
                break;
            case 30:
                if(!this.moving && renderer.isReady()) {
                    this.location = this.engine.neighbourDown(this.location);
                    this.setLocation(this.location, 3);
                    this.engine.scanIndex = this.location;
                    this.engine.lastIndex = (byte) this.location;
                    this.scrollToLocation(this.location);
                    return;
                }
                break;
            case 31:
                if(!this.moving && renderer.isReady()) {
                    this.location = this.engine.neighbourLeft(this.location);
                    this.setLocation(this.location, 3);
                    this.engine.scanIndex = this.location;
                    this.engine.lastIndex = (byte) this.location;
                    this.scrollToLocation(this.location);
                    return;
                }
                break;
            case 32:
                if(!this.moving && renderer.isReady()) {
                    this.location = this.engine.neighbourRight(this.location);
                    this.setLocation(this.location, 3);
                    this.engine.scanIndex = this.location;
                    this.engine.lastIndex = (byte) this.location;
                    this.scrollToLocation(this.location);
                    return;
                }
                break;
            case 33:
                if(!this.moving && renderer.isReady()) {
                    this.location = this.engine.previousLocation(this.location);
                    this.setLocation(this.location, 3);
                    this.engine.scanIndex = this.location;
                    // Stepping back notifies the player except at scan index 0.
                    if(this.engine.scanIndex != 0) {
                        this.player.notifyChange();
                    }

                    this.scrollToLocation(this.location);
                    return;
                }
                break;
            case 34:
                // Stepping forward requires the next location to be unlocked, and notifies the
                // player except at scan index 7.
                if(!this.moving && renderer.isReady() && this.engine.isUnlocked(this.location + 1)) {
                    this.location = this.engine.nextLocation(this.location);
                    this.setLocation(this.location, 3);
                    this.engine.scanIndex = this.location;
                    if(this.engine.scanIndex != 7) {
                        this.player.notifyChange();
                    }

                    this.scrollToLocation(this.location);
                    return;
                }
                break;
            case 35:
                if(!this.moving && renderer.isReady()) {
                    this.location = this.engine.firstLocation(this.location);
                    this.setLocation(this.location, 3);
                    this.engine.scanIndex = this.location;
                    this.scrollToLocation(this.location);
                    return;
                }
                break;
            case 36:
                if(!this.moving && renderer.isReady()) {
                    this.location = this.engine.lastLocation(this.location);
                    this.setLocation(this.location, 3);
                    this.engine.scanIndex = this.location;
                    this.scrollToLocation(this.location);
                    return;
                }
                break;
            case 37:
                // a pending script of the current location runs before entering
                if(this.engine.hasPendingScript() && MapData.locationScripts[(this.engine.getCurrentLocation() << 1) + 1] != -1 && !this.engine.isVisited(this.engine.getCurrentLocation()) && this.engine.getBonusCount() >= GameScreen.getRequiredBonus(this.location)) {
                    renderer.setSequence(26);
                    return;
                }

                if(!this.moving && game.isUnlocked(this.location)) {
                    // Unvisited locations below 7 open party selection (22) or enter directly
                    // under battle type 2, provided the bonus is met.
                    if(!this.engine.isVisited(this.location) && this.location < 7) {
                        if(this.engine.getBonusCount() >= GameScreen.getRequiredBonus(this.location)) {
                            if(this.engine.hasPendingScript() && MapData.locationScripts[(this.engine.getCurrentLocation() << 1) + 1] != -1 && !this.engine.isVisited(this.engine.getCurrentLocation())) {
                                ScriptInterpreter.selectSection(MapData.locationScripts[(this.engine.getCurrentLocation() << 1) + 1]);
                            }

                            this.setLocation(this.location, 3);
                            this.engine.setReturnSequence(renderer.getCurrent());
                            if(this.engine.getBattleType() == 2) {
                                this.shownUnit = GameScreen.getDefaultUnit();
                                this.engine.setUnit(this.shownUnit);
                                this.setLocation(this.location, 3);
                                this.enterLocation();
                                return;
                            }

                            renderer.setSequence(22);
                            return;
                        }
                        break;
                    }

                    // From the exit view, a visited location opens sequence 23, or is entered
                    // directly under battle type 2; elsewhere the exit view opens.
                    if(renderer.getCurrent() == 27) {
                        if(this.engine.getBattleType() == 2) {
                            this.shownUnit = GameScreen.getDefaultUnit();
                            this.engine.setUnit(GameScreen.getDefaultUnit());
                            this.setLocation(this.location, 3);
                            this.engine.setReturnSequence(renderer.getCurrent());
                            this.enterLocation();
                            return;
                        }

                        this.setLocation(this.location, 3);
                        this.engine.setReturnSequence(renderer.getCurrent());
                        renderer.setSequence(23);
                        return;
                    }

                    renderer.setSequence(27);
                    this.location = this.engine.getCurrentLocation();
                    return;
                }
                break;
            case 38:
                // Option groups wrap. For example, with 3 groups, index 0 goes to 2 and the entry
                // resets to 0.
                if(this.optionIndex > 0) {
                    --this.optionIndex;
                } else {
                    this.optionIndex = this.getOptionGroupCount() - 1;
                }

                this.optionSub = 0;
                return;
            case 39:
                if(this.optionIndex < this.getOptionGroupCount() - 1) {
                    ++this.optionIndex;
                } else {
                    this.optionIndex = 0;
                }

                this.optionSub = 0;
                return;
            case 40:
                if(this.optionSub > 0) {
                    --this.optionSub;
                    return;
                }

                this.optionSub = this.engine.getOptionCount(this.optionIndex) - 1;
                return;
            case 41:
                if(this.optionSub < this.engine.getOptionCount(this.optionIndex) - 1) {
                    ++this.optionSub;
                    return;
                }

                this.optionSub = 0;
                break;
            default:
                break;
        }

    }

    /**
     * Counts option groups: one always, plus each unlocked location from 1 to 6 whose bonus
     * requirement is met, so the result is between 1 and 7.
     */
    private int getOptionGroupCount() {
        int count = 1;

        for(int i = 1; i < 7; ++i) {
            if(this.engine.isUnlocked(i) && GameScreen.getRequiredBonus(i) <= this.engine.getBonusCount()) {
                ++count;
            }
        }

        return count;
    }

    static {
        arrowAngle = 60;
        swayTable = new int[]{-2, -1, 0, 1, 2, 1, 0, -1};
        startIndex = 0;
        targetIndex = -1;
        hintsOn = false;
        // Six camera presets of six values each. `setupScene` and `updateCamera` read indices 4
        // and 5.
        cameraPresets = new int[][]{{72089, 6553, 0, 0, 6553, 0}, {34078, 7864, 38010, 0, 3276, -6553}, {-19005, 7864, 26214, 16384, -3932, -19660}, {-29491, 6553, -42598, -6553, 4587, -30801}, {-26214, 16384, 52428, 3276, 13107, 0}, {-29491, 18350, 29491, 0, 3276, 0}};
        cameraTemp = new int[2];
    }
}
