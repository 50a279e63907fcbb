package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import root.BuddyRacingMIDlet;

/** Rules that need BuddyRacingMIDlet.trackData: the saved race and the records and unlocks of the results screen. */
public class RecordRulesTest extends HeadlessMidlet {

    @BeforeClass
    public static void atMenu() throws Exception {
        toMenu();
    }

    static String car(Racer c) {
        return c.position.x + "," + c.position.y + " seg " + c.segmentIndex + " lap " + c.lapCount + " manual " + c.aiDriven
                + " node " + c.currentNode.position.x + "," + c.currentNode.position.y;
    }

    @Test
    public void savedRaceLoadsBack() throws Exception {
        GameSave race = RaceRulesTest.race(2, 1, 3);
        // 300 frames is 12 s of race time.
        for (int i = 0; i < 300; i++)
            RaceRulesTest.step(race);
        race.resumable = false;
        assertArrayEquals("nothing to continue: the flag only", new byte[] {0}, race.toBytes());
        BuddyRacingMIDlet.trackData.paused = true; // a paused race is saved in full
        byte[] bytes;
        // paused is reset even if toBytes fails, so no other test sees a paused race.
        try {
            bytes = race.toBytes();
        } finally {
            BuddyRacingMIDlet.trackData.paused = false;
        }
        GameSave copy = (GameSave) new GameSave().load(bytes);
        assertTrue(copy.recordLoaded);
        assertEquals(2, copy.stage);
        assertEquals(race.elapsed, copy.elapsed);
        // The loaded lap count comes from trackData's lapCounts for the stage, not from the 3 the
        // race was built with.
        assertEquals(BuddyRacingMIDlet.trackData.lapCounts[2], copy.raceLaps);
        assertEquals(22, copy.segmentsPerLap);
        // The player keeps its car index, 1, across the round trip.
        assertSame(copy.cars[1], copy.player);
        for (int i = 0; i < 4; i++)
            assertEquals("car " + i, car(race.cars[i]), car(copy.cars[i]));
    }

    @Test
    public void musicSettingComesBackAndStoresCloseAgain() throws Exception {
        TrackData trackData = BuddyRacingMIDlet.trackData;
        trackData.musicEnabled = true;
        trackData.saveSettings();
        assertTrue(new TrackData().musicEnabled);
        trackData.musicEnabled = false;
        trackData.saveSettings();
        assertFalse(new TrackData().musicEnabled);
        // a store that was only asked about can be deleted: it is not left open
        RecordStoreHelper.createStore("probe");
        assertTrue(RecordStoreHelper.exists("probe"));
        javax.microedition.rms.RecordStore.deleteRecordStore("probe");
        assertFalse(RecordStoreHelper.exists("probe"));
    }

    /** The player (car 0) finishes first, the others after; then the results screen opens. */
    static void finish(int stage, int raceTime, int lapTime) throws Exception {
        GameSave race = BuddyRacingMIDlet.race;
        race.selectCar(0);
        race.stage = stage;
        for (int i = 0; i < 4; i++) {
            // Places follow car order, with times 1 s apart: race times 70000, 71000, and so on.
            race.cars[i].finishPlace = i;
            race.cars[i].lapCount = 3;
            race.cars[i].finishTime = raceTime + 1000 * i;
            race.cars[i].bestLap = lapTime + 1000 * i;
        }
        // The results screen is opened directly, with no race run.
        game.setState("End");
    }

    @Test
    public void carsLevelAtTheEndEachGetARow() throws Exception {
        // Winning the last stage opens no stage, so the results go straight to "End".
        finish(BuddyRacingMIDlet.trackData.slotCount - 1, 70000, 55000);
        waitFor("End");
        // the player wins the last stage; the three others, still racing, stand level on the same segment
        for (int i = 1; i < 4; i++) {
            // All three share place 3 and a segment. sortedOrder must still list each car once.
            BuddyRacingMIDlet.race.cars[i].finishPlace = 3;
            BuddyRacingMIDlet.race.cars[i].lapCount = 2;
            BuddyRacingMIDlet.race.cars[i].segmentIndex = 50;
        }
        game.setState("End");
        waitFor("End");
        // Cloned so that sorting leaves the screen's own array as it is.
        short[] order = ((short[]) MenuHarness.get(MenuHarness.screen("End"), "sortedOrder")).clone();
        java.util.Arrays.sort(order);
        assertEquals("[0, 1, 2, 3]", java.util.Arrays.toString(order));
    }

    static String record(int stage) {
        TrackData trackData = BuddyRacingMIDlet.trackData;
        return trackData.bestLapTimes[stage] + " " + trackData.bestTimes[stage] + " " + trackData.bestLapNames[stage] + " " + trackData.bestTimeNames[stage];
    }

    /** The record store's lock flag per stage, 1 = locked. */
    static String locks() {
        char[] flags = new char[BuddyRacingMIDlet.trackData.slotCount];
        for (int i = 0; i < flags.length; i++) {
            RecordEntry entry = (RecordEntry) BuddyRacingMIDlet.trackData.highScores.elementAt(i);
            // Each flag goes to the entry's trackIndex, not to its place in highScores.
            flags[entry.trackIndex] = entry.locked ? '1' : '0';
        }
        return new String(flags);
    }

    @Test
    public void resultsKeepOnlyBetterTimesAndUnlockUpToTheLastStage() throws Exception {
        TrackData trackData = BuddyRacingMIDlet.trackData;
        int last = trackData.slotCount - 1;
        // winning the second-to-last stage unlocks the last one, in the record store too
        assertTrue(trackData.trackLocked[last]);
        finish(last - 1, 70000, 55000);
        waitFor("BlockInfoState");
        assertFalse(trackData.trackLocked[last]);
        // Only the stage after the won one opens. Stages 1 to 8 stay locked.
        assertEquals("0111111110", locks());
        press(SOFT_RIGHT);
        waitFor("End");
        trackData.unlockTrack(trackData.slotCount); // there is no stage past the last
        assertEquals("0111111110", locks());

        // winning the last stage unlocks nothing; (bestLapTimes = best lap, bestTimes = race time) improve only
        trackData.updateHighScore(last, 50000, 60000, new StringBuffer("abcd"), new StringBuffer("efgh"));
        finish(last, 70000, 55000);
        waitFor("End");
        // 55000 and 70000 beat neither 50000 nor 60000, so nothing changes.
        assertEquals("50000 60000 abcd efgh", record(last));
        finish(last, 70000, 40000);
        waitFor("End");
        // A lap of 40000 beats 50000 and takes the lap record and its name. A race of 70000 still
        // loses to 60000.
        assertEquals("40000 60000 ---- efgh", record(last));
        finish(last, 50000, 45000);
        waitFor("End");
        // A race of 50000 beats 60000. A lap of 45000 does not beat 40000.
        assertEquals("40000 50000 ---- ----", record(last));
        assertEquals("0111111110", locks());
    }
}
