package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Random;

import org.junit.Test;

/** The rules a race rests on, without the MIDlet: track graph, stage map, laps and finish order, off-road reset. */
public class RaceRulesTest {

    static DataInputStream open(String path) {
        // A missing resource gives a null stream, which fails on the first read.
        return new DataInputStream(RaceRulesTest.class.getResourceAsStream(path));
    }

    /** The centre of a tile, in the 8.8 units of checkpoints and cars. */
    static int at(int tile) {
        // Tiles are 256 units wide. Tile 3 gives 3 * 256 + 128 = 896.
        return (tile << 8) + 128;
    }

    static void assertAt(int x, int y, Vector2 v) {
        assertEquals(at(x) + "," + at(y), v.x + "," + v.y);
    }

    /** A race on stage (0-based) set up as MapLoader and GameContext do it; car player is the player's. */
    static GameSave race(int stage, int player, int laps) throws Exception {
        new TrigTable();
        GameSave race = new GameSave();
        // A fixed seed makes the AI drive the same way on every run.
        race.rng = new Random(1);
        race.stage = stage;
        race.raceLaps = laps;
        race.tileMap = new TileMap();
        race.tileMap.load(open("/stage" + (stage + 1) + ".lev"), 32, 7, 0xFF202020);
        race.terrain = new TerrainRenderer();
        race.terrain.generateHeights(race.tileMap, 16, 0, 120, 60, 25);
        // Stage is 0-based: stage 0 reads stage1.lev and stage1.bin.
        race.loadTrack("/stage" + (stage + 1) + ".bin");
        race.selectCar(player);
        race.setDifficulty(0);
        // AI cars swap their sprite frames when they take the alternate route
        SpriteImageSet sprites = new SpriteImageSet(open("/car1.sis"), open("/car.sic"));
        for (Racer car : race.cars)
            if (car.aiDriven)
                car.roadObject = new RoadObject(sprites, 30);
        race.reset();
        return race;
    }

    static void step(GameSave race) {
        // One 40 ms frame. elapsed is advanced here by the same 40 before update().
        race.setFrameTime(40);
        race.elapsed += 40;
        race.update();
    }

    @Test
    public void checkpointsCloseTheLoopAndJoinBranches() throws Exception {
        new TrigTable();
        Checkpoint head = Checkpoint.load("/stage1.bin"), cp = head;
        // Stage 1's first checkpoint is at tile (16,52).
        assertAt(16, 52, head.position);
        // A plain loop of 22 nodes: no second successor, and each node is its successor's first
        // predecessor.
        for (int i = 0; i < 22; i++, cp = cp.next[0]) {
            assertTrue("loop closed early at node " + i, i == 0 || cp != head);
            assertNull(cp.next[1]);
            assertSame(cp, cp.next[0].prev[0]);
        }
        assertSame(head, cp);
        assertEquals(22, Checkpoint.loopLength(head));

        // branch.bin: (10,10) -> fork (20,10) -> (30,10) -> merge (40,10) -> (40,30) -> (10,30) -> head;
        // the fork's next1 is record 2, (30,14), which also leads to the merge
        head = Checkpoint.load("/branch.bin");
        Checkpoint fork = head.next[0], main = fork.next[0], branch = fork.next[1], merge = main.next[0];
        assertAt(30, 10, main.position);
        assertAt(30, 14, branch.position);
        assertAt(40, 10, merge.position);
        assertSame(merge, branch.next[0]);
        assertSame(fork, branch.prev[0]);
        assertSame(main, merge.prev[0]);
        // The merge has two predecessors: the main route in prev[0] and the branch in prev[1].
        assertSame(branch, merge.prev[1]);
        // A cornerSpeed of -1 would mean the branch segment was never computed.
        assertTrue("branch segment computed", branch.cornerSpeed != -1);
        // The six main-route nodes. The branch node is not counted.
        assertEquals(6, Checkpoint.loopLength(head));
    }

    @Test
    public void stageMapHasRoadPadsAndBarrels() throws Exception {
        new TrigTable();
        TileMap map = new TileMap();
        map.load(open("/stage1.lev"), 32, 7, 0xFF202020);
        // 64 tiles wide, so a tile's index is x + y * 64.
        assertEquals("64x128", map.width + "x" + map.height);
        assertEquals(2, map.tileType[40 + 52 * 64]);
        assertEquals(3, map.tileType[42 + 44 * 64]);
        assertEquals(1, map.tileType[16 + 40 * 64]);
        // sampleHeight takes coordinates 8 bits finer than checkpoints, 16.16 per tile. The next
        // line samples tile (16,40) away from its centre.
        assertEquals(120, map.sampleHeight(at(40) << 8, at(52) << 8));
        assertEquals(120, map.sampleHeight((16 << 16) + 0x3000, (40 << 16) + 0xE000));
        // inside the ring there is no tile: the height that marks a car off the road
        assertEquals(-100, map.sampleHeight(at(28) << 8, at(52) << 8));
    }

