package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

import root.BuddyRacingMIDlet;

public class OptionsTest extends MenuHarness {

    @Test
    public void musicVolumeAndClearingHighScoresAreKeptAfterARestart() throws Exception {
        TrackData maps = BuddyRacingMIDlet.maps;
        toMenu();
        maps.updateHighScore(0, 61000, 125000, new StringBuffer("abcd"), new StringBuffer("efgh"));
        maps.unlockTrack(1);
        maps.trackLocked[1] = false;
        keys(DOWN, DOWN, FIRE);
        waitFor("Options");
        assertEquals("off", text("Options", "menu", "musicStateId"));

        // music: fire turns it on and the tune plays, right turns it off and the tune stops
        press(FIRE);
        expect(" on", () -> text("Options", "menu", "musicStateId"));
        assertTrue(maps.musicEnabled);
        expect(Player.STARTED, MenuHarness::tune);
        press(RIGHT);
        expect("off", () -> text("Options", "menu", "musicStateId"));
        expect(Player.PREFETCHED, MenuHarness::tune);

        // volume 5: right wraps to 0, left back to 5 and on to 4
        press(DOWN);
        press(RIGHT);
        expect(" 0", () -> text("Options", "menu", "volumeValueId"));
        keys(LEFT, LEFT);
        expect(" 4", () -> text("Options", "menu", "volumeValueId"));
        expect(4, () -> maps.volume);

        // clear high score: "no" keeps them, "yes" clears times and names but not the locks
        press(DOWN);
        press(FIRE);
        waitFor("StateRestart");
        press(SOFT_RIGHT);
        waitFor("Options");
        assertEquals(61000, maps.bestLapTimes[0]);
        press(SOFT_LEFT);
        waitFor("StateRestart");
        press(SOFT_LEFT);
        waitFor("Options");
        assertEquals(0, maps.bestLapTimes[0]);
        assertEquals(0, maps.bestTimes[0]);
        assertEquals("none", maps.bestLapNames[0].toString());
        assertEquals("none", maps.bestTimeNames[0].toString());
        assertFalse(maps.trackLocked[1]);
        assertTrue(maps.trackLocked[2]);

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
