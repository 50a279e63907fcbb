package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import root.BuddyRacingMIDlet;

public class NewRaceTest extends MenuHarness {

    /**
     * The name slots' texts, joined in slotIndices order.
     */
    static String slots() throws Exception {
        Menu menu = (Menu) get(screen("NameEnterState"), "menu");
        String s = "";
        for (short i : (short[]) get(screen("NameEnterState"), "slotIndices"))
            s += menu.controls[i].text;
        return s;
    }

    /** The set-up screen's stage row and the stage's best lap and race time. */
    static String stage() throws Exception {
        return text("TrackSelect", "menu", "trackRowId") + " " + text("TrackSelect", "menu", "bestLapItem") + " "
                + text("TrackSelect", "menu", "bestTimeItem");
    }

    @Test
    public void newRaceThroughNameCarAndTrackToTheRace() throws Exception {
        TrackData trackData = BuddyRacingMIDlet.trackData;
        GameSave race = BuddyRacingMIDlet.race;
        toMenu();
        // a saved race to continue: "new race" warns first; "no" returns, "yes" goes on
        race.resumable = true;
        press(FIRE);
        waitFor("StateRestart");
        press(SOFT_RIGHT);
        waitFor("Menu");
        // back on the menu "continue" has the focus; down wraps to "new race"
        keys(DOWN, FIRE);
        waitFor("StateRestart");
        press(SOFT_LEFT);
        waitFor("NameEnterState");
        press(SOFT_RIGHT);
        waitFor("Menu");
        press(FIRE);
        waitFor("StateRestart");
        press(SOFT_LEFT);
        waitFor("NameEnterState");

        // up held on the first slot repeats: "-", a, b, ...
        hold(UP, 450);
        String first = slots().substring(0, 1);
        // A 450 ms hold outlasts two 200 ms repeats, so the first slot lands on b or later.
        assertTrue(first, first.compareTo("b") >= 0);
        press(RIGHT);
        // Key events are handled on the emulator thread, so the focus is polled rather than read
        // once.
        expect(3, () -> ((Menu) get(screen("NameEnterState"), "menu")).focusIndex);
        // tap, not press, so down steps once: from "-" it wraps to z.
        tap(DOWN);
        expect(first + "z--", NewRaceTest::slots);
        keys(RIGHT, RIGHT);
        expect(5, () -> ((Menu) get(screen("NameEnterState"), "menu")).focusIndex);
        // Up from "-" gives a.
        tap(UP);
        expect(first + "z-a", NewRaceTest::slots);
        press(SOFT_LEFT);
        waitFor("CarSelect");
        assertEquals(first + "z-a", trackData.playerInitials.toString());

        // four karts: left from the first wraps to the fourth
        keys(LEFT, LEFT, RIGHT);
        expect(3, () -> get(screen("CarSelect"), "selectedCar"));
        press(SOFT_LEFT);
        waitFor("TrackSelect");
        assertEquals(3, trackData.selectedCar);
        // Choosing the kart makes cars[3] the player and drops the saved race.
        assertSame(race.cars[3], race.player);
        assertFalse(race.resumable);
        // back one screen and on again keeps the kart
        press(SOFT_RIGHT);
        waitFor("CarSelect");
        press(SOFT_LEFT);
        waitFor("TrackSelect");
        assertEquals(3, trackData.selectedCar);

        // stage 2 open, stage 3 locked: right goes to 02 and stops there
        trackData.bestLapTimes[1] = 61000;
        trackData.bestTimes[1] = 125000;
        trackData.trackLocked[1] = false;
        assertEquals("stage 01 lap:  00:00 race: 00:00", stage());
        // The second right stays on 02 because stage 3 is locked.
        keys(RIGHT, RIGHT);
        expect("stage 02 lap:  01:01 race: 02:05", NewRaceTest::stage);
        // difficulty, from easy: left wraps to hard, right to easy, then normal
        keys(DOWN, LEFT);
        expect("game:   hard", () -> text("TrackSelect", "menu", "difficultyRowId"));
        keys(RIGHT, RIGHT);
        expect("game: normal", () -> text("TrackSelect", "menu", "difficultyRowId"));
        press(SOFT_LEFT);
        until(() -> "GameState".equals(state()));
        // race.stage is 0-based: "stage 02" is 1, and normal is difficulty 1.
        assertEquals(1, race.stage);
        assertEquals(1, race.difficulty);
        assertEquals(4, race.raceLaps);
        // Starting the race has already written the settings store, so its first record holds the
        // choices just made.
        StateRecord saved = (StateRecord) RecordStoreHelper.loadAll("BuddyRacingSettings", StateRecord.class).elementAt(0);
        assertEquals(1, saved.stage);
        assertEquals(1, saved.difficulty);
        assertEquals(3, saved.selectedCar);
        assertEquals(first + "z-a", saved.playerInitials.toString());
    }
}
