/*
 * End-to-end checks through the emulator: each test starts a fresh game, steers it with key codes
 * and waits on the renderer's current sequence id, and @After stops the app so the next test
 * launches clean.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.until;

import org.junit.After;
import org.junit.Test;

public class GameTest {
    private static final int DOWN = -2, FIRE = -5;

    @After
    public void stop() {
        GameHarness.stop();
    }

    @Test
    public void framesTickAndStopWhilePaused() {
        GameScreen screen = GameHarness.start();
        Renderer renderer = screen.getRenderer();
        // Fire at the sound prompt leads to sequence 2, which must hold through 2.5 s of pause and
        // then reach the main menu, sequence 9, after startApp.
        press(FIRE);
        assertTrue(until(() -> renderer.getCurrent() == 2, 2000));
        screen.getApp().pauseApp();
        GameHarness.sleep(2500);
        assertEquals(2, renderer.getCurrent());
        screen.getApp().startApp();
        assertTrue(until(() -> renderer.getCurrent() == 9, 15000));
    }

    @Test
    public void extrasShowTheTiledBackgroundAndGoBack() {
        GameScreen screen = GameHarness.start();
        Renderer renderer = screen.getRenderer();
        // Down then fire answers the sound prompt with sound off.
        press(DOWN);
        press(FIRE);
        assertTrue(until(() -> renderer.getCurrent() == 9, 15000));
        // Five downs from the first item reach the item that sets the extras field, and the next
        // fire clears it and returns to sequence 9.
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertTrue(until(() -> GameHarness.field(GameScreen.class, screen, "extras") != null, 2000));
        press(FIRE);
        assertTrue(until(() -> GameHarness.field(GameScreen.class, screen, "extras") == null, 2000));
        assertEquals(9, renderer.getCurrent());
    }
}
