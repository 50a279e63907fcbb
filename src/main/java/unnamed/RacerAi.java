package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class RacerAi {
	public final static byte TEAM_MAGENTA = 0;
	public final static byte TEAM_BLUE = 1;
	public final static byte TEAM_YELLOW = 2;
	public final static byte TEAM_GREEN = 3;
	
	private GameSave game;
	
	public AnimationBank sprite; 
	public SpriteImageSet trackState;
	public Sprite racerModel;

	public RoadObject controller; 
	public RleSprite[] savedPos = new RleSprite[2];
	public RleSprite[] nextPos = new RleSprite[2];
	
	public final static int STATE_ALIVE = 1;
	public final static int STATE_OUT = 2;
	public final static int STATE_TOUCHED = 4;
	
	public int distance;
	public int distanceFixed;
	
	public int angularVelocity;
	
	public int lapStartTime;
	public int bestLap;
	public int checkpointTime;
	
	public int lastUpdateTime;
	
	private Vector2 prevPos = new Vector2();
	public Vector2 position = new Vector2();
	public Vector2 target = new Vector2();
	
	public Vector2 velocity = new Vector2();
	public Vector2 force = new Vector2();

	public int speed;
	public int accel, brake, grip;
	public int maxSpeed;
	public int maxSpeedHigh;
	
	public int baseSpeed;
	public int boostTimer;
	public int lastSwitchTime;
	public int boostLimit;
	
	public boolean altRoute = false;
	
	public Checkpoint currentNode, nextNode, targetNode;
	public Checkpoint prevNode;

	public int driveFactor, drift;
	
	public int lapCount;
	public int passCount;
	
	public int minSpeedForDrift;	
	public int turnRate;
	
	public int crashTime;
	public boolean crashed;
	public int lastTurnTime;
	
	public boolean manual;
	public int state;
	public boolean lapBackoff = false;
	public int lastBoostTime;
	public boolean recentlyBoosted;
	public boolean powerUp;
		
	public StringBuffer profile; 
	public byte difficulty;
		
	public Vector2 offset = new Vector2();
	private Vector2 lastOffset = new Vector2();
				
	public int angle;
	public int segmentIndex, prevSegmentIndex;
	public int sensor;
	private int sensorBase;
	private int lookahead;
	
	private int cross, dot, inverseLen;
	
	private Vector2 otherPos = new Vector2();
	private boolean collided;
	
	private Vector2 tempVec = new Vector2();
	private Vector2 tempVec2 = new Vector2();
		
	public RacerAi(GameSave game, byte profileId) {
		new Vector2();
		this.difficulty = profileId; 
		this.game = game;
		
		boostLimit = 2000;
		minSpeedForDrift = 30;		
		grip = FixedPoint.parseFixed("0.25");		
		setProfile(profileId);
	}
		
	private void setProfile(byte profileId) {
		switch (profileId) {
			case TEAM_MAGENTA:
				profile = Strings.colorRed;
				break;
			case TEAM_BLUE:
				profile = Strings.colorBlue;
				break;			
			case TEAM_YELLOW:
				profile = Strings.colorYellow;
				break;			
			case TEAM_GREEN:
				profile = Strings.colorGreen;
				break;
		}
	}
	
	public final void setupRacing() {		
		accel = FixedPoint.parseFixed("0.8");
		brake = FixedPoint.parseFixed("0.8");
		
		// Adds a small random spread in the range -4..4, so AI racers in the same class differ
		// slightly.
		driveFactor = FixedPoint.parseFixed("0.9") + (game.rng.nextInt() % 5);
		turnRate = FixedPoint.parseFixed("0.2");
		
		if (game.difficulty == 0) {
			maxSpeed = FixedPoint.parseFixed("0.63");
			maxSpeedHigh = FixedPoint.parseFixed("1.2");
		} else if (game.difficulty == 1) {
			maxSpeed = FixedPoint.parseFixed("0.74");
			maxSpeedHigh = FixedPoint.parseFixed("1.3");
		} else if (game.difficulty == 2) {
			maxSpeed = FixedPoint.parseFixed("0.83");
			maxSpeedHigh = FixedPoint.parseFixed("1.4");
		}
		
		// Random offset in the range -2..2; baseSpeed keeps the adjusted value.
		maxSpeed += (game.rng.nextInt() % 3);		
		baseSpeed = maxSpeed;
	}
	
	public final void setupCautious() {
		accel = FixedPoint.parseFixed("0.4");
		brake = FixedPoint.parseFixed("0.25");
		
		driveFactor = FixedPoint.parseFixed("0.4");
		turnRate = FixedPoint.parseFixed("0.1");
	
		if (game.difficulty == 0) {
			maxSpeed = FixedPoint.parseFixed("0.76");
			maxSpeedHigh = FixedPoint.parseFixed("1.3");
		} else if (game.difficulty == 1) {
			maxSpeed = FixedPoint.parseFixed("0.85");
			maxSpeedHigh = FixedPoint.parseFixed("1.4");
		} else if (game.difficulty == 2) {
			maxSpeed = FixedPoint.parseFixed("0.86");
			maxSpeedHigh = FixedPoint.parseFixed("1.5");
		}
		
		baseSpeed = maxSpeed;
	}

	public final void updateRoute() {
		if (!altRoute && boostTimer > 0) {
			useAltRoute();
			lastSwitchTime = (int)game.elapsed;
		} else {
			if (altRoute) {
				// Switching back to the main route sets a 750 ms hold, counted from now.
				lastSwitchTime = (int)game.elapsed + 750;
			}
			useMainRoute();
		}
	}
	
	/* ----------------------------------------------------------------------- */
	private void useAltRoute() {
		if (!altRoute) {
			if (!manual) {
				// Sprite frames for the alt route. Non-manual racers update the shared animation
				// bank entry; manual racers update their controller instead.
				sprite.findEntry(GameSave.carAnimation).parts[0] = savedPos[0];
				sprite.findEntry(GameSave.carAnimation).parts[1] = savedPos[1];	
			} else {
				controller.getSprites()[0] = savedPos[0];
				controller.getSprites()[1] = savedPos[1];
			}
			altRoute = true;
		}
	}
	
	public final void useMainRoute() {
		if (altRoute) {
			if (!manual) {
				sprite.findEntry(GameSave.carAnimation).parts[0] = nextPos[0];
				sprite.findEntry(GameSave.carAnimation).parts[1] = nextPos[1];	
			} else {
				controller.getSprites()[0] = nextPos[0];
				controller.getSprites()[1] = nextPos[1];
			}
			altRoute = false;
		}
	}
	
	/* ----------------------------------------------------------------------- */
	private void resetAfterCrash() {
		// backoff just in case we crossed start line
		if ((segmentIndex >= (game.segmentsPerLap * lapCount)) &&
				(prevSegmentIndex < (game.segmentsPerLap * lapCount))) {
			lapCount--;
			checkpointTime = (int)game.elapsed - bestLap;
		}
		
		segmentIndex = prevSegmentIndex;

		crashed = true;
		crashTime = (int)game.elapsed;
		resetToNode(prevNode);
		state = STATE_OUT;
		
		// Lifts the racer 30 height units and keeps distanceFixed in step with it, because the
		// airborne code integrates distanceFixed and derives distance from it.
		distance += 30;
		distanceFixed = (distance << FixedPoint.SHIFT);
	}
	
	public final void updateTimers() {
		if (crashed) {
			if (game.elapsed - crashTime > 1500) {
				crashed = false;
			}
		}

		if (recentlyBoosted && game.elapsed - lastBoostTime > 600) {
			recentlyBoosted = false;
			state = STATE_ALIVE;
		}
		
		// check AI route change
		if (altRoute && boostTimer > 0) {	
			if (state != STATE_OUT) {
				// While boosting on the alt route, speed climbs toward maxSpeedHigh. While
				// airborne, excess speed decays at one eighth of the accel rate.
				if (speed < maxSpeedHigh) {
					speed += (turnRate * game.frameTime) >> FixedPoint.SHIFT;
				} 
			} else {
				if (speed > maxSpeed) {
					speed -= (accel * game.frameTime) >> (FixedPoint.SHIFT + 3);
				}
			}

			boostTimer -= game.frameTime; 
		} else {
			if (altRoute) {
				lastSwitchTime = (int)game.elapsed + 750;
			}
			useMainRoute();

			if (speed > maxSpeed) {
				speed -= (accel * game.frameTime) >> (FixedPoint.SHIFT + 3);
			}
		}
	}
	
	public final void updatePrevPos() {
		// Every 4 s a racer that has moved less than grip is treated as stuck and stepped back one
		// velocity step.
		if ((game.elapsed - lastUpdateTime) > 4000) {
			// barely moved since last sample: step back along velocity
			if (!crashed && MathUtil.distance(prevPos, position) < grip) {
				position.subtract(velocity);
			} else {
				prevPos.copy(position);
			}
			
			lastUpdateTime = (int)game.elapsed;
		}
	}
	
	public final void updateMovement() {
		// Heights are sampled in fixed-point map space, so the position is shifted up by
		// FixedPoint.SHIFT first.
		int sampled = game.tileMap.sampleHeight(position.x << FixedPoint.SHIFT, position.y << FixedPoint.SHIFT);

		// On the ground: the car is within 10 height units of the terrain under it.
		if ((Math.abs(distance - sampled) < 10)) {
			if (state == STATE_OUT) {				
				if (speed == 0 && !crashed) {
					resetAfterCrash();
					return;
				}
	
				tempVec.copy(position);
				tempVec.subtract(currentNode.position);
				
				tempVec2.copy(currentNode.position);
				tempVec2.subtract(nextNode.position);
				tempVec2.normalize();
		
				if (!crashed && (game.elapsed - lastTurnTime > 500)) {
					// Landing checks. Landing behind the target node, or farther than 512 off the
					// segment line (measured by the cross product), counts as a crash and resets
					// the racer.
					if (currentNode == targetNode && tempVec.dot(targetNode.heading) < -256) {
						resetAfterCrash();
						return;
					} else if (Math.abs(((tempVec2.y * tempVec.x) >> FixedPoint.SHIFT) - ((tempVec2.x * tempVec.y) >> FixedPoint.SHIFT)) > 512) {
						resetAfterCrash();
						return;
					} 
				}
				
				state = STATE_ALIVE;
			}
			
			distance = sampled;
		} else {
			int sampledAhead;
			
			tempVec.copy(velocity);
			
			if (!manual) {
				tempVec.scale(64);
			} else {
				tempVec.scale(5);
			}

			if (speed < 0) {
				tempVec.negate();
			}
			
			tempVec.add(position);
								
			sampledAhead = game.tileMap.sampleHeight(tempVec.x << FixedPoint.SHIFT, tempVec.y << FixedPoint.SHIFT);
			
			// The terrain ahead differs by more than 10, so the racer goes airborne. The launch
			// speed comes from the slope under the target point: -min is never negative, so the
			// launch is 35 times the downhill component.
			if (state == STATE_ALIVE && Math.abs(distance - sampledAhead) > 10) {				
				int min = Math.min(-sampleGrid(target.x >> 8, target.y >> 8), 0);
				
				if (!manual) {
					if (min != 0) targetNode = currentNode;
				}		
				
				prevNode = nextNode;
				prevSegmentIndex = segmentIndex;
			
				angularVelocity = -min * 35;
							
				state = STATE_OUT;
				lastTurnTime = (int)game.elapsed;
				distanceFixed = distance << FixedPoint.SHIFT;
				
				return;
			}
			
			if (state == STATE_OUT) {
				// Gravity while airborne. Vertical speed is clamped at -1000 so the fall rate
				// stays bounded.
				angularVelocity -= (270 * game.frameTime) >> FixedPoint.SHIFT;
				angularVelocity = Math.max(angularVelocity, -1000);
				
				distanceFixed += angularVelocity;
				distance = distanceFixed >> FixedPoint.SHIFT;
				
				if (distance < game.terrain.sampleHeight(position.x << FixedPoint.SHIFT, position.y << FixedPoint.SHIFT)) {
					resetAfterCrash();
				}
			
				// Hit the face of a step that is less than 20 units above the racer: stop forward
				// motion and push the racer down harder.
				if ((sampledAhead > distance) && (sampledAhead - distance < 20)) {	
					speed = 0;						
					angularVelocity -= 64;
				}
						
				if ((game.elapsed - lastTurnTime) > 2000) angularVelocity -= (270 * game.frameTime) >> FixedPoint.SHIFT;
				return;
			}
		}
	}
	
	public final void integrate() {
		velocity.normalize();
				
		force.copy(velocity);
		force.scale(speed);

		if (Math.abs(speed) > minSpeedForDrift) {
			target.copy(position);

			position.x += (((force.x) * game.frameTime) >> FixedPoint.SHIFT);
			position.y += (((force.y) * game.frameTime) >> FixedPoint.SHIFT);
		}
		
		// left the map bounds
		if ((position.x >> FixedPoint.SHIFT) >= 64 || (position.x >> FixedPoint.SHIFT) <= 0 || (position.y >> FixedPoint.SHIFT) >= 128 || (position.y >> FixedPoint.SHIFT) <= 0) {
			resetAfterCrash();
		}
	}
	
	public final void accelerate() {
		if (state != STATE_ALIVE) return;
		
		if (speed < maxSpeed) {
			speed += (accel * game.frameTime) >> FixedPoint.SHIFT;
		}
	}
	
	public final void brake() {
		if (state != STATE_ALIVE) return;
		
		// Reverse speed is capped at half of maxSpeed.
		if (-speed < (maxSpeed >> 1)) {
			speed -= (brake * game.frameTime) >> FixedPoint.SHIFT;
		}
	}
		
	/**
	 * Factor is fixed point: 245 keeps about 96 percent of speed when the unit is 256.
	 */
	private void scaleSpeed(int factor) {
		speed = (speed * factor) >> FixedPoint.SHIFT;
	}
			
	public final void turnRight() {
		if (state != STATE_ALIVE || Math.abs(speed) < minSpeedForDrift) return;		
		// Steering input builds drift up to plus or minus 25600, at 64 per unit of frame time.
		if (drift < 25600) {
			drift += (game.frameTime << 6);
		}
	}

	public final void turnLeft() {
		if (state != STATE_ALIVE || Math.abs(speed) < minSpeedForDrift) return;
		
		if (drift > -25600) {
			drift -= (game.frameTime << 6);
		}
	}
		
	private void applyForce(int amount) {
		int oldX = velocity.x;
				
		if (speed < 0) amount = -amount;
		
		// Rotates velocity by a small angle: perpendicular component times amount. The sign flips
		// in reverse so steering stays consistent.
		velocity.x += ((velocity.y * amount) >> FixedPoint.SHIFT);
		velocity.y += (-(oldX * amount) >> FixedPoint.SHIFT);
	}
	
	public final void applyFriction() {	
		if (state == STATE_ALIVE) {
			// Drift below 256 is zeroed so it cannot creep. Drift then decays by friction divided
			// by 10 per frame, in fixed point.
			if (Math.abs(drift) < 256) drift = 0;
			applyForce(((drift * driveFactor) >> (FixedPoint.SHIFT + 9)));
		}
							
		drift = (drift * (FixedPoint.ONE - (game.frameStep / 10))) >> FixedPoint.SHIFT;
	}
	
	public final boolean isBehind() {
		// True when the racer is heading against the current segment direction by more than 250
		// units of dot product.
		if (offset.dot(velocity) > -250) return false;
		return true;
	}
		
	public final void resetToNode(Checkpoint node) {
		position.copy(node.position);		
		prevPos.copy(position);
	
		nextNode = node;
		
		// nextNode is the node just passed and currentNode the one being driven toward; the offset
		// is computed between them.
		setCurrentNode(node.next[0]);
		
		prevNode = node;
		targetNode = node.next[0];
		
		velocity.copy(offset);

		distance = game.tileMap.sampleHeight(position.x << FixedPoint.SHIFT, position.y << FixedPoint.SHIFT);
		
		state = STATE_ALIVE;
		
		getSensor();
		
		angularVelocity = 0;
		speed = 0;
		drift = 0;
		
		useMainRoute();
		lastSwitchTime = 0;
		recentlyBoosted = false;
	}
			
	/* ----------------------------------------------------------------------- */
					
	private final void setCurrentNode(Checkpoint node) {
		currentNode = node;

		offset.copy(node.position);
		offset.subtract(nextNode.position);			
		offset.normalizeFast();
	}
	
	private final void advanceNode(Checkpoint node) {
		if (currentNode != node) {
			lastOffset.copy(offset);
			lastOffset.negate();

			nextNode = currentNode;
			currentNode = node;
			
			segmentIndex++;

			// A lap is completed every segmentsPerLap segments. For example, with 40 segments,
			// indices 40, 80 and so on each count one lap.
			if (segmentIndex % game.segmentsPerLap == 0) {
				if (!lapBackoff) {
					if (game.elapsed - checkpointTime < bestLap) {
						bestLap = (int)game.elapsed - checkpointTime;
					}
				}
				
				lapBackoff = false;
				
				lapCount++;
				checkpointTime = (int)game.elapsed;
			}
			
			if (lapCount == game.raceLaps && segmentIndex % game.segmentsPerLap == 0) {
				lapStartTime = (int)game.elapsed;
				passCount = game.finishedCount++;
				useMainRoute();
			}
			
			setCurrentNode(node);
		}
	}

	public final boolean chooseNextNode() {		
		int side;
		
		if (nextNode.next[1] != null) {
			tempVec.copy(position);
			tempVec.subtract(nextNode.position);

			cross = ((tempVec.x * lastOffset.y) >> FixedPoint.SHIFT) - ((tempVec.y * lastOffset.x) >> FixedPoint.SHIFT);
			
			if (cross >= 0) {
				side = 0;
			} else {
				side = 1;
			}
		} else {
			side = 0;
		}
		
		if (currentNode != nextNode.next[side]) {
			setCurrentNode(nextNode.next[side]);	
		}
				
		tempVec.copy(currentNode.position);
		tempVec.subtract(position);
		
		angle = tempVec.length();
				
		// Passing the current node means it now lies behind the racer (negative dot with its
		// heading) while still within 1024 units. The racer then advances and re-runs selection
		// until no further node is passed, so several nodes can be crossed in one frame.
		if (currentNode.heading.dot(tempVec) < 0 && angle < 1024) {
			advanceNode(currentNode.next[0]);
			
			while (chooseNextNode());
			return true;
		} else {					
			if (!manual) {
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
					
					nextNode = currentNode.prev[side2];
					
					offset.copy(currentNode.position);
					offset.subtract(nextNode.position);			
					offset.normalize();
					
					lastOffset.copy(nextNode.prev[0].position);
					lastOffset.subtract(nextNode.position);
				}
				
				tempVec.copy(position);
				tempVec.subtract(nextNode.position);
				
				// Reverse detection: the racer has fallen behind nextNode by more than grip and is
				// close to it, so the segment counters step back. Crossing the lap boundary
				// backwards also undoes a lap and sets lapBackoff. The next lap completion then
				// skips the best-lap update.
				if (nextNode.heading.dot(tempVec) < -grip && tempVec.approxLength() < 768) {
					currentNode = nextNode;					
					nextNode = currentNode.prev[0];
					
					offset.copy(currentNode.position);
					offset.subtract(nextNode.position);			
																	
					lastOffset.copy(nextNode.prev[0].position);
					lastOffset.subtract(nextNode.position);
																								
					if (segmentIndex % game.segmentsPerLap == 0) {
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
		if (state == STATE_OUT) return;
		
		chooseNextNode();
		
		if (collided)	{
			tempVec.copy(otherPos);
			tempVec.subtract(position);
			tempVec.normalizeFast();
		}
		
		tempVec.subtract(velocity);
		
		lookahead = tempVec.approxLength();
		if (lookahead != 0) {
			// inverseLen is unit squared divided by the length, so scaling by it normalizes
			// tempVec in fixed point. A zero length falls back to 1 to avoid division by zero.
			inverseLen = (1 << (FixedPoint.SHIFT << 1)) / lookahead;
		} else {
			inverseLen = 1;
		}
		tempVec.scale(inverseLen);
		
		//AI route change
		if (nextNode.boostHere) {
			useAltRoute();
		}
				
		// hard braking if we're at sharp turn
		if (angle < currentNode.brakeDistance && speed > currentNode.cornerSpeed && speed != 0) {
			brake();
			useMainRoute();
		} else {
			accelerate();
		}

		lookahead = (game.frameTime * driveFactor) >> FixedPoint.SHIFT;
		
		tempVec.scale(lookahead);
		tempVec2.copy(velocity);
		velocity.add(tempVec);
	}
	
	/* ----------------------------------------------------------------------- */
	
	public final void checkCollisions() {		
		if (state == STATE_OUT) return;
		
		collided = false;
		
		for (int idx = 0; idx < game.cars.length; idx++) {
			if (this != game.cars[idx]) {
				tempVec.copy(game.cars[idx].position);					
				tempVec.subtract(position);
			
				tempVec2.set(game.cars[idx].velocity.y, -game.cars[idx].velocity.x);

				cross = game.cars[idx].velocity.dot(tempVec);
				dot = tempVec2.dot(tempVec);
				
				// Another racer is ahead of this one within four combined grips along its
				// velocity, and within one combined grip sideways. In that case this racer steers
				// to the side of it.
				if (Math.abs(dot) < (game.cars[idx].grip + grip) && (cross > 0 && cross < ((game.cars[idx].grip + grip) << 2))) { 
					tempVec2.scale(game.cars[idx].grip + (grip << 1));
				
					otherPos.copy(game.cars[idx].position);
					otherPos.subtract(tempVec2);
					
					// If the chosen passing side lies on different terrain height, the other side
					// is tried. If both sides are blocked the check ends without a collision.
					if (dot > 0 && Math.abs(game.tileMap.sampleHeight(otherPos.x << 8, otherPos.y << 8) - distance) > 20) {
						dot = -1;
					}
					
					if (dot < 0) {
						otherPos.copy(game.cars[idx].position);
						otherPos.add(tempVec2);

						if (Math.abs(game.tileMap.sampleHeight(otherPos.x << 8, otherPos.y << 8) - distance) > 20) return;
					}
										
					if (cross < game.cars[idx].grip + grip) {
						useAltRoute();
					}
					
					collided = true;
					break;
				}
			}
		}
	}
	
	/* ----------------------------------------------------------------------- */
		
	private final void steerAway(int margin) {
		lookahead = tempVec.approxLength();

		if (lookahead < grip + margin) {
			tempVec.scale((1 << (FixedPoint.SHIFT << 1)) / lookahead);
						
			position.copy(target);
				
			if (speed > 0) {
				tempVec.scale((speed * game.frameTime) >> FixedPoint.SHIFT);					
				position.subtract(tempVec);
				scaleSpeed(245);

				if (velocity.x * tempVec.y - velocity.y * tempVec.x > 0) {
					if (manual) {
						applyForce(100);
					} else drift = 12800;
				} else {
					if (manual) {
						applyForce(-100);
					} else drift = -12800;
				}
			} else speed = 0;
		}
	}
	
	/* ----------------------------------------------------------------------- */
	public final void applyTrackEffects() {
		if (state == STATE_OUT) return;
		
		int tx = position.x >> FixedPoint.SHIFT;
		int ty = position.y >> FixedPoint.SHIFT;
		int tileIdx = tx + (ty * game.tileMap.width);		
		byte tile = game.tileMap.tileType[tileIdx];

		// The bound check runs only after tileType has already been indexed, so an out-of-range
		// position throws here before this check is reached.
		if (tileIdx >= 0 && tileIdx <= game.tileMap.tileType.length) {
			// Boost tile: it fires only within 120 units of the tile centre and above half of
			// maxSpeed. It adds a random side kick and about 1.6 times the speed, then blocks
			// retriggering for 600 ms.
			if (tile == 14 && !recentlyBoosted && speed > maxSpeed >> 1) {
				tempVec.set((tx << FixedPoint.SHIFT) + (FixedPoint.ONE >> 1), (ty << FixedPoint.SHIFT) + (FixedPoint.ONE >> 1));
				if (MathUtil.distance(tempVec, position) < 120) {
									
					state = STATE_TOUCHED;
					recentlyBoosted = true;
					powerUp = true;
					lastBoostTime = (int)game.elapsed;
					
					applyForce(game.rng.nextInt() % 100);
					scaleSpeed(410);
				}
			} else if (tile == 2) { 
				int pi = 0;
				// Linear search for this tile among the pickups. pickupTiles holds tile indices as
				// chars, so it only matches indices below 65536.
				for (; game.pickupTiles[pi] != (char)tileIdx && pi < game.pickupCount; pi++);
				// Each pickup tile re-arms 3000 ms after it is taken. The boost timer grows in
				// steps of 800, so it can end up to 799 above boostLimit.
				if (pi < game.pickupTiles.length && (int)game.elapsed - game.pickupTimes[pi] > 3000) {
					if (boostTimer < boostLimit) {
						boostTimer += 800;
					}
					
					game.pickupTimes[pi] = (int)game.elapsed;
				}
			} else if (tile == 3 && !game.player.crashed) {
				tempVec.set((tx << FixedPoint.SHIFT) + (FixedPoint.ONE >> 1), (ty << FixedPoint.SHIFT) + (FixedPoint.ONE >> 1));
				int idx = (target.x >> FixedPoint.SHIFT) + ((target.y >> FixedPoint.SHIFT) * game.tileMap.width);
				
				// If the previous position was also on this tile type the racer is nudged 20 units
				// toward nextNode; otherwise it is pushed back off the tile edge.
				if (game.tileMap.tileType[idx] == 3) {
					tempVec.copy(nextNode.position);
					tempVec.subtract(position);
					tempVec.normalize();

					tempVec.scale(20);
					position.add(tempVec);
				} else {
					tempVec.subtract(position);
					steerAway(GameSave.barrelMargin);
				}
			}
		}
	}
	
	/* ----------------------------------------------------------------------- */
	// probes three points ahead and pushes the racer back out of steep tiles
	public final boolean avoidObstacle() {
		if (state == STATE_OUT) return false;

		int a, b;
		int c, check;
		int tx, ty;
		byte out = 0;
		TileMap map = game.tileMap;
		
		// Push-out margin is grip times 382, shifted down by FixedPoint.SHIFT.
		lookahead = (grip * 382) >> FixedPoint.SHIFT;
		
		// Probe 0 and probe 1 are offset to the left and right of the heading, and probe 2 lies
		// straight ahead. Each probe is one grip length along the velocity.
		probes: for (int i = 0; i < 3; i++) {		
			tempVec2.copy(velocity);
			
			if (speed > 0) tempVec2.scale(grip);
				else tempVec2.scale(-grip);
			
			tempVec2.add(position);
			
			if (i == 0) {
				tempVec2.x += ((velocity.y * grip) >> FixedPoint.SHIFT);
				tempVec2.y -= ((velocity.x * grip) >> FixedPoint.SHIFT);
			} else if (i == 1) {
				tempVec2.x -= ((velocity.y * grip) >> FixedPoint.SHIFT);
				tempVec2.y += ((velocity.x * grip) >> FixedPoint.SHIFT);
			}
						
			if (Math.abs(map.sampleHeight(tempVec2.x << 8, tempVec2.y << 8) - distance) > 10) continue;

			tx = tempVec2.x >> FixedPoint.SHIFT;
			ty = tempVec2.y >> FixedPoint.SHIFT;
			if (!isPassable(tx, ty)) continue;

			tempVec.copy(tempVec2);
			tempVec.subtract(position);
			
			if (tempVec.x != 0) {
				// a is the slope and b the intercept of the line from the position to the probe.
				// Both are in fixed point, and a vertical line is approximated with slope 0.
				a = (tempVec.y << FixedPoint.SHIFT) / tempVec.x;
			} else {
				a = 0;
			}
			
			b = position.y - ((a * position.x) >> FixedPoint.SHIFT);
			
			// out records which tile edges the movement could cross: bit 1 is the right edge (x),
			// bit 4 the left edge, bit 2 the top edge (y) and bit 8 the bottom edge. Each edge is
			// cleared once tested, so the loop ends.
			if (tempVec.x > 0) out = 4;
			if (tempVec.x < 0) out |= 1;
			if (tempVec.y > 0) out |= 2;
			if (tempVec.y < 0) out |= 8;

			while (true) {
				if ((out & 1) == 1) { 
					c = (tx << FixedPoint.SHIFT) + FixedPoint.ONE; // vertical edge
		
					if (tempVec2.x <= c && c <= position.x) {
						check = ((a * c) >> FixedPoint.SHIFT) + b; // intersection point
			
						if (check >= (ty << FixedPoint.SHIFT) &&
								check <= (ty << FixedPoint.SHIFT) + FixedPoint.ONE) {
							out ^= 1;
							if (isPassable(tx + 1, ty)) continue;

							position.x = c + lookahead;
				
							if (manual) {
								velocity.x += c - tempVec2.x + (grip << 1);
							} else {
								if (velocity.y > 0) drift += 2560;
								else drift -= 2560;
							}
												
							scaleSpeed(240);
							while (avoidObstacle());
							return true;
						}
					}
				}
		
				if ((out & 4) == 4) { 
					c = tx << FixedPoint.SHIFT; 
		
					if (tempVec2.x >= c && c >= position.x) {
						check = ((a * c) >> FixedPoint.SHIFT) + b;
						
						if (check >= (ty << FixedPoint.SHIFT) &&
								check <= (ty << FixedPoint.SHIFT) + FixedPoint.ONE) {
							out ^= 4;
							if (isPassable(tx - 1, ty)) continue;

							position.x = c - lookahead;
				
							if (manual) {
								velocity.x -= tempVec2.x - c + (grip << 1);
							} else {
								if (velocity.y < 0) drift += 2560;
								else drift -= 2560;
							}
												
							scaleSpeed(240);
							while (avoidObstacle());
							return true;
						}
					}
				}
		
				if ((out & 2) == 2) { 
					c = ty << FixedPoint.SHIFT; 
		
					if (tempVec2.y >= c && c >= position.y) {
						if (a != 0) {
							check = ((c - b) << FixedPoint.SHIFT) / a;
						} else {
							check = position.x;
						}
						
						if (check >= (tx << FixedPoint.SHIFT) && 
								check <= (tx << FixedPoint.SHIFT) + FixedPoint.ONE) {
							out ^= 2;
							if (isPassable(tx, ty - 1)) continue;

							position.y = c - lookahead;

							if (manual) {
								velocity.y -= tempVec2.y - c + (grip << 1);
							} else {
								if (velocity.x > 0) drift += 2560;
								else drift -= 2560;
							}
												
							scaleSpeed(240);
							while (avoidObstacle());
							return true;
						}
					}
				}
		
				if ((out & 8) != 8) continue probes;

				c = (ty << FixedPoint.SHIFT) + FixedPoint.ONE; // horizontal edge
				if (tempVec2.y > c || c > position.y) continue probes;

				if (a != 0) {
					check = ((c - b) << FixedPoint.SHIFT) / a;
				} else {
					check = position.x;
				}
			
				if (check < (tx << FixedPoint.SHIFT) || 
						check > (tx << FixedPoint.SHIFT) + FixedPoint.ONE) continue probes;

				out ^= 8;
				if (!isPassable(tx, ty + 1)) break;
			}

			position.y = c + lookahead;
				
			if (manual) {
				velocity.y += c - tempVec2.y + (grip << 1);
			} else {
				if (velocity.x < 0) drift += 2560;
				else drift -= 2560;						
			}
								
			scaleSpeed(240);
			while (avoidObstacle());
			return true;
		}
		
		return false;
	}
	
	/* ----------------------------------------------------------------------- */
		
	public final int getSensor() {
		if (state != STATE_OUT) {
			sensor = -sampleGrid(position.x >> 8, position.y >> 8);
									
			// Readings above 20 are treated as invalid and replaced with half of sensorBase.
			if (Math.abs(sensor) > 20) {
				sensor = sensorBase >> 1;
			}
		}
	
		return sensor;
	}
	
	private int sampleGrid(int x, int y) {
		int index;		
		
		if ((index = x + (y * game.tileMap.width)) > 0 && index < game.tileMap.tileType.length &&
				game.tileMap.tileType[index] != 0) {					
			// Normals are stored biased by 64, so 64 means flat. The result is the velocity's
			// component along the tile slope.
			return (velocity.y * (game.tileMap.shadeIndexB[index] - 64) + velocity.x * (game.tileMap.shadeIndexA[index] - 64)) >> FixedPoint.SHIFT;
		}

		return 0;
	}

	private boolean isPassable(int x, int y) {
		int index;		
		
		// Index 0 is never considered and is treated as blocked. A tile counts as "passable" here
		// when either normal component differs from flat by more than 20.
		if ((index = x + (y * game.tileMap.width)) > 0 &&
				index < game.tileMap.tileType.length &&
				(Math.abs(game.tileMap.shadeIndexA[index] - 64) > 20 || Math.abs(game.tileMap.shadeIndexB[index] - 64) > 20)) {
			return true;
		} 
		
		return false;
	}
	
	/* ----------------------------------------------------------------------- */
	
	public final byte[] toBytes() {
		byte[] result;
		ByteArrayOutputStream bytes;
		DataOutputStream out;
	
		try {
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);

			out.writeInt(distance);			
			out.writeInt(distanceFixed);
			
			out.writeInt(angularVelocity);
			
			out.writeInt(lapStartTime);
			out.writeInt(bestLap);
			out.writeInt(checkpointTime);
			
			out.writeInt(position.x);
			out.writeInt(position.y);

			out.writeInt(target.x);
			out.writeInt(target.y);
			
			out.writeInt(velocity.x);
			out.writeInt(velocity.y);

			out.writeInt(force.x);
			out.writeInt(force.y);
			
			out.writeInt(speed);
			out.writeBoolean(altRoute);
			
			out.writeInt(lastSwitchTime);
			out.writeInt(boostTimer);
			
			out.writeInt(currentNode.position.x);
			out.writeInt(currentNode.position.y);		

			out.writeInt(nextNode.position.x);
			out.writeInt(nextNode.position.y);
								
			out.writeInt(targetNode.position.x);
			out.writeInt(targetNode.position.y);
			
			out.writeInt(prevNode.position.x);
			out.writeInt(prevNode.position.y);
			
			out.writeInt(drift);
			
			out.writeInt(lapCount);
			out.writeInt(passCount);
						
			out.writeBoolean(lapBackoff);
			out.writeBoolean(crashed);
			
			out.writeBoolean(manual);
			out.writeInt(state);
			
			out.writeInt(lastBoostTime);
			out.writeBoolean(recentlyBoosted);
			out.writeInt(lastTurnTime);
			
			out.writeInt(prevPos.x);
			out.writeInt(prevPos.y);
			out.writeInt(lastUpdateTime);

			out.writeByte(difficulty);
			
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
			throw new RuntimeException("Creating byte array from record failed");
		}
		
		return result;
	}	
	
	/**
	 * Reads fields in exactly the order toBytes writes them; any change to one must be mirrored in
	 * the other or every later field is misread. Nodes are looked up by their stored positions, so
	 * all four must still resolve on the current track, otherwise the load fails with a
	 * RuntimeException.
	 */
	public final void restore(DataInputStream istream) {
		int posX, posY;
		int prevX, prevY;
		int currentA, currentB;
		int nextA, nextB;
		int targetA, targetB;
		int prevA, prevB;
		
		try {
			distance = istream.readInt();
			distanceFixed = istream.readInt();
			
			angularVelocity = istream.readInt();
		
			lapStartTime = istream.readInt();
			bestLap = istream.readInt();
			checkpointTime = istream.readInt();
		
			posX = istream.readInt();
			posY = istream.readInt();
			position.set(posX, posY);
	
			posX = istream.readInt();
			posY = istream.readInt();
			target.set(posX, posY);
			
			posX = istream.readInt();
			posY = istream.readInt();
			velocity.set(posX, posY);
	
			posX = istream.readInt();
			posY = istream.readInt();
			force.set(posX, posY);
		
			speed = istream.readInt();
			altRoute = istream.readBoolean();
		
			lastSwitchTime = istream.readInt();
			boostTimer = istream.readInt();
			
			currentA = istream.readInt();
			currentB = istream.readInt();
			currentNode = (game.findTrackNode(currentA, currentB));
			
			nextA = istream.readInt();
			nextB = istream.readInt();
			nextNode = (game.findTrackNode(nextA, nextB));
			
			targetA = istream.readInt();
			targetB = istream.readInt();
			targetNode = (game.findTrackNode(targetA, targetB));
		
			prevA = istream.readInt();
			prevB = istream.readInt();
			prevNode = (game.findTrackNode(prevA, prevB));
			
			if (currentNode == null || nextNode == null || targetNode == null || prevNode == null) {
				throw new Exception("cos zwalone z checkpoitami przy wgrywaniu z rms");
			}
			
			drift = istream.readInt();
			
			lapCount = istream.readInt();
			passCount = istream.readInt();
			
			lapBackoff = istream.readBoolean();
			crashed = istream.readBoolean();
			
			manual = istream.readBoolean();
			state = istream.readInt();
			
			lastBoostTime = istream.readInt();
			recentlyBoosted = istream.readBoolean();
			
			lastTurnTime = istream.readInt();
			
			prevX = istream.readInt();
			prevY = istream.readInt();
			prevPos.set(prevX, prevY);
			
			lastUpdateTime = istream.readInt();

			difficulty = istream.readByte();
			
			posX = istream.readInt();
			posY = istream.readInt();
			offset.set(posX, posY);
	
			prevX = istream.readInt();
			prevY = istream.readInt();
			lastOffset.set(prevX, prevY);
			
			segmentIndex = istream.readInt();
			prevSegmentIndex = istream.readInt();
			
			// Profile colour is not stored; it is rebuilt from the difficulty byte, so this must
			// run after that byte is read.
			setProfile(difficulty);
		} catch (Exception e) {
			throw new RuntimeException("Record initialising failed");
		}
	}
}
