/*
 * Runs opponent scenarios in a live race that RaceTest.race sets up, then changes sprites directly
 * and polls for the effect with GameHarness.until under a timeout. Each direct change to a sprite
 * is made while holding the rig's monitor, which is the same lock the other race tests take.
 * Private counters such as score, takedowns and collected are read by reflection through
 * RaceTest.field. Sprites are found by their state number, and RaceTest.screen is the screen that
 * the latest race call stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.until;
import static unnamed.RaceTest.UNIT;
import static unnamed.RaceTest.field;
import static unnamed.RaceTest.find;
import static unnamed.RaceTest.race;

import org.junit.After;
import org.junit.Test;

public class OpponentsTest {
    @After
    public void stop() {
        // Stopping after each test lets the next race call start a fresh game, so the counters and
        // ranks asserted below begin from a new screen.
        GameHarness.stop();
    }

    @Test
    public void policeChaseAndATakedownCounts() {
        CharacterRig rig = race(4, true);
        // Adds a state-4 sprite at offset UNIT and lateral 0, and the attacker count is expected
        // to rise to 1.
        Sprite cop = rig.place(4, UNIT, 0);
        assertTrue(until(() -> rig.getAttackerCount() == 1, 2000));
        synchronized (rig) {
            // Adding the sprite's whole total as progress is the same step RaceTest uses to wreck
            // the player; here it must drop the attacker count back to 0.
            cop.addProgress(cop.getTotal());
        }
        assertTrue(until(() -> rig.getAttackerCount() == 0, 2000));
        assertEquals(1, field(rig, "takedowns"));
        // Score must be exactly 5 after one takedown, so this race step must start with nothing
        // scored.
        assertEquals(5, field(rig, "score"));
    }

    @Test
    public void theHelicopterFollowsAndItsGunnerHitsThePlayer() {
        CharacterRig rig = race(6, true);
        Sprite player = rig.getPlayer();
        Sprite heli = find(rig, 5);
        synchronized (rig) {
            // Puts the state-5 sprite two UNITs along the track from the player before the
            // throttle press.
            heli.setLane(player.getLane() + 2 * UNIT);
        }
        RaceTest.screen.keyPressed(RaceTest.UP);
        // Polls until the sub-state reaches 12 or more and a state-33 sprite exists, within three
        // seconds.
        assertTrue(until(() -> heli.getSubState() >= 12 && find(rig, 33) != null, 3000));
        assertTrue(until(() -> player.getRemaining() < player.getTotal(), 7000));
        // Once the player has taken damage, the gap from the target must be under 7 UNIT in either
        // direction.
        assertTrue(Math.abs(heli.getGapFromTarget()) < 7 * UNIT);
    }

    @Test
    public void theBossMissionIsLostWhenItEscapesAndWonByWreckingIt() {
        CharacterRig rig = race(8, false);
        Sprite boss = find(rig, 32);
        synchronized (rig) {
            // Moves the state-32 sprite 71 UNITs ahead of the player; with go false this happens
            // without waiting for phase 32.
            boss.setLane(rig.getPlayer().getLane() + 71 * UNIT);
        }
        assertTrue(until(() -> RaceTest.screen.getRace() == null, 4000));
        // Rank 0 for step 8 is the loss result, as in RaceTest's wrecked-player test.
        assertEquals(0, GameScreen.getRank(8));
        // race entered location 8 >> 1 = 4, so entering 4 again restarts the same step-8 mission.
        RaceTest.screen.enterLocation(4);
        CharacterRig again = RaceTest.screen.getRace();
        Sprite target = find(again, 32);
        synchronized (again) {
            target.addProgress(target.getTotal());
        }
        assertTrue(until(() -> RaceTest.screen.getRace() == null, 6000));
        // Any positive rank is accepted as the win.
        assertTrue(GameScreen.getRank(8) > 0);
    }

    @Test
    public void aBonusPickupScoresAndAPropCostsAPenalty() {
        CharacterRig rig = race(3, true);
        Sprite player = rig.getPlayer();
        // Places a state-30 sprite 2 UNIT ahead and a state-12 sprite 5 UNIT ahead at the player's
        // current lateral, so driving straight meets the state-30 one first.
        rig.place(30, 2 * UNIT, player.getLateral());
        rig.place(12, 5 * UNIT, player.getLateral());
        RaceTest.screen.keyPressed(RaceTest.UP);
        assertTrue(until(() -> field(rig, "collected") == 1, 3000));
        // The pickup gives a score of 3, and the later drop to 1 means the state-12 sprite costs 2
        // points.
        assertEquals(3, field(rig, "score"));
        assertTrue(until(() -> field(rig, "score") == 1, 3000));
    }
}
