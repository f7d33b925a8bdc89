/*
 * Builds one race from a row of a level table, then runs it frame by frame and draws it. The
 * constructor reads the row and loads the track, then fills a fixed pool of 30 reusable sprites:
 * slot 0 is always the player, and the row's (state, count) pairs set up the grid, the cops, the
 * helicopter and the boss. Each update moves through three phases (30 countdown, 32 racing, 33
 * result). A race frame applies the keys, spawns scenery, gives AI cars their targets, updates the
 * sprites, runs the collision pass, adds up along-track progress, then checks standings, the
 * pursuit and the level script. Sprites call back into the public methods to report wrecks, shots,
 * pickups and pursuit changes. Once the result has shown for 2 s, the rank and score go to
 * GameScreen.finishRace.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * The race screen: builds the track and the sprites of one level step, drives the player from the keys, runs the
 * collision pass, the laps, the police pursuit and the mission, and draws a top-down chase view, a minimap and
 * the HUD. GameScreen calls {@link #update(int)} and {@link #paint(Graphics)} each frame while it runs.
 */
public final class CharacterRig {
    /** Lateral sizes shared by every sprite (16.16 track units); the paved half width follows the player's segment. */
    static int roadHalfWidth, shoulderWidth, maxLateral, startLateral, laneJitter, curveScale;

    /**
     * Static, so it outlives a race; the constructor sets it to true for every new race.
     */
    static boolean damageEnabled;

    /** Mission id of the level (6 = boss chase) and the boss chase timer in ms. */
    static int mission, missionTimer;

    static final Transform transform = new Transform();

    /**
     * Static so that getMode() can be read without an instance; each new race overwrites it.
     */
    private static int mode;

    /**
     * These are the same values that getPhase() returns.
     */
    private static final int PHASE_START = 30, PHASE_RACE = 32, PHASE_RESULT = 33;
    /**
     * UNIT is 1.0 in 16.16 fixed point. POOL is the number of sprite slots. SCALE is the number of
     * pixels per track unit in the chase view: project() multiplies by it and shifts right by 16,
     * so 65536 becomes 28 px.
     */
    private static final int UNIT = 65536, POOL = 30, SCALE = 28;
    /**
     * Top speeds for five steps, matching setSegmentCount(5) in make(). For example, 163840 is 2.5
     * units and 563610 is about 8.6 units.
     */
    private static final int[] SPEEDS = { 163840, 275251, 380109, 478413, 563610 };
    private static final int[] ACCELS = { 209715, 170394, 131072, 98304, 65536 };
    /**
     * This table is passed to setBrakeTable.
     */
    private static final int[] SHIFTS = { 0, 131072, 235930, 340787, 432538 };
    /**
     * The police and boss tables hold lower values than the ones above.
     */
    private static final int[] COP_SPEEDS = { 98304, 157286, 209715, 255590, 294912 };
    private static final int[] COP_ACCELS = { 104857, 85197, 65536, 52429, 39322 };
    private static final int[] COP_SHIFTS = { 0, 65536, 124518, 176947, 229376 };

    final GameScreen screen;
    /** The race session: this rig, through {@link #getPhase()}. */
    final CharacterRig session = this;
    /**
     * Used here only to vibrate on contacts that involve the player; the cast fails with
     * ClassCastException if the singleton is not a SoundPlayer.
     */
    final SoundPlayer soundPlayer = (SoundPlayer) CacheWorker.getInstance();
    /** Nitro left in ms. */
    int boostFuel = 6000;
    /** Number of police cars in the pursuit list ({@link #getRivals()}). */
    int carCount;
    /**
     * Recomputed every update from the grade of the segment under the player.
     */
    boolean uphill;
    /** Climb of the road ahead of the player and under it (16.16 per unit), and the grade scale. */
    int pitch, grade, gradeRange = UNIT;

    /**
     * Owns the centreline, segment widths, grades and the cursor used for all position lookups
     * here.
     */
    private final TileMap map;
    /**
     * All 30 sprites are created once and reused. A slot is free when its sprite is not alive.
     */
    private final Sprite[] sprites = new Sprite[POOL];
    /**
     * lastPos is each slot's lane at the end of the previous frame. progress is the sum of the
     * per-frame along-track steps, starting from the offset to startPos, so it keeps growing past
     * one lap.
     */
    private final int[] lastPos = new int[POOL], progress = new int[POOL];
    private final boolean[] finished = new boolean[POOL];
    /**
     * A compact list: the first carCount entries are used and the rest are null. removeTarget
     * fills a gap with the last entry, so the order is not kept.
     */
    private final Sprite[] pursuers = new Sprite[8];
    private final Sprite player;
    /**
     * Pairs of (sprite state, count) copied from the level row starting at index 8.
     */
    private final int[] spawns;
    /**
     * distance is how much progress a car needs to finish. startPos is the player's starting lane.
     */
    private final int laps, rules, goal, startPos, distance, viewCursor;
    private final PolyNode minimap = new PolyNode();
    private final Matrix3 minimapMatrix = new Matrix3();
    private ScriptInterpreter script;
    /**
     * countdown starts at 3000 ms. turbo is the start boost left, in ms.
     */
    private int phase = PHASE_START, countdown = 3000, time, spawnTimer, turbo, yawOffset;
    private int lap = 1, position = 1, racers, crossings, collected, takedowns;
    /**
     * hitFlash, tracer and warnTimer are decremented without a floor, so they go negative; readers
     * only test them against zero.
     */
    private int score, bustTimer, chaseTimer, warnTimer, hitFlash, tracer, messageTimer, resultTimer;
    private int tracerX, tracerZ, impactX, impactZ, rank;
    private String message, result;
    private Sprite reported, chaseCop, boss;
    /**
     * True for a looping track: the start is at 0, and the finish and lap counting use multiples
     * of the track length.
     */
    private boolean closed;

