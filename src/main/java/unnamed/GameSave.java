package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import root.BuddyRacingMIDlet;

/**
 * Race state for four cars, saved and restored through load and toBytes, which must keep the same
 * field order.
 */
public final class GameSave implements Persistable {
    public boolean paused = false;
    public boolean resumable;
    public boolean recordLoaded;
    public static int carAnimation, barrelMargin, sectorC, sectorD, sectorE, sectorF;
    public int frameTime;
    public int frameStep;
    public static final int ANGLE_LIMIT = 90  << FixedPoint.SHIFT;
    public int finishedCount = 0;
    // Racers in the current race
    public Racer[] cars;
    // The car controlled by the player
    public Racer player;
    public int raceLaps;
    // Time elapsed in the current race
    public long elapsed;
    public Checkpoint track;
    public byte segmentsPerLap;
    public TileMap tileMap;
    public TerrainRenderer terrain;
    // Current race position of the player car (1 = first place)
    public int position = 1;
    public int pickupCount;
    public char[] pickupTiles = new char[40];
    public int[] pickupTimes = new int[40];
    public byte phase;
    public Random rng;
    // Current stage index; the stage file is numbered stage + 1
    public int stage;
    // Scratch vectors
    private Vector2 tempA = new Vector2();
    private Vector2 tempB = new Vector2();
    private int revision;
    // Segment difference between the player car and each car
    public int[] gaps = new int[4];
    public byte difficulty;

    public final void setFrameTime(int frameTime)
    {
        this.frameTime = frameTime;
        // frameStep is frameTime in fixed point, split into 32 steps.
        this.frameStep = (frameTime << FixedPoint.SHIFT) / 32;
    }

    public GameSave()
    {
        this.cars = new Racer[4];

        for (int i = 0; i < this.cars.length; i++) {
            this.cars[i] = new Racer(this, (byte) i);
        }

        this.rng = new Random(System.currentTimeMillis());
    }

    /** Loads the track checkpoints from the given resource. */
    public final void loadTrack(final String path) throws Exception {
        this.track = Checkpoint.load(path);
        this.segmentsPerLap = Checkpoint.loopLength(this.track);
    }

    public final void clearPickupTimes()
    {
        for (int i = 0; i < this.pickupCount; i++)
        {
            this.pickupTimes[i] = 0;
        }
    }

    /**
     * When paused, cars restart from the node after the track head with segment 1. Otherwise they
     * restart from the head with segment 0.
     */
    public final void reset() {
        this.finishedCount = 0;
        this.phase = 0;
        // The % of a negative int is negative, so abs keeps chaos in the range 0 to 99.
        final int chaos = Math.abs(this.rng.nextInt() % 100);

        for (int i = 0; i < this.cars.length; i++) {
            if(this.paused)
            {
                cars[i].resetToNode(this.track.next[0]);
            }
            else
            {
                this.cars[i].resetToNode(this.track);
            }

            // Spread the cars over the starting grid
            this.tempA.set(this.cars[i].direction.y, -this.cars[i].direction.x);
            // tempA, set above, is the heading turned a quarter turn. tempB is the heading itself.
            this.tempB.copy(this.cars[i].direction);

            // chaos rotates which grid slot each car gets. Odd slots are pulled back along the
            // heading, slots 0 and 1 go to one side, and slots 2 and 3 go to the other.
            int chaosIndex = (i + chaos) % this.cars.length;
            this.tempB.scale(((chaosIndex) % 2) * 190);

            if(chaosIndex < 2)
            {
                this.tempA.scale(100);
            }
            else
            {
	            this.tempA.scale(-100);
            }


            this.cars[i].position.subtract(this.tempB);
            this.cars[i].position.add(this.tempA);

            if(this.paused)
            {
                this.cars[i].segmentIndex = 1;
                this.cars[i].prevSegmentIndex = 1;
            }
            else
            {
                this.cars[i].segmentIndex = 0;
                this.cars[i].prevSegmentIndex = 0;
            }
            this.cars[i].lapCount = 0;
            this.cars[i].bestLap = Integer.MAX_VALUE;
            this.cars[i].lapStartTime = 0;
            this.cars[i].finishTime = 0;
            this.cars[i].finishPlace = 3;
            this.cars[i].steering = 0;
            this.cars[i].boostTimer = this.cars[i].boostLimit;
            this.cars[i].verticalSpeed = 0;
            this.cars[i].speed = 0;
            this.cars[i].crashed = false;
            this.cars[i].stopBoost();
            this.cars[i].lastSwitchTime = 0;
            this.cars[i].recentlyBoosted = false;
            this.cars[i].stuckCheckTime = 0;
            this.cars[i].lapBackoff = false;
            this.cars[i].baseSpeed = this.cars[i].maxSpeed;
        }

        this.elapsed = 0;

        this.resumable = false;
    }

