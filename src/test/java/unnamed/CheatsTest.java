package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

import root.BuddyRacingMIDlet;

public class CheatsTest extends MenuHarness {

    /**
     * One character per stage in order, "x" locked and "-" open; "-xxxxxxxxx" means only the first
     * of ten stages is open.
     */
    static String locks() {
        String s = "";
        for (boolean locked : BuddyRacingMIDlet.trackData.trackLocked)
            s += locked ? "x" : "-";
        return s;
    }

    @Test
    public void cheatCodesUnlockAndLockStagesAndStarTogglesMusic() throws Exception {
        toMenu();
        // * turns the music on and off
        press('*');
        expect(Player.STARTED, MenuHarness::tune);
        assertTrue(BuddyRacingMIDlet.trackData.musicEnabled);
        press('*');
        expect(Player.PREFETCHED, MenuHarness::tune);
        assertFalse(BuddyRacingMIDlet.trackData.musicEnabled);

        // 8,8 does nothing before cheat mode; 0,1 turns it on and unlocks every stage, also in the store
        keys('8', '8');
        // assertEquals rather than expect: nothing should change here, so the locks are checked at
        // once, with no waiting.
        assertEquals("-xxxxxxxxx", locks());
        keys('0', '1');
        expect("----------", CheatsTest::locks);
        assertTrue(game.cheatToggle);
        // A new TrackData also reads stage 10 as open, so the unlock has reached the record store
        // and not just the live object.
        expect(false, () -> new TrackData().trackLocked[9]);

        // the set-up screen now goes to every stage: left from 01 wraps to 10
        press(FIRE);
        waitFor("NameEnterState");
        press(SOFT_LEFT);
        waitFor("CarSelect");
        press(SOFT_LEFT);
        waitFor("TrackSelect");
        press(LEFT);
        expect("stage 10", () -> text("TrackSelect", "menu", "trackRowId"));
        press(RIGHT);
        expect("stage 01", () -> text("TrackSelect", "menu", "trackRowId"));
        keys(RIGHT, RIGHT);
        expect("stage 03", () -> text("TrackSelect", "menu", "trackRowId"));
        keys(LEFT, LEFT);
        expect("stage 01", () -> text("TrackSelect", "menu", "trackRowId"));

        // 8,8 locks all but the first again: neither right nor left (round to 10) leaves stage 01
        keys('8', '8');
        expect("-xxxxxxxxx", CheatsTest::locks);
        keys(RIGHT, LEFT);
        // Nothing is meant to move here, so the test pauses once and checks a single time instead
        // of waiting for a change.
        Thread.sleep(200);
        assertEquals("stage 01", text("TrackSelect", "menu", "trackRowId"));
        // 0,1 again turns cheat mode off (and unlocks); 8,8 no longer locks
        keys('0', '1');
        expect("----------", CheatsTest::locks);
        assertFalse(game.cheatToggle);
        keys('8', '8');
        assertEquals("----------", locks());
    }
}