    /** Builds the race of step {@code level} (a row of the level table) for the chosen unit. */
    public CharacterRig(GameScreen screen, int level, int unit) {
        this.screen = screen;
        // Resource 8 is the level table, one line of numbers per level step.
        Vector rows = TextUtil.readLines(screen.getResources().openResource(8));
        // A level outside the table falls back to row 0. Columns: 0 map, 1 laps, 2 rules, 3 mode,
        // 4 mission, 5 goal, 6 timer in seconds, 7 script section (negative for none), then spawn
        // pairs. A row needs at least eight numbers, otherwise the reads and the spawns array size
        // throw.
        int[] row = TextUtil.numbers((String) rows.elementAt(level >= 0 && level < rows.size() ? level : 0), 0);
        map = TileMap.load(row[0]);
        closed = map.isClosed();
        rules = row[2];
        mode = row[3];
        mission = row[4];
        goal = row[5];
        missionTimer = row[6] * 1000;
        spawns = new int[row.length - 8];
        System.arraycopy(row, 8, spawns, 0, spawns.length);
        // The shared lateral sizes are static, so they are reset here rather than carried over
        // from the previous race. update() then replaces the road and shoulder widths each frame
        // from the player's segment.
        roadHalfWidth = UNIT;
        shoulderWidth = 72090;
        maxLateral = 2 * UNIT;
        startLateral = 19661;
        laneJitter = 13107;
        curveScale = 26214;
        damageEnabled = true;
        // Rules bit 2 (point to point) forces a single lap. Otherwise the row's lap count is used,
        // with at least 1.
        laps = (rules & 2) != 0 ? 1 : Math.max(1, row[1]);
        startPos = closed ? 0 : 4 * UNIT;
        // Closed: for example, 3 laps of a 100-unit loop gives 300 units. Open: the car starts 4
        // units in and finishes half a unit before the end, so a 100-unit track needs 95.5 units.
        distance = closed ? laps * map.getLength() : map.getLength() - startPos - (UNIT >> 1);
        // One cursor is shared by here(), buildMinimap() and paintRoad(). Each of them moves it,
        // so no caller can rely on where it was left.
        viewCursor = map.allocate();
        for (int i = 0; i < POOL; i++) {
            sprites[i] = new Sprite(this);
            // Each sprite's marker polygon becomes a child of the minimap, so drawing the minimap
            // also draws every sprite marker.
            minimap.addChild(sprites[i].getPoly());
            sprites[i].getPoly().setMarkerSize(3);
        }
        // Needs viewCursor, so it must run after allocate().
        buildMinimap();
        player = sprites[0];
        // make() only gives slot 0 to state 0, so this always sets up the player.
        make(0, startPos, 19661);
        // The loop bound stops at length - 1, so an odd trailing number is ignored.
        for (int i = 0; i < spawns.length - 1; i += 2) {
            int state = spawns[i];
            for (int k = 0; k < spawns[i + 1]; k++) {
                if (state == 3) {
                    int r = 1 + k;
                    // A grid behind the start line: r = 1 + k sets the row back (r >> 1) × 0.7
                    // units and alternates the side. With the player at +0.3: k=0 is row 0 at the
                    // left, k=1 is row 1 at the right, k=2 is row 1 at the left.
                    make(3, startPos - (r >> 1) * 45875, (r & 1) != 0 ? -19661 : 19661);
                } else if (state == 4 || state == 6) {
                    // State 4 cops start at 25, 55, 85… units ahead. State 6 cops start at 45, 80…
                    // units ahead, 1.2 units to the side, which is outside the default one-unit
                    // half width.
                    Sprite cop = place(state, (state == 4 ? 25 + 30 * k : 45 + 35 * k) * UNIT, state == 4 ? startLateral
                            : 78643);
                    // place() returns null when no slot is free or setStateTo refuses, so every
                    // result is checked.
                    if (cop != null && state == 6) {
                        cop.setSubState((short) 1);
                        cop.setFlag64(33554432L);
                    }
                } else if (state == 5) {
                    Sprite heli = place(5, 12 * UNIT, startLateral);
                    if (heli != null) {
                        // Mode 3 doubles the helicopter's hit count.
                        heli.setHitCount(mode == 3 ? 6 : 3);
                        heli.setSubState((short) 11);
                    }
                } else if (state == 32) {
                    // If the row lists several bosses, only the last one placed is kept in boss.
                    boss = place(32, 10 * UNIT, startLateral);
                    if (boss != null) {
                        boss.setMarker(1);
                        boss.setTotal(240);
                    }
                }
            }
        }
        // A negative section means the level has no script. selectSection is static, so it acts on
        // the interpreter's shared state.
        if (row[7] >= 0) {
            script = new ScriptInterpreter(this, null);
            ScriptInterpreter.selectSection(row[7]);
        }
    }