    public final void update() {
        for (int i = 0; i < this.cars.length; i++) {
            if(this.cars[i].aiDriven && this.cars[i].lapCount != this.raceLaps)
            {
                // Cars with aiDriven set get no collision checks or steering until elapsed passes
                // 500.
                if(this.elapsed > 500)
                {
                    this.cars[i].checkCollisions();
                    this.cars[i].updateSteering();
                    this.cars[i].checkStuck();
                }
            }
            else if(!this.cars[i].aiDriven)
            {
                this.cars[i].applySteering();
                this.cars[i].chooseNextNode();
            }

            this.cars[i].avoidObstacle();
            this.cars[i].applyTrackEffects();

            // Stop post finish
            if((this.cars[i].lapCount == this.raceLaps) && (this.elapsed - this.cars[i].finishTime > 500))
            {
                // raceLaps is compared with lapCount. A finished car is stopped once elapsed is
                // more than 500 past its finishTime.
                this.cars[i].speed = 0;
            }

            this.cars[i].integrate();
            this.cars[i].updateHeight();
            this.cars[i].updateTimers();
        }

        // This runs after every car has moved, so each pair is tested at its final positions.
        this.resolveCollisions();

        // Ranks freeze once the player finishes.
        if(this.player.lapCount != this.raceLaps)
        {
            this.updateRanks();
        }

        this.applyDifficulty();
    }

    /**
     * Counts the AI cars ahead of the player by segment, with ties going to the car with the
     * smaller nodeDistance. gaps entries are written only for AI cars; the rest keep their last
     * value.
     */
    private void updateRanks()
    {
        this.position = 1;
        for (int i = 0; i < this.cars.length; i++) {
            if(this.cars[i].aiDriven)
            {
                if(this.player.segmentIndex < this.cars[i].segmentIndex)
                {
                    this.position++;
                }
                else if(this.player.segmentIndex == this.cars[i].segmentIndex && this.player.nodeDistance > this.cars[i].nodeDistance)
                {
                    this.position++;
                }

                this.gaps[i] = this.player.segmentIndex - this.cars[i].segmentIndex;
            }
        }
    }

    /**
     * A gap above 1 (player ahead) raises the cap on difficulty 1 and 2, and a gap below -3 (car
     * ahead) lowers it. Changes apply only while maxSpeed equals baseSpeed and the car has not
     * crashed, so an adjusted cap is not scaled again until it is restored.
     */
    private void applyDifficulty()
    {
        for (int i = 0; i < this.cars.length; i++) {
            if(this.gaps[i] > 1)
            {
                if(this.cars[i].baseSpeed == this.cars[i].maxSpeed && !this.cars[i].crashed)
                {
                    if(this.difficulty == 1)
                    {
                        this.cars[i].maxSpeed = ((this.cars[i].maxSpeedHigh * 230) >> FixedPoint.SHIFT);
                    }
                    else if(this.difficulty == 2)
                    {
                        this.cars[i].maxSpeed = this.cars[i].maxSpeedHigh;
                    }
                }
            }
            else if(this.gaps[i] < -3)
            {
                if(this.cars[i].baseSpeed == this.cars[i].maxSpeed && !this.cars[i].crashed)
                {
                    if(this.difficulty != 2)
                    {
                        this.cars[i].maxSpeed = ((this.cars[i].baseSpeed * 220) >> FixedPoint.SHIFT);
                    }
                    else
                    {
                        this.cars[i].maxSpeed = ((this.cars[i].baseSpeed * 230) >> FixedPoint.SHIFT);
                    }
                }
            }
            else
            {
                this.cars[i].maxSpeed = this.cars[i].baseSpeed;
            }
        }
    }

    /**
     * Exactly one car ends with aiDriven false, and it becomes the player.
     */
    public final void selectCar(final int index)
    {
        for (int i = 0; i < this.cars.length; i++)
        {
            this.cars[i].aiDriven = true;
        }

        this.cars[index].aiDriven = false;

        this.player = this.cars[index];
    }

    /**
     * Call this after selectCar, because the setup chosen depends on aiDriven.
     */
    public final void setDifficulty(int difficulty)
    {
        this.difficulty = (byte) difficulty;

        for (int i = 0; i < this.cars.length; i++)
        {
            if(!this.cars[i].aiDriven)
            {
                this.cars[i].setupPlayerCar();
            }
            else
            {
                this.cars[i].setupAiCar();
            }
        }
    }

