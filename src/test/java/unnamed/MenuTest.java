package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.until;

import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private static final int UP = -1, DOWN = -2, FIRE = -5;
    private GameScreen screen;

    /** Starts a fresh game, answers the sound prompt with "Yes" and waits for the main menu without a save. */
    private Renderer toMenu() {
        screen = GameHarness.start();
        Renderer r = screen.getRenderer();
        assertEquals(1, r.getCurrent());
        press(FIRE);
        assertTrue(until(() -> r.getCurrent() == 9, 15000));
        return r;
    }

    /** From the main menu, moves the highlight down n times from "New game" and fires the item. */
    private void open(int n) {
        toMenu();
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @After
    public void stop() {
        GameHarness.stop();
    }

    @Test
    public void loadsToTheMainMenu() throws Exception {
        toMenu();
        assertEquals(true, field(GameScreen.class, null, "soundOn"));
    }

    @Test
    public void downMovesTheHighlightAndFireEntersTheItem() {
        open(4);
        assertTrue(until(() -> screen.getRenderer().getCurrent() == 4, 2000));
    }

    @Test
    public void optionsSwitchSoundAndMusic() throws Exception {
        open(2);
        press(DOWN);
        press(FIRE);
        assertEquals(false, field(GameScreen.class, null, "soundOn"));
        press(DOWN);
        press(FIRE);
        assertFalse(GameScreen.isMusicEnabled());
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(true, field(GameScreen.class, null, "soundOn"));
    }

    @Test
    public void holdingDownScrollsTheHelpText() throws Exception {
        open(3);
        AnimationPlayer player = screen.getBoard().input;
        GameHarness.hold(DOWN, 600);
        assertTrue((Integer) field(AnimationPlayer.class, player, "scrollPos") > 0);
    }

    @Test
    public void continueIsSkippedWithoutASave() {
        Renderer r = toMenu();
        assertEquals(0, r.getSubState(3));
        press(UP);
        press(FIRE);
        assertTrue(until(() -> r.getCurrent() == 17, 2000));
    }

    @Test
    public void quitEndsTheMidlet() {
        toMenu();
        press(UP);
        press(FIRE);
        press(FIRE);
        assertTrue(until(() -> !screen.isReady(), 2000));
    }
}
