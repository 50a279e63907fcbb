/*
 * Runs the start of a race on the MIDlet through HeadlessMidlet's helpers. From the menu it starts
 * a race and waits for the countdown. It then waits until every other car, and then the player's
 * car, reaches segment index 3.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import root.BuddyRacingMIDlet;

public class RaceTest extends HeadlessMidlet {

    @Test
    public void startLoadsCountsDownAndTheCarsDrive() throws Exception {
        toMenu();
        startRace();
        final GameSave race = BuddyRacingMIDlet.race;
        final GameContext screen = BuddyRacingMIDlet.game;
        until(new Condition() {
            public boolean holds() {
                return screen.countdownActive;
            }
        });
        // The race clock stays at zero while the countdown is shown.
        assertEquals(0, race.elapsed);
        raceRunning();
        // the other cars drive the checkpoints on their own
        until(new Condition() {
            public boolean holds() {
                for (int i = 0; i < race.cars.length; i++)
                    if (race.cars[i] != race.player && race.cars[i].segmentIndex < 3)
                        return false;
                return true;
            }
        });
        // the player's car answers the keys: driven along the checkpoints
        driveUntil(new Condition() {
            public boolean holds() {
                return race.player.segmentIndex >= 3;
            }
        });
    }
}
