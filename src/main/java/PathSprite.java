/**
 * A base for enemies that wait in state 10 for a start condition, walk a scripted path in state 9,
 * then settle in state 0. onReset moves spawn attributes into stats[26] to stats[31], which choose
 * the wait mode, its delay or target, and the path index. updateTimer checks the condition, and
 * startPathOrIdle begins the walk. walkPath moves at a fixed velocity toward each offset of
 * LevelLoader's tables in turn, carrying this sprite's layer-1 map marker along; onDeath wakes
 * waiters and tells the current trigger.
 */
public abstract class PathSprite extends Actor {
	// [0] point index, [1] point count, [2] repeats left, [3] step in the offset list,
	// [4] offset list index, [5]/[6] start tile centre, [7]/[8] velocity,
	// [9] finished flag, [10] saved animation, [11] walking animation
	private short[] pathState;
	private short delayTimer;
	private boolean waitOver;

	@Override
	public void onDeath() {
		// The pathDone check makes this block run once per death, even if onDeath is called again.
		if (this.isAnimReset() && !this.pathDone) {
			this.pathDone = true;
			GameWorld.timeStop = 0L;

			for (int i = 0; i < GameWorld.actors.length; ++i) {
				if (GameWorld.actors[i] != null && GameWorld.actors[i] instanceof PathSprite) {
					PathSprite waiting = (PathSprite) GameWorld.actors[i];
					// wake sprites that wait for this one to die
					if (waiting.stats[26] == 3 && waiting.stats[28] == attrs[1]) {
						// pathDone is already set, so when findActor resolves stats[28] to this
						// sprite, the case-3 check ends the waiter's wait at once, unless it is
						// still counting a delay.
						waiting.updateTimer();
					}
				}
			}

			if (Trigger.current != null) {
				Trigger.current.onEnemyKilled();
			}
		}

		super.onDeath();
	}

	@Override
	public boolean update() {
		boolean handled = super.update();
		if (!handled) {
			switch (attrs[3]) {
				case 9:
					this.walkPath();
					handled = true;
					break;
				case 10:
					this.updateTimer();
					handled = true;
			}
		}

		return handled;
	}

	@Override
	public void onReset() {
		// stats[26] is the wait mode, stats[27] its delay or flag index, stats[28] the actor it
		// watches, and stats[31] the path index, or -1 for none.
		stats[26] = attrs[15];
		stats[27] = attrs[16];
		stats[28] = attrs[17];
		stats[29] = attrs[18];
		stats[30] = attrs[19];
		stats[31] = attrs[20];
		attrs[15] = attrs[21];
		// Subclasses call this after their own setState, so state 10 wins and the sprite begins by
		// waiting.
		setState((short) 10);
	}

	/**
	 * A trigger that activates claims each sprite standing in its rect, so its mode 2 holds until
	 * they are done.
	 */
	public final void detach() {
		// Trigger.current must be set before this is called.
		short[] rect = Trigger.current.getRect();
		if (GameUtils.isInBounds(attrs[8], attrs[9], rect[0], rect[1], rect[2], rect[3])) {
			Trigger.current.claimSlot(this);
		}
	}

	public final void startPath(int pathIndex) {
		// The array is created once and reused by later paths.
		if (this.pathState == null) {
			this.pathState = new short[12];
		}

		// A walk starts at the first point with step 1, and its repeat count comes from that
		// point's [1].
		this.setPathPoint(pathIndex, 0, 1);
		this.pathState[2] = LevelLoader.pathTable[pathIndex][this.pathState[0]][1];
		this.pathState[9] = 0;
		this.pathState[10] = attrs[7];
	}

	public final void setPathPoint(int pathIndex, int pointIndex, int step) {
		pathState[1] = (short) LevelLoader.pathTable[pathIndex].length;
		pathState[0] = (short) pointIndex;
		pathState[4] = LevelLoader.pathTable[pathIndex][this.pathState[0]][0];
		pathState[3] = (short) step;
		// Positions snap to tile centres; with 16-pixel tiles, an x of 37 gives 32 + 8 = 40.
		pathState[5] = (short) (attrs[8] / TileMap.tileWidth() * TileMap.tileWidth() + (TileMap.tileWidth() >> 1));
		pathState[6] = (short) (attrs[9] / TileMap.tileHeight() * TileMap.tileHeight() + (TileMap.tileHeight() >> 1));
		int endX = this.pathState[5] + LevelLoader.offsetTable[this.pathState[4]][this.pathState[3] << 1];
		int endY = this.pathState[6] + LevelLoader.offsetTable[this.pathState[4]][(this.pathState[3] << 1) + 1];
		short direction = directionTo(endX, endY);
		if (direction != attrs[15]) {
			setFacing(direction);
		}
		int endCentreX = endX / TileMap.tileWidth() * TileMap.tileWidth() + (TileMap.tileWidth() >> 1);
		int endCentreY = endY / TileMap.tileHeight() * TileMap.tileHeight() + (TileMap.tileHeight() >> 1);
		// The y difference is negated so the angle counts upward, and negating the sine turns it
		// back into a screen velocity at speed stats[2].
		int angle = GameUtils.computeAngle(endCentreX - attrs[8], -(endCentreY - attrs[9]));
		pathState[7] = (short) GameUtils.scaleByCosine(stats[2], angle);
		pathState[8] = (short) -GameUtils.scaleBySine(stats[2], angle);
		pathState[11] = LevelLoader.pathTable[stats[31]][pathState[0]][2];
	}

