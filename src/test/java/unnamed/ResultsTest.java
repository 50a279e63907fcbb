package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import root.BuddyRacingMIDlet;

public class ResultsTest extends MenuHarness {

    @Test
    public void winningStoresTheRecordsAndUnlocksTheNextStage() throws Exception {
        toMenu();
        final TrackData trackData = BuddyRacingMIDlet.trackData;
        // One lap, so the first crossing of the line ends the race.
        trackData.lapCounts[0] = 1;
        startRace();
        raceRunning();
        GameSave race = BuddyRacingMIDlet.race;
        // the other cars stay on the grid, so the player wins
        for (int i = 0; i < race.cars.length; i++)
            if (race.cars[i] != race.player)
                race.cars[i].baseSpeed = race.cars[i].maxSpeed = 0;
        // Winning a stage before the last one shows "BlockInfoState" before "End".
        driveUntil(new Condition() {
            public boolean holds() throws Exception {
                return "BlockInfoState".equals(state());
            }
        });
        assertEquals(1, race.player.lapCount);
        assertEquals(0, race.player.finishPlace);
        assertFalse(trackData.trackLocked[1]);
        press(SOFT_RIGHT);
        waitFor("End");
        // the player's row heads the list, under the player's initials
        Screen end = screen("End");
        // rowItems[0] is the control index of the top row.
        String first = ((Menu) get(end, "menu")).controls[((short[]) get(end, "rowItems"))[0]].text.toString();
        assertTrue(first, first.startsWith("1 " + trackData.playerInitials));
        assertTrue(trackData.bestLapTimes[0] > 0 && trackData.bestTimes[0] > 0);
        // StringBuffer has no equals of its own, so this holds only if the same buffer is stored.
        assertEquals(trackData.playerInitials, trackData.bestLapNames[0]);
        // left soft key: set-up on the stage just opened
        press(SOFT_LEFT);
        waitFor("TrackSelect");
        // The stage just opened, 0-based.
        assertEquals(1, race.stage);
        // kept in the record store
        TrackData again = new TrackData();
        assertFalse(again.trackLocked[1]);
        assertEquals(trackData.bestLapTimes[0], again.bestLapTimes[0]);
    }
}
