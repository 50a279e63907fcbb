package unnamed;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.junit.Assert;

/** Reaches the menu screens' own fields, to read what a player would see on them. */
public abstract class MenuHarness extends HeadlessMidlet {

    /**
     * Reads a declared field of exactly this class, not an inherited one. A Class owner means a
     * static field, so the read passes no instance.
     */
    static Object get(Object owner, String name) throws Exception {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static Screen screen(String name) throws Exception {
        // A state name with no entry in "states" gives null rather than an exception.
        return (Screen) ((Hashtable) get(game, "states")).get(name);
    }

    /** The text of control {@code field} (an index field of the screen) in the screen's menu {@code menu}. */
    static String text(String state, String menu, String field) throws Exception {
        return item(state, menu, field).text.toString();
    }

    static WidgetItem item(String state, String menu, String field) throws Exception {
        Screen s = screen(state);
        // The named field holds an index into the menu's controls, not the control itself.
        return ((Menu) get(s, menu)).controls[((Number) get(s, field)).intValue()];
    }

    /** Waits until the game shows {@code want} (key events reach the screen on the emulator's own thread). */
    static void expect(Object want, Callable<?> got) throws Exception {
        try {
            until(() -> String.valueOf(want).equals(String.valueOf(got.call())));
        } catch (AssertionError e) {
            // until gave up, so this compares again to report the value actually seen. got is
            // called a second time here.
            Assert.assertEquals(String.valueOf(want), String.valueOf(got.call()));
        }
    }

    /** The state of the tune's player: 400 started, 300 stopped. */
    static Object tune() {
        javax.microedition.media.Player p = MusicPlayer.currentPlayer;
        return p == null ? null : p.getState();
    }

    /** A short press, well under the name screen's 200 ms letter repeat even on a busy machine. */
    static void tap(int code) throws Exception {
        org.microemu.DisplayAccess display = (org.microemu.DisplayAccess) get(HeadlessMidlet.class, "display");
        display.keyPressed(code);
        // 20 ms held and then 100 ms for the emulator thread to handle the release. A letter
        // changes once, never by repeat.
        Thread.sleep(20);
        display.keyReleased(code);
        Thread.sleep(100);
    }

    static void keys(int... codes) throws Exception {
        // Each key goes through press, not tap, so a key held longer may repeat.
        for (int code : codes)
            press(code);
    }
}
