/*
 * Models one racer's car on a tile-height map, covering driving, steering, airborne jumps, lap
 * counting along a graph of Checkpoint nodes, car-to-car avoidance, tile effects and saving to
 * bytes. Every method reads the clock, tile map, random source, lap settings and car list from the
 * shared GameSave, and writes this racer's speed, direction, position, height and node fields.
 * Input methods (accelerate, brake, turnLeft, turnRight) change speed and steering. applySteering
 * and updateSteering bend direction, integrate moves position along it, and updateHeight switches
 * between ground and airborne handling. chooseNextNode advances passedNode and currentNode and
 * counts segments and laps. toBytes and restore write and read the same fixed field order, storing
 * checkpoint nodes by position and looking them up again on load.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Racer {
	/**
	 * Team ids select the colour name in setColorName and are saved as a single byte.
	 */
	public final static byte TEAM_RED = 0;
	public final static byte TEAM_BLUE = 1;
	public final static byte TEAM_YELLOW = 2;
	public final static byte TEAM_GREEN = 3;
	
	/**
	 * Shared race context supplying elapsed time, frame time, tile map, random source, difficulty,
	 * other cars, lap settings and pickup bookkeeping.
	 */
	private GameSave race;
	
	public AnimationBank animation; 
	public SpriteImageSet images;
	public Sprite racerModel;

	public RoadObject roadObject; 
	/**
	 * Two-frame sets that startBoost and stopBoost copy into sprite slots 0 and 1.
	 */
	public RleSprite[] boostFrames = new RleSprite[2];
	public RleSprite[] plainFrames = new RleSprite[2];
	
	/**
	 * The code compares state with == and !=, so it holds exactly one of these values at a time
	 * and is not used as a bit set.
	 */
	public final static int STATE_DRIVING = 1;
	public final static int STATE_AIRBORNE = 2;
	public final static int STATE_BOOSTED = 4;
	
	/**
	 * height is in whole terrain units; while airborne, heightFixed holds the same height shifted
	 * up by FixedPoint.SHIFT and is the value that actually integrates verticalSpeed.
	 */
	public int height;
	public int heightFixed;
	
	public int verticalSpeed;
	
	/**
	 * These times are values of race.elapsed in milliseconds; lapStartTime marks the moment the
	 * current lap began.
	 */
	public int finishTime;
	public int bestLap;
	public int lapStartTime;
	
	/**
	 * stuckCheckTime and stuckCheckPos are the last sample taken by checkStuck.
	 */
	public int stuckCheckTime;
	
	private Vector2 stuckCheckPos = new Vector2();
	public Vector2 position = new Vector2();
	public Vector2 lastPosition = new Vector2();
	
	public Vector2 direction = new Vector2();
	public Vector2 velocity = new Vector2();

	/**
	 * speed is signed fixed point, and a negative value means reversing; brake lets it fall until
	 * its magnitude reaches half of maxSpeed.
	 */
	public int speed;
	public int accel, brake, radius;
	/**
	 * maxSpeed caps accelerate. maxSpeedHigh caps speed gained while boosting, and updateTimers
	 * bleeds off any speed above maxSpeed once the boost ends.
	 */
	public int maxSpeed;
	public int maxSpeedHigh;
	
	public int baseSpeed;
	/**
	 * boostTimer is boost time left in milliseconds. It drains by frameTime while boosting, and
	 * each pickup adds 800 only while it is below boostLimit, so it can reach 2799 (1999 + 800).
	 */
	public int boostTimer;
	public int lastSwitchTime;
	public int boostLimit;
	
	public boolean boosting = false;
	
	/**
	 * passedNode is the last node passed and currentNode the one being driven toward; respawnNode
	 * is where resetAfterCrash puts the racer, and targetNode is used by the landing check in
	 * updateHeight.
	 */
	public Checkpoint currentNode, passedNode, targetNode;
	public Checkpoint respawnNode;

	/**
	 * steering is the accumulated turn input, roughly within plus or minus 25600; steerFactor
	 * converts it into a turn amount and also scales the turn rate of updateSteering.
	 */
	public int steerFactor, steering;
	
	public int lapCount;
	public int finishPlace;
	
	/**
	 * Below minMovingSpeed in magnitude, integrate does not move the racer and turnLeft and
	 * turnRight ignore input.
	 */
	public int minMovingSpeed;	
	public int boostAccel;
	
	public int crashTime;
	public boolean crashed;
	public int takeoffTime;
	
	public boolean aiDriven;
	public int state;
	public boolean lapBackoff = false;
	public int lastBoostTime;
	public boolean recentlyBoosted;
	public boolean powerUp;
		
	public StringBuffer colorName; 
	public byte team;
		
	/**
	 * offset is the direction from passedNode to currentNode; lastOffset points back along the
	 * previous segment and decides the branch at forks in chooseNextNode.
	 */
	public Vector2 offset = new Vector2();
	private Vector2 lastOffset = new Vector2();
				
	public int nodeDistance;
	/**
	 * segmentIndex counts every segment passed since the start, and a multiple of
	 * race.segmentsPerLap marks the lap line; prevSegmentIndex is the value saved at takeoff and
	 * restored after a crash.
	 */
	public int segmentIndex, prevSegmentIndex;
	public int sensor;
	private int sensorBase;
	private int lookahead;
	
	/**
	 * Scratch values reused across methods, so their contents mean nothing between calls.
	 */
	private int cross, dot, inverseLen;
	
	private Vector2 otherPos = new Vector2();
	/**
	 * Set by checkCollisions and read by updateSteering, which then steers toward otherPos instead
	 * of the next node.
	 */
	private boolean collided;
	
	/**
	 * Shared scratch vectors. steerAway and updateSteering read tempVec as their callers left it,
	 * so calls that overwrite it must not come between.
	 */
	private Vector2 tempVec = new Vector2();
	private Vector2 tempVec2 = new Vector2();
		
	/**
	 * Only the boost limit, minimum moving speed and collision radius are set here; accel, brake,
	 * speed limits and steerFactor stay zero until setupAiCar or setupPlayerCar runs.
	 */
	public Racer(GameSave race, byte team) {
		this.team = team; 
		this.race = race;
		
		boostLimit = 2000;
		minMovingSpeed = 30;		
		radius = FixedPoint.parseFixed("0.25");		
		setColorName(team);
	}
		
	/**
	 * A team value outside 0..3 leaves colorName unchanged.
	 */
	private void setColorName(byte team) {
		switch (team) {
			case TEAM_RED:
				colorName = Strings.colorRed;
				break;
			case TEAM_BLUE:
				colorName = Strings.colorBlue;
				break;			
			case TEAM_YELLOW:
				colorName = Strings.colorYellow;
				break;			
			case TEAM_GREEN:
				colorName = Strings.colorGreen;
				break;
		}
	}
	
	/**
	 * AI tuning gives stronger accel, brake and steering than the player's. The int remainder by 5
	 * keeps the random steerFactor adjustment below 5 in magnitude.
	 */
	public final void setupAiCar() {		
		accel = FixedPoint.parseFixed("0.8");
		brake = FixedPoint.parseFixed("0.8");
		
		steerFactor = FixedPoint.parseFixed("0.9") + (race.rng.nextInt() % 5);
		boostAccel = FixedPoint.parseFixed("0.2");
		
		// A difficulty other than 0, 1 or 2 leaves maxSpeed and maxSpeedHigh at their previous
		// values.
		if (race.difficulty == 0) {
			maxSpeed = FixedPoint.parseFixed("0.63");
			maxSpeedHigh = FixedPoint.parseFixed("1.2");
		} else if (race.difficulty == 1) {
			maxSpeed = FixedPoint.parseFixed("0.74");
			maxSpeedHigh = FixedPoint.parseFixed("1.3");
		} else if (race.difficulty == 2) {
			maxSpeed = FixedPoint.parseFixed("0.83");
			maxSpeedHigh = FixedPoint.parseFixed("1.4");
		}
		
		// The random jitter, below 3 in magnitude, is applied before baseSpeed is copied, so
		// baseSpeed includes it.
		maxSpeed += (race.rng.nextInt() % 3);		
		baseSpeed = maxSpeed;
	}
	
	/**
	 * Player tuning has no random jitter, so every player car at a given difficulty gets the same
	 * values.
	 */
	public final void setupPlayerCar() {
		accel = FixedPoint.parseFixed("0.4");
		brake = FixedPoint.parseFixed("0.25");
		
		steerFactor = FixedPoint.parseFixed("0.4");
		boostAccel = FixedPoint.parseFixed("0.1");
	
		if (race.difficulty == 0) {
			maxSpeed = FixedPoint.parseFixed("0.76");
			maxSpeedHigh = FixedPoint.parseFixed("1.3");
		} else if (race.difficulty == 1) {
			maxSpeed = FixedPoint.parseFixed("0.85");
			maxSpeedHigh = FixedPoint.parseFixed("1.4");
		} else if (race.difficulty == 2) {
			maxSpeed = FixedPoint.parseFixed("0.86");
			maxSpeedHigh = FixedPoint.parseFixed("1.5");
		}
		
		baseSpeed = maxSpeed;
	}

	/**
	 * Switching on needs boost time left; any other call switches off. Example: with boosting
	 * false and boostTimer 0 the else branch runs, lastSwitchTime stays as it was and stopBoost
	 * does nothing.
	 */
	public final void toggleBoost() {
		if (!boosting && boostTimer > 0) {
			startBoost();
			lastSwitchTime = (int)race.elapsed;
		} else {
			if (boosting) {
				// Switching the boost off sets a 750 ms hold, counted from now.
				lastSwitchTime = (int)race.elapsed + 750;
			}
			stopBoost();
		}
	}
	
	/* ----------------------------------------------------------------------- */
	private void startBoost() {
		// Idempotent through the boosting flag. It does not check boostTimer, but the next
		// updateTimers call stops the boost when boostTimer is 0 or less.
		if (!boosting) {
			if (!aiDriven) {
				// Sprite frames for the boost. The player's car updates the shared animation
				// bank entry; AI racers update their roadObject instead.
				animation.findEntry(GameSave.carAnimation).parts[0] = boostFrames[0];
				animation.findEntry(GameSave.carAnimation).parts[1] = boostFrames[1];	
			} else {
				roadObject.getSprites()[0] = boostFrames[0];
				roadObject.getSprites()[1] = boostFrames[1];
			}
			boosting = true;
		}
	}
	
	public final void stopBoost() {
		// Restores the plain frames in whichever sprite holder startBoost used, chosen by
		// aiDriven.
		if (boosting) {
			if (!aiDriven) {
				animation.findEntry(GameSave.carAnimation).parts[0] = plainFrames[0];
				animation.findEntry(GameSave.carAnimation).parts[1] = plainFrames[1];	
			} else {
				roadObject.getSprites()[0] = plainFrames[0];
				roadObject.getSprites()[1] = plainFrames[1];
			}
			boosting = false;
		}
	}
	
	/* ----------------------------------------------------------------------- */
	private void resetAfterCrash() {
		// backoff just in case we crossed start line
		if ((segmentIndex >= (race.segmentsPerLap * lapCount)) &&
				(prevSegmentIndex < (race.segmentsPerLap * lapCount))) {
			// The takeoff was before the lap line and the crash lands past it, so the lap counted
			// in flight is undone. Example: with segmentsPerLap 10 and lapCount 1 the line is 10;
			// prevSegmentIndex 9 and segmentIndex 10 drop lapCount to 0.
			lapCount--;
			lapStartTime = (int)race.elapsed - bestLap;
		}
		
		// Rewinds to the segment saved at takeoff, which matches respawnNode because updateHeight
		// saves both at the same moment.
		segmentIndex = prevSegmentIndex;

		crashed = true;
		crashTime = (int)race.elapsed;
		// resetToNode sets state to driving and height to the ground height, so the airborne state
		// and the 30-unit lift must be applied after it to drop the racer back in.
		resetToNode(respawnNode);
		state = STATE_AIRBORNE;
		
		// Lifts the racer 30 height units and keeps heightFixed in step with it, because the
		// airborne code integrates heightFixed and derives height from it.
		height += 30;
		heightFixed = (height << FixedPoint.SHIFT);
	}
	
	public final void updateTimers() {
		// The crashed flag lasts 1500 ms and blocks the stuck check and further landing crashes
		// meanwhile.
		if (crashed) {
			if (race.elapsed - crashTime > 1500) {
				crashed = false;
			}
		}

		// A boost-pad effect lasts 600 ms, after which state is forced back to driving.
		if (recentlyBoosted && race.elapsed - lastBoostTime > 600) {
			recentlyBoosted = false;
			state = STATE_DRIVING;
		}
		
		// check boost change
		if (boosting && boostTimer > 0) {	
			if (state != STATE_AIRBORNE) {
				// While boosting, speed climbs toward maxSpeedHigh. While
				// airborne, excess speed decays at one eighth of the accel rate.
				if (speed < maxSpeedHigh) {
					speed += (boostAccel * race.frameTime) >> FixedPoint.SHIFT;
				} 
			} else {
				if (speed > maxSpeed) {
					speed -= (accel * race.frameTime) >> (FixedPoint.SHIFT + 3);
				}
			}

			// boostTimer can go below zero by up to one frame, and the next call takes the else
			// branch and ends the boost.
			boostTimer -= race.frameTime; 
		} else {
			// Running out of boost time applies the same 750 ms hold as a manual switch-off.
			if (boosting) {
				lastSwitchTime = (int)race.elapsed + 750;
			}
			stopBoost();

			// Without a boost, any speed above maxSpeed, for example left over from a boost or
			// pad, falls by one eighth of the accel rate each frame.
			if (speed > maxSpeed) {
				speed -= (accel * race.frameTime) >> (FixedPoint.SHIFT + 3);
			}
		}
	}
	
	public final void checkStuck() {
		// Every 4 s a racer that has moved less than radius is treated as stuck and stepped back one
		// direction step.
		if ((race.elapsed - stuckCheckTime) > 4000) {
			// barely moved since last sample: step back along direction
			if (!crashed && MathUtil.distance(stuckCheckPos, position) < radius) {
				position.subtract(direction);
			} else {
				// A fresh sample is taken only when the racer moved or is crashed; a stuck racer
				// keeps the old sample, so it is compared with the same point again 4 s later.
				stuckCheckPos.copy(position);
			}
			
			stuckCheckTime = (int)race.elapsed;
		}
	}
	
	public final void updateHeight() {
		// Heights are sampled in fixed-point map space, so the position is shifted up by
		// FixedPoint.SHIFT first.
		int sampled = race.tileMap.sampleHeight(position.x << FixedPoint.SHIFT, position.y << FixedPoint.SHIFT);

		// Within 10 units of the ground the racer counts as on it. Otherwise it either takes off,
		// when the ground ahead differs, or continues its flight.
		if ((Math.abs(height - sampled) < 10)) {
			if (state == STATE_AIRBORNE) {				
				// A racer that lands with zero speed is respawned.
				if (speed == 0 && !crashed) {
					resetAfterCrash();
					return;
				}
	
				// tempVec is the offset from currentNode, and tempVec2 is the unit direction of
				// the segment from passedNode to currentNode.
				tempVec.copy(position);
				tempVec.subtract(currentNode.position);
				
				tempVec2.copy(currentNode.position);
				tempVec2.subtract(passedNode.position);
				tempVec2.normalize();
		
				// Landing checks start only 500 ms after takeoff. A crash follows when the racer
				// lands behind targetNode along its heading, or more than 512 sideways from the
				// segment line.
				if (!crashed && (race.elapsed - takeoffTime > 500)) {
					if (currentNode == targetNode && tempVec.dot(targetNode.heading) < -256) {
						resetAfterCrash();
						return;
					} else if (Math.abs(((tempVec2.y * tempVec.x) >> FixedPoint.SHIFT) - ((tempVec2.x * tempVec.y) >> FixedPoint.SHIFT)) > 512) {
						resetAfterCrash();
						return;
					} 
				}
				
				state = STATE_DRIVING;
			}
			
			height = sampled;
		} else {
			int sampledAhead;
			
			// The probe point lies ahead by direction scaled by 64 for the player or 5 for AI
			// racers, and is mirrored behind when reversing.
			tempVec.copy(direction);
			
			if (!aiDriven) {
				tempVec.scale(64);
			} else {
				tempVec.scale(5);
			}

			if (speed < 0) {
				tempVec.negate();
			}
			
			tempVec.add(position);
								
			sampledAhead = race.tileMap.sampleHeight(tempVec.x << FixedPoint.SHIFT, tempVec.y << FixedPoint.SHIFT);
			
			// The terrain ahead differs by more than 10, so the racer goes airborne. The launch
			// speed comes from the slope under the last position: -min is never negative, so the
			// launch is 35 times the downhill component.
			if (state == STATE_DRIVING && Math.abs(height - sampledAhead) > 10) {				
				// Example: sampleGrid returning 3 gives min -3 and a launch of 105, while
				// sampleGrid returning -2 gives min 0 and no upward speed.
				int min = Math.min(-sampleGrid(lastPosition.x >> FixedPoint.SHIFT, lastPosition.y >> FixedPoint.SHIFT), 0);
				
				if (!aiDriven) {
					// On a sloped takeoff the player's targetNode is pinned to currentNode, so the
					// landing check at that node applies.
					if (min != 0) targetNode = currentNode;
				}		
				
				// Saves the respawn point and segment count at takeoff, which is where
				// resetAfterCrash returns the racer.
				respawnNode = passedNode;
				prevSegmentIndex = segmentIndex;
			
				verticalSpeed = -min * 35;
							
				state = STATE_AIRBORNE;
				takeoffTime = (int)race.elapsed;
				// Flight integration starts from the ground height at takeoff.
				heightFixed = height << FixedPoint.SHIFT;
				
				return;
			}
			
			if (state == STATE_AIRBORNE) {
				// Gravity subtracts 270 times frameTime, shifted down by FixedPoint.SHIFT, from
				// verticalSpeed each frame, with falling speed capped at -1000.
				verticalSpeed -= (270 * race.frameTime) >> FixedPoint.SHIFT;
				verticalSpeed = Math.max(verticalSpeed, -1000);
				
				heightFixed += verticalSpeed;
				height = heightFixed >> FixedPoint.SHIFT;
				
				// Falling below the terrain height at the current position counts as a crash.
				if (height < race.terrain.sampleHeight(position.x << FixedPoint.SHIFT, position.y << FixedPoint.SHIFT)) {
					resetAfterCrash();
				}
			
				// A rise ahead that is higher than the racer by less than 20 stops forward motion
				// and adds 64 of downward speed.
				if ((sampledAhead > height) && (sampledAhead - height < 20)) {	
					speed = 0;						
					verticalSpeed -= 64;
				}
						
				// After 2 s in the air gravity is applied a second time, so long flights come down
				// faster.
				if ((race.elapsed - takeoffTime) > 2000) verticalSpeed -= (270 * race.frameTime) >> FixedPoint.SHIFT;
				return;
			}
		}
	}
	
	public final void integrate() {
		// turn and updateSteering add to direction without normalizing, so it is normalized here
		// before setting velocity.
		direction.normalize();
				
		velocity.copy(direction);
		velocity.scale(speed);

		if (Math.abs(speed) > minMovingSpeed) {
			// lastPosition is saved only when the racer actually moves, and steerAway and the tile
			// effects use it as the previous point.
			lastPosition.copy(position);

			position.x += (((velocity.x) * race.frameTime) >> FixedPoint.SHIFT);
			position.y += (((velocity.y) * race.frameTime) >> FixedPoint.SHIFT);
		}
		
		// left the map bounds
		if ((position.x >> FixedPoint.SHIFT) >= 64 || (position.x >> FixedPoint.SHIFT) <= 0 || (position.y >> FixedPoint.SHIFT) >= 128 || (position.y >> FixedPoint.SHIFT) <= 0) {
			resetAfterCrash();
		}
	}
	
	public final void accelerate() {
		if (state != STATE_DRIVING) return;
		
		// The limit is checked before adding, so one step can take speed past maxSpeed.
		if (speed < maxSpeed) {
			speed += (accel * race.frameTime) >> FixedPoint.SHIFT;
		}
	}
	
	public final void brake() {
		if (state != STATE_DRIVING) return;
		
		// Braking keeps going into reverse until -speed reaches half of maxSpeed.
		if (-speed < (maxSpeed >> 1)) {
			speed -= (brake * race.frameTime) >> FixedPoint.SHIFT;
		}
	}
		
	private void scaleSpeed(int factor) {
		// factor is a fixed-point multiplier, so FixedPoint.ONE keeps speed unchanged and smaller
		// values slow the racer.
		speed = (speed * factor) >> FixedPoint.SHIFT;
	}
			
	public final void turnRight() {
		// Input is ignored in the air or when nearly stopped, and the limit is checked before
		// adding, so one step can pass 25600.
		if (state != STATE_DRIVING || Math.abs(speed) < minMovingSpeed) return;		
		// Steering input builds steering up to plus or minus 25600, at 64 per unit of frame time.
		if (steering < 25600) {
			steering += (race.frameTime << 6);
		}
	}

	public final void turnLeft() {
		if (state != STATE_DRIVING || Math.abs(speed) < minMovingSpeed) return;
		
		if (steering > -25600) {
			steering -= (race.frameTime << 6);
		}
	}
		
	private void turn(int amount) {
		// The old x is kept so that the y update uses the direction from before this turn.
		int oldX = direction.x;
				
		if (speed < 0) amount = -amount;
		
		// Rotates direction by a small angle: perpendicular component times amount. The sign flips
		// in reverse so steering stays consistent.
		direction.x += ((direction.y * amount) >> FixedPoint.SHIFT);
		direction.y += (-(oldX * amount) >> FixedPoint.SHIFT);
	}
	
	public final void applySteering() {	
		if (state == STATE_DRIVING) {
			// Steering below 256 is zeroed so it cannot creep. Steering then decays by friction divided
			// by 10 per frame, in fixed point.
			if (Math.abs(steering) < 256) steering = 0;
			// The turn amount is steering times steerFactor shifted down by FixedPoint.SHIFT plus
			// 9, so even full steering gives a small per-frame rotation.
			turn(((steering * steerFactor) >> (FixedPoint.SHIFT + 9)));
		}
							
		// The decay runs in every state, so steering fades while airborne too.
		steering = (steering * (FixedPoint.ONE - (race.frameStep / 10))) >> FixedPoint.SHIFT;
	}
	
	public final boolean isBehind() {
		// True when direction points against the current segment by more than 250 in fixed-point
		// dot product.
		if (offset.dot(direction) > -250) return false;
		return true;
	}
		
	public final void resetToNode(Checkpoint node) {
		// The stuck sample is reset too, so checkStuck does not step a freshly placed racer
		// backward.
		position.copy(node.position);		
		stuckCheckPos.copy(position);
	
		// passedNode must be set before setCurrentNode, because the offset is measured from it.
		passedNode = node;
		
		// passedNode is the node just passed and currentNode the one being driven toward; the offset
		// is computed between them.
		setCurrentNode(node.next[0]);
		
		respawnNode = node;
		targetNode = node.next[0];
		
		// Uses the offset just computed by setCurrentNode, so the racer faces along the first
		// segment.
		direction.copy(offset);

		height = race.tileMap.sampleHeight(position.x << FixedPoint.SHIFT, position.y << FixedPoint.SHIFT);
		
		state = STATE_DRIVING;
		
		// Called after state is set to driving, because getSensor keeps the old reading while
		// airborne.
		getSensor();
		
		verticalSpeed = 0;
		speed = 0;
		steering = 0;
		
		stopBoost();
		lastSwitchTime = 0;
		recentlyBoosted = false;
	}
			
	/* ----------------------------------------------------------------------- */
					
	private final void setCurrentNode(Checkpoint node) {
		// Requires passedNode to be current, since offset runs from passedNode to node.
		currentNode = node;

		offset.copy(node.position);
		offset.subtract(passedNode.position);			
		offset.normalizeFast();
	}
	
	private final void advanceNode(Checkpoint node) {
		if (currentNode != node) {
			// The previous segment's direction is kept reversed, pointing back toward the node
			// just left, for branch decisions in chooseNextNode.
			lastOffset.copy(offset);
			lastOffset.negate();

			passedNode = currentNode;
			currentNode = node;
			
			segmentIndex++;

			// A multiple of segmentsPerLap marks the lap line. bestLap is not updated when the lap
			// was backed off by reversing over the line, because that lap's time is not a full
			// lap.
			if (segmentIndex % race.segmentsPerLap == 0) {
				if (!lapBackoff) {
					if (race.elapsed - lapStartTime < bestLap) {
						bestLap = (int)race.elapsed - lapStartTime;
					}
				}
				
				lapBackoff = false;
				
				lapCount++;
				lapStartTime = (int)race.elapsed;
			}
			
			// Finishing happens on the line crossing that brings lapCount up to raceLaps.
			// finishPlace takes the race counter's value before it is incremented.
			if (lapCount == race.raceLaps && segmentIndex % race.segmentsPerLap == 0) {
				finishTime = (int)race.elapsed;
				finishPlace = race.finishedCount++;
				stopBoost();
			}
			
			setCurrentNode(node);
		}
	}

	public final boolean chooseNextNode() {		
		int side;
		
		// At a fork, the side of the line back along the previous segment on which the racer lies
		// picks the branch: a cross product of 0 or more chooses next[0], and a negative one
		// chooses next[1].
		if (passedNode.next[1] != null) {
			tempVec.copy(position);
			tempVec.subtract(passedNode.position);

			cross = ((tempVec.x * lastOffset.y) >> FixedPoint.SHIFT) - ((tempVec.y * lastOffset.x) >> FixedPoint.SHIFT);
			
			if (cross >= 0) {
				side = 0;
			} else {
				side = 1;
			}
		} else {
			side = 0;
		}
		
		if (currentNode != passedNode.next[side]) {
			setCurrentNode(passedNode.next[side]);	
		}
				
		tempVec.copy(currentNode.position);
		tempVec.subtract(position);
		
		nodeDistance = tempVec.length();
				
		// A negative dot product means the racer is already past currentNode along its heading;
		// the 1024 distance limit stops a far-off racer from advancing.
		if (currentNode.heading.dot(tempVec) < 0 && nodeDistance < 1024) {
			advanceNode(currentNode.next[0]);
			
			while (chooseNextNode());
			return true;
		} else {					
			if (!aiDriven) {
				// Only the player's car does this. At a merge node, the side of the line from
				// currentNode to its next node picks which previous node becomes passedNode, and
				// offset and lastOffset are rebuilt for it.
				if (currentNode.prev[1] != null) { 
					tempVec.copy(position);
					tempVec.subtract(currentNode.position);
						
					tempVec2.copy(currentNode.next[0].position);
					tempVec2.subtract(currentNode.position);

					cross = ((tempVec.x * tempVec2.y) >> FixedPoint.SHIFT) - ((tempVec.y * tempVec2.x) >> FixedPoint.SHIFT);
					
					int side2;
					if (cross >= 0) {
						side2 = 1;
					} else {
						side2 = 0;
					}
					
					// A cross product of 0 or more picks prev[1], and a negative one picks
					// prev[0].
					passedNode = currentNode.prev[side2];
					
					offset.copy(currentNode.position);
					offset.subtract(passedNode.position);			
					offset.normalize();
					
					lastOffset.copy(passedNode.prev[0].position);
					lastOffset.subtract(passedNode.position);
				}
				
				tempVec.copy(position);
				tempVec.subtract(passedNode.position);
				
				// Reverse detection: the racer has fallen behind passedNode by more than radius and is
				// close to it, so the segment counters step back. Crossing the lap boundary
				// backwards also undoes a lap and sets lapBackoff. The next lap completion then
				// skips the best-lap update.
				if (passedNode.heading.dot(tempVec) < -radius && tempVec.approxLength() < 768) {
					// Steps the node pair back one segment, the reverse of advanceNode.
					currentNode = passedNode;					
					passedNode = currentNode.prev[0];
					
					offset.copy(currentNode.position);
					offset.subtract(passedNode.position);			
																	
					lastOffset.copy(passedNode.prev[0].position);
					lastOffset.subtract(passedNode.position);
																								
					if (segmentIndex % race.segmentsPerLap == 0) {
						lapCount--;
						lapBackoff = true;
					}
					
					segmentIndex--;
				}
			}
		}
		
		return false;
	}
	
	public final void updateSteering() { 
		if (state == STATE_AIRBORNE) return;
		
		// For an AI racer, chooseNextNode leaves tempVec as the vector from the position to
		// currentNode, and the steering below starts from it.
		chooseNextNode();
		
		if (collided)	{
			tempVec.copy(otherPos);
			tempVec.subtract(position);
			tempVec.normalizeFast();
		}
		
		// The difference between the desired heading and the current direction is the correction
		// to apply.
		tempVec.subtract(direction);
		
		lookahead = tempVec.approxLength();
		if (lookahead != 0) {
			// inverseLen is the fixed-point reciprocal of the correction length; a zero length
			// falls back to 1 to avoid dividing by zero.
			inverseLen = (1 << (FixedPoint.SHIFT << 1)) / lookahead;
		} else {
			inverseLen = 1;
		}
		tempVec.scale(inverseLen);
		
		//AI boost change
		if (passedNode.boostHere) {
			// Nodes flagged boostHere start a boost, and updateTimers cancels it again if
			// boostTimer is empty.
			startBoost();
		}
				
		// hard braking if we're at sharp turn
		if (nodeDistance < currentNode.brakeDistance && speed > currentNode.cornerSpeed && speed != 0) {
			brake();
			stopBoost();
		} else {
			accelerate();
		}

		// The correction is scaled by frame time and steerFactor, so AI turn rate depends on both.
		lookahead = (race.frameTime * steerFactor) >> FixedPoint.SHIFT;
		
		tempVec.scale(lookahead);
		tempVec2.copy(direction);
		direction.add(tempVec);
	}
	
	/* ----------------------------------------------------------------------- */
	
	public final void checkCollisions() {		
		if (state == STATE_AIRBORNE) return;
		
		collided = false;
		
		// Only the first qualifying car is handled, because the loop breaks after it.
		for (int idx = 0; idx < race.cars.length; idx++) {
			if (this != race.cars[idx]) {
				tempVec.copy(race.cars[idx].position);					
				tempVec.subtract(position);
			
				// tempVec2 is the other car's sideways axis, so cross measures distance along its
				// heading and dot measures distance sideways.
				tempVec2.set(race.cars[idx].direction.y, -race.cars[idx].direction.x);

				cross = race.cars[idx].direction.dot(tempVec);
				dot = tempVec2.dot(tempVec);
				
				// Another racer is ahead of this one within four combined radii along its
				// direction, and within one combined radius sideways. In that case this racer steers
				// to the side of it.
				if (Math.abs(dot) < (race.cars[idx].radius + radius) && (cross > 0 && cross < ((race.cars[idx].radius + radius) << 2))) { 
					// tempVec2 becomes a sideways offset of the other car's radius plus two of
					// this racer's radii, giving the passing point beside it.
					tempVec2.scale(race.cars[idx].radius + (radius << 1));
				
					otherPos.copy(race.cars[idx].position);
					otherPos.subtract(tempVec2);
					
					// Passing on the first side is dropped when the ground there differs from this
					// racer's height by more than 20, and dot is then forced negative to try the
					// other side.
					if (dot > 0 && Math.abs(race.tileMap.sampleHeight(otherPos.x << FixedPoint.SHIFT, otherPos.y << FixedPoint.SHIFT) - height) > 20) {
						dot = -1;
					}
					
					if (dot < 0) {
						otherPos.copy(race.cars[idx].position);
						otherPos.add(tempVec2);

						// When both sides are blocked the method returns with collided false, so
						// updateSteering keeps aiming at the node.
						if (Math.abs(race.tileMap.sampleHeight(otherPos.x << FixedPoint.SHIFT, otherPos.y << FixedPoint.SHIFT) - height) > 20) return;
					}
										
					// Closer than one combined radius, the racer boosts to get past.
					if (cross < race.cars[idx].radius + radius) {
						startBoost();
					}
					
					collided = true;
					break;
				}
			}
		}
	}
	
	/* ----------------------------------------------------------------------- */
		
	private final void steerAway(int margin) {
		// tempVec, set by the caller, is the vector from the position to the obstacle point;
		// nothing happens unless it is shorter than radius plus margin.
		lookahead = tempVec.approxLength();

		if (lookahead < radius + margin) {
			tempVec.scale((1 << (FixedPoint.SHIFT << 1)) / lookahead);
						
			// The step back starts from lastPosition and then moves against the obstacle by one
			// frame of travel.
			position.copy(lastPosition);
				
			if (speed > 0) {
				tempVec.scale((speed * race.frameTime) >> FixedPoint.SHIFT);					
				position.subtract(tempVec);
				scaleSpeed(245);

				// The sign of direction crossed with tempVec tells which side the obstacle is on.
				// AI racers turn by 100 directly, and the player's steering is set to half of its
				// 25600 range.
				if (direction.x * tempVec.y - direction.y * tempVec.x > 0) {
					if (aiDriven) {
						turn(100);
					} else steering = 12800;
				} else {
					if (aiDriven) {
						turn(-100);
					} else steering = -12800;
				}
			} else speed = 0;
		}
	}
	
	/* ----------------------------------------------------------------------- */
	public final void applyTrackEffects() {
		if (state == STATE_AIRBORNE) return;
		
		int tx = position.x >> FixedPoint.SHIFT;
		int ty = position.y >> FixedPoint.SHIFT;
		// Tile index is column plus row times map width, taken at the racer's current tile.
		int tileIdx = tx + (ty * race.tileMap.width);		
		byte tile = race.tileMap.tileType[tileIdx];

		if (tileIdx >= 0 && tileIdx <= race.tileMap.tileType.length) {
			// Tile type 14 acts only above half of maxSpeed, outside the 600 ms pad hold, and
			// within 120 of the tile centre.
			if (tile == 14 && !recentlyBoosted && speed > maxSpeed >> 1) {
				// Tile centre is the tile corner plus half of FixedPoint.ONE on each axis.
				tempVec.set((tx << FixedPoint.SHIFT) + (FixedPoint.ONE >> 1), (ty << FixedPoint.SHIFT) + (FixedPoint.ONE >> 1));
				if (MathUtil.distance(tempVec, position) < 120) {
									
					state = STATE_BOOSTED;
					recentlyBoosted = true;
					powerUp = true;
					lastBoostTime = (int)race.elapsed;
					
					// A random turn below 100 in magnitude, followed by a speed change, with speed
					// above maxSpeed then decaying in updateTimers.
					turn(race.rng.nextInt() % 100);
					scaleSpeed(410);
				}
			} else if (tile == 2) { 
				int pi = 0;
				// Finds this tile's slot among the pickups, stored as char indices. pickupTimes
				// lives in the race, so a taken pickup is unavailable to every racer for 3000 ms.
				for (; race.pickupTiles[pi] != (char)tileIdx && pi < race.pickupCount; pi++);
				if (pi < race.pickupTiles.length && (int)race.elapsed - race.pickupTimes[pi] > 3000) {
					// Example: boostTimer 1900 becomes 2700; at 2000 or more nothing is added, but
					// the pickup is still marked as taken.
					if (boostTimer < boostLimit) {
						boostTimer += 800;
					}
					
					race.pickupTimes[pi] = (int)race.elapsed;
				}
			} else if (tile == 3 && !race.player.crashed) {
				tempVec.set((tx << FixedPoint.SHIFT) + (FixedPoint.ONE >> 1), (ty << FixedPoint.SHIFT) + (FixedPoint.ONE >> 1));
				int idx = (lastPosition.x >> FixedPoint.SHIFT) + ((lastPosition.y >> FixedPoint.SHIFT) * race.tileMap.width);
				
				// If the previous position was also on this tile type the racer is nudged 20 units
				// toward passedNode; otherwise it is pushed back off the tile edge.
				if (race.tileMap.tileType[idx] == 3) {
					tempVec.copy(passedNode.position);
					tempVec.subtract(position);
					tempVec.normalize();

					tempVec.scale(20);
					position.add(tempVec);
				} else {
					// tempVec becomes the vector from the position to the tile centre, which
					// steerAway reads.
					tempVec.subtract(position);
					steerAway(GameSave.barrelMargin);
				}
			}
		}
	}
	
	/* ----------------------------------------------------------------------- */
	// probes three points ahead and pushes the racer back out of steep tiles
	public final boolean avoidObstacle() {
		if (state == STATE_AIRBORNE) return false;

		int slope, intercept;
		int edge, crossing;
		int tx, ty;
		byte edges = 0;
		TileMap map = race.tileMap;
		
		// Push-out margin is radius times 382, shifted down by FixedPoint.SHIFT.
		lookahead = (radius * 382) >> FixedPoint.SHIFT;
		
		// Probe 0 and probe 1 are offset to the left and right of the heading, and probe 2 lies
		// straight ahead. Each probe is one radius length along the direction.
		probes: for (int i = 0; i < 3; i++) {		
			tempVec2.copy(direction);
			
			if (speed > 0) tempVec2.scale(radius);
				else tempVec2.scale(-radius);
			
			tempVec2.add(position);
			
			if (i == 0) {
				tempVec2.x += ((direction.y * radius) >> FixedPoint.SHIFT);
				tempVec2.y -= ((direction.x * radius) >> FixedPoint.SHIFT);
			} else if (i == 1) {
				tempVec2.x -= ((direction.y * radius) >> FixedPoint.SHIFT);
				tempVec2.y += ((direction.x * radius) >> FixedPoint.SHIFT);
			}
						
			// A probe whose ground differs from the racer's height by more than 10 is skipped;
			// only probes at about the current height are tested.
			if (Math.abs(map.sampleHeight(tempVec2.x << FixedPoint.SHIFT, tempVec2.y << FixedPoint.SHIFT) - height) > 10) continue;

			tx = tempVec2.x >> FixedPoint.SHIFT;
			ty = tempVec2.y >> FixedPoint.SHIFT;
			if (!isSteep(tx, ty)) continue;

			tempVec.copy(tempVec2);
			tempVec.subtract(position);
			
			if (tempVec.x != 0) {
				// slope and intercept describe the line from the position to the probe.
				// Both are in fixed point, and a vertical line is approximated with slope 0.
				slope = (tempVec.y << FixedPoint.SHIFT) / tempVec.x;
			} else {
				slope = 0;
			}
			
			intercept = position.y - ((slope * position.x) >> FixedPoint.SHIFT);
			
			// edges records which tile edges the movement could cross: bit 1 is the right edge (x),
			// bit 4 the left edge, bit 2 the top edge (y) and bit 8 the bottom edge. Each edge is
			// cleared once tested, so the loop ends.
			if (tempVec.x > 0) edges = 4;
			if (tempVec.x < 0) edges |= 1;
			if (tempVec.y > 0) edges |= 2;
			if (tempVec.y < 0) edges |= 8;

			while (true) {
				if ((edges & 1) == 1) { 
					edge = (tx << FixedPoint.SHIFT) + FixedPoint.ONE; // vertical edge
		
					// The edge must lie between the probe and the position, that is, on the path
					// of the movement.
					if (tempVec2.x <= edge && edge <= position.x) {
						crossing = ((slope * edge) >> FixedPoint.SHIFT) + intercept; // intersection point
			
						// The line must cross the edge within the tile's span on the other axis,
						// not beyond a corner.
						if (crossing >= (ty << FixedPoint.SHIFT) &&
								crossing <= (ty << FixedPoint.SHIFT) + FixedPoint.ONE) {
							edges ^= 1;
							// If the tile across this edge is also steep, pushing there does not
							// help, so the next edge is tried; its bit is already cleared.
							if (isSteep(tx + 1, ty)) continue;

							position.x = edge + lookahead;
				
							if (aiDriven) {
								// AI racers turn their direction by the depth of the probe past
								// the edge plus two radii, while the player gets a fixed steering
								// kick.
								direction.x += edge - tempVec2.x + (radius << 1);
							} else {
								if (direction.y > 0) steering += 2560;
								else steering -= 2560;
							}
												
							scaleSpeed(240);
							while (avoidObstacle());
							return true;
						}
					}
				}
		
				if ((edges & 4) == 4) { 
					edge = tx << FixedPoint.SHIFT; 
		
					if (tempVec2.x >= edge && edge >= position.x) {
						crossing = ((slope * edge) >> FixedPoint.SHIFT) + intercept;
						
						if (crossing >= (ty << FixedPoint.SHIFT) &&
								crossing <= (ty << FixedPoint.SHIFT) + FixedPoint.ONE) {
							edges ^= 4;
							if (isSteep(tx - 1, ty)) continue;

							position.x = edge - lookahead;
				
							if (aiDriven) {
								direction.x -= tempVec2.x - edge + (radius << 1);
							} else {
								if (direction.y < 0) steering += 2560;
								else steering -= 2560;
							}
												
							scaleSpeed(240);
							while (avoidObstacle());
							return true;
						}
					}
				}
		
				if ((edges & 2) == 2) { 
					edge = ty << FixedPoint.SHIFT; 
		
					if (tempVec2.y >= edge && edge >= position.y) {
						if (slope != 0) {
							crossing = ((edge - intercept) << FixedPoint.SHIFT) / slope;
						} else {
							crossing = position.x;
						}
						
						if (crossing >= (tx << FixedPoint.SHIFT) && 
								crossing <= (tx << FixedPoint.SHIFT) + FixedPoint.ONE) {
							edges ^= 2;
							if (isSteep(tx, ty - 1)) continue;

							position.y = edge - lookahead;

							if (aiDriven) {
								direction.y -= tempVec2.y - edge + (radius << 1);
							} else {
								if (direction.x > 0) steering += 2560;
								else steering -= 2560;
							}
												
							scaleSpeed(240);
							while (avoidObstacle());
							return true;
						}
					}
				}
		
				// The bottom edge is handled after the loop: a failed test abandons this probe,
				// and a break falls through to the push-out below.
				if ((edges & 8) != 8) continue probes;

				edge = (ty << FixedPoint.SHIFT) + FixedPoint.ONE; // horizontal edge
				if (tempVec2.y > edge || edge > position.y) continue probes;

				if (slope != 0) {
					crossing = ((edge - intercept) << FixedPoint.SHIFT) / slope;
				} else {
					crossing = position.x;
				}
			
				if (crossing < (tx << FixedPoint.SHIFT) || 
						crossing > (tx << FixedPoint.SHIFT) + FixedPoint.ONE) continue probes;

				edges ^= 8;
				// A steep tile below keeps the loop going; with no edge bits left it then ends at
				// the bit 8 test and moves to the next probe.
				if (!isSteep(tx, ty + 1)) break;
			}

			// Only the break path reaches here, so edge holds the bottom edge.
			position.y = edge + lookahead;
				
			if (aiDriven) {
				direction.y += edge - tempVec2.y + (radius << 1);
			} else {
				if (direction.x < 0) steering += 2560;
				else steering -= 2560;						
			}
								
			scaleSpeed(240);
			while (avoidObstacle());
			return true;
		}
		
		return false;
	}
	
	/* ----------------------------------------------------------------------- */
		
	public final int getSensor() {
		if (state != STATE_AIRBORNE) {
			// The reading is the negated slope along the racer's heading; while airborne the
			// previous value is kept.
			sensor = -sampleGrid(position.x >> FixedPoint.SHIFT, position.y >> FixedPoint.SHIFT);
									
			// A magnitude above 20 is treated as unusable and replaced by half of sensorBase.
			if (Math.abs(sensor) > 20) {
				sensor = sensorBase >> 1;
			}
		}
	
		return sensor;
	}
	
	private int sampleGrid(int x, int y) {
		int index;		
		
		// Index 0, out-of-range indices and tile type 0 give 0.
		if ((index = x + (y * race.tileMap.width)) > 0 && index < race.tileMap.tileType.length &&
				race.tileMap.tileType[index] != 0) {					
			// Normals are stored biased by 64, so 64 means flat. The result is the direction's
			// component along the tile slope.
			return (direction.y * (race.tileMap.slopeIndexY[index] - 64) + direction.x * (race.tileMap.slopeIndexX[index] - 64)) >> FixedPoint.SHIFT;
		}

		return 0;
	}

	private boolean isSteep(int x, int y) {
		int index;		
		
		// Index 0 is never considered and is treated as blocked. A tile counts as steep here
		// when either normal component differs from flat by more than 20.
		if ((index = x + (y * race.tileMap.width)) > 0 &&
				index < race.tileMap.tileType.length &&
				(Math.abs(race.tileMap.slopeIndexX[index] - 64) > 20 || Math.abs(race.tileMap.slopeIndexY[index] - 64) > 20)) {
			return true;
		} 
		
		return false;
	}
	
	/* ----------------------------------------------------------------------- */
	
	public final byte[] toBytes() {
		// The field order here must match restore exactly. Nodes are written as their positions,
		// so all four nodes must be set before saving. Tuning fields such as accel and maxSpeed
		// are not written, and restore leaves them as they are.
		byte[] result;
		ByteArrayOutputStream bytes;
		DataOutputStream out;
	
		try {
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);

			out.writeInt(height);			
			out.writeInt(heightFixed);
			
			out.writeInt(verticalSpeed);
			
			out.writeInt(finishTime);
			out.writeInt(bestLap);
			out.writeInt(lapStartTime);
			
			out.writeInt(position.x);
			out.writeInt(position.y);

			out.writeInt(lastPosition.x);
			out.writeInt(lastPosition.y);
			
			out.writeInt(direction.x);
			out.writeInt(direction.y);

			out.writeInt(velocity.x);
			out.writeInt(velocity.y);
			
			out.writeInt(speed);
			out.writeBoolean(boosting);
			
			out.writeInt(lastSwitchTime);
			out.writeInt(boostTimer);
			
			out.writeInt(currentNode.position.x);
			out.writeInt(currentNode.position.y);		

			out.writeInt(passedNode.position.x);
			out.writeInt(passedNode.position.y);
								
			out.writeInt(targetNode.position.x);
			out.writeInt(targetNode.position.y);
			
			out.writeInt(respawnNode.position.x);
			out.writeInt(respawnNode.position.y);
			
			out.writeInt(steering);
			
			out.writeInt(lapCount);
			out.writeInt(finishPlace);
						
			out.writeBoolean(lapBackoff);
			out.writeBoolean(crashed);
			
			out.writeBoolean(aiDriven);
			out.writeInt(state);
			
			out.writeInt(lastBoostTime);
			out.writeBoolean(recentlyBoosted);
			out.writeInt(takeoffTime);
			
			out.writeInt(stuckCheckPos.x);
			out.writeInt(stuckCheckPos.y);
			out.writeInt(stuckCheckTime);

			out.writeByte(team);
			
			out.writeInt(offset.x);
			out.writeInt(offset.y);
			
			out.writeInt(lastOffset.x);
			out.writeInt(lastOffset.y);
					
			out.writeInt(segmentIndex);
			out.writeInt(prevSegmentIndex);
			
			result = bytes.toByteArray();
			
			bytes.close();
			out.close();
		} catch (Exception e) {
			// Any write failure, including a missing node, is reported as this runtime exception,
			// and the original cause is dropped.
			throw new RuntimeException("Creating byte array from record failed");
		}
		
		return result;
	}	
	
	public final void restore(DataInputStream istream) {
		// Reads fields in the order toBytes wrote them. Fields read before a failure are already
		// overwritten, so on error the racer holds a mix of old and loaded state.
		int posX, posY;
		int prevX, prevY;
		int currentX, currentY;
		int passedX, passedY;
		int targetX, targetY;
		int respawnX, respawnY;
		
		try {
			height = istream.readInt();
			heightFixed = istream.readInt();
			
			verticalSpeed = istream.readInt();
		
			finishTime = istream.readInt();
			bestLap = istream.readInt();
			lapStartTime = istream.readInt();
		
			posX = istream.readInt();
			posY = istream.readInt();
			position.set(posX, posY);
	
			posX = istream.readInt();
			posY = istream.readInt();
			lastPosition.set(posX, posY);
			
			posX = istream.readInt();
			posY = istream.readInt();
			direction.set(posX, posY);
	
			posX = istream.readInt();
			posY = istream.readInt();
			velocity.set(posX, posY);
		
			speed = istream.readInt();
			boosting = istream.readBoolean();
		
			lastSwitchTime = istream.readInt();
			boostTimer = istream.readInt();
			
			currentX = istream.readInt();
			currentY = istream.readInt();
			// Each node is found again by its saved coordinates, so the track must have been built
			// with the same node positions.
			currentNode = (race.findTrackNode(currentX, currentY));
			
			passedX = istream.readInt();
			passedY = istream.readInt();
			passedNode = (race.findTrackNode(passedX, passedY));
			
			targetX = istream.readInt();
			targetY = istream.readInt();
			targetNode = (race.findTrackNode(targetX, targetY));
		
			respawnX = istream.readInt();
			respawnY = istream.readInt();
			respawnNode = (race.findTrackNode(respawnX, respawnY));
			
			// An unknown node position aborts the load through the exception handler below.
			if (currentNode == null || passedNode == null || targetNode == null || respawnNode == null) {
				throw new Exception("cos zwalone z checkpoitami przy wgrywaniu z rms");
			}
			
			steering = istream.readInt();
			
			lapCount = istream.readInt();
			finishPlace = istream.readInt();
			
			lapBackoff = istream.readBoolean();
			crashed = istream.readBoolean();
			
			aiDriven = istream.readBoolean();
			state = istream.readInt();
			
			lastBoostTime = istream.readInt();
			recentlyBoosted = istream.readBoolean();
			
			takeoffTime = istream.readInt();
			
			prevX = istream.readInt();
			prevY = istream.readInt();
			// prevX and prevY are reused here for the stuck-check sample point.
			stuckCheckPos.set(prevX, prevY);
			
			stuckCheckTime = istream.readInt();

			team = istream.readByte();
			
			posX = istream.readInt();
			posY = istream.readInt();
			offset.set(posX, posY);
	
			prevX = istream.readInt();
			prevY = istream.readInt();
			lastOffset.set(prevX, prevY);
			
			segmentIndex = istream.readInt();
			prevSegmentIndex = istream.readInt();
			
			// Profile colour is not stored; it is rebuilt from the team byte, so this must
			// run after that byte is read.
			setColorName(team);
		} catch (Exception e) {
			throw new RuntimeException("Record initialising failed");
		}
	}
}
