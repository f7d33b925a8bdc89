/*
 * Drives the unit viewer, the party scene and the unit rig builder on a fresh game in each test.
 * toMenu starts with sound off and waits for renderer scene 9. cycle presses a direction and waits
 * until the renderer is no longer busy, so the next reflective read of BoardScene's shownUnit sees
 * the settled choice. The party test checks that the unit chosen there is the one the race, the
 * default and the player model all report.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.field;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.until;

import org.junit.After;
import org.junit.Test;

public class UnitTest {
    private static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private GameScreen screen;
    private Renderer renderer;

    /** A fresh game without sound, at the main menu. */
    private void toMenu() {
        screen = GameHarness.start();
        renderer = screen.getRenderer();
        // DOWN then FIRE answers No at the sound prompt.
        press(DOWN);
        press(FIRE);
        assertTrue(until(() -> renderer.getCurrent() == 9, 15000));
    }

    /** Cycles the unit and waits for the slide to end. */
    private void cycle(int key) {
        press(key);
        // Waiting for isBusy to clear keeps the next press or read from happening mid-slide.
        assertTrue(until(() -> !renderer.isBusy(), 2000));
    }

    private byte shownUnit() {
        return (Byte) field(BoardScene.class, screen.getBoard(), "shownUnit");
    }

    @After
    public void stop() {
        GameHarness.stop();
    }

    @Test
    public void theViewerCyclesTheUnitsBothWaysAndShowsEach() {
        toMenu();
        press(DOWN);
        press(FIRE);
        assertTrue(until(() -> renderer.getCurrent() == 11, 2000));
        assertEquals(2, screen.viewMode);
        assertEquals(0, shownUnit());
        cycle(RIGHT);
        assertEquals(1, shownUnit());
        assertEquals("Cobra SVT", screen.getBoard().getText(17).toString());
        // The speed label is 180 + 10 * getSpeed(1) km/h; for example, a speed of 3 gives "210
        // km/h".
        assertEquals((180 + screen.getSpeed(1) * 10) + " km/h", screen.getBoard().getText(35).toString());
        cycle(LEFT);
        // Two LEFT presses from unit 1 reach unit 6, and one RIGHT from 6 returns to 0, so the
        // viewer wraps across units 0 to 6.
        cycle(LEFT);
        assertEquals(6, shownUnit());
        assertEquals("Corvette", screen.getBoard().getText(17).toString());
        cycle(RIGHT);
        assertEquals(0, shownUnit());
    }

    @Test
    public void thePartySceneConfirmsTheUnitTheRaceUses() {
        toMenu();
        press(FIRE);
        // FIRE from the menu leads to scene 25, and a second FIRE leads to scene 22 with viewMode
        // 3.
        assertTrue(until(() -> renderer.getCurrent() == 25, 6000));
        press(FIRE);
        assertTrue(until(() -> renderer.getCurrent() == 22, 10000));
        assertEquals(3, screen.viewMode);
        cycle(RIGHT);
        cycle(RIGHT);
        byte chosen = shownUnit();
        press(FIRE);
        assertTrue(until(() -> screen.getRace() != null, 2000));
        // The unit shown when FIRE was pressed must be the race unit, the stored default and the
        // player model, and a save must now exist.
        assertEquals(chosen, screen.getUnit());
        assertEquals(chosen, GameScreen.getDefaultUnit());
        assertEquals(chosen, screen.getPlayerModel());
        assertTrue(screen.hasSave());
    }

    @Test
    public void aUnitRigHoldsEveryPartTheGameIndexes() {
        screen = GameHarness.start();
        // Builds unit 0 with every optional argument null and the final flag true.
        javax.microedition.m3g.Node[] nodes = screen.buildUnitNodes(0, null, null, null, null, null, null, null, null,
                null, null, null, true);
        assertEquals(30, nodes.length);
        // The array has 30 slots, and only these sixteen are required to be non-null.
        for (int i : new int[] {0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 13, 19, 20, 21, 22, 29}) {
            assertNotNull("node " + i, nodes[i]);
        }
        // Node 1 is the parent of node 3, which is in turn the parent of node 29.
        assertEquals(nodes[1], nodes[3].getParent());
        assertEquals(nodes[3], nodes[29].getParent());
    }
}
