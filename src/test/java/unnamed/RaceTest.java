/*
 * Provides the shared helpers that the other race test classes import, and tests races and track
 * geometry. race restarts the harness, chooses the location and unit, enters the race and can wait
 * for phase 32. It also stores the screen in the static field that the other classes read, so that
 * field refers to the current game only after race has run in the same test. The TileMap tests
 * build maps straight from segment pairs through map and check cursor positions, gaps, clamping
 * and curve direction in UNIT-scaled integers without entering a race.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.hold;
import static unnamed.GameHarness.until;

import org.junit.After;
import org.junit.Test;

public class RaceTest {
    /**
     * UNIT is 1 << 16, the scale that every track length, lane and lateral value in these tests is
     * multiplied by. The negative key codes are the values passed to keyPressed and
     * GameHarness.hold.
     */
    static final int UNIT = 65536, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * Each race call overwrites this, and OpponentsTest reads it directly.
     */
    static GameScreen screen;

    /** Starts the game, races step {@code step} with unit 0 and waits for the green light. */
    static CharacterRig race(int step, boolean go) {
        screen = GameHarness.start();
        // The location entered is half the step rounded down, so step 1 enters 0 and step 8 enters
        // 4.
        screen.setLocation(2, step);
        screen.setUnit((byte) 0);
        screen.enterLocation(step >> 1);
        CharacterRig rig = screen.getRace();
        assertNotNull(rig);
        // With go false the wait is skipped and the rig is returned in its first phase, which is
        // 30 for step 0.
        assertTrue(!go || until(() -> rig.getPhase() == 32, 5000));
        return rig;
    }

    static int field(Object owner, String name) {
        // The cast to Integer means only int fields can be read, and any other type throws
        // ClassCastException.
        return (Integer) GameHarness.field(owner.getClass(), owner, name);
    }

    /**
     * Returns the first sprite in getSprites order whose state matches, or null, which is why
     * callers poll for a non-null result.
     */
    static Sprite find(CharacterRig rig, int state) {
        for (Sprite s : rig.getSprites()) {
            if (s.getState() == state) {
                return s;
            }
        }
        return null;
    }

    @After
    public void stop() {
        GameHarness.stop();
    }

    @Test
    public void aLocationStartsARaceAfterTheCountdown() {
        CharacterRig rig = race(0, false);
        assertEquals(30, rig.getPhase());
        assertTrue(until(() -> rig.getPhase() == 32, 5000));
    }

    @Test
    public void throttleRaisesTheSpeedAndBrakingLowersIt() {
        Sprite player = race(0, true).getPlayer();
        hold(UP, 1500);
        int fast = player.getSpeedStep();
        // After 1.5 seconds of throttle the speed step must exceed 40, and 0.6 seconds of braking
        // must lower it.
        assertTrue(fast > 40);
        hold(DOWN, 600);
        assertTrue(player.getSpeedStep() < fast);
        assertTrue(Math.abs(field(player, "rotation")) <= 205887);
    }

    @Test
    public void steeringCrossesTheRoadUpToTheShoulder() {
        Sprite player = race(0, true).getPlayer();
        screen.keyPressed(UP);
        int start = player.getLateral();
        hold(LEFT, 500);
        assertTrue(player.getLateral() < start);
        hold(RIGHT, 2500);
        // Holding RIGHT long enough pins the lateral at exactly shoulderWidth and sets flag bit
        // 2048.
        assertEquals(CharacterRig.shoulderWidth, player.getLateral());
        assertTrue(player.hasFlag64(2048L));
    }

    @Test
    public void rivalsAndTrafficMoveAlongTheTrackAndRivalsShowOnTheMinimap() throws Exception {
        CharacterRig rig = race(0, true);
        Sprite rival = find(rig, 3);
        int lane = rival.getLane();
        // No state-7 sprite need exist at the start, so the test polls until one appears.
        assertTrue(until(() -> find(rig, 7) != null, 3000));
        Sprite car = find(rig, 7);
        int carLane = car.getLane();
        GameHarness.sleep(1000);
        // In one second the state-3 sprite must gain more than one UNIT of lane, and the state-7
        // sprite must move more than a quarter UNIT either way.
        assertTrue(rival.getLane() - lane > UNIT && Math.abs(car.getLane() - carLane) > UNIT / 4);
        PolyNode marker = rival.getPoly();
        assertEquals(true, GameHarness.field(PolyNode.class, marker, "visible"));
        assertTrue(Math.abs(marker.getX() - rival.getX()) < UNIT);
    }

    @Test
    public void aRivalNearThePlayerShiftsToTheGearOfTheBend() throws Exception {
        CharacterRig rig = race(0, true);
        Sprite rival = find(rig, 3);
        // pickGear is private, so the test reaches it by reflection with an int parameter.
        java.lang.reflect.Method pick = Sprite.class.getDeclaredMethod("pickGear", int.class);
        pick.setAccessible(true);
        synchronized (rig) {
            // Sets the raw lane to 0 first; pickGear must then choose segmentIndex 4 at 100 UNIT
            // and 2 at 160 UNIT, each invoke and read being made under the rig lock.
            rival.setLaneRaw(0);
            rival.setLane(100 * UNIT);
            pick.invoke(rival, 0);
            assertEquals(4, field(rival, "segmentIndex"));
            rival.setLane(160 * UNIT);
            pick.invoke(rival, 0);
            assertEquals(2, field(rival, "segmentIndex"));
        }
    }

    @Test
    public void aRaceScriptEndsWhenItRunsOut() {
        CharacterRig rig = race(0, true);
        synchronized (rig) {
            // Swaps in a new interpreter and selects section 3; the race must then clear its
            // script field within two seconds.
            GameHarness.set(rig, "script", new ScriptInterpreter(rig, null));
            ScriptInterpreter.selectSection(3);
        }
        assertTrue(until(() -> GameHarness.field(CharacterRig.class, rig, "script") == null, 2000));
    }

    @Test
    public void aCollisionSlowsAndDamages() {
        CharacterRig rig = race(0, true);
        Sprite player = rig.getPlayer();
        screen.keyPressed(UP);
        assertTrue(until(() -> player.getSpeedStep() > 100, 4000));
        int speed = player.getSpeed();
        rig.place(9, 2 * UNIT, player.getLateral());
        assertTrue(until(() -> player.getRemaining() < player.getTotal(), 2000));
        assertTrue(player.getSpeed() < speed);
    }

    @Test
    public void finishingStoresTheRank() {
        CharacterRig rig = race(1, true);
        Sprite player = rig.getPlayer();
        synchronized (rig) {
            // Moves the player one UNIT short of the map length ahead of where it stands, so the
            // finish is crossed almost at once.
            player.setLane(player.getLane() + rig.getTileMap().getLength() - UNIT);
        }
        assertTrue(until(() -> rig.isFinished(), 1000));
        assertTrue(until(() -> screen.getRace() == null, 4000));
        assertEquals(1, GameScreen.getRank(1));
    }

    @Test
    public void aWreckedPlayerLosesWithoutAMedal() {
        CharacterRig rig = race(0, true);
        Sprite player = rig.getPlayer();
        synchronized (rig) {
            player.addProgress(player.getTotal());
        }
        assertTrue(until(() -> screen.getRace() == null, 4000));
        assertEquals(0, GameScreen.getRank(0));
    }

    private static TileMap map(boolean closed, int... segments) {
        int[][] rows = new int[segments.length / 2][];
        for (int i = 0; i < rows.length; i++) {
            // Each (length, curve) pair becomes a row of both values times UNIT followed by 0 and
            // 2 * UNIT; for example map(false, 20, 0, 30, -2) is a two-segment road 50 UNIT long.
            rows[i] = new int[] {segments[2 * i] * UNIT, segments[2 * i + 1] * UNIT, 0, 2 * UNIT};
        }
        return new TileMap(rows, closed);
    }

    @Test
    public void aLoopWrapsItsGapsAndClosesItsCentreline() {
        // Four segments of 30 make a closed loop 120 UNIT long.
        TileMap loop = map(true, 30, 1, 30, 1, 30, 1, 30, 1);
        int a = loop.allocate(), b = loop.allocate();
        loop.setPosition(a, 2 * UNIT);
        loop.setPosition(b, 118 * UNIT);
        // Positions 2 and 118 are 116 apart directly but 4 apart across the seam, and the wrapped
        // distance is the one returned, with a negative sign for this order.
        assertEquals(-4 * UNIT, loop.getGap(a, b));
        loop.move(a, -5 * UNIT);
        // A move from 2 to -3 wraps to 117.
        assertEquals(117 * UNIT, loop.getPosition(a));
        loop.setPosition(b, 120 * UNIT - 1);
        // Just short of 120, the centreline point must be within 100 of zero on x and z, so the
        // loop closes on itself.
        assertTrue(Math.abs(loop.getPoint(b)[0]) < 100 && Math.abs(loop.getPoint(b)[2]) < 100);
    }

    @Test
    public void anOpenTrackClampsAtBothEnds() {
        TileMap road = map(false, 20, 0, 30, -2);
        int c = road.allocate();
        road.move(c, -3 * UNIT);
        // A backward move clamps at 0, and an over-long move clamps at 50 UNIT, the sum of both
        // lengths, which lies in segment 1.
        assertEquals(0, road.getPosition(c));
        road.move(c, 60 * UNIT);
        assertEquals(50 * UNIT, road.getPosition(c));
        assertEquals(1, road.getSegment(c));
        assertEquals(-2, road.getCurve(1));
        // A newly allocated cursor is 50 UNIT behind c, with no wrap on an open road.
        assertEquals(-50 * UNIT, road.getGap(c, road.allocate()));
    }

    @Test
    public void aPositiveCurveBendsTowardPlusX() {
        TileMap bend = map(false, 10, 2, 10, -2);
        int c = bend.allocate();
        bend.setPosition(c, 10 * UNIT);
        // At the end of the curve-2 segment both the tangent's x and the point's x are positive;
        // after the curve -2 segment the tangent's x is back within 100 of zero.
        assertTrue(bend.getTangent(c)[0] > 0 && bend.getPoint(c)[0] > 0);
        bend.setPosition(c, 20 * UNIT);
        assertFalse(Math.abs(bend.getTangent(c)[0]) > 100);
    }
}
