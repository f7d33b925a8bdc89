/*
 * Tests the map screen. toMap reaches sequence 25 from a fresh game. Instead of playing races, the
 * tests set progress through GameScreen's own calls: setLocation, enterLocation, finishRace and
 * addReward. Keys and sequence ids then check how the map reacts. Every test leaves the game
 * stopped in @After.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.until;

import org.junit.After;
import org.junit.Test;

public class MapTest {
    /**
     * POUND is the character code of '#'; the other keys are the negative codes passed to
     * keyPressed.
     */
    private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7, POUND = '#';
    private GameScreen screen;
    private Renderer renderer;

    /** A fresh game: sound prompt, main menu, "New game", then the map. */
    private void toMap() {
        screen = GameHarness.start();
        renderer = screen.getRenderer();
        press(FIRE);
        assertTrue(until(() -> renderer.getCurrent() == 9, 15000));
        press(FIRE);
        atSequence(25, 6000);
    }

    private void atSequence(int id, int ms) {
        // The message reads getCurrent before the wait starts, so a failure reports the sequence
        // seen at the call, not at the timeout.
        assertTrue("sequence " + id + ", not " + renderer.getCurrent(), until(() -> renderer.getCurrent() == id, ms));
    }

    /** Races location 0 through the game's own entry and ends it with the given medal and points. */
    private void raceLocationZero(int rank, int points) {
        // Return sequence 25 sends the game back to the map after finishRace, which the test waits
        // up to 15 s for.
        screen.setLocation(3, 0);
        screen.setReturnSequence(25);
        screen.enterLocation(0);
        assertNotNull(screen.getRace());
        screen.finishRace(rank, points);
        atSequence(25, 15000);
    }

    @After
    public void stop() {
        GameHarness.stop();
    }

    @Test
    public void theCursorMovesOnlyToUnlockedLocations() {
        toMap();
        // With no rewards, right and '#' leave the cursor on location 0; after addReward(10, 5)
        // right moves it to 1, and '#' then keeps it there.
        press(RIGHT);
        press(POUND);
        assertEquals(0, screen.getCurrentLocation());
        screen.addReward(10, 5);
        press(RIGHT);
        assertTrue(until(() -> screen.getCurrentLocation() == 1, 2000));
        press(POUND);
        assertEquals(1, screen.getCurrentLocation());
    }

    @Test
    public void aFirstVisitRunsItsScriptAndShowsItsText() {
        toMap();
        // Fire on the unvisited first location opens sequence 26; the test waits for the first
        // floating entry to start with 180, then for sequence 22.
        press(FIRE);
        atSequence(26, 2000);
        int[][] floating = (int[][]) GameHarness.field(GameScreen.class, screen, "floating");
        assertTrue(until(() -> floating[0] != null && floating[0][0] == 180, 2000));
        atSequence(22, 8000);
    }

    @Test
    public void aVisitedLocationOpensItsDetailWithItsMedals() {
        toMap();
        // A race ended with rank 2 and 0 points marks location 0 visited, and its detail, sequence
        // 27, reports as many steps done as that rank.
        raceLocationZero(2, 0);
        assertTrue(screen.isVisited(0));
        assertEquals(2, GameScreen.getRank(0));
        press(FIRE);
        atSequence(27, 2000);
        assertEquals(2, screen.getStepsDone(0));
    }

    @Test
    public void theLevelPickerStartsTheChosenStep() {
        toMap();
        // The reward comes first so the picker has steps to offer; this key path from the
        // soft-right menu (sequence 8) through 11 and 14 must start a race at level 3.
        screen.addReward(15, 5);
        press(SOFT_RIGHT);
        atSequence(8, 2000);
        press(DOWN);
        press(FIRE);
        atSequence(11, 2000);
        press(FIRE);
        atSequence(14, 2000);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(FIRE);
        assertTrue(until(() -> screen.getRace() != null, 2000));
        assertEquals(3, screen.getCurrentLevel());
    }

    @Test
    public void resetEmptiesTheProgressAfterConfirmation() {
        toMap();
        // The fourth entry of the soft-right menu is fired twice, once for the item and once more
        // to confirm, and the game must come back to the map with bonus count, rank and visited
        // flag all cleared.
        raceLocationZero(1, 0);
        press(SOFT_RIGHT);
        atSequence(8, 2000);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        atSequence(25, 2000);
        assertEquals(0, screen.getBonusCount());
        assertEquals(0, GameScreen.getRank(0));
        assertFalse(screen.isVisited(0));
    }

    @Test
    public void progressAndSettingsSurviveARestart() {
        toMap();
        raceLocationZero(1, 0);
        screen.setMusicEnabled(false);
        // restart keeps target/test-home, so rank, visited flag and the disabled music must come
        // back from the record store.
        screen = GameHarness.restart();
        assertTrue(screen.hasSave());
        assertEquals(1, GameScreen.getRank(0));
        assertTrue(screen.isVisited(0));
        assertFalse(GameScreen.isMusicEnabled());
    }

    @Test
    public void progressFromARaceUnlocksTheNextLocationWithItsRoute() {
        toMap();
        // 10 points unlock location 1; the route animation ends in a popup, during which the
        // renderer is not ready, and after fire closes it no route is left to take.
        raceLocationZero(1, 10);
        assertTrue(screen.isUnlocked(1));
        assertTrue("the route ends in the popup", until(() -> !renderer.isReady(), 40000));
        press(FIRE);
        assertTrue(until(renderer::isReady, 2000));
        assertEquals(null, screen.takeRoute());
    }

    @Test
    public void routesAndNeighboursFollowTheProgress() {
        // Uses no keys: while nothing is unlocked, the right neighbour of 0 is 0 itself. takeRoute
        // keeps returning the same route until clearRoute removes it. Adding 200 on top of 30 must
        // leave the bonus count at 100.
        screen = GameHarness.start();
        assertEquals(0, screen.neighbourRight(0));
        assertEquals(null, screen.takeRoute());
        screen.addReward(30, 5);
        assertEquals(1, screen.neighbourRight(0));
        assertEquals(2, screen.lastLocation(0));
        assertEquals(1, screen.takeRoute()[0]);
        assertEquals(1, screen.takeRoute()[0]);
        screen.clearRoute();
        assertEquals(2, screen.takeRoute()[0]);
        screen.clearRoute();
        assertEquals(null, screen.takeRoute());
        assertEquals(0, screen.previousLocation(0));
        screen.addReward(200, 5);
        assertEquals(100, screen.getBonusCount());
    }
}
