package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

import root.BuddyRacingMIDlet;

public class OptionsTest extends MenuHarness {

    @Test
    public void musicVolumeAndClearingHighScoresAreKeptAfterARestart() throws Exception {
        TrackData trackData = BuddyRacingMIDlet.trackData;
        toMenu();
        // Stage 0 gets a record and stage 1 is opened, so the clearing can be checked against
        // both.
        trackData.updateHighScore(0, 61000, 125000, new StringBuffer("abcd"), new StringBuffer("efgh"));
        trackData.unlockTrack(1);
        trackData.trackLocked[1] = false;
        keys(DOWN, DOWN, FIRE);
        waitFor("Options");
        // Music starts off. " on" is padded to the width of "off".
        assertEquals("off", text("Options", "menu", "musicStateId"));

        // music: fire turns it on and the tune plays, right turns it off and the tune stops
        press(FIRE);
        expect(" on", () -> text("Options", "menu", "musicStateId"));
        assertTrue(trackData.musicEnabled);
        // Stopping leaves the player PREFETCHED rather than closing it.
        expect(Player.STARTED, MenuHarness::tune);
        press(RIGHT);
        expect("off", () -> text("Options", "menu", "musicStateId"));
        expect(Player.PREFETCHED, MenuHarness::tune);

        // volume 5: right wraps to 0, left back to 5 and on to 4
        press(DOWN);
        press(RIGHT);
        // Right from 5 wraps to 0, so 5 is the top volume.
        expect(" 0", () -> text("Options", "menu", "volumeValueId"));
        keys(LEFT, LEFT);
        expect(" 4", () -> text("Options", "menu", "volumeValueId"));
        // The volume reaches trackData at once, not only when the screen is left.
        expect(4, () -> trackData.volume);

        // clear high score: "no" keeps them, "yes" clears times and names but not the locks
        press(DOWN);
        // The first fire is answered "no" with the right soft key. The second is answered "yes"
        // with the left.
        press(FIRE);
        waitFor("StateRestart");
        press(SOFT_RIGHT);
        waitFor("Options");
        assertEquals(61000, trackData.bestLapTimes[0]);
        press(SOFT_LEFT);
        waitFor("StateRestart");
        press(SOFT_LEFT);
        waitFor("Options");
        assertEquals(0, trackData.bestLapTimes[0]);
        assertEquals(0, trackData.bestTimes[0]);
        assertEquals("none", trackData.bestLapNames[0].toString());
        assertEquals("none", trackData.bestTimeNames[0].toString());
        assertFalse(trackData.trackLocked[1]);
        assertTrue(trackData.trackLocked[2]);

        press(SOFT_RIGHT);
        waitFor("Menu");
        // a second start reads what the first one saved
        TrackData again = new TrackData();
        assertEquals(4, again.volume);
        assertFalse(again.settings.musicEnabled);
        assertEquals(0, again.bestLapTimes[0]);
        assertEquals("none", again.bestLapNames[0].toString());
        assertFalse(again.trackLocked[1]);
        assertTrue(again.trackLocked[2]);
    }
}