    /** Draws the track outline of the minimap and fits it into a 60-pixel box at the top right. */
    private void buildMinimap() {
        // Samples whole track units about 100 times. The step is at least 2, so a 350-unit track
        // uses step 3 and 117 samples.
        int units = map.getLength() >> 16;
        int step = Math.max(2, units / 100);
        int count = units / step + 1;
        // A closed track gets one extra sample; its position is clamped to the track length, like
        // any sample past the end.
        short[] outline = new short[count * 2 + (closed ? 2 : 0)];
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < outline.length >> 1; i++) {
            map.setPosition(viewCursor, Math.min(i * step, units) << 16);
            int[] p = map.getPoint(viewCursor);
            // The outline is stored in whole units as shorts, while the bounds are kept in 16.16.
            outline[i << 1] = (short) (p[0] >> 16);
            outline[(i << 1) + 1] = (short) (p[2] >> 16);
            minX = Math.min(minX, p[0]);
            maxX = Math.max(maxX, p[0]);
            minZ = Math.min(minZ, p[2]);
            maxZ = Math.max(maxZ, p[2]);
        }
        minimap.setPolygons(new short[][] { outline }, null);
        minimap.setColor(0xC0C0C0);
        // Picks the smaller of the two axis scales so the larger extent fits 56 px. Math.max(UNIT,
        // …) avoids dividing by zero on a flat extent.
        int scale = Math.min(FixedMath.div(56 << 16, Math.max(UNIT, maxX - minX)),
                FixedMath.div(56 << 16, Math.max(UNIT, maxZ - minZ)));
        // The box drawn in paintHud spans w-64..w-4 and 4..64, so (w-34, 34) is its centre. The
        // negative scale flips both axes.
        minimapMatrix.translate((screen.getScreenWidth() - 34) << 16, 34 << 16);
        minimapMatrix.scale(-scale, -scale);
        minimapMatrix.translate(-((minX + maxX) >> 1), -((minZ + maxZ) >> 1));
    }

    /** Sets up a free sprite in {@code state} at an along-track position and lateral offset; null if none is free. */
    private Sprite make(int state, int lane, int lateral) {
        Sprite s = null;
        int slot = 0;
        // The first dead slot wins. The test (i == 0) == (state == 0) keeps slot 0 for the player
        // alone and keeps the player out of every other slot.
        for (int i = 0; i < POOL && s == null; i++) {
            if (!sprites[i].isAlive() && (i == 0) == (state == 0)) {
                s = sprites[i];
                slot = i;
            }
        }
        // If setStateTo refuses, the slot stays free and the caller gets null.
        if (s == null || !s.setStateTo(state)) {
            return null;
        }
        // The player, racers and helicopter get the fast tables; cops and the boss get the slower
        // ones. Other states set no tables here.
        if (state == 0 || state == 3 || state == 5) {
            s.setSegmentCount((byte) 5);
            s.setAccelTable(ACCELS);
            s.setBrakeTable(SHIFTS);
            s.setSpeedTable(SPEEDS);
        } else if (state == 4 || state == 6 || state == 32) {
            s.setSegmentCount((byte) 5);
            s.setAccelTable(COP_ACCELS);
            s.setBrakeTable(COP_SHIFTS);
            s.setSpeedTable(COP_SPEEDS);
        }
        if (state == 0) {
            s.setAccelRate(6 * UNIT);
            s.setMaxDelta(UNIT);
        } else if (state == 3) {
            // Racers differ by slot: the model cycles through seven, the drive style is 1, 2 or 4,
            // and the base rises 3277 (0.05 unit) per slot above the aggression-scaled value.
            s.setModel((screen.getUnit() + slot) % 7);
            s.setDriveStyle(1 << (slot % 3));
            s.setBeat(slot & 3);
            s.setBase(FixedMath.lerp(19660, 45875, screen.getAggression()) + slot * 3277);
            s.setFlag64(4294967296L);
            s.setTotal(120);
            // A racer made during the countdown is held in sub-state 11 until update() releases it
            // at the start.
            if (phase == PHASE_START) {
                s.setSubState((short) 11);
            }
        }
        // States 12 to 32 double as model ids, except the effect states 20 and 21.
        if (state >= 12 && state != 20 && state != 21 && state < 33) {
            s.setModel(state);
        }
        if (state == 7 || state == 8) {
            // States 7 and 8 sit just inside the right or left road edge, pulled inward by a
            // random amount up to laneJitter.
            lateral = (state == 7 ? 1 : -1) * (roadHalfWidth - screen.random(0, laneJitter));
        }
        s.setPosition(lane, lateral);
        s.updateBounds();
        // Every sprite gets nodes built for the player's chosen unit.
        Node[] nodes = screen.buildUnitNodes(screen.getUnit(), null, null, null, null, null, null, null, null, null,
                null, null, false);
        s.setNodes(nodes);
        // Effects 20 and 21 loop sequence 0 or 1 (state - 20) at rate 8. For braking sprites the
        // player is attached but not started.
        if (s.isBraking() || state == 20 || state == 21) {
            SequencePlayer anim = screen.getSequenceBank().createPlayer();
            anim.node = nodes[28];
            s.setAnimation(anim);
            if (!s.isBraking()) {
                anim.rate = 8;
                anim.play(state - 20, true, false);
            }
        }
        s.setShown(true);
        // Resets this slot's progress tracking so that the previous occupant's distance is not
        // carried over.
        lastPos[slot] = s.getLane();
        progress[slot] = map.offsetBetween(startPos, s.getLane());
        finished[slot] = false;
        return s;
    }

    /** Places a sprite in {@code state} {@code ahead} units (16.16) in front of the player; null if none is free. */
    public final synchronized Sprite place(int state, int ahead, int lateral) {
        // Relative to the player's current lane, so the result depends on where the player is, not
        // on the track start.
        return make(state, player.getLane() + ahead, lateral);
    }

    /** Advances the race by {@code dt} ms: countdown, keys, spawns, sprites, collisions, laps and the mission. */
    public final synchronized void update(int dt) {
        // Caps a frame at 100 ms so that a long stall does not teleport cars or skip collisions.
        dt = Math.min(dt, 100);
        time += dt;
        if (phase == PHASE_START) {
            countdown -= dt;
            if (countdown <= 0) {
                phase = PHASE_RACE;
                message = text(104, null, null);
                messageTimer = 1000;
                // Holding throttle (mask 0x2004) at the moment the countdown ends grants a 1.2 s
                // start boost.
                if ((screen.keys[1] & 0x2004) != 0) {
                    turbo = 1200;
                }
                // Releases the grid racers that make() held during the countdown.
                for (int i = 1; i < POOL; i++) {
                    if (sprites[i].getState() == 3) {
                        sprites[i].setSliding(false);
                        sprites[i].setSubState((short) 0);
                    }
                }
            }
        } else if (phase == PHASE_RACE) {
            steer(dt);
            keepAmbient(dt);
        }
        // here() moves the shared cursor to the player. Road width and grade follow the segment
        // under the player, and pitch uses the next segment, clamped to the last one.
        int seg = map.getSegment(here());
        roadHalfWidth = map.getSegmentWidth(seg) >> 1;
        // The shoulder extends 0.3 units beyond the paved edge.
        shoulderWidth = roadHalfWidth + 19661;
        grade = map.getGrade(seg);
        pitch = map.getGrade(Math.min(seg + 1, map.getSegmentCount() - 1));
        uphill = grade > 0;
        // Targets are assigned before the sprites move, so each AI car steers against this frame's
        // neighbours.
        aim();
        for (int i = 0; i < POOL; i++) {
            Sprite s = sprites[i];
            if (s.isAlive()) {
                s.update(dt);
                // A reticle sprite in sub-state 21 shows message 126, but only when no other
                // message is up.
                if (s.getState() >= 33 && s.getSubState() == 21 && !isBusy()) {
                    say(126);
                }
            }
        }
        // Collisions run after movement and before the progress update, so the push-back in hit()
        // is counted in this frame's progress.
        collide();
        for (int i = 0; i < POOL; i++) {
            Sprite s = sprites[i];
            if (s.isAlive()) {
                int lane = s.getLane();
                // progress adds the along-track step from the last position instead of reading the
                // lane. lap and finish checks therefore see totals beyond one track length.
                progress[i] += map.offsetBetween(lastPos[i], lane);
                lastPos[i] = lane;
                s.updateBounds();
                s.updateColor();
            }
        }
        // Once end() switches to the result phase, standings, the pursuit and the script stop
        // running.
        if (phase == PHASE_RACE) {
            standings();
            pursue(dt);
            if (script != null) {
                script.execute(dt, this);
            }
        }
        if (messageTimer > 0) {
            messageTimer -= dt;
        }
        hitFlash -= dt;
        tracer -= dt;
        warnTimer -= dt;
        // After the 2 s result, the score is only passed on with a positive rank, and it is
        // floored at 0.
        if (phase == PHASE_RESULT && resultTimer > 0) {
            resultTimer -= dt;
            if (resultTimer <= 0) {
                if (script != null) {
                    ScriptInterpreter.stop();
                }
                screen.finishRace(rank, rank > 0 ? Math.max(0, score) : 0);
            }
        }
    }

    /** Applies the held keys to the player: throttle, brake, steering up to the shoulder, and nitro. */
    private void steer(int dt) {
        int held = screen.keys[1];
        // 0x2004 is the throttle mask; the same test grants the start boost in update().
        if ((held & 0x2004) != 0) {
            player.setBounce(true);
        } else {
            player.clearFlag64(512L);
        }
        player.setSliding((held & 0x4100) != 0);
        // Right is 0x8020 and left is 0x808, the same masks isKeyDown uses.
        int dir = (held & 0x8020) != 0 ? 1 : (held & 0x808) != 0 ? -1 : 0;
        // Steering rate is half the speed, capped at 1.6 units. mul(rate, dt << 6) equals rate ×
        // dt / 1024, so at rate 1.0 and dt 50 the car moves 3200, about 0.05 unit.
        int rate = Math.min(player.getSpeed() >> 1, 104858);
        int lateral = player.getLateral() + dir * FixedMath.mul(rate, dt << 6);
        player.setLateral(Math.max(-shoulderWidth, Math.min(shoulderWidth, lateral)));
        yawOffset = dir * (rate >> 4);
        // Flag 2048 marks the player as off the paved road, which pursue() tests. Back on the
        // road, both 2048 and 4096 are cleared.
        if (Math.abs(player.getLateral()) > roadHalfWidth) {
            player.setFlag64(2048L);
        } else {
            player.clearFlag64(6144L);
        }
        boolean fire = (held & 0x1010) != 0;
        // Nitro only starts with fuel left and while it is not already running.
        if (fire && boostFuel > 0 && !player.isFlying()) {
            player.setFocused(true);
        }
        if (player.isFlying()) {
            boostFuel -= dt;
            // Releasing fire or running dry ends nitro, and the fuel is clamped at 0.
            if (!fire || boostFuel <= 0) {
                boostFuel = Math.max(0, boostFuel);
                player.setFocused(false);
            }
        }
        if (turbo > 0) {
            turbo -= dt;
            // The start boost adds 128 × dt per frame (6400 at 50 ms), capped at the speed limit.
            player.setSpeed(Math.min(player.getSpeedLimit(), player.getSpeed() + FixedMath.mul(2 * UNIT, dt << 6)));
        }
    }

    /** Keeps the level's ambient sprites around the player: spawns them ahead, removes still ones left behind. */
    private void keepAmbient(int dt) {
        // Counts free slots and stops scenery states lying more than 4 units behind by
        // getGapFromTarget. Slot 0 is skipped.
        int free = 0;
        for (int i = 1; i < POOL; i++) {
            Sprite s = sprites[i];
            int state = s.getState();
            if (!s.isAlive()) {
                free++;
            } else if ((state >= 12 && state <= 19 || state == 22 || state >= 29 && state <= 31)
                    && s.getGapFromTarget() < -4 * UNIT) {
                s.stop();
            }
        }
        spawnTimer -= dt;
        // Spawning waits for the timer and keeps at least four slots free for effects, shots and
        // drops.
        if (spawnTimer > 0 || free < 4) {
            return;
        }
        for (int i = 0; i < spawns.length - 1; i += 2) {
            int state = spawns[i];
            // States below 7 and the boss are only placed at the start. Each pair is capped at its
            // count, and at most one sprite spawns per call, from the first pair with room.
            if (state < 7 || state == 32 || count(state) >= spawns[i + 1]) {
                continue;
            }
            int ahead = screen.random(14, 18) * UNIT;
            // A random spot 14 to 18 units ahead, inside the paved width with a 0.2-unit margin.
            int lateral = screen.random(-roadHalfWidth + 13107, roadHalfWidth - 13107);
            if (state == 9 || state == 10) {
                // States 9 and 10 sit 0.15 units outside the right or left edge.
                lateral = (state == 9 ? 1 : -1) * (roadHalfWidth + 9830);
            } else if (state == 11) {
                // State 11 sits at the far left limit. Its distance snaps to one unit past the
                // last junction segment found 8 to 18 units ahead, or keeps the random distance if
                // there is none.
                lateral = -maxLateral;
                for (int seg = 0; seg < map.getSegmentCount(); seg++) {
                    int gap = map.offsetBetween(player.getLane(), map.getSegmentStart(seg));
                    if ((map.getSegmentFlags(seg) & TileMap.JUNCTION) != 0 && gap > 8 * UNIT && gap < 18 * UNIT) {
                        ahead = gap + UNIT;
                    }
                }
            } else if (state == 17 || state == 22 || state == 29) {
                // These states go half a unit outside the edge, on a side chosen by the random
                // value.
                lateral = (screen.random(0, 1) * 2 - 1) * (roadHalfWidth + 32768);
            } else if (state >= 30) {
                // States 30 and up spawn within 0.7 units of the centre.
                lateral = screen.random(-45875, 45875);
            }
            place(state, ahead, lateral);
            // The next spawn comes after 400 to 1500 ms.
            spawnTimer = screen.random(400, 1500);
            return;
        }
    }

    /**
     * Slot 0 is not counted, so the player never counts toward a spawn cap.
     */
    private int count(int state) {
        int n = 0;
        for (int i = 1; i < POOL; i++) {
            if (sprites[i].getState() == state) {
                n++;
            }
        }
        return n;
    }

    /** Gives every AI car the nearest one or two sprites in its way, for its avoidance and passing. */
    private void aim() {
        for (int i = 0; i < POOL; i++) {
            Sprite s = sprites[i];
            // Only AI sprites with flag 128 look for targets; the helicopter and state 11 never
            // do.
            if (!s.isAlive() || s.isPlayer() || s.lacksFlag64(128L) || s.getState() == 5 || s.getState() == 11) {
                continue;
            }
            Sprite first = null, second = null;
            // Look-ahead range is 2 units plus half the sprite's speed, so faster cars see
            // further.
            int best = 2 * UNIT + (s.getSpeed() >> 1), next = best;
            for (int j = 0; j < POOL; j++) {
                Sprite o = sprites[j];
                if (o == s || !o.isAlive() || !o.isInteractive() || o.getState() >= 33 || o.getState() == 5) {
                    continue;
                }
                int gap = s.distanceTo(o);
                // Kind-1 sprites drive the other way, so the gap is negated and "ahead" follows
                // their own direction of travel.
                if (s.getKind() == 1) {
                    gap = -gap;
                }
                // Another sprite is in the way when it is within half the summed widths plus 0.3
                // units to the side.
                int reach = (s.getSpanAcross() + o.getSpanAcross() >> 1) + 19660;
                if (gap <= 0 || Math.abs(s.lateralOffsetTo(o)) > reach) {
                    continue;
                }
                // Keeps the two nearest sprites. A new nearest pushes the old one into second
                // place, so gaps of 3, then 1, then 2 end with 1 first and 2 second.
                if (gap < best) {
                    second = first;
                    next = best;
                    first = o;
                    best = gap;
                } else if (gap < next) {
                    second = o;
                    next = gap;
                }
            }
            // If nothing is found, no setter is called and the sprite keeps whatever target it
            // had.
            if (first != null) {
                s.setDriveTarget(first);
            }
            if (second != null) {
                s.setDriveFallback(second);
            }
        }
    }

    /** The collision pass: overlapping footprints of a driven car and anything solid. */
    private void collide() {
        // Tests each unordered pair once (j > i).
        for (int i = 0; i < POOL; i++) {
            Sprite a = sprites[i];
            if (!solid(a)) {
                continue;
            }
            for (int j = i + 1; j < POOL; j++) {
                Sprite b = sprites[j];
                // Skips a pair unless at least one sprite is driven, and lets loose things collide
                // only with the player.
                if (!solid(b) || !driven(a) && !driven(b) || !a.isPlayer() && loose(b) || loose(a) && !b.isPlayer()) {
                    continue;
                }
                int gap = a.distanceTo(b);
                int across = a.lateralOffsetTo(b);
                // Footprints overlap when both the along-track and the lateral distance are below
                // half the summed spans.
                if (Math.abs(gap) < (a.getSpanAlong() + b.getSpanAlong()) >> 1
                        && Math.abs(across) < (a.getSpanAcross() + b.getSpanAcross()) >> 1) {
                    hit(a, b, gap, across);
                }
            }
        }
    }

    private static boolean solid(Sprite s) {
        return s.isAlive() && s.isInteractive() && s.getState() != 5 && s.getState() < 33;
    }

    private static boolean driven(Sprite s) {
        return s.isPlayer() || s.getState() == 3 || s.isBraking();
    }

    /** Props and pickups: only the player touches them. */
    private static boolean loose(Sprite s) {
        return s.hasFlag64(16L);
    }

    /** One contact between a and b; b is {@code gap} ahead of a and {@code across} to its right. */
    private void hit(Sprite a, Sprite b, int gap, int across) {
        // Both sprites are notified before any speed or position change.
        a.onCollision(b);
        b.onCollision(a);
        if (a.isPlayer() || b.isPlayer()) {
            soundPlayer.vibrate(200);
        }
        if (loose(a) || loose(b)) {
            Sprite thing = loose(a) ? a : b;
            Sprite car = thing == a ? b : a;
            // Pickups 30 and 31 are only stopped, with no slowdown for the car.
            if (thing.getState() == 30 || thing.getState() == 31) {
                thing.stop();
                return;
            }
            thing.startReaction(5 + screen.random(0, 2), across > 0 ? 1 : 0);
            car.takeHit(0, false);
            // The car keeps 0.8 of its speed (52429 / 65536).
            car.setSpeed(FixedMath.mul(car.getSpeed(), 52429));
            return;
        }
        // Head-on needs different headings and one kind-1 sprite; then the closing speed is the
        // sum of the two speeds.
        boolean headOn = Sprite.headingsDiffer(a, b) && (a.getKind() == 1 || b.getKind() == 1);
        int closing = headOn ? a.getSpeed() + b.getSpeed() : Math.abs(a.getSpeed() - b.getSpeed());
        // Closing speed under 4 units gives kind 0, head-on over 8 gives kind 1, otherwise kind 2.
        // For example, 5 and 3 units in the same direction close at 2, so kind 0; head-on 5 + 4 =
        // 9 gives kind 1.
        int kind = closing < 4 * UNIT ? 0 : headOn && closing > 8 * UNIT ? 1 : 2;
        // back is the rear sprite: a when b is ahead (gap > 0). victim is whichever one is not a
        // (the player) when a is the player, otherwise a.
        Sprite back = gap > 0 ? a : b, front = back == a ? b : a, victim = a.isPlayer() ? b : a;
        // Under nitro, the player ramming a braking car or a racer takes only a kind-0 hit. The
        // boss takes hit 1; others get reaction 13 or 14.
        if (isNitro() && a.isPlayer() && (victim.isBraking() || victim.getState() == 3)) {
            a.takeHit(0, false);
            if (victim.getState() == 32) {
                victim.takeHit(1, true);
            } else {
                victim.startReaction(13 + screen.random(0, 1), across > 0 ? 1 : 0);
            }
        } else {
            a.takeHit(kind, false);
            b.takeHit(kind, false);
            if (kind > 0) {
                a.startReaction(kind, across > 0 ? 0 : 1);
                b.startReaction(kind, across > 0 ? 1 : 0);
            }
        }
        // Pushes the pair apart sideways at 1.5 units each, in opposite directions.
        int push = across > 0 ? 98304 : -98304;
        a.setLateralVel(-push);
        b.setLateralVel(push);
        // Head-on, the rear sprite keeps 0.3 of its speed and the front one is slowed too;
        // otherwise only the rear keeps 0.7.
        back.setSpeed(FixedMath.mul(headOn ? 19661 : 45875, back.getSpeed()));
        if (headOn) {
            front.setSpeed(FixedMath.mul(19661, front.getSpeed()));
        }
        // Moves the rear sprite back until the footprints just clear, plus 655 (0.01 unit). With
        // spans of 1.0 each and a gap of 0.6, it moves back 0.41.
        back.setLane(back.getLane() - ((a.getSpanAlong() + b.getSpanAlong()) >> 1) + Math.abs(gap) - 655);
    }

    /** Lap count, finishing order of the racers, position, and the mission goals. */
    private void standings() {
        // Position is 1 plus each racer that has finished or has more progress than the player.
        // Only state-3 sprites are counted.
        position = 1;
        for (int i = 1; i < POOL; i++) {
            Sprite s = sprites[i];
            if (s.getState() != 3) {
                continue;
            }
            if (!finished[i] && progress[i] >= distance) {
                finished[i] = true;
                s.markFinished(true);
            }
            if (finished[i] || progress[i] > progress[0]) {
                position++;
            }
        }
        if (closed) {
            // The lap comes from progress, clamped to 1..laps. On a 100-unit loop a progress of
            // 230 gives lap 3, and a negative progress gives lap 1.
            int now = Math.min(laps, Math.max(0, progress[0]) / map.getLength() + 1);
            if (now > lap) {
                lap = now;
                player.incrementLapCount();
                player.setLapTimer(player.getRaceTime());
            }
        }
        // Missions 2 and 3 end as soon as their goal is met, whatever the distance.
        if (mission == 2 && takedowns >= goal || mission == 3 && collected >= goal) {
            end(medal(), 121);
        } else if (progress[0] >= distance) {
            if (mission == 0) {
                // Mission 0 ranks 1 to 3; a finish lower than third counts as lost.
                end(position <= 3 ? position : 0, 105);
            } else if (mission == 1) {
                end(medal(), 121);
            } else {
                // In every other mission, including 6, reaching the finish ends the race lost.
                end(0, mission == 6 ? 108 : 122);
            }
        }
    }

    /** Medal of a won mission by the health left: 1 above two thirds, 2 above a third, else 3. */
    private int medal() {
        // Compares remaining × 3 with the total. With a total of 120: 90 left gives 270 > 240, so
        // 1; 50 left gives 2; 30 left gives 3.
        int left = player.getRemaining() * 3;
        return left > player.getTotal() * 2 ? 1 : left > player.getTotal() ? 2 : 3;
    }

    /** Ends the race: shows the result for 2 s, then hands {@code rank} (0 = lost) to the game. */
    private void end(int rank, int title) {
        // Only the first ending counts; later calls keep its rank and title.
        if (phase == PHASE_RESULT) {
            return;
        }
        phase = PHASE_RESULT;
        this.rank = rank;
        result = text(title, null, null);
        resultTimer = 2000;
        player.markFinished(true);
    }

    /** The pursuit: orders a cop ahead into a box-in while the player is on the shoulder, and busts a stopped player. */
    private void pursue(int dt) {
        chaseTimer -= dt;
        boolean near = false;
        for (int i = 0; i < carCount; i++) {
            Sprite cop = pursuers[i];
            int gap = cop.getGapFromTarget();
            // near is true while any pursuer is within 1.2 units by both its gap and its target
            // value.
            near |= Math.abs(gap) < 78643 && Math.abs(cop.getTarget()) < 78643;
            // Only one box-in runs at a time. It needs the cooldown to be over, the player off the
            // road, and a cop 0 to 3 units ahead.
            if (chaseCop == null && chaseTimer <= 0 && player.hasFlag64(2048L) && gap > 0 && gap < 3 * UNIT) {
                chaseCop = cop;
                cop.startChase();
            }
        }
        // The bust timer only runs while a cop is near and the player is below 1 unit of speed; it
        // resets as soon as either condition fails. After 3 s the race is lost with title 107.
        bustTimer = near && player.getSpeed() < UNIT ? bustTimer + dt : 0;
        if (bustTimer > 3000) {
            end(0, 107);
        }
    }

    /** The race phase: 30 before the start, 32 racing, 33 showing the result. */
    public final int getPhase() {
        return phase;
    }

    public final TileMap getTileMap() {
        return map;
    }

    public final Sprite getPlayer() {
        return player;
    }

    public final Sprite getCameraSprite() {
        return player;
    }

    /** Along-track position of the camera (the player's). */
    public final int getCameraTile() {
        return player.getLane();
    }

    /** The player's yaw from steering, in radians. */
    public final int getYawOffset() {
        return yawOffset;
    }

    /** Race time in ms, countdown included. */
    public final int getTime() {
        return time;
    }

    public final Sprite[] getSprites() {
        return sprites;
    }

    public final Sprite getSprite(int id) {
        // Returns null for ids outside the pool; used by script opcode 13.
        return id >= 0 && id < POOL ? sprites[id] : null;
    }

    /** The police cars in pursuit (the first {@link #carCount} entries). */
    public final Sprite[] getRivals() {
        return pursuers;
    }

    public final int getAttackerCount() {
        return carCount;
    }

    public final boolean isEngaged(Sprite s) {
        // True for the cop reported by radio or for any sprite in the pursuit list.
        return s == reported || indexOf(s) >= 0;
    }

    /** A radio message is on screen. */
    public final boolean isBusy() {
        return messageTimer > 0;
    }

    public final boolean isFinished() {
        return phase == PHASE_RESULT;
    }

    /** Track rules of the level: 2 = point to point. */
    public final int getRules() {
        return rules;
    }

    /** Game mode of the level: 1 = street furniture, 3 = hard. */
    public static int getMode() {
        return mode;
    }

    /** 1 = left held, 2 = right held. */
    public final boolean isKeyDown(int key) {
        return (screen.keys[1] & (key == 1 ? 0x808 : 0x8020)) != 0;
    }

    public final boolean isNitro() {
        return player.isFlying();
    }

    /** The start boost (throttle held at the start) is running. */
    public final boolean isTurbo() {
        return turbo > 0;
    }

    public final void cancelBoost() {
        turbo = 0;
        player.setFocused(false);
    }

    public final void addRacer() {
        racers++;
    }

    public final void removeRacer() {
        racers--;
    }

    /** A crossing car appears; the result shows how many crossed. */
    public final void addOncoming() {
        crossings++;
    }

    /**
     * Sprite reports its traffic, crossing cars and pickups coming and going; the rig counts those by state where it
     * needs them ({@link #keepAmbient(int)}), so these need nothing.
     */
    public final void removeOncoming() {
    }

    public final void addTraffic() {
    }

    public final void removeTraffic() {
    }

    public final void addPickup() {
    }

    public final void removePickup() {
    }

    /** A sprite was stopped: it leaves the pursuit and its slot is free again; a wrecked boss wins mission 6. */
    public final void release(Sprite s) {
        // Only a boss with no health left wins, and only in mission 6. Any other release just
        // clears this sprite's roles.
        if (s == boss && s.getRemaining() <= 0 && mission == 6) {
            endMission(true);
        }
        removeTarget(s);
        if (s == chaseCop) {
            chaseCop = null;
        }
        if (s == reported) {
            reported = null;
        }
    }

    public final void addTarget(Sprite cop) {
        // Duplicates are ignored, and so are adds once eight cops are listed.
        if (indexOf(cop) < 0 && carCount < pursuers.length) {
            pursuers[carCount++] = cop;
        }
    }

    public final void removeTarget(Sprite cop) {
        int i = indexOf(cop);
        if (i >= 0) {
            // The last entry moves into the gap: removing B from [A, B, C] leaves [A, C].
            pursuers[i] = pursuers[--carCount];
            pursuers[carCount] = null;
        }
    }

    private int indexOf(Sprite s) {
        for (int i = 0; i < carCount; i++) {
            if (pursuers[i] == s) {
                return i;
            }
        }
        return -1;
    }

    /** The box-in ordered through startChase is over. */
    public final void onChaseEnd() {
        chaseCop = null;
        // Another cop can be sent into a box-in only after this 6 s cooldown.
        chaseTimer = 6000;
    }

    /** Makes the gunner reticle of a helicopter (33) or of the boss (34) at its owner. */
    public final Sprite spawn(Sprite owner, int state) {
        // A boss owner always gets state 34, whatever state was asked for.
        Sprite s = make(owner.getState() == 32 ? 34 : state, owner.getLane(), owner.getLateral());
        if (s != null) {
            s.setOwner(owner);
        }
        return s;
    }

    /** Radio report: 2 = a waiting police car ahead, 0 = helicopter or boss engaging, 3 = boss close or wrecked. */
    public final void report(Sprite s, int kind) {
        // Kind 2 remembers the cop so isEngaged() reports it. Other kinds only show a message, or
        // an explosion once the sprite has no health left.
        if (kind == 2) {
            reported = s;
            say(113);
        } else if (kind == 0) {
            say(s.getState() == 5 ? 114 : 115);
        } else if (s.getRemaining() <= 0) {
            reportDestroyed(s, kind);
        } else {
            say(116);
        }
    }

    /** A wreck: an explosion where it happened. */
    public final void reportDestroyed(Sprite s, int kind) {
        // After the race has ended, a player wreck adds no explosion.
        if (s.isPlayer() && phase == PHASE_RESULT) {
            return;
        }
        // State 20 is the explosion effect, which paintSprite draws as an orange dot.
        make(20, s.getLane(), s.getLateral());
        if (s.getState() == 3) {
            say(112);
        }
    }

    public final void onPlayerDestroyed() {
        end(0, 106);
    }

    /** A police car was taken down. */
    public final void onDefeated() {
        takedowns++;
        score += 5;
        say(109);
    }

    /** A rival racer was taken down. */
    public final void onPickupDefeated() {
        takedowns++;
        score += 3;
        say(112);
    }

    /** The player collected a bonus pickup. */
    public final void awardBonus(int points) {
        score += points;
        collected++;
        boostFuel += 1000;
        message = text(110, String.valueOf(points), null);
        messageTimer = 1200;
    }

    /** The player hit a prop. */
    public final void applyPenalty(int points) {
        score -= points;
        message = text(111, String.valueOf(points), null);
        messageTimer = 1200;
    }

    /** The boss is getting away. */
    public final void startWarning() {
        if (warnTimer <= 0) {
            warnTimer = 4000;
            say(117);
        }
    }

    public final void endMission(boolean won) {
        // Losing uses title 108, the same one a boss chase shows when the finish is reached.
        end(won ? medal() : 0, won ? 121 : 108);
    }

    /** A helicopter drops a barrel onto the road under it. */
    public final void dropObstacle(int lane, int lateral, int height) {
        // State 13 is placed at the given spot; the height is not used here.
        make(13, lane, lateral);
    }

    /** A gunner's shot lands at lane/lateral; {@code hit} != 0 when it hit the player (Sprite already took the damage). */
    public final void fireShot(int speed, int lane, int lateral, int hit) {
        // The impact effect (state 21) gives the tracer its end point. If no slot is free, the
        // last impact point is kept.
        Sprite impact = make(21, lane, lateral);
        if (impact != null) {
            impactX = impact.getX();
            impactZ = impact.getZ();
        }
        if (hit != 0) {
            hitFlash = 250;
            // A hit pushes the player sideways, away from the side the shot landed on.
            player.setLateralVel(lateral > 0 ? -39322 : 39322);
            say(118);
        }
    }

    /** A shot from the helicopter: as {@link #fireShot}, with a tracer from the helicopter. */
    public final void fireAimedShot(int speed, int lane, int lateral, int hit, int pitchDeg, int yawDeg) {
        fireShot(speed, lane, lateral, hit);
        // The tracer starts at the last state-5 sprite in the pool.
        for (int i = 0; i < POOL; i++) {
            if (sprites[i].getState() == 5) {
                tracerX = sprites[i].getX();
                tracerZ = sprites[i].getZ();
                tracer = 120;
            }
        }
    }

    /** A traffic car is in the player's lane just ahead: it moves aside. */
    public final void requestOvertake(Sprite s) {
        // Only traffic with flag 2 that is not already moving sideways moves aside, away from the
        // player.
        if (s.hasFlag64(2L) && s.getLateralVel() == 0) {
            s.setLateralVel(s.lateralOffsetTo(player) > 0 ? -98304 : 98304);
        }
    }

    public static void showMuzzle(Node[] nodes) {
        muzzle(nodes, true);
    }

    public static void hideMuzzle(Node[] nodes) {
        muzzle(nodes, false);
    }

    private static void muzzle(Node[] nodes, boolean on) {
        // Node 4 of a unit's nodes is the one switched; a null array or a missing node is ignored.
        if (nodes != null && nodes[4] != null) {
            nodes[4].setRenderingEnable(on);
        }
    }

    /** Race script opcodes: 9 mission timer, 10 place a sprite, 13 scripted sprite mode, 23 end, 24 message, 25 bonus. */
    public final void dispatchCommand(int opcode, ScriptInterpreter si) {
        // Each case must read all its operands in order, even unused ones such as the dropped int
        // in 24, or the next opcode would be read from the wrong place.
        switch (opcode) {
            case 9:
                // The value is stored as read, with no seconds-to-milliseconds step.
                missionTimer = ScriptInterpreter.readInt();
                break;
            case 10:
                place(ScriptInterpreter.readByte(), 16 * UNIT, 0);
                break;
            case 13: {
                Sprite s = getSprite(ScriptInterpreter.readByte());
                int scripted = ScriptInterpreter.readByte();
                // The target is read as a signed byte, so 255 becomes -1.
                int target = (byte) ScriptInterpreter.readByte();
                if (s != null && s.isAlive()) {
                    s.startScriptMode(scripted, target, 0);
                }
                break;
            }
            case 23:
                endMission(ScriptInterpreter.readByte() == 1);
                break;
            case 24:
                message = text(ScriptInterpreter.readShort(), null, null);
                ScriptInterpreter.readInt();
                messageTimer = ScriptInterpreter.readInt();
                break;
            case 25:
                awardBonus(ScriptInterpreter.readByte());
                break;
            default:
                break;
        }
    }

    public final void onScriptFinished() {
        script = null;
    }

    private void say(int id) {
        message = text(id, null, null);
        messageTimer = 2000;
    }

    /** Race text {@code id} with %0 and %1 filled in. */
    private String text(int id, String a, String b) {
        // Null arguments become empty text, so %0 or %1 are filled with nothing.
        return screen.getTextLayer().getText(id).format(new TextBuffer[] {new TextBuffer(a == null ? "" : a),
                new TextBuffer(b == null ? "" : b)}).toString();
    }

    // ---- drawing ----

    private int viewX, viewZ, viewTx, viewTz, centreX, centreY;

    /** Puts the view cursor at the player and returns it. */
    private int here() {
        // Also moves the shared cursor, so a caller that needs the player's segment must call this
        // first.
        map.setPosition(viewCursor, player.getLane());
        return viewCursor;
    }

    /** Screen x (out[0]) and y (out[1]) of world point x/z in the player-centred view. */
    private void project(int x, int z, int[] out) {
        // Rotates the offset into the player's frame: across is the cross product with the
        // tangent, forward is the dot product. A point 1 unit straight ahead lands 28 px above the
        // centre.
        int dx = x - viewX, dz = z - viewZ;
        out[0] = centreX + ((FixedMath.mul(dx, -viewTz) + FixedMath.mul(dz, viewTx)) * SCALE >> 16);
        out[1] = centreY - ((FixedMath.mul(dx, viewTx) + FixedMath.mul(dz, viewTz)) * SCALE >> 16);
    }

    public final synchronized void paint(Graphics g) {
        int w = screen.getScreenWidth(), h = screen.getScreenHeight();
        centreX = w >> 1;
        // The player sits at four fifths of the screen height, so more road shows ahead than
        // behind.
        centreY = h * 4 / 5;
        int[] point = map.getPoint(here());
        int[] along = map.getTangent(viewCursor);
        viewX = point[0];
        viewZ = point[2];
        viewTx = along[0];
        viewTz = along[2];
        g.setColor(0x2E7D32);
        g.fillRect(0, 0, w, h);
        paintRoad(g);
        int[] p = new int[2];
        // Drawn from slot 29 down, so the player in slot 0 is painted last, on top.
        for (int i = POOL - 1; i >= 0; i--) {
            Sprite s = sprites[i];
            if (s.isAlive() && s.isShown()) {
                project(s.getX(), s.getZ(), p);
                paintSprite(g, s, p[0], p[1]);
            }
        }
        if (tracer > 0) {
            int[] q = new int[2];
            project(tracerX, tracerZ, p);
            project(impactX, impactZ, q);
            g.setColor(0xFFFF80);
            g.drawLine(p[0], p[1], q[0], q[1]);
        }
        paintHud(g, w, h);
    }

    /** Draws the shoulders, then the road with its centre dashes and the start or finish line, around the player. */
    private void paintRoad(Graphics g) {
        int[] l = new int[2], r = new int[2], pl = new int[2], pr = new int[2];
        int base = player.getLane();
        int end = closed ? 0 : map.getLength();
        // Pass 0 draws the shoulders 0.3 units wider; pass 1 draws the road over them.
        for (int pass = 0; pass < 2; pass++) {
            // Samples run from 6 units behind to 16 ahead. The first sample only seeds the
            // previous edges.
            for (int k = -6; k <= 16; k++) {
                map.setPosition(viewCursor, base + k * UNIT);
                int[] c = map.getPoint(viewCursor);
                int[] t = map.getTangent(viewCursor);
                int half = (map.getSegmentWidth(map.getSegment(viewCursor)) >> 1) + (pass == 0 ? 19661 : 0);
                edge(c, t, half, r);
                edge(c, t, -half, l);
                if (k > -6) {
                    g.setColor(pass == 0 ? 0x8A8468 : 0x505050);
                    quad(g, pl, pr, r, l);
                    g.setColor(0xFFFFFF);
                    // Dashes follow absolute unit parity, so they stay fixed to the track as the
                    // player moves.
                    if (pass == 1 && ((base >> 16) + k & 1) == 0) {
                        g.drawLine(pl[0] + pr[0] >> 1, pl[1] + pr[1] >> 1, l[0] + r[0] >> 1, l[1] + r[1] >> 1);
                    }
                    // The line is at 0 on a loop or at the track end otherwise, and is drawn on
                    // the strip whose previous sample is less than a unit before it.
                    int line = map.offsetBetween(base + (k - 1) * UNIT, end);
                    if (pass == 1 && line >= 0 && line < UNIT) {
                        g.drawLine(l[0], l[1], r[0], r[1]);
                        g.drawLine(pl[0], pl[1], pr[0], pr[1]);
                    }
                }
                System.arraycopy(l, 0, pl, 0, 2);
                System.arraycopy(r, 0, pr, 0, 2);
            }
        }
    }

    /** Screen point of the road edge {@code lateral} to the right of centreline point c with tangent t. */
    private void edge(int[] c, int[] t, int lateral, int[] out) {
        // Offsets the centreline along the perpendicular (-tz, tx) of the tangent.
        project(c[0] - FixedMath.mul(t[2], lateral), c[2] + FixedMath.mul(t[0], lateral), out);
    }

    /** Fills the quad a-b-c-d, overlapping its neighbours by a pixel so that no seam shows. */
    private static void quad(Graphics g, int[] a, int[] b, int[] c, int[] d) {
        // Four triangles cover both diagonals, so the quad fills whichever way it is folded.
        // Points a and b are lowered one pixel.
        g.fillTriangle(a[0], a[1] + 1, b[0], b[1] + 1, c[0], c[1]);
        g.fillTriangle(a[0], a[1] + 1, c[0], c[1], d[0], d[1]);
        g.fillTriangle(a[0], a[1] + 1, b[0], b[1] + 1, d[0], d[1]);
        g.fillTriangle(b[0], b[1] + 1, c[0], c[1], d[0], d[1]);
    }

    private void paintSprite(Graphics g, Sprite s, int x, int y) {
        int state = s.getState();
        // Size is the sprite's span in pixels, at least 3 × 4.
        int sw = Math.max(3, s.getSpanAcross() * SCALE >> 16), sh = Math.max(4, s.getSpanAlong() * SCALE >> 16);
        int color;
        switch (state) {
            case 0:
                color = 0xFFD000;
                break;
            case 3:
                color = 0xE03030;
                break;
            case 4:
                // Police cars flash blue and white every 250 ms.
                color = (time / 250 & 1) == 0 ? 0x2040FF : 0xF0F0F0;
                break;
            case 5:
                g.setColor(0x203080);
                g.drawArc(x - 9, y - 9, 18, 18, 0, 360);
                color = 0x203080;
                sw = 6;
                sh = 10;
                break;
            case 7:
            case 8:
                color = 0xA0A0A0;
                break;
            case 11:
                color = 0xFF8000;
                break;
            case 20:
            case 21:
                g.setColor(state == 20 ? 0xFF6000 : 0xFFFFC0);
                g.fillArc(x - 4, y - 4, 8, 8, 0, 360);
                // Effects are dots and skip the health bar.
                return;
            case 30:
                color = 0x00FF60;
                break;
            case 31:
                color = 0xB000FF;
                break;
            case 32:
                color = 0x006000;
                break;
            case 33:
            case 34:
                // The reticle turns red in sub-states 21 and 22, when update() also shows message
                // 126.
                g.setColor(s.getSubState() >= 21 && s.getSubState() <= 22 ? 0xFF0000 : 0xFFFF00);
                g.drawArc(x - 5, y - 5, 10, 10, 0, 360);
                g.drawLine(x - 7, y, x + 7, y);
                g.drawLine(x, y - 7, x, y + 7);
                return;
            default:
                color = state >= 12 ? 0xC06020 : 0x606060;
                break;
        }
        g.setColor(color);
        g.fillRect(x - (sw >> 1), y - (sh >> 1), sw, sh);
        // Health bars appear only over damaged sprites other than the player; the player's bar is
        // drawn in the HUD.
        if (s.getTotal() > 0 && s.getRemaining() < s.getTotal() && !s.isPlayer()) {
            s.paintHealth(g, x, y - (sh >> 1) - 6);
        }
    }

    private void paintHud(Graphics g, int w, int h) {
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int lh = small.getHeight();
        g.setFont(small);
        g.setColor(0);
        g.fillRect(w - 64, 4, 60, 60);
        minimap.update(minimapMatrix);
        minimap.draw(g, null);
        int[] me = map.getPoint(here());
        short[] dot = { (short) (me[0] >> 16), (short) (me[2] >> 16) };
        // The player's position, in the same whole-unit space as the outline, goes through the
        // minimap matrix.
        minimapMatrix.transformSamples(dot, 1);
        g.setColor(0xFFFFFF);
        g.fillRect(dot[0] - 2, dot[1] - 2, 4, 4);
        // Race time in tenths of a second: 83450 ms becomes 834, shown as 1:23.4.
        int clock = player.getRaceTime() / 100;
        String line2;
        if (mission == 2 || mission == 3) {
            line2 = text(mission == 2 ? 124 : 125, String.valueOf(mission == 2 ? takedowns : collected),
                    String.valueOf(goal));
        } else if (mission == 6) {
            line2 = text(134, String.valueOf(Math.max(0, missionTimer / 1000)), null);
        } else if (racers > 1) {
            line2 = text(101, String.valueOf(position), String.valueOf(racers));
        } else {
            line2 = "";
        }
        String[] lines = { text(102, clock / 600 + ":" + (clock / 10 % 60 < 10 ? "0" : "") + clock / 10 % 60 + "."
                + clock % 10, null), closed ? text(100, String.valueOf(lap), String.valueOf(laps)) : "", line2,
                text(123, String.valueOf(score), null) };
        for (int i = 0; i < lines.length; i++) {
            shadowText(g, lines[i], 4, 4 + i * lh, Graphics.LEFT);
        }
        shadowText(g, text(103, String.valueOf(player.getSpeedStep()), null), 4, h - lh - 10, Graphics.LEFT);
        player.paintHealth(g, w - 20, h - 10);
        g.setColor(0x303030);
        g.fillRect(w - 33, h - 18, 26, 4);
        g.setColor(player.isFlying() ? 0xFF8000 : 0x00A0FF);
        // A full bar is 8000 ms. The starting 6000 shows 18 of 24 px, and bonuses past 8000 are
        // capped at full.
        g.fillRect(w - 32, h - 17, Math.min(24, boostFuel * 24 / 8000), 2);
        if (hitFlash > 0) {
            g.setColor(0xFF0000);
            g.drawRect(0, 0, w - 1, h - 1);
            g.drawRect(1, 1, w - 3, h - 3);
        }
        if (messageTimer > 0 && message != null) {
            shadowText(g, message, w >> 1, h / 3, Graphics.HCENTER);
        }
        if (phase == PHASE_START) {
            Font big = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            g.setFont(big);
            // Rounds up, so 2001 ms shows 3 and 1 ms shows 1.
            shadowText(g, String.valueOf((countdown + 999) / 1000), w >> 1, h >> 1, Graphics.HCENTER);
        } else if (phase == PHASE_RESULT) {
            g.setColor(0);
            // The panel is sized for the six result lines below.
            g.fillRect(16, h / 3 - 8, w - 32, lh * 6 + 16);
            String[] out = { result, rank > 0 ? text(119, String.valueOf(rank), null) : text(120, null, null),
                    text(123, String.valueOf(Math.max(0, score)), null), text(127, String.valueOf(takedowns), null),
                    text(128, String.valueOf(collected), null), text(132, String.valueOf(crossings), null) };
            for (int i = 0; i < out.length; i++) {
                shadowText(g, out[i], w >> 1, h / 3 + i * lh, Graphics.HCENTER);
            }
        }
    }

    private static void shadowText(Graphics g, String s, int x, int y, int anchor) {
        g.setColor(0);
        // A black copy one pixel down and right gives the white text a shadow.
        g.drawString(s, x + 1, y + 1, anchor | Graphics.TOP);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor | Graphics.TOP);
    }
}
