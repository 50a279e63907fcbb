package unnamed;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import root.BuddyRacingMIDlet;

/**
 * Starts the real MIDlet headless in MicroEmulator, in this class loader, and presses the phone's
 * keys through the emulator's display.
 */
public abstract class HeadlessMidlet {
    protected static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    protected static Game game;
    private static DisplayAccess display;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The emulator runs on its own daemon thread so it cannot keep the JVM alive after the
        // tests. The system class loader gives the MIDlet the same classes and static fields the
        // tests read, and an in-memory record store means no saved data carries over between runs.
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "root.BuddyRacingMIDlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        // Wait until the MIDlet exists and its loop has run a frame before taking the game and the
        // display.
        until(new Condition() {
            public boolean holds() {
                return BuddyRacingMIDlet.midlet != null && BuddyRacingMIDlet.midlet.stateManager.frameCount > 0;
            }
        });
        game = BuddyRacingMIDlet.midlet.stateManager;
        display = MIDletBridge.getMIDletAccess(BuddyRacingMIDlet.midlet).getDisplayAccess();
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms and fails after 30 s, naming the state the game was in.
     */
    protected static void until(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; state " + state());
            Thread.sleep(20);
        }
    }

    /**
     * currentState is private, so it is read by reflection; the result is null before the game
     * exists or while it has no state.
     */
    protected static String state() throws Exception {
        if (game == null)
            return null;
        Field current = Game.class.getDeclaredField("currentState");
        current.setAccessible(true);
        Screen screen = (Screen) current.get(game);
        return screen == null ? null : screen.name;
    }

    protected static void waitFor(final String name) throws Exception {
        until(new Condition() {
            public boolean holds() throws Exception {
                // nextState must also be null, so that no switch to another state is still
                // pending.
                return name.equals(state()) && game.nextState == null;
            }
        });
        // one more frame, so the state has run its update at least once
        final long frame = game.frameCount;
        until(new Condition() {
            public boolean holds() {
                // frame + 1 rather than frame: the frame counted at the read may already be under
                // way, so two more frames cover one whole frame.
                return game.frameCount > frame + 1;
            }
        });
    }

    /** Presses and releases a key as the phone does; returns after the game has seen both. */
    protected static void press(int keyCode) throws Exception {
        hold(keyCode, 0);
    }

    /**
     * The key stays down for millis + 100 ms so a frame sees the press, then 100 ms more so one
     * sees the release.
     */
    protected static void hold(int keyCode, int millis) throws Exception {
        display.keyPressed(keyCode);
        Thread.sleep(millis + 100);
        display.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** From the start through the music question ("no") to the main menu. */
    protected static void toMenu() throws Exception {
        waitFor("MusicQuestionState");
        press(SOFT_RIGHT);
        waitFor("Menu");
    }

    /** Holds up and steers the player's car toward the checkpoint after next until done holds. */
    protected static void driveUntil(Condition done) throws Exception {
        int steering = 0;
        long end = System.currentTimeMillis() + 180000;
        // Up stays held for the whole drive; the finally block releases it and any steering key
        // even on failure, so no key is left down for later tests.
        display.keyPressed(UP);
        try {
            while (!done.holds()) {
                Racer player = BuddyRacingMIDlet.race.player;
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("still driving: segment " + player.segmentIndex + ", lap " + player.lapCount);
                Vector2 ahead = player.currentNode.next[0].position;
                int dx = ahead.x - player.position.x, dy = ahead.y - player.position.y;
                // sine of the angle from the heading to the checkpoint after next, in 8.8
                int sine = (player.direction.x * dy - player.direction.y * dx) / (Math.abs(dx) + Math.abs(dy) + 1);
                // 40 of 256 (about 0.16) is a dead zone, so small errors do not flip the steering
                // keys on every poll.
                int want = sine > 40 ? LEFT : sine < -40 ? RIGHT : 0;
                // Keys change only when the wanted direction changes, and the old key is released
                // before the new one is pressed, so left and right are never down together.
                if (want != steering) {
                    if (steering != 0)
                        display.keyReleased(steering);
                    if (want != 0)
                        display.keyPressed(want);
                    steering = want;
                }
                Thread.sleep(20);
            }
        } finally {
            if (steering != 0)
                display.keyReleased(steering);
            display.keyReleased(UP);
        }
    }

    /** Waits until the race screen has loaded its stage and the countdown is over. */
    protected static void raceRunning() throws Exception {
        waitFor("GameState");
        until(new Condition() {
            public boolean holds() {
                return BuddyRacingMIDlet.race.elapsed > 0 && BuddyRacingMIDlet.game.countdown >= 3000;
            }
        });
    }

    /** From the main menu through the set-up screens to the race screen, stage 1. */
    protected static void startRace() throws Exception {
        // The left soft key goes forward on each set-up screen; on TrackSelect it starts the stage
        // shown, stage 1 by default.
        press(SOFT_LEFT);
        waitFor("NameEnterState");
        press(SOFT_LEFT);
        waitFor("CarSelect");
        press(SOFT_LEFT);
        waitFor("TrackSelect");
        press(SOFT_LEFT);
        waitFor("GameState");
    }
}
