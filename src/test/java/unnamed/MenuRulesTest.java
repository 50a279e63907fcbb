/*
 * Calls NameEntryScreen's private letter steppers by reflection and round-trips a StateRecord and
 * a RecordEntry through toBytes and load, with no MIDlet running.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

import root.BuddyRacingMIDlet;

/** The rules under the menu screens, without the MIDlet. */
public class MenuRulesTest {

    @Test
    public void lettersCycleThroughDashAndAToZBothWays() throws Exception {
        // nextLetter and previousLetter are private static and take a short charset index, hence
        // getDeclaredMethod, setAccessible and invoke with a null target.
        Method next = NameEntryScreen.class.getDeclaredMethod("nextLetter", short.class);
        Method previous = NameEntryScreen.class.getDeclaredMethod("previousLetter", short.class);
        next.setAccessible(true);
        previous.setAccessible(true);
        String up = "", down = "";
        // Both walks start at charset index 1. The 28 steps cover the 27 characters once and show
        // the wrap back to the start in each direction.
        short u = 1, d = 1;
        for (int i = 0; i < 28; i++) {
            up += BuddyRacingMIDlet.charset[u];
            down += BuddyRacingMIDlet.charset[d];
            // invoke returns a boxed Short, which is unboxed for the next call.
            u = (Short) next.invoke(null, u);
            d = (Short) previous.invoke(null, d);
        }
        assertEquals("-abcdefghijklmnopqrstuvwxyz-", up);
        assertEquals("-zyxwvutsrqponmlkjihgfedcba-", down);
    }

    @Test
    public void settingsAndHighScoreRecordsReadBackWhatTheyWrite() {
        StateRecord settings = new StateRecord();
        settings.stage = 7;
        settings.playerInitials = new StringBuffer("ab-z");
        settings.musicEnabled = true;
        settings.volume = 3;
        settings.difficulty = 2;
        settings.selectedCar = 1;
        // A fresh record loads the bytes. The fields are joined into one string so a failure shows
        // them all.
        StateRecord s = (StateRecord) new StateRecord().load(settings.toBytes());
        assertEquals("7 ab-z true 3 2 1", s.stage + " " + s.playerInitials + " " + s.musicEnabled + " " + s.volume + " " + s.difficulty + " " + s.selectedCar);

        RecordEntry score = new RecordEntry();
        score.trackIndex = 9;
        score.bestLap = 61000;
        score.bestTime = 125000;
        score.bestLapName = new StringBuffer("abcd");
        score.bestTimeName = new StringBuffer("none");
        score.locked = true;
        RecordEntry r = (RecordEntry) new RecordEntry().load(score.toBytes());
        assertEquals("9 61000 125000 abcd none true", r.trackIndex + " " + r.bestLap + " " + r.bestTime + " " + r.bestLapName + " " + r.bestTimeName + " " + r.locked);
    }
}
