/*
 * Drives the game loop, MapLoader, MusicPlayer and Checkpoint beside the MIDlet that
 * HeadlessMidlet runs, sharing its static state on BuddyRacingMIDlet. The loop test uses a Game of
 * its own. The stage test runs MapLoader by hand, first with the barrel sprites removed. The
 * checkpoint test loads a second copy of Checkpoint whose resource streams give one byte per bulk
 * read.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import root.BuddyRacingMIDlet;

/** The game loop, stage loading, music and checkpoints, beside the running MIDlet (music off). */
public class LoadingRulesTest extends HeadlessMidlet {

    @BeforeClass
    public static void atMenu() throws Exception {
        toMenu();
    }

    /** start after stop runs the loop again each time; a state that throws does not end the loop, so stop still returns. */
    @Test
    public void loopRestartsAndOutlivesAFailingState() throws Exception {
        // This Game is separate from the MIDlet's, so the throwing state touches nothing other
        // tests share. One-element arrays let the anonymous state change values the test reads.
        final Game loop = new Game();
        final int[] updates = {0};
        final boolean[] fail = {false};
        loop.registerState(new ErrorScreen("ErrorAppState", loop));
        loop.registerState(new Screen("Counting", loop) {
            public void onUpdate() {
                updates[0]++;
                if (fail[0])
                    throw new RuntimeException("state failed");
            }
        });
        loop.setState("Counting");
        // Only round 150 sets fail before start, so that last run throws on its first update,
        // after counting it, and is not stopped inside the loop.
        for (int i = 0; i <= 150; i++) {
            fail[0] = i == 150;
            loop.start();
            int seen = updates[0];
            // Waits up to one second for an update that came after this start.
            long end = System.currentTimeMillis() + 1000;
            while (updates[0] <= seen && System.currentTimeMillis() < end)
                Thread.sleep(1);
            assertTrue("loop runs after start " + i, updates[0] > seen);
            if (!fail[0])
                loop.stop();
        }
        // Stop runs on a daemon thread that is joined for five seconds, so a stop that never
        // returns fails the assertion instead of hanging the run.
        Thread stopper = new Thread(loop::stop);
        stopper.setDaemon(true);
        stopper.start();
        stopper.join(5000);
        assertFalse("stop returned", stopper.isAlive());
    }

    /** A stage load that fails partway leaves the race screen waiting, and the next load of that stage loads it in full. */
    @Test
    public void failedStageLoadIsNeitherRacedNorKept() throws Exception {
        BuddyRacingMIDlet.race.stage = 0;
        BuddyRacingMIDlet.race.raceLaps = BuddyRacingMIDlet.trackData.lapCounts[0];
        GameContext screen = new GameContext("Loading", game);
        // Clearing the sprites makes this load fail partway. run() works on the test thread, so
        // loading is over when it returns.
        Sprite[] barrels = screen.barrelSprites;
        screen.barrelSprites = null;
        MapLoader loader = new MapLoader(screen);
        loader.run();
        assertTrue("race not started", loader.progress < loader.maxProgress);
        assertEquals(0, screen.barrelCount);
        screen.barrelSprites = barrels;
        loader = new MapLoader(screen);
        loader.run();
        assertEquals(loader.maxProgress, loader.progress);
        assertEquals("barrels placed", 4, screen.barrelCount);
        // Returns to the menu, where atMenu left the MIDlet for later tests.
        game.setState("Menu");
        waitFor("Menu");
    }

    /** A tune played first under an index other than 0 starts and is kept for the next play. */
    @Test
    public void firstTunePlaysUnderItsIndex() throws Exception {
        // Releasing all players makes index 2 the first tune loaded. The finally block turns music
        // off again for later tests.
        MusicPlayer.releaseAll();
        BuddyRacingMIDlet.trackData.musicEnabled = true;
        try {
            MusicPlayer.play(Integer.valueOf(2), -1);
            assertTrue("music left on", BuddyRacingMIDlet.trackData.musicEnabled);
            Player tune = MusicPlayer.currentPlayer;
            assertEquals(Player.STARTED, tune.getState());
            MusicPlayer.play(Integer.valueOf(2), -1);
            assertSame("loaded once", tune, MusicPlayer.currentPlayer);
        } finally {
            BuddyRacingMIDlet.trackData.musicEnabled = false;
            MusicPlayer.stop();
            MusicPlayer.releaseAll();
        }
    }

    /** Checkpoints read the same from a stream that hands out one byte per read, as a jar's may. */
    @Test
    public void checkpointsReadFromShortReads() throws Exception {
        // Every class but Checkpoint, Vector2 included, comes from the parent. So only this
        // Checkpoint's resource reads through its class pass through the stream below, and its
        // Vector2 can still be cast here.
        ClassLoader trickle = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("unnamed.Checkpoint"))
                    return super.loadClass(name, resolve);
                // Defining one name twice in a loader throws LinkageError, so a copy that is
                // already defined is returned instead.
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null)
                    return loaded;
                try {
                    byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("unnamed/Checkpoint.class").toURI()));
                    return defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                final InputStream in = getParent().getResourceAsStream(name);
                return new InputStream() {
                    public int read() throws IOException {
                        return in.read();
                    }

                    public int read(byte[] b, int off, int len) throws IOException {
                        return in.read(b, off, Math.min(len, 1));
                    }
                };
            }
        };
        Class<?> type = trickle.loadClass("unnamed.Checkpoint");
        // This copy is a different class from the compiled-in Checkpoint, so it is reached only by
        // reflection.
        Object head = type.getMethod("load", String.class).invoke(null, "/stage1.bin");
        assertEquals(22, ((Number) type.getMethod("loopLength", type).invoke(null, head)).intValue());
        Vector2 second = (Vector2) type.getField("position").get(((Object[]) type.getField("next").get(head))[0]);
        Vector2 plain = Checkpoint.load("/stage1.bin").next[0].position;
        assertEquals(plain.x + "," + plain.y, second.x + "," + second.y);
    }
}
