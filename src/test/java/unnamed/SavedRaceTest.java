package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import root.BuddyRacingMIDlet;

public class SavedRaceTest extends HeadlessMidlet {

    private static long elapsedAfter(int millis) throws Exception {
        // elapsedAfter(0) reads the race time as it is now.
        Thread.sleep(millis);
        return BuddyRacingMIDlet.race.elapsed;
    }

    @Test
    public void pauseHideRestartLeaveAndContinue() throws Exception {
        toMenu();
        startRace();
        raceRunning();
        final GameSave race = BuddyRacingMIDlet.race;
        TrackData trackData = BuddyRacingMIDlet.trackData;

        // pause: the race time stands, the race is saved, * leaves the music alone
        press('#');
        // 300 ms of pause must leave the race time where it was.
        long paused = elapsedAfter(0);
        assertEquals(paused, elapsedAfter(300));
        assertTrue(race.resumable && trackData.paused);
        boolean music = trackData.musicEnabled;
        press('*');
        assertEquals(music, trackData.musicEnabled);
        press('#');
        assertTrue(elapsedAfter(300) > paused);
        // Resuming clears resumable again.
        assertFalse(race.resumable);

        // hidden: saved and suspended; shown: the loop goes on
        game.hideNotify();
        // 100 ms lets a frame already under way finish before the count is taken.
        Thread.sleep(100);
        long frames = game.frameCount;
        Thread.sleep(300);
        assertEquals(frames, game.frameCount);
        // Hiding wrote the "SaveGame" store.
        assertTrue(BuddyRacingMIDlet.trackData.storage.exists("SaveGame"));
        game.showNotify();
        assertTrue(elapsedAfter(300) > 0 && game.frameCount > frames);

        // restart: the same stage from the grid
        hold(UP, 1500);
        long before = race.elapsed;
        press(SOFT_LEFT);
        raceRunning();
        // A restart sets the race time back.
        assertTrue(race.elapsed < before);
        // on the grid: a car behind the start line counts as segment -1
        for (int i = 0; i < race.cars.length; i++)
            assertTrue(race.cars[i].segmentIndex <= 0 && race.cars[i].lapCount <= 0);

        // leave: the race is kept and continues where it was
        hold(UP, 1500);
        press(SOFT_RIGHT);
        waitFor("Menu");
        assertTrue(race.resumable);
        long left = race.elapsed;
        int x = race.player.position.x, y = race.player.position.y;
        // continue sits above new race; up wraps to it
        press(UP);
        press(SOFT_LEFT);
        waitFor("GameState");
        until(new Condition() {
            public boolean holds() {
                return BuddyRacingMIDlet.game.countdownActive;
            }
        });
        // Until the countdown ends, the race time and position are exactly as they were left.
        assertEquals(left, race.elapsed);
        assertEquals(x, race.player.position.x);
        assertEquals(y, race.player.position.y);
        raceRunning();

        // closed and started again: the race comes back from the record store
        press(SOFT_RIGHT);
        waitFor("Menu");
        left = race.elapsed;
        // The right soft key on the menu closes the MIDlet.
        press(SOFT_RIGHT);
        until(new Condition() {
            public boolean holds() {
                return game.finished;
            }
        });
        // A fresh TrackData and loadGame read the race kept in the record store on leaving.
        TrackData again = new TrackData();
        again.loadGame();
        assertTrue(again.saveData.resumable);
        assertEquals(left, again.saveData.elapsed);
        assertEquals(x, again.saveData.player.position.x);
    }
}
