package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import root.BuddyRacingMIDlet;

public class InfoScreensTest extends MenuHarness {

    /**
     * Two digits, the left arrow's font index then the right's: "01" at the top of the credits,
     * "10" at their end, "11" in between.
     */
    static String arrows(String state, String menu, String left, String right) throws Exception {
        return item(state, menu, left).fontIndex + "" + item(state, menu, right).fontIndex;
    }

    /** The high-score rows: stage, best time (race) holder and time, best lap holder and time. */
    static String scores() throws Exception {
        String shown = "";
        for (String row : new String[] {"stageLabelId", "bestTimeNameId", "bestTimeId", "bestLapNameId", "bestLapId"})
            shown += text("HighScores", "menu", row) + " ";
        return shown;
    }

    /** Scroll offsets of the two texts of the controls page, then its arrows. */
    static String controls() throws Exception {
        return item("Help", "controlsMenu", "legendText").scrollOffset + " " + item("Help", "controlsMenu", "controlsText").scrollOffset
                + " " + arrows("Help", "controlsMenu", "controlsLeftArrow", "controlsRightArrow");
    }

    @Test
    public void highScoresHelpAndAbout() throws Exception {
        TrackData trackData = BuddyRacingMIDlet.trackData;
        // Set before the menu is reached. 61000 ms shows as 01:01 and 125000 ms as 02:05; index 0
        // is shown as "stage 01" and index 9 as "stage 10".
        trackData.updateHighScore(0, 61000, 125000, new StringBuffer("abcd"), new StringBuffer("efgh"));
        trackData.updateHighScore(9, 62000, 126000, new StringBuffer("ijkl"), new StringBuffer("mnop"));
        toMenu();

        // high scores: stage 01 first; left wraps to stage 10, right back to 01
        keys(DOWN, FIRE);
        waitFor("HighScores");
        assertEquals("stage 01 efgh 02:05 abcd 01:01 ", scores());
        press(LEFT);
        expect("stage 10 mnop 02:06 ijkl 01:02 ", InfoScreensTest::scores);
        press(RIGHT);
        expect("stage 01 efgh 02:05 abcd 01:01 ", InfoScreensTest::scores);
        press(SOFT_RIGHT);
        waitFor("Menu");

        // help: "aim" page, then "controls", which scrolls; back to the list, then to the menu
        keys(DOWN, DOWN, FIRE);
        waitFor("Help");
        Screen help = screen("Help");
        press(FIRE);
        expect(get(help, "aimpage"), () -> get(help, "currentPage"));
        // assertSame: the item holds that very string object, not just an equal one.
        assertSame(Strings.unlockTracksInfo, item("Help", "aimMenu", "aimText").text);
        press(SOFT_RIGHT);
        expect(get(help, "helpPage"), () -> get(help, "currentPage"));
        keys(DOWN, FIRE);
        expect(get(help, "controlspage"), () -> get(help, "currentPage"));
        // Both texts start at offset 0 with only the right arrow lit; one DOWN moves both texts by
        // a line and lights both arrows.
        assertEquals("0 0 01", controls());
        press(DOWN);
        expect("1 1 11", InfoScreensTest::controls);
        press(UP);
        expect("0 0 01", InfoScreensTest::controls);
        press(SOFT_RIGHT);
        expect(get(help, "helpPage"), () -> get(help, "currentPage"));
        press(SOFT_RIGHT);
        waitFor("Menu");

        // about: the credits scroll down to their end and back, the arrows follow
        keys(DOWN, FIRE);
        waitFor("About");
        WidgetItem names = item("About", "menu", "namesItem");
        assertEquals("01", arrows("About", "menu", "prevButton", "nextButton"));
        // One step for each line hidden below, which reaches the last scroll position.
        for (int i = names.lineCount - names.visibleLines; i > 0; i--)
            tap(DOWN);
        expect("10", () -> arrows("About", "menu", "prevButton", "nextButton"));
        press(UP);
        expect("11", () -> arrows("About", "menu", "prevButton", "nextButton"));
        press(SOFT_RIGHT);
        waitFor("Menu");

        // the info block that follows a race: its text, and "ok" (right soft key) goes on as told
        game.setStateWithParam("BlockInfoState", new StringBuffer[] {new StringBuffer("HighScores"), null, Strings.newTrackMsg});
        waitFor("BlockInfoState");
        assertSame(Strings.newTrackMsg, ((Menu) get(screen("BlockInfoState"), "menu")).controls[0].text);
        press(SOFT_RIGHT);
        waitFor("HighScores");
    }
}