    @Test
    public void lapsAreCountedPerLoopAndCarsFinishInOrder() throws Exception {
        GameSave race = race(0, 0, 2);
        // Only the three AI cars drive. The cap of 6000 frames is 240 s of race time.
        for (int frame = 0; race.finishedCount < 3; frame++) {
            assertTrue("AI cars have not finished in " + frame + " frames", frame < 6000);
            step(race);
        }
        // 20 more frames give the finished cars time to come to a stop.
        for (int frame = 0; frame < 20; frame++)
            step(race);
        Racer[] byPlace = new Racer[3];
        for (Racer car : race.cars) {
            if (car == race.player)
                continue;
            assertEquals(2, car.lapCount);
            // segmentIndex counts over the whole race, so two laps end on 2 * segmentsPerLap.
            assertEquals(2 * race.segmentsPerLap, car.segmentIndex);
            // the finish time is the second crossing; the best lap is one lap, not the race
            assertEquals(car.lapStartTime, car.finishTime);
            // Two laps, so one best lap can take at most half the finish time.
            assertTrue(car.bestLap + " of " + car.finishTime, car.bestLap > 0 && 2 * car.bestLap <= car.finishTime);
            assertEquals("stopped after the finish", 0, car.speed);
            // Places 0 to 2 must each go to one car only.
            assertNull(byPlace[car.finishPlace]);
            byPlace[car.finishPlace] = car;
        }
        for (int i = 1; i < 3; i++)
            assertTrue(byPlace[i - 1].finishTime <= byPlace[i].finishTime);
        // The player never moves, so it comes last at place 3.
        assertEquals(3, race.player.finishPlace);
    }

    @Test
    public void carOffTheRoadGoesBackToItsLastCheckpoint() throws Exception {
        GameSave race = race(0, 0, 3);
        Racer car = race.player;
        Checkpoint last = race.track.prev[0]; // (16,46), the checkpoint before the line
        car.resetToNode(last);
        // Both indices sit on the lap's last segment, so the next line crossing counts lap 1.
        car.segmentIndex = car.prevSegmentIndex = race.segmentsPerLap - 1;
        // beside the road just before the line, flying over it
        car.position.set(at(19), at(50));
        car.speed = 200;
        boolean crossed = false;
        for (int frame = 0; !car.crashed; frame++) {
            assertTrue("no crash in " + frame + " frames", frame < 100);
            step(race);
            // The crossing is recorded when it happens, because the crash takes the lap back.
            crossed |= car.lapCount == 1;
        }
        assertTrue("the line was counted in the air", crossed);
        // The crash puts the car exactly on the last checkpoint and undoes the lap count and
        // segment.
        assertEquals(last.position.x + "," + last.position.y, car.position.x + "," + car.position.y);
        assertEquals(race.segmentsPerLap - 1, car.segmentIndex);
        assertEquals(0, car.lapCount);
        assertEquals(Racer.STATE_AIRBORNE, car.state);
    }

    @Test
    public void boostTileSpeedsUpAndAFinishedCarKeepsItsPlace() throws Exception {
        GameSave race = race(0, 0, 1);
        Racer car = race.player;
        car.position.set(at(16), at(52));
        // Full speed on a tile of type 14 must lift the car above maxSpeed.
        race.tileMap.tileType[16 + 52 * 64] = 14;
        car.speed = car.maxSpeed;
        car.applyTrackEffects();
        assertTrue(car.speed + " of " + car.maxSpeed, car.speed > car.maxSpeed);

        // the player crosses the line of its only lap, then passes the next checkpoint
        race = race(0, 0, 1);
        car = race.player;
        car.resetToNode(race.track.prev[0]);
        car.segmentIndex = car.prevSegmentIndex = race.segmentsPerLap - 1;
        // 64 units, a quarter tile, past the line node.
        car.position.set(race.track.position.x, race.track.position.y + 64);
        step(race);
        assertEquals(1, car.lapCount);
        assertEquals(0, car.finishPlace);
        Checkpoint next = race.track.next[0];
        car.position.set(next.position.x, next.position.y + 64);
        step(race);
        // Passing the next checkpoint moves currentNode on but counts no second finish.
        assertSame(next.next[0], car.currentNode);
        assertEquals(0, car.finishPlace);
        assertEquals(1, race.finishedCount);
    }

    @Test
    public void aLaterProbeStillFindsTheSteepTile() throws Exception {
        GameSave race = race(0, 0, 3);
        Racer car = race.player;
        // on the top straight, heading right; the tiles ahead and ahead-left are steep
        race.tileMap.slopeIndexX[25 + 32 * 64] = race.tileMap.slopeIndexX[25 + 31 * 64] = 0;
        // 26 units short of tile 25, 38 units into row 32.
        car.position.set(24 * 256 + 230, 32 * 256 + 38);
        car.direction.set(256, 0);
        car.speed = 100;
        // Height is set to the ground under the car.
        car.height = race.tileMap.sampleHeight(car.position.x << 8, car.position.y << 8);
        assertTrue(car.avoidObstacle());
        // Avoiding means the car never enters tile 25.
        assertTrue(car.position.x + "", car.position.x < 25 * 256);
    }
}
