/*
 * Tests which sound index the player selects from the main menu, the music setting, pause and
 * resume, and a race, reading currentIndex, where -1 means nothing plays. toMenu starts the game,
 * answers the sound prompt and waits for renderer scene 9, and every test calls it first. One test
 * wraps the loader in a two-second delay and clears both caches to show that a new request returns
 * while an earlier sound is still loading.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.until;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class SoundTest {
    private static final int DOWN = -2, FIRE = -5;
    /**
     * Casts CacheWorker.getInstance() to SoundPlayer, so a different runtime class would fail
     * every test at construction.
     */
    private final SoundPlayer sound = (SoundPlayer) CacheWorker.getInstance();
    private GameScreen screen;

    /** A fresh game at the main menu; "Yes" or "No" at the sound prompt. */
    private void toMenu(boolean soundOn) {
        screen = GameHarness.start();
        if (!soundOn) {
            // DOWN moves the prompt from its first choice to No before FIRE confirms.
            press(DOWN);
        }
        press(FIRE);
        assertTrue(until(() -> screen.getRenderer().getCurrent() == 9, 15000));
    }

    private boolean playing(int index) {
        // Polls for up to three seconds, so only the index the player settles on counts.
        return until(() -> sound.currentIndex == index, 3000);
    }

    @After
    public void stop() {
        GameHarness.stop();
    }

    @Test
    public void menuMusicFollowsTheMusicSettingAndAMoveClicks() {
        toMenu(true);
        assertTrue(playing(0));
        screen.setMusicEnabled(false);
        assertTrue(playing(-1));
        screen.setMusicEnabled(true);
        assertTrue(playing(0));
        press(DOWN);
        // A menu move plays index 3.
        assertTrue(playing(3));
    }

    @Test
    public void withSoundOffNothingPlays() {
        toMenu(false);
        press(DOWN);
        GameHarness.sleep(500);
        // Half a second after a menu move with sound off, nothing has been selected.
        assertEquals(-1, sound.currentIndex);
    }

    @Test
    public void pausingStopsTheMusicAndResumingStartsIt() {
        toMenu(true);
        assertTrue(playing(0));
        screen.getApp().pauseApp();
        assertTrue(playing(-1));
        screen.getApp().startApp();
        assertTrue(playing(0));
    }

    @Test
    public void aRequestDoesNotWaitWhileASoundLoads() {
        toMenu(true);
        // The real loader is kept so the slow wrapper can delegate to it after sleeping.
        ResourceLoader loader = (ResourceLoader) GameHarness.field(CacheWorker.class, sound, "loader");
        sound.setLoader(index -> {
            GameHarness.sleep(2000);
            return loader.load(index);
        });
        ((Vector<?>) GameHarness.field(CacheWorker.class, sound, "indexCache")).removeAllElements();
        ((Vector<?>) GameHarness.field(CacheWorker.class, sound, "dataCache")).removeAllElements();
        // Clearing both caches just before this forces index 3 through the slow loader, so its
        // load takes at least two seconds.
        sound.requestSelect(3);
        GameHarness.sleep(300);
        long start = System.currentTimeMillis();
        // This request must return in under one second, long before the index-3 load can finish.
        sound.requestSelect(0);
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void nitroPlaysItsSoundInARace() {
        toMenu(true);
        screen.setLocation(3, 0);
        screen.enterLocation(0);
        CharacterRig race = screen.getRace();
        assertTrue(until(() -> race.getPhase() == 32, 6000));
        // Holding FIRE for 0.4 seconds once the race reaches phase 32 must select index 8.
        GameHarness.hold(FIRE, 400);
        assertTrue(playing(8));
    }
}