	public final void walkPath() {
		if (pathState != null) {
			if (attrs[7] != pathState[11]) {
				setAnimIndex(pathState[11]);
			}
			int endX = LevelLoader.offsetTable[pathState[4]][pathState[3] << 1];
			int endY = LevelLoader.offsetTable[pathState[4]][(pathState[3] << 1) + 1];
			endX = pathState[5] + endX;
			endY = pathState[6] + endY;
			int endTileX = endX / TileMap.tileWidth();
			int endTileY = endY / TileMap.tileHeight();
			short prevX = this.attrs[8];
			short prevY = this.attrs[9];
			// The layer-1 marker is lifted and the move is made, then undone if the new tile is
			// not 0; the marker is then written at the final spot.
			int occupyId = TileMap.getCell((byte) 1, prevX, prevY);
			TileMap.setCell((byte) 1, prevX, prevY, (byte) -1);
			this.attrs[8] += pathState[7];
			this.attrs[9] += pathState[8];
			if (TileMap.tileAt(this.attrs[8], this.attrs[9]) != 0) {
				this.attrs[8] = prevX;
				this.attrs[9] = prevY;
			}

			TileMap.setCell((byte) 1, this.attrs[8], this.attrs[9], (byte) occupyId);
			int nextX = this.attrs[8] / TileMap.tileWidth();
			int nextY = this.attrs[9] / TileMap.tileHeight();
			// Reaching the target tile advances the step. After the last pair the repeat count
			// drops and the list restarts at step 1 until the repeats run out; then the next point
			// loads, or pathState[9] marks the end. Example: three pairs with 2 repeats walk steps
			// 1, 2, 1, 2.
			if (nextX == endTileX && nextY == endTileY) {
				int pathLen = LevelLoader.offsetTable[pathState[4]].length >> 1;
				if (pathState[3] + 1 >= pathLen) {
					--pathState[2];
					if (this.pathState[2] <= 0) {
						if (pathState[0] + 1 >= pathState[1]) {
							pathState[9] = 1;
						} else {
							this.setPathPoint(stats[31], pathState[0] + 1, 1);
							pathState[2] = LevelLoader.pathTable[stats[31]][pathState[0]][1];
						}
					} else {
						this.setPathPoint(stats[31], pathState[0], 1);
					}
				} else {
					this.setPathPoint(stats[31], pathState[0], pathState[3] + 1);
				}
			}

			// stats[31]=-1 makes a later startPathOrIdle go straight to state 0.
			if (pathState[9] == 1 && isAnimReset()) {
				stats[31] = -1;
				setState((short) 0);
			}
		}
	}

	public final void updateTimer() {
		if (!this.waitOver) {
			if (delayTimer > 0) {
				--this.delayTimer;
				if (this.delayTimer <= 0) {
					waitOver = true;
				}
			} else {
				Actor target;
				// stats[26] selects what this sprite waits for before it starts
				switch (stats[26]) {
					case 0:
						waitOver = true;
						break;
					case 1:
						target = GameWorld.findActor(stats[28]);
						// The watched actor must be of class kind 98 and in state 1; a positive
						// stats[27] then delays the start by that many ticks.
						if (target != null && GameWorld.classKinds[target.attrs[0]] == 98 && target.attrs[3] == 1) {
							if (stats[27] > 0) {
								delayTimer = (short) stats[27];
							} else {
								waitOver = true;
							}
						}
						break;
					case 2:
						if (GameUtils.rectsIntersect(Camera.getViewRect(), getHitBox())) {
							waitOver = true;
						}
						break;
					case 3:
						target = GameWorld.findActor(stats[28]);
						if (target == null || target.pathDone || target.hasFlag(256)) {
							waitOver = true;
						}
						break;
					case 4:
						// Example: a stats[27] of 2 gives 2*1000/80 = 25 ticks of delay.
						delayTimer = (short) (stats[27] * 1000 / 80);
						break;
					case 5:
						if (GameWorld.triggerFlags[stats[27]] >= 0) {
							waitOver = true;
						}
						break;
					case 6:
						// Mode 6 never ends the wait.
						waitOver = false;
				}

				if (waitOver) {
					startPathOrIdle();
				}

			}
		}
	}

	public final void startPathOrIdle() {
		waitOver = false;
		setFlag(16);
		setFlag(8);
		// A negative path index skips walking and goes straight to idle.
		if (stats[31] >= 0) {
			this.startPath(stats[31]);
			setState((short) 9);
		} else {
			setState((short) 0);
		}

	}
}