    private void resolveCollisions() {
        for (int i = 0; i < this.cars.length; i++) {
            for (int j = i + 1; j < this.cars.length; j++) {
                if(this.cars[j].crashed || this.cars[i].crashed || this.cars[j].state == Racer.STATE_AIRBORNE || this.cars[i].state == Racer.STATE_AIRBORNE)
                {
                    continue;
                }

                // Push overlapping cars apart along their separation vector
                this.tempA.copy(this.cars[i].position);
                this.tempA.subtract(this.cars[j].position);

                int thresh = this.tempA.length();

                // Cars at the same spot get radius as their distance and a fixed x direction, so
                // they still separate.
                if(thresh == 0)
                {
                    thresh = this.cars[i].radius;
                    this.tempA.x = 256;
                }

                // Overlap is the summed radii minus the distance. Both cars move by overlap plus
                // 50 in opposite directions.
                thresh = (this.cars[i].radius + this.cars[j].radius) - thresh;

                if(0 < thresh)
                {
                    this.tempA.scale(thresh + 50);

                    this.cars[i].position.add(this.tempA);
                    this.cars[j].position.subtract(this.tempA);
                }
            }
        }
    }

    /**
     * Reads a boolean; if it is true, then an int stage, a long elapsed, a byte segmentsPerLap, a byte
     * phase and each car in order. The track loads before the cars are restored, and a track
     * failure is only printed.
     */
    public final Persistable load(final byte[] recordBytes) {
        try {
            final ByteArrayInputStream bytes =
                    new ByteArrayInputStream(recordBytes);
            final DataInputStream input =
                    new DataInputStream(bytes);


            this.recordLoaded = input.readBoolean();
            this.resumable = this.recordLoaded;

            if (this.resumable)
            {
                this.stage = input.readInt();
                this.elapsed = input.readLong();
                this.segmentsPerLap = input.readByte();
                this.phase = input.readByte();

                this.raceLaps = BuddyRacingMIDlet.trackData.lapCounts[this.stage];

                try
                {
                    // Load stage map
                    this.loadTrack("/stage" + Integer.toString(this.stage + 1) + ".bin");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                for (int i = 0; i < this.cars.length; i++)
                {
                    this.cars[i].restore(input);

                    if(!this.cars[i].aiDriven)
                    {
                        // The car left with aiDriven false after restore is the player.
                        this.player = this.cars[i];
                    }
                }
            }

            // Clean up.
            bytes.close();
            input.close();
        }
        catch (Exception ex)
        {
            // Any failure, including a short record, becomes this fixed message.
            throw new RuntimeException(
                    "Record initialising failed");
        }

        return this;
    }

    public final byte[] toBytes() {
        try {
            final ByteArrayOutputStream buffer =
                    new ByteArrayOutputStream();
            final DataOutputStream out =
                    new DataOutputStream(buffer);

            // While trackData.paused is set, the flag is forced true so that the full state is written.
            if(BuddyRacingMIDlet.trackData.paused)
            {
                this.resumable = true;
            }

            out.writeBoolean(this.resumable);

            if(this.resumable)
            {
                out.writeInt(this.stage);

                out.writeLong(this.elapsed);

                out.writeByte(this.segmentsPerLap);
                out.writeByte(this.phase);

                // Write out snapshot of current game progress
                for(int i = 0; i < this.cars.length; i++)
                {
                    // The car order must match the restore loop in load.
                    out.write(this.cars[i].toBytes());
                }
            }

            final byte[] dat = buffer.toByteArray();

            // Clean up.
            buffer.close();
            out.close();

            return dat;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(
                    "Creating byte array from record failed");
        }
    }

    public final void setRecordId(int revision)
    {
        this.revision = revision;
    }

    public final int getRecordId()
    {
        return this.revision;
    }

    /**
     * Finds the checkpoint at the given coordinates, walking the main route
     * and, where present, the alternate route. Returns null if none matches.
     */
    public final Checkpoint findTrackNode(int coordX, int coordY)
    {
        Checkpoint header, trail;

        // header walks next[0] starting from the node after the head, while trail follows next[1]
        // where one exists. The walk ends when header matches or comes back to the head.
        for (header = trail = this.track.next[0]; (header.position.x != coordX || header.position.y != coordY); header = header.next[0])
        {
            if(header != trail && (trail.position.x == coordX && trail.position.y == coordY))
            {
                return trail;
            }

            if(trail.next[1] != null)
            {
                trail = trail.next[1];
            }
            else
            {
                trail = trail.next[0];
            }

            // One traversal is done, stop.
            if(header == this.track)
            {
                return null;
            }
        }

        return header;
    }
}
