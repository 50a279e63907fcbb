package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import root.BuddyRacingMIDlet;

public class StartTest extends HeadlessMidlet {

    @Test
    public void startsThroughSplashAndMusicQuestionToMenuThenExitSaves() throws Exception {
        waitFor("MusicQuestionState");
        // first start: settings and high scores are created, only track 1 open
        RecordStoreHelper storage = BuddyRacingMIDlet.trackData.storage;
        assertTrue(storage.exists("BuddyRacingSettings"));
        assertTrue(storage.exists("BuddyRacingHS"));
        assertFalse(BuddyRacingMIDlet.trackData.trackLocked[0]);
        assertTrue(BuddyRacingMIDlet.trackData.trackLocked[1]);

        // The left soft key answers the music question with yes, which the musicEnabled check
        // relies on.
        press(SOFT_LEFT);
        waitFor("Menu");
        assertTrue(BuddyRacingMIDlet.trackData.musicEnabled);

        // an unknown state name shows the error screen
        game.setState("NoSuchState");
        waitFor("ErrorAppState");
        game.setState("Menu");
        waitFor("Menu");

        // Set just before exit so the fresh TrackData below can show that exiting saved the
        // volume.
        BuddyRacingMIDlet.trackData.volume = 3;
        press(SOFT_RIGHT);
        // Exit completes asynchronously, so SaveGame is checked only once the game reports
        // finished.
        until(new Condition() {
            public boolean holds() {
                return game.finished;
            }
        });
        assertTrue(storage.exists("SaveGame"));
        // a second start reads what the first one saved
        TrackData again = new TrackData();
        assertEquals(3, again.volume);
        assertTrue(again.trackLocked[1]);
    }
}
