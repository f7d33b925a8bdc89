/*
 * Tests the main menu from a fresh game. toMenu answers the sound prompt, where down chooses no
 * sound, and waits for the menu, sequence 9. open(n) then counts downs from the first item. Sound
 * state is read from the static soundOn field with a null owner.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.field;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.until;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;
    private GameScreen screen;
    private Renderer renderer;

    /** Starts a fresh game, answers the sound prompt and waits for the main menu without a save. */
    private void toMenu(boolean sound) {
        screen = GameHarness.start();
        renderer = screen.getRenderer();
        // The prompt must already be sequence 1 when start returns, because launch waits only
        // until getCurrent is non-negative.
        assertEquals(1, renderer.getCurrent());
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        assertTrue(until(() -> renderer.getCurrent() == 9, 15000));
    }

    /** From the main menu without sound, moves the highlight down n times from "New game" and fires the item. */
    private void open(int n) {
        toMenu(false);
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @After
    public void stop() {
        GameHarness.stop();
    }

    @Test
    public void soundPromptThenLoadingLeadToTheMainMenu() {
        toMenu(true);
        // Firing without moving the highlight chooses sound on.
        assertEquals(true, field(GameScreen.class, null, "soundOn"));
    }

    @Test
    public void downMovesTheHighlightAndFireEntersTheItem() {
        open(4);
        assertTrue(until(() -> renderer.getCurrent() == 4, 2000));
    }

    @Test
    public void optionsSwitchSoundAndMusic() {
        open(2);
        // Sound was declined at the prompt, yet the first fire on the options page leaves soundOn
        // true. The item below then sets it false, and the one below that disables music.
        press(FIRE);
        assertEquals(true, field(GameScreen.class, null, "soundOn"));
        press(DOWN);
        GameHarness.sleep(600); // the first click may hold a frame while the sound opens
        press(FIRE);
        assertEquals(false, field(GameScreen.class, null, "soundOn"));
        press(DOWN);
        press(FIRE);
        assertFalse(GameScreen.isMusicEnabled());
    }

    @Test
    public void helpTextScrollsWhileDownIsHeldAndRightTurnsThePage() {
        open(3);
        assertTrue(until(() -> renderer.getCurrent() == 3, 2000));
        // Holding down for 600 ms must scroll; a 6 s hold runs to the end, and a further 600 ms
        // hold must leave scrollPos unchanged. Right then leads to sequence 28, and fire back to
        // 9.
        AnimationPlayer player = screen.getBoard().player;
        GameHarness.hold(DOWN, 600);
        int scrolled = (Integer) field(AnimationPlayer.class, player, "scrollPos");
        assertTrue(scrolled > 0);
        GameHarness.hold(DOWN, 6000);
        GameHarness.sleep(200); // a frame is drawn, which holds the text at its end
        int end = (Integer) field(AnimationPlayer.class, player, "scrollPos");
        GameHarness.hold(DOWN, 600);
        GameHarness.sleep(200);
        assertTrue("the text stops at its end", end > scrolled && end == (Integer) field(AnimationPlayer.class, player, "scrollPos"));
        press(RIGHT);
        assertEquals(28, renderer.getCurrent());
        press(FIRE);
        assertEquals(9, renderer.getCurrent());
    }

    @Test
    public void continueIsSkippedWithoutASave() {
        toMenu(false);
        // With no save, getSubState(3) is 0, and up then fire from the first item reaches sequence
        // 17.
        assertEquals(0, renderer.getSubState(3));
        press(UP);
        press(FIRE);
        assertTrue(until(() -> renderer.getCurrent() == 17, 2000));
    }

    @Test
    public void rightSoftKeyQuitsFromTheMainMenu() {
        toMenu(false);
        // -7 is the right soft key; quitting destroys the app, so isReady turns false.
        press(-7);
        assertTrue(until(() -> !screen.isReady(), 2000));
    }
}
