/*
 * Base behaviour for map actors. Each actor carries an attrs array (class, flags, state,
 * animation, position, facing, hit box) and a stats array (step size, HP, MP, attack, defence,
 * effect levels); load reads them and save writes them in that order. Each update ticks the four
 * timed effect slots and the hit, busy and cooldown countdowns, then dispatches on attrs[3] to the
 * overridable state handlers. Every move lifts the actor's marker from TileMap layer 1 and tries a
 * candidate in tryX/tryY. Any Trigger in GameWorld.actors can veto the move, and the marker is
 * written back wherever the actor ends. Hits flow from takeHitFrom or receiveAttack into
 * calcDamage, changeHp, interactWith and applyEffectsFrom, and paint draws the sprite with its
 * floating numbers, icon, effect, slot overlays and HP bar.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	/**
	 * Number of actors holding flag 512. setTarget with arrival adds one, and returnToTarget
	 * removes one when it clears the flag.
	 */
	public static byte hitCount;
	/**
	 * Animation indices in GameWorld.animSets[1] that drawSlots plays over the actor for slots 0
	 * to 2. All four entries are equal.
	 */
	public static final byte[] actorAnims = new byte[]{0x33, 0x33, 0x33, 0x33};
	public byte actionType;
	public byte[][] maskRows;
	public byte[][] maskCols;
	public short speed;
	public byte[] buffer;
	public boolean finished;
	/**
	 * Row of GameWorld.pathData for the current map that followPath plays. followPath sets it to
	 * -1 when a point carries the end bit.
	 */
	public int pathIndex;
	/**
	 * Angle from the last point given to setDirectionTo toward this actor, in the units tileKind
	 * takes. tryJumpBy moves along it.
	 */
	private int awayAngle;
	private boolean effectActive;
	private short effectId;
	public int state;
	public int prevState;
	/**
	 * Indices read here: 0 class index into GameWorld.classFlags, 1 actor id, 2 flag bits, 3
	 * state, 4 phase, 5 tested by checkFinished, 6 animation set, 7 animation index, 8 and 9
	 * position, 10 to 13 hit box, 15 facing (0 left, 1 right, 2 up, 3 down, as moveBy steps).
	 */
	public short[] attrs;
	/**
	 * Indices read here: 2 step size, 4 and 5 HP and its maximum, 6 and 7 MP and its maximum, 8
	 * attack, 9 defence, 12 to 17 effect levels, 18 to 20 effect chances in percent, and 36 a
	 * Hero's critical chance.
	 */
	public int[] stats;
	public short[] paintParams;
	public int timer;
	public int extra;
	public boolean dirty;
	/**
	 * Scratch candidate position shared by every move method. After a refused move it is reset to
	 * attrs[8] and attrs[9].
	 */
	public short tryX;
	public short tryY;
	public short lastState;
	public short targetX;
	public short targetY;
	public short targetDirection;
	/**
	 * Refused steps since setTarget. returnToTarget gives up when the count reaches exactly 4.
	 */
	public int blockCount;
	/**
	 * Direction used by stepOnce and walkUntilBlocked. interactWith copies the attacker's facing
	 * here, so the push follows the blow.
	 */
	public short facingDir;
	public byte extraByte;
	public short[] offsets = new short[2];
	public short[] bounds = new short[4];
	public short animTick = 0;
	public short frameStep = 0;
	public short cooldown = 0;
	/**
	 * Frame index and tick within that frame for animation attrs[7]. advanceFrame moves them on,
	 * and isAnimReset treats 0, 0 as the animation having wrapped.
	 */
	public short[] animState = new short[2];
	public byte hitTimer = 0;
	public boolean reviveable = false;
	public byte deathTimer = 0;
	public byte busyTimer = 0;
	/**
	 * Refilled by getHitBox on every call, so a caller keeping the returned array sees it change
	 * on the next call.
	 */
	public short[] hitBox = new short[4];
	/**
	 * Each entry is a String[] of text and age. The age is kept as a decimal string and raised by
	 * drawFloatTexts.
	 */
	public Vector floatTexts = new Vector();
	public int iconId = -1;
	public short reserve = 0;
	public Vector pending = new Vector();
	public boolean pathDone = false;
	public int stepIndex = 0;
	private short[] effectParams = new short[2];
	/**
	 * Timed effect slots 0 to 3, indexed together. Slot 0 slows stats[2], slot 1 deals damage on
	 * pulses, and slot 2 forces idle when it starts. slotSaved holds the speed to restore for slot
	 * 0 and the damage per pulse for slot 1; slotArgs holds each overlay's frame state.
	 */
	public boolean[] slotActive = new boolean[4];
	public int[] slotTimers = new int[4];
	public short[] slotSaved = new short[4];
	public short[][] slotArgs = new short[4][2];

	/**
	 * Counts each active slot's timer down by one per update and pulses on multiples of 12. A
	 * timer reaching 0 ends the slot first; 0 still passes the test, but slotSaved is then 0, so
	 * that pulse deals nothing. Example: a 37-tick slot 1 pulses at 36, 24 and 12.
	 */
	private final void updateSlots() {
		for (byte slot = 0; slot < this.slotActive.length; ++slot) {
			if (!this.slotActive[slot]) continue;
			this.slotTimers[slot] = this.slotTimers[slot] - 1;
			if (this.slotTimers[slot] <= 0) {
				this.clearSlot(slot);
			}
			if (this.slotTimers[slot] % 12 != 0) continue;
			switch (slot) {
				case 1: {
					// Slot 1 pulse deals the saved intensity as damage. If HP has reached 0 (flag
					// 128), a non-Hero hands its experience to the hero, and the actor enters
					// death state 8 with the slot ended.
					this.changeHp(-this.slotSaved[slot]);
					if (this.slotSaved[slot] > 0) {
						this.addFloatText(this.slotSaved[slot], null);
					}
					if (!this.hasFlag(128)) break;
					if (!(this instanceof Hero)) {
						GameWorld.hero.absorbExp(this);
					}
					this.setState((short) 8);
					this.slotTimers[slot] = 0;
					this.clearSlot(slot);
					this.syncAnim();
					break;
				}
			}
		}
	}

	/**
	 * Called by stepInDirection when the candidate tile is 32. side is the direction perpendicular
	 * to the facing and otherSide its opposite. Each scan counts units from tryX/tryY until it
	 * meets a tile that is 0 or has bit 0x40. The actor is then shifted one stats[2] step from its
	 * current position toward the nearer opening.
	 */
	private int[] resolveSlide() {
		int x = this.tryX;
		int y = this.tryY;
		int[] pos = new int[]{this.getX(), this.getY()};
		byte side = this.getDirCodeX();
		byte otherSide = this.getDirCodeY();
		// distances to the next free or passable tile on both sides
		int forward = 0;
		int backward = 0;
		// Facing left or right, so both scans run along y.
		if (side == 3 || side == 2) {
			boolean stop = false;
			do {
				if (side == 2) {
					--forward;
				} else {
					++forward;
				}
				int kind = TileMap.tileAt(x, y + forward);
				if ((kind & 0x40) == 0 && kind != 0) continue;
				stop = true;
			} while (!stop);
			stop = false;
			do {
				if (side == 2) {
					++backward;
				} else {
					--backward;
				}
				int kind = TileMap.tileAt(x, y + backward);
				if ((kind & 0x40) != 0 || kind == 0) {
					stop = true;
				}
			} while (!stop);
		} else if (side == 0 || side == 1) {
			boolean stop = false;
			do {
				if (side == 1) {
					++forward;
				} else {
					--forward;
				}
				int kind = TileMap.tileAt(x + forward, y);
				if ((kind & 0x40) == 0 && kind != 0) continue;
				stop = true;
			} while (!stop);
			stop = false;
			do {
				if (side == 1) {
					--backward;
				} else {
					++backward;
				}
				int kind = TileMap.tileAt(x + backward, y);
				if ((kind & 0x40) == 0 && kind != 0) continue;
				stop = true;
			} while (!stop);
		}
		// Example: side 2 with forward -3 and backward 5 takes the else branch, since 3 < 5, and
		// moves y up by stats[2]. Equal distances move toward otherSide.
		if (Math.abs(forward) >= Math.abs(backward)) {
			if (otherSide == 0) {
				pos[0] = pos[0] - this.stats[2];
			} else if (otherSide == 1) {
				pos[0] = pos[0] + this.stats[2];
			} else if (otherSide == 3) {
				pos[1] = pos[1] + this.stats[2];
			} else if (otherSide == 2) {
				pos[1] = pos[1] - this.stats[2];
			}
		} else if (side == 0) {
			pos[0] = pos[0] - this.stats[2];
		} else if (side == 1) {
			pos[0] = pos[0] + this.stats[2];
		} else if (side == 3) {
			pos[1] = pos[1] + this.stats[2];
		} else if (side == 2) {
			pos[1] = pos[1] - this.stats[2];
		}
		return pos;
	}

	public final boolean hasFlag(int flag) {
		return (this.attrs[2] & flag) != 0;
	}

	public final void setFlag(int flag) {
		this.attrs[2] = (short)(this.attrs[2] | flag);
	}

	public final void clearFlag(int flag) {
		this.attrs[2] = (short)(this.attrs[2] & ~flag);
	}

	public static final boolean hasBits(int flags, int flag) {
		return (flags & flag) != 0;
	}

	/**
	 * Looks along dir (0 left, 1 right, 2 up, 3 down) over distance, reading TileMap.tileIndexAt
	 * for each neighbouring cell; cells[0] stands for the starting cell and is always 0. The
	 * result is the tile-aligned coordinate of the farthest usable cell on that axis, with the
	 * other coordinate unchanged.
	 */
	public static final int[] gridRange(int dir, int x, int y, int distance) {
		int tw = TileMap.tileWidth();
		int th = TileMap.tileHeight();
		int col = x / tw;
		int row = y / th;
		int[] cells = null;
		int realX = x;
		int realY = y;
		switch (dir) {
			case 0: {
				cells = new int[x / th - (x - distance) / th + 1];
				cells[0] = 0;
				for (int i = 1; i < cells.length; ++i) {
					cells[i] = TileMap.tileIndexAt((col - i) * tw, y);
				}
				break;
			}
			case 1: {
				cells = new int[(x + distance) / th - x / th + 1];
				cells[0] = 0;
				for (int i = 1; i < cells.length; ++i) {
					cells[i] = TileMap.tileIndexAt((col + i) * tw, y);
				}
				break;
			}
			case 2: {
				cells = new int[y / th - (y - distance) / th + 1];
				cells[0] = 0;
				for (int i = 1; i < cells.length; ++i) {
					cells[i] = TileMap.tileIndexAt(x, (row - i) * th);
				}
				break;
			}
			case 3: {
				cells = new int[(y + distance) / th - y / th + 1];
				cells[0] = 0;
				for (int i = 1; i < cells.length; ++i) {
					cells[i] = TileMap.tileIndexAt(x, (row + i) * th);
				}
			}
		}
		// step ends as the last index whose 1 bit is clear, counting up to and including the first
		// cell with the 2 bit. Example with 16-pixel tiles, x = 40, dir 1, distance 40: four
		// cells. [0, 0, 1, 0] gives step 3 and x = (2 + 3) * 16 = 80, while [0, 0, 2, 0] stops at
		// index 2 and gives 64.
		int step = 0;
		for (int i = 0; i < cells.length; ++i) {
			if ((cells[i] & 1) != 1) {
				step = i;
			}
			if ((cells[i] & 2) == 2) break;
		}
		switch (dir) {
			case 0: {
				realX = x / tw - step;
				realX *= tw;
				break;
			}
			case 1: {
				realX = x / tw + step;
				realX *= tw;
				break;
			}
			case 2: {
				realY = y / th - step;
				realY *= th;
				break;
			}
			case 3: {
				realY = y / th + step;
				realY *= th;
				break;
			}
			default: {
				realY = -1;
				realX = -1;
			}
		}
		return new int[]{realX, realY};
	}

	/**
	 * Direction code from this actor to a map point, through tileKind.
	 */
	public final short directionTo(int endX, int endY) {
		int startX = this.attrs[8];
		int startY = this.attrs[9];
		return Actor.tileKind(endX - startX, endY - startY);
	}

	/**
	 * Turns a vector into one of four direction codes, each covering 64 angle units centred on its
	 * dirToAngle value. 32 to 96 gives 3, 97 to 160 gives 0, 161 to 223 gives 2, and anything else
	 * gives 1. Example: angle 100 gives 0.
	 */
	public static final short tileKind(int dx, int dy) {
		int ang = GameUtils.computeAngle(dx, dy);
		if (32 <= ang && ang <= 96) {
			return 3;
		}
		if (96 < ang && ang <= 160) {
			return 0;
		}
		if (160 < ang && ang < 224) {
			return 2;
		}
		return 1;
	}

	/**
	 * The 8-way buckets are 32 units wide, centred on multiples of 32, and numbered backward from
	 * 0 at 49 to 80, so 81 to 112 gives 7 and the sector around 0 gives 2. The 16-way index is the
	 * nearest multiple of 16 divided by 16, with 0 for 249 to 8; for example, 100 gives 6. Any
	 * other bucketType gives -1.
	 */
	public static final short angleSector(int angle, int bucketType) {
		int idx = -1;
		switch (bucketType) {
			case 8: {
				if (16 < angle && angle <= 48) {
					idx = 1;
					break;
				}
				if (48 < angle && angle <= 80) {
					idx = 0;
					break;
				}
				if (80 < angle && angle <= 112) {
					idx = 7;
					break;
				}
				if (112 < angle && angle <= 144) {
					idx = 6;
					break;
				}
				if (144 < angle && angle <= 176) {
					idx = 5;
					break;
				}
				if (176 < angle && angle <= 208) {
					idx = 4;
					break;
				}
				if (208 < angle && angle <= 240) {
					idx = 3;
					break;
				}
				idx = 2;
				break;
			}
			case 16: {
				idx = 0;
				if (8 < angle && angle <= 24) {
					idx = 1;
					break;
				}
				if (24 < angle && angle <= 40) {
					idx = 2;
					break;
				}
				if (40 < angle && angle <= 56) {
					idx = 3;
					break;
				}
				if (56 < angle && angle <= 72) {
					idx = 4;
					break;
				}
				if (72 < angle && angle <= 88) {
					idx = 5;
					break;
				}
				if (88 < angle && angle <= 104) {
					idx = 6;
					break;
				}
				if (104 < angle && angle <= 120) {
					idx = 7;
					break;
				}
				if (120 < angle && angle <= 136) {
					idx = 8;
					break;
				}
				if (136 < angle && angle <= 152) {
					idx = 9;
					break;
				}
				if (152 < angle && angle <= 168) {
					idx = 10;
					break;
				}
				if (168 < angle && angle <= 184) {
					idx = 11;
					break;
				}
				if (184 < angle && angle <= 200) {
					idx = 12;
					break;
				}
				if (200 < angle && angle <= 216) {
					idx = 13;
					break;
				}
				if (216 < angle && angle <= 232) {
					idx = 14;
					break;
				}
				if (232 < angle && angle <= 248) {
					idx = 15;
					break;
				}
				idx = 0;
				break;
			}
		}
		return (short)idx;
	}

	/**
	 * Reaction to a hit from that. An actor already at 0 HP hands its experience to the hero and
	 * dies. Otherwise, a class with flag 2 takes the attacker's current frame hit type as
	 * actionType, and a class with flag 4 gets 0. A flag-2 actor also turns toward the attacker
	 * and aims awayAngle away from it, unless it is a ChaserSprite or Character.
	 */
	private void interactWith(Actor that) {
		byte kind = GameWorld.classFlags[this.attrs[0]];
		if (this.hasFlag(128)) {
			GameWorld.hero.absorbExp(this);
			this.actionType = 0;
			this.setState((short) 8);
		} else {
			int code = that.getFrameHitType();
			if ((kind & 2) == 2) {
				if (code > 0 && !(this instanceof ChaserSprite) && !(this instanceof Character)) {
					this.setFacing(this.directionToActor(that));
					this.setDirectionTo(that.attrs[8], that.attrs[9], true);
				}
				this.actionType = (byte)code;
			} else if ((kind & 4) == 4) {
				this.actionType = 0;
			}
			// Every surviving target enters hurt state 6 and may pick up a status effect from the
			// attacker.
			this.facingDir = that.attrs[15];
			this.setState((short) 6);
			this.applyEffectsFrom(that);
		}
	}

	/**
	 * One stats[2] step toward dir, cut short at targetX or targetY so that returnToTarget lands
	 * exactly on the target. A step onto a non-zero tile is refused and counted in blockCount.
	 */
	private final void stepTo(short dir) {
		short oldX = this.attrs[8];
		this.tryX = oldX;
		short oldY = this.attrs[9];
		this.tryY = oldY;
		// The layer-1 marker is lifted from the old cell and written back at the final cell, which
		// is the old one when the step is refused.
		int marker = TileMap.getCell((byte) 1, oldX, oldY);
		TileMap.setCell((byte) 1, oldX, oldY, (byte) -1);
		this.moveBy(dir);
		switch (dir) {
			case 0: {
				if (this.tryX < this.targetX) {
					this.tryX = this.targetX;
				}
				break;
			}
			case 1: {
				if (this.tryX > this.targetX) {
					this.tryX = this.targetX;
				}
				break;
			}
			case 2: {
				if (this.tryY < this.targetY) {
					this.tryY = this.targetY;
				}
				break;
			}
			case 3: {
				if (this.tryY <= this.targetY) break;
				this.tryY = this.targetY;
			}
		}
		if (TileMap.tileAt(this.tryX, this.tryY) != 0) {
			++this.blockCount;
			this.tryX = this.attrs[8];
			this.tryY = this.attrs[9];
		} else {
			this.attrs[8] = this.tryX;
			this.attrs[9] = this.tryY;
		}
		TileMap.setCell((byte) 1, this.tryX, this.tryY, (byte)marker);
	}

	/**
	 * Sums, over the frames of direction dirIndex, bits 10 to 14 of each frame's packed word times
	 * that frame's tertiary group. Frame words sit two apart from frameOffsets. Example: word
	 * 0x0C00 gives 3, and with a group of 2 it adds 6.
	 */
	public static final int totalFrameWidth(int animID, int dirIndex) {
		AnimationSet pack = GameWorld.animSets[animID];
		int width = 0;
		byte frames = pack.frameCounts[dirIndex];
		for (int i = 0; i < frames; ++i) {
			int packedWord = pack.packedFrameInfo[pack.frameOffsets[dirIndex] + (i << 1)];
			width += (packedWord >> 10 & 0x1F) * pack.getTertiaryGroup(dirIndex, i);
		}
		return width;
	}

	/**
	 * Swaps 0 with 1 and 2 with 3. Any other value gives -1.
	 */
	public static final byte opposite(int dir) {
		byte ret = -1;
		switch (dir) {
			case 0: {
				ret = 1;
				break;
			}
			case 1: {
				ret = 0;
				break;
			}
			case 2: {
				ret = 3;
				break;
			}
			case 3: {
				ret = 2;
			}
		}
		return ret;
	}

	/**
	 * Angle for a direction code: 0 gives 128, 2 gives 192 and 3 gives 64; 1 and any other value
	 * give 0.
	 */
	public static final short dirToAngle(int dir) {
		short ang = 0;
		switch (dir) {
			case 0: {
				ang = 128;
				break;
			}
			case 2: {
				ang = 192;
				break;
			}
			case 3: {
				ang = 64;
			}
		}
		return ang;
	}

	/**
	 * stats[slot + 12] is a 1-based level into AnimTable.effectLevels, and a level of 0 or below gives
	 * 0. This method reads column 1, while getSlotIntensity reads column 0.
	 */
	private final int getSlotDuration(int slot) {
		int ret;
		// A Hero takes the value from its own skills instead of the table.
		if (this instanceof Hero) {
			ret = ((Hero)this).getSkillValueHigh(slot);
		} else {
			int level = this.stats[slot + 12];
			if (level > 0) {
				ret = AnimTable.effectLevels[slot][level - 1][1];
			} else {
				ret = 0;
			}
		}
		return ret;
	}

	private final int getSlotIntensity(int slot) {
		int ret;
		if (this instanceof Hero) {
			ret = ((Hero)this).getSkillValueLow(slot);
		} else {
			int level = this.stats[slot + 12];
			if (level > 0) {
				ret = AnimTable.effectLevels[slot][level - 1][0];
			} else {
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Moves only tryX or tryY, by stats[2]. The step is skipped when the coordinate is already
	 * within stats[2] of the map edge; for example, step 4 at x 4 does not move left.
	 */
	private final void moveBy(int dir) {
		int step = this.stats[2];
		switch (dir) {
			case 0: {
				if (this.tryX <= step) break;
				this.tryX = (short)(this.tryX - step);
				break;
			}
			case 1: {
				if (this.tryX >= TileMap.mapWidth() - step) break;
				this.tryX = (short)(this.tryX + step);
				break;
			}
			case 2: {
				if (this.tryY <= step) break;
				this.tryY = (short)(this.tryY - step);
				break;
			}
			case 3: {
				if (this.tryY >= TileMap.mapHeight() - step) break;
				this.tryY = (short)(this.tryY + step);
			}
		}
	}

	/**
	 * Frame data of type 1 for the current frame, shifted by the actor's position.
	 */
	public final short[] getBoundsAtPos() {
		short[] b = GameWorld.animSets[this.attrs[6]].getFrameData((byte) 1, this.attrs[7], this.animState[0]);
		GameUtils.offsetRect(b, this.attrs[8], this.attrs[9]);
		return b;
	}

	/**
	 * True on the first tick of a frame that the animation set flags.
	 */
	public final boolean isFrameEnd() {
		boolean b = GameWorld.animSets[this.attrs[6]].isFlagSet(this.attrs[7], this.animState[0]);
		return this.animState[1] == 0 && b;
	}

	public final boolean isAnimReset() {
		return this.animState[0] == 0 && this.animState[1] == 0;
	}

	/**
	 * Hit type of the current frame, taken from the set's priority value. interactWith uses it as
	 * actionType.
	 */
	public final int getFrameHitType() {
		return GameWorld.animSets[this.attrs[6]].getPriority(this.attrs[7], this.animState[0]);
	}

	public final int getFrameExtraTicks() {
		return GameWorld.animSets[this.attrs[6]].getSecondaryGroup(this.attrs[7], this.animState[0]);
	}

	public final int getFrameStep() {
		return GameWorld.animSets[this.attrs[6]].getTertiaryGroup(this.attrs[7], this.animState[0]);
	}

	/**
	 * The quaternary bits 1, 2, 4 and 8 are each read only when the tick is 0. Each one therefore
	 * fires once per frame, however many ticks the frame lasts.
	 */
	public final boolean hasAttackFlag() {
		int f = GameWorld.animSets[this.attrs[6]].getQuaternaryGroup(this.attrs[7], this.animState[0]);
		return this.animState[1] == 0 && (f & 1) != 0;
	}

	public final boolean hasSoundFlag() {
		if (this.attrs[6] < 0 || GameWorld.animSets[this.attrs[6]] == null) {
			return false;
		}
		int f = GameWorld.animSets[this.attrs[6]].getQuaternaryGroup(this.attrs[7], this.animState[0]);
		return this.animState[1] == 0 && (f & 2) != 0;
	}

	public final boolean hasPauseFlag() {
		if (GameWorld.animSets[this.attrs[6]] == null) {
			return false;
		}
		int f = GameWorld.animSets[this.attrs[6]].getQuaternaryGroup(this.attrs[7], this.animState[0]);
		return this.animState[1] == 0 && (f & 4) != 0;
	}

	public final boolean hasMapFlag() {
		if (GameWorld.animSets[this.attrs[6]] == null) {
			return false;
		}
		int f = GameWorld.animSets[this.attrs[6]].getQuaternaryGroup(this.attrs[7], this.animState[0]);
		return this.animState[1] == 0 && (f & 8) != 0;
	}

	/**
	 * Moves by the current frame's step distance instead of stats[2], along facing attrs[15], and
	 * restores stats[2] afterwards. A frame step of 0 does nothing.
	 */
	public final void stepForward() {
		short dist = (short)this.getFrameStep();
		if (dist != 0) {
			short oldStep = (short)this.stats[2];
			this.stats[2] = dist;
			this.stepInDirection(this.attrs[15]);
			this.stats[2] = oldStep;
		}
	}

	/**
	 * Repeats steps until stepInDirection reports no change of position, so the actor slides along
	 * facingDir until it is stopped.
	 */
	public final void walkUntilBlocked() {
		short dist = (short)this.getFrameStep();
		if (dist != 0) {
			short oldStep = (short)this.stats[2];
			this.stats[2] = dist;
			while (this.stepInDirection(this.facingDir)) {
			}
			this.stats[2] = oldStep;
		}
	}

	public final void stepOnce() {
		short dist = (short)this.getFrameStep();
		if (dist != 0) {
			short oldStep = (short)this.stats[2];
			this.stats[2] = dist;
			this.stepInDirection(this.facingDir);
			this.stats[2] = oldStep;
		}
	}

	/**
	 * Moves by the frame step along awayAngle.
	 */
	public final void jumpBy() {
		short dist = (short)this.getFrameStep();
		if (dist != 0) {
			this.tryJumpBy(dist);
		}
	}

	/**
	 * Runs each update in state 4. It closes the x gap first, then the y gap, turning to face that
	 * axis before each stepTo; with both gaps zero, dir stays 1.
	 */
	public final void returnToTarget() {
		int dir = 1;
		if (this.attrs[8] < this.targetX) {
			dir = 1;
		} else if (this.attrs[8] > this.targetX) {
			dir = 0;
		} else if (this.attrs[9] < this.targetY) {
			dir = 3;
		} else if (this.attrs[9] > this.targetY) {
			dir = 2;
		}
		if (dir != this.attrs[15]) {
			this.setFacing((short)dir);
		}
		this.stepTo(this.attrs[15]);
		// Arriving, or four refused steps, ends the return: idle state, the facing given to
		// setTarget, flag 64 cleared and, if this return was counted, hitCount lowered.
		if (this.blockCount == 4 || this.attrs[8] == this.targetX && this.attrs[9] == this.targetY) {
			this.setState((short) 0);
			this.setFacing(this.targetDirection);
			this.clearFlag(64);
			if (this.hasFlag(512)) {
				this.clearFlag(512);
				--Actor.hitCount;
			}
		}
	}

	/**
	 * Ends a slot. Only slot 0 has something to undo: it puts back the speed saved by startSlot.
	 */
	public final void clearSlot(byte slot) {
		switch (slot) {
			case 0: {
				this.stats[2] = this.slotSaved[slot];
				break;
			}
		}
		this.slotActive[slot] = false;
		this.slotTimers[slot] = 0;
		this.slotSaved[slot] = 0;
	}

	/**
	 * The angle runs from the given point toward this actor. Because of that, tryJumpBy along
	 * `awayAngle` carries the actor away from that point. The boolean argument is not read.
	 */
	public final void setDirectionTo(int endX, int endY, boolean monster) {
		this.awayAngle = GameUtils.computeAngle(this.attrs[8] - endX, this.attrs[9] - endY);
	}

	/**
	 * Queues text for drawFloatTexts at age 0. Without a tag, hp is shown negated, so damage 5
	 * becomes "-5" and is drawn with the number images.
	 */
	public final void addFloatText(int hp, String tag) {
		String value = tag == null ? String.valueOf(-hp) : tag;
		if (this.floatTexts.size() > 0) {
			Integer.parseInt(((String[])this.floatTexts.elementAt(this.floatTexts.size() - 1))[1]);
		}
		this.floatTexts.addElement(new String[]{value, String.valueOf(0)});
	}

	public final void setActionWith(Actor that, int actionType) {
		this.actionType = (byte)actionType;
		this.setDirectionTo(that.attrs[8], that.attrs[9], true);
	}

	/**
	 * Reads attrs and then stats, the order in which save writes them.
	 */
	public void load(DataInputStream dis) throws Exception {
		this.attrs = GameUtils.readShortArray(dis);
		this.stats = GameUtils.readIntArray(dis);
	}

	public void save(DataOutputStream dos) throws Exception {
		GameUtils.writeShortArray(this.attrs, dos);
		GameUtils.writeIntArray(this.stats, dos);
	}

	/**
	 * Draws nothing when attrs[6] is negative or names no loaded set. Class flag 32 draws with
	 * paintParams, and facing 1 draws mirrored. Flag 256 hides every overlay, and exceptions are
	 * printed rather than thrown.
	 */
	public void paint(Graphics g, int offsetX, int offsetY) {
		try {
			short animId = this.attrs[6];
			if (animId < 0) {
				return;
			}
			AnimationSet pack = GameWorld.animSets[animId];
			if (pack == null) {
				System.out.println(new StringBuffer().append(">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=").append(this.attrs[1]).append("\n\tclassID=").append(this.attrs[0]).append("\n\tanimationID=").append(animId).toString());
				return;
			}
			if (!this.hasClassFlag(32)) {
				pack.drawFrames(g, this.attrs[7], this.animState[0], offsetX, offsetY, this.attrs[15] == 1);
			} else {
				pack.drawWithStates(g, this.attrs[7], this.animState[0], offsetX, offsetY, this.attrs[15] == 1, this.paintParams);
			}
			if (!this.hasFlag(256)) {
				this.drawFloatTexts(g, offsetX, offsetY);
				this.drawIcon(g, offsetX, offsetY - 50);
				this.drawEffect(g, offsetX, offsetY - 50);
				this.drawSlots(g, offsetX, offsetY);
				this.drawHpBar(g, offsetX, offsetY);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public abstract void onChanged();

	public final void setPhase(short phase) {
		this.attrs[4] = phase;
	}

	public final void setAnimFrame(short frame, short tick) {
		this.animState[0] = frame;
		this.animState[1] = tick;
	}

	/**
	 * Starts a walk back to (endX, endY) in state 4, with blockCount reset and flag 64 set.
	 * arrival also sets flag 512 and counts the actor in hitCount until returnToTarget finishes.
	 */
	public final void setTarget(short endX, short endY, short endDirection, boolean arrival) {
		this.targetX = endX;
		this.targetY = endY;
		this.targetDirection = endDirection;
		this.blockCount = 0;
		this.setFlag(64);
		this.setState((short) 4);
		if (arrival) {
			this.setFlag(512);
			++Actor.hitCount;
		}
	}

	/**
	 * Parks the animation on the last tick of its last frame. With freeze, flag 1024 makes
	 * syncAnim stop advancing it until setAnimIndex clears the flag.
	 */
	public final void setLastFrame(boolean freeze) {
		AnimationSet pack = this.getAnimPack();
		int lastFrame = pack.getFrameCount(this.attrs[7]) - 1;
		this.setAnimFrame((short)lastFrame, (short)(pack.getDuration(this.attrs[7], lastFrame) - 1));
		if (freeze) {
			this.setFlag(1024);
		}
	}

	/**
	 * Keeps the given array itself and starts offsets over at 0.
	 */
	public final void setBounds(short[] bounds) {
		this.bounds = bounds;
		this.offsets = new short[2];
	}

	public abstract void onReset();

	/**
	 * A single step of the given size that ignores tiles. It is refused when the actor starts
	 * inside the tile holding (x, y) and would leave it, or when a Trigger vetoes it. stats[2] is
	 * restored either way.
	 */
	public final boolean tryMove(int dir, int step, int x, int y) {
		boolean free;
		int oldStep = this.stats[2];
		this.stats[2] = (short)step;
		short oldX = this.attrs[8];
		this.tryX = oldX;
		short oldY = this.attrs[9];
		this.tryY = oldY;
		int marker = TileMap.getCell((byte) 1, oldX, oldY);
		TileMap.setCell((byte) 1, oldX, oldY, (byte) -1);
		this.moveBy(dir);
		// Top-left corner of the tile holding (x, y); for example, 16-pixel tiles and x = 37 give
		// 32.
		int regionX = x / TileMap.tileWidth() * TileMap.tileWidth();
		int regionY = y / TileMap.tileHeight() * TileMap.tileHeight();
		// a step that would leave the given tile is refused
		if (GameUtils.isInBounds(oldX, oldY, regionX, regionY, TileMap.tileWidth() + regionX - 1, TileMap.tileHeight() + regionY - 1) && !GameUtils.isInBounds(this.tryX, this.tryY, regionX, regionY, TileMap.tileWidth() + regionX - 1, TileMap.tileHeight() + regionY - 1)) {
			free = false;
		} else {
			free = true;
		}
		for (int i = 0; i < GameWorld.actors.length; ++i) {
			Actor actor = GameWorld.actors[i];
			if (actor == null || !(actor instanceof Trigger) || ((Trigger)actor).allowsMove(this, this.tryX, this.tryY)) continue;
			free = false;
			break;
		}
		if (!free) {
			this.tryX = this.attrs[8];
			this.tryY = this.attrs[9];
		} else {
			this.setPosition(this.tryX, this.tryY);
		}
		TileMap.setCell((byte) 1, this.tryX, this.tryY, (byte)marker);
		this.stats[2] = oldStep;
		return free;
	}

	/**
	 * A bullet is ignored by classes with none of flags 2, 4 and 32, by actors in death state 8,
	 * and by a flag-2 class already hurt with actionType 2. Damage uses bullet.fields[16] against
	 * defence stats[9].
	 */
	public boolean receiveAttack(Bullet bullet) {
		byte kind = GameWorld.classFlags[this.attrs[0]];
		boolean hit;
		if ((kind & 2) != 2 && (kind & 4) != 4 && (kind & 0x20) != 32 || this.attrs[3] == 8 || (kind & 2) == 2 && this.attrs[3] == 6 && this.actionType == 2) {
			hit = false;
		} else {
			int damage = this.calcDamage(bullet.fields[16], this.stats[9]);
			if (damage > 0) {
				this.addFloatText(damage, null);
				this.hitTimer = 3;
			}
			// Classes with flag 2 or 4 react as if the hero struck them. A class-32 actor only
			// dies or turns hurt, aiming awayAngle away from the bullet's owner.
			if (this.hasClassFlag(2) || this.hasClassFlag(4)) {
				this.interactWith(GameWorld.hero);
			} else if (this.hasClassFlag(32)) {
				if (this.hasFlag(128)) {
					this.actionType = 0;
					this.setState((short) 8);
				} else {
					this.setDirectionTo(bullet.owner.attrs[8], bullet.owner.attrs[9], true);
					this.setState((short) 6);
				}
			}
			hit = true;
		}
		return hit;
	}

	/**
	 * The immunity rules apply only when the attacker has class flag 32; other attackers always
	 * hit, using their stats[8] attack. A Hero attacker's attack is multiplied by extraLevel while
	 * waiting. It is doubled when a stats[36] percent roll succeeds, which also shows a tag above
	 * the hero.
	 */
	public boolean takeHitFrom(Actor that) {
		boolean hit;
		byte kind = GameWorld.classFlags[this.attrs[0]];
		boolean player = that.hasClassFlag(32);
		if (player && ((kind & 2) != 2 && (kind & 4) != 4 || this.attrs[3] == 8 || (kind & 2) == 2 && this.attrs[3] == 6 && this.actionType == 2)) {
			hit = false;
		} else {
			boolean crit = false;
			int attack = 0;
			if (player) {
				attack = that instanceof Hero ? ((Hero)that).getAttack() : 0;
				if (that instanceof Hero && ((Hero)that).waiting) {
					attack *= ((Hero)that).extraLevel;
				}
				if (that instanceof Hero && GameUtils.rollPercent(that.stats[36])) {
					attack *= 2;
					crit = true;
				}
			} else {
				attack = that.stats[8];
			}
			int damage = this.calcDamage(attack, this.stats[9]);
			if (damage > 0) {
				this.addFloatText(damage, null);
				this.hitTimer = 3;
				if (crit) {
					GameWorld.hero.addFloatText(0, "\u81f4\u547d\u4e00\u51fb");
				}
			}
			// Only a class-32 attacker triggers the hurt reaction and the status effects.
			if (player) {
				this.interactWith(that);
			}
			hit = true;
		}
		return hit;
	}

	/**
	 * Frame data of type 2, offset to (x, y). When facing 1 and the left and right edges are not
	 * both 0, both edges move by |left + right|. Example: left -10 and right 4 give 6, so the box
	 * becomes -4 to 10, mirrored about x.
	 */
	public final short[] getBoundsFor(short animId, short dirIndex, short frameIndex, short x, short y) {
		short[] b = GameWorld.animSets[animId].getFrameData((byte) 2, dirIndex, frameIndex);
		if ((b[0] != 0 || b[0] != b[2]) && this.attrs[15] == 1) {
			short w = (short)(b[0] + b[2]);
			if (w < 0) {
				w = (short)-w;
			}
			b[0] = (short)(b[0] + w);
			b[2] = (short)(b[2] + w);
		}
		GameUtils.offsetRect(b, x, y);
		return b;
	}

	/**
	 * Damage is 10% of attack plus 90% of the amount by which attack exceeds defence, using
	 * integer division, and it is taken from HP here. Example: attack 50 and defence 20 give 5 +
	 * 27 = 32; attack 10 and defence 50 give 1.
	 */
	public final int calcDamage(int attack, int defence) {
		int rawExcessDamage = (attack - defence) * 90 / 100;
		int excessDamage = rawExcessDamage < 0 ? 0 : rawExcessDamage;
		int damage = attack * 10 / 100 + excessDamage;
		this.changeHp(-damage);
		return damage;
	}

	/**
	 * Tries the attacker's chances stats[18] to stats[20] for slots 0, 1 and 2 in order. It starts
	 * the first slot whose roll succeeds and whose total duration is positive; a success with zero
	 * duration moves on to the next slot.
	 */
	public final void applyEffectsFrom(Actor that) {
		// no new effect while another one is still running
		for (int i = this.slotActive.length - 1; i >= 0; --i) {
			if (this.slotActive[i]) {
				return;
			}
		}
		boolean applied = false;
		for (int statIndex = 18; statIndex <= 20 && !applied; ++statIndex) {
			if (!GameUtils.rollPercent(that.stats[statIndex])) continue;
			int slot = statIndex - 18;
			int duration = that.getSlotDuration(slot);
			int intensity = that.getSlotIntensity(slot);
			int bonusIndex = slot + 3;
			short bonusIntensity;
			short bonusDuration;
			// The receiver's own level in stats[slot + 15] adds a bonus from
			// AnimTable.effectLevels[slot + 3]. The level is 1-based, so 0 means no bonus. Column 1
			// holds the duration and column 0 the intensity.
			if (this.stats[bonusIndex + 12] > 0) {
				int level = this.stats[bonusIndex + 12];
				bonusDuration = AnimTable.effectLevels[bonusIndex][level - 1][1];
				bonusIntensity = AnimTable.effectLevels[bonusIndex][level - 1][0];
			} else {
				bonusIntensity = 0;
				bonusDuration = 0;
			}
			int totalDuration = duration + bonusDuration;
			int totalIntensity = intensity + bonusIntensity;
			if (totalDuration > 0) {
				this.startSlot((byte)slot, totalDuration, (short)totalIntensity);
				applied = true;
			}
		}
	}

	/**
	 * Draws at a fixed screen spot, ignoring x and y. It draws only for class flag 4 while alive
	 * and unpaused, with flagBits[64] equal to 1 and showHpBar set. Example: HP 50 of 200 fills 50
	 * * 208 / 200 + 1 = 53 pixels.
	 */
	public final void drawHpBar(Graphics g, int x, int y) {
		if (!GameWorld.paused && this.attrs[3] != 8 && this.hasClassFlag(4) && this.stats[5] > 0 && GameWorld.flagBits[64] == 1 && GameWorld.showHpBar) {
			int w = 208;
			int fillWidth = this.stats[4] * w / this.stats[5] + 1;
			g.setColor(0);
			g.fillRect(20, 270, 208, 6);
			g.setColor(0xFF0000);
			g.fillRect(20, 270, fillWidth, 6);
			g.setColor(0xFFFF00);
			g.drawRect(20, 270, 208, 6);
		}
	}

	/**
	 * Records the old state, restarts animTick, marks the actor dirty and calls onChanged before
	 * any death handling. Entering 8 resets the phase; for a reviveable actor it also arms
	 * deathTimer and sets GameWorld.timeStop.
	 */
	public void setState(short newState) {
		if (GameWorld.paused && this instanceof Hero) {
			GameWorld.cancelAuto();
		}
		this.lastState = this.attrs[3];
		this.attrs[3] = newState;
		this.animTick = 0;
		this.dirty = true;
		this.onChanged();
		if (newState == 8) {
			this.setPhase((short) 0);
			if (this.reviveable) {
				this.deathTimer = 100;
				GameWorld.timeStop = 10L;
			}
		}
		// state and prevState mirror attrs[3] and lastState. resetState sets both to -1.
		this.state = newState;
		this.prevState = this.lastState;
	}

	public final void setPosition(short x, short y) {
		this.attrs[8] = x;
		this.attrs[9] = y;
	}

	/**
	 * Adopts the array itself, so later writes to attrs land in the caller's array. attrs[3] is
	 * set directly, skipping setState and onChanged, before the actor registers with GameWorld and
	 * onReset runs.
	 */
	public final void setAttributes(short[] attributes) {
		this.attrs = attributes;
		this.attrs[3] = 0;
		GameWorld.registerActor(this);
		this.onReset();
		this.pathDone = false;
	}

	public final short directionToActor(Actor that) {
		int endX = that.attrs[8];
		int endY = that.attrs[9];
		int startX = this.attrs[8];
		int startY = this.attrs[9];
		return Actor.tileKind(endX - startX, endY - startY);
	}

	public final void drawIcon(Graphics g, int x, int y) {
		if (this.iconId != -1) {
			IconDrawer.drawIcon(g, this.iconId, x, y);
		}
	}

	/**
	 * Calls onChanged so that subclasses see the turn.
	 */
	public final void setFacing(short newFacing) {
		this.attrs[15] = newFacing;
		this.onChanged();
	}

	/**
	 * One frame of behaviour: slot timers first, then the busy, hit and cooldown countdowns, which
	 * still run on the frame that checkFinished ends. It returns false only for a state outside 0
	 * to 8.
	 */
	public boolean update() {
		Actor[] control_actors;
		this.updateSlots();
		if (this.busyTimer > 0) {
			this.busyTimer = (byte)(this.busyTimer - 1);
		}
		if (this.hitTimer > 0) {
			this.hitTimer = (byte)(this.hitTimer - 1);
		}
		if (this.cooldown > 0) {
			this.cooldown = (short)(this.cooldown - 1);
		}
		if (this.checkFinished()) {
			return true;
		}
		// With flag 2 set, the frame's sound mark plays sound 4.
		if (this.hasFlag(2) && this.hasSoundFlag()) {
			GameWorld.playSound(4, 300);
		}
		// While paused, the Hero's pause mark cancels auto mode. Otherwise it hands
		// GameWorld.setActors a list with the hero first and every other actor after. The Hero's
		// map mark toggles panelOpen.
		if (this instanceof Hero) {
			if (this.hasPauseFlag()) {
				if (GameWorld.paused) {
					GameWorld.cancelAuto();
				} else {
					control_actors = new Actor[GameWorld.actors.length + 1];
					control_actors[0] = GameWorld.hero;
					for (int i = 1; i < control_actors.length; ++i) {
						control_actors[i] = GameWorld.actors[i - 1];
					}
					GameWorld.setActors(control_actors, 1);
				}
			}
			if (this.hasMapFlag()) {
				GameWorld.panelOpen = !GameWorld.panelOpen;
			}
		}
		// State 3 does nothing. States 4, 7 and 8 have default handlers here; the rest do nothing
		// unless a subclass overrides them.
		switch (this.attrs[3]) {
			case 0: {
				this.onIdle();
				break;
			}
			case 1: {
				this.onState1();
				break;
			}
			case 2: {
				this.onSpecial();
				break;
			}
			case 3: {
				break;
			}
			case 4: {
				this.onReturn();
				break;
			}
			case 5: {
				this.onAttack();
				break;
			}
			case 6: {
				this.onHurt();
				break;
			}
			case 7: {
				this.onGuard();
				break;
			}
			case 8: {
				this.onDeath();
				break;
			}
			default: {
				return false;
			}
		}
		return true;
	}

	/**
	 * Plays the effect that startEffect chose from set 0, and stops once its frame state is back
	 * at 0, 0.
	 */
	public final void drawEffect(Graphics g, int x, int y) {
		if (this.effectActive) {
			AnimationSet pack = GameWorld.animSets[0];
			pack.advanceFrame(this.effectId, this.effectParams);
			pack.drawFrames(g, this.effectId, this.effectParams[0], x, y, false);
			if (this.effectParams[0] == 0 && this.effectParams[1] == 0) {
				this.effectActive = false;
			}
		}
	}

	/**
	 * Switching animation lifts the freeze flag and restarts at frame 0, tick 0.
	 */
	public final void setAnimIndex(short animIndex) {
		if (this.hasFlag(1024)) {
			this.clearFlag(1024);
		}
		this.attrs[7] = animIndex;
		this.animState[1] = 0;
		this.animState[0] = 0;
	}

	/**
	 * Returns null for a negative or unloaded set and prints a console message in the second case.
	 */
	public final AnimationSet getAnimPack() {
		AnimationSet pack = null;
		try {
			short animId = this.attrs[6];
			if (animId < 0) {
				return null;
			}
			pack = GameWorld.animSets[animId];
			if (pack != null) {
				return pack;
			}
			System.out.println(new StringBuffer().append(">>getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=").append(this.attrs[1]).append("\n\tclassIdx=").append(this.attrs[0]).toString());
			return null;
		}
		catch (Exception e) {
			e.printStackTrace();
			return pack;
		}
	}

	public final boolean hasClassFlag(int flag) {
		return Actor.hasBits(GameWorld.classFlags[this.attrs[0]], flag);
	}

	/**
	 * Tests only the other actor's position point against this actor's hit box, not box against
	 * box.
	 */
	public final boolean collidesWith(Actor that) {
		short[] b = this.getHitBox();
		return GameUtils.isInBounds(that.attrs[8], that.attrs[9], b[0], b[1], b[2], b[3]);
	}

	public final short getX() {
		return this.attrs[8];
	}

	public final short getY() {
		return this.attrs[9];
	}

	public final void setIconId(int iconId) {
		if (this.iconId != iconId) {
			this.iconId = iconId;
		}
	}

	/**
	 * Advances the current animation one tick. A frozen actor (flag 1024) stays put. While slot 0
	 * is active, the advance is skipped on even timer values, halving the rate unless the actor is
	 * dead.
	 */
	public final void syncAnim() {
		if (this.hasFlag(1024)) {
			return;
		}
		if (this.slotActive[0] && (this.slotTimers[0] & 1) == 0 && this.attrs[3] != 8) {
			return;
		}
		short animId = this.attrs[6];
		short animIndex = this.attrs[7];
		if (animId >= 0) {
			if (animIndex < 0) {
				return;
			}
			AnimationSet pack = GameWorld.animSets[animId];
			if (pack != null) {
				pack.advanceFrame(animIndex, this.animState);
			}
		}
	}

	/**
	 * Entries rise 4 pixels per unit of age. Negative numbers use missImage glyphs, 9 wide and 13
	 * tall, for their first three frames, and damageImage glyphs, 7 by 11, after that. Other text
	 * is a shadowed string shown from age 1.
	 */
	public final void drawFloatTexts(Graphics g, int x, int y) {
		boolean needRemoveFirst = false;
		for (int i = 0; i < this.floatTexts.size(); ++i) {
			String[] s = (String[])this.floatTexts.elementAt(i);
			int age = Integer.parseInt(s[1]);
			if (s[0].startsWith("-")) {
				if (++age > 3) {
					int halfWidth = String.valueOf(s[0]).length() * 7 >> 1;
					GameUtils.drawImageNumbers(g, GameWorld.damageImage, String.valueOf(s[0]), new int[]{0, x - halfWidth, y - 50 - age * 4 - 11, halfWidth << 1, 11});
				} else {
					int halfWidth = String.valueOf(s[0]).length() * 9 >> 1;
					GameUtils.drawImageNumbers(g, GameWorld.missImage, String.valueOf(s[0]), new int[]{0, x - halfWidth, y - 50 - age * 4 - 13, halfWidth << 1, 13});
				}
			} else if (++age > 0) {
				GameUtils.drawShadowedString(g, s[0], x, y - 20 - age * 4, Graphics.HCENTER | Graphics.BOTTOM, 0xF0BA09, 0);
			}
			// An entry reaching age 10 is not stored back. Element 0, the oldest, is dropped after
			// the loop, so at most one entry leaves per call.
			if (age < 10) {
				s[1] = String.valueOf(age);
				this.floatTexts.setElementAt(s, i);
			} else {
				needRemoveFirst = true;
			}
			// Newer entries wait until this one has risen a font height. With a 16-pixel font, the
			// next entry is drawn only once this one's age reaches 4.
			if (age * 4 < g.getFont().getHeight()) break;
		}
		if (needRemoveFirst) {
			this.floatTexts.removeElementAt(0);
		}
	}

	public final short[] getHitBox() {
		this.hitBox[0] = this.attrs[10];
		this.hitBox[1] = this.attrs[11];
		this.hitBox[2] = this.attrs[12];
		this.hitBox[3] = this.attrs[13];
		return this.hitBox;
	}

	public final byte getOppositeDir() {
		return Actor.opposite(this.attrs[15]);
	}

	/**
	 * Effect animations start 23 indices into animation set 0, which drawEffect reads.
	 */
	public final void startEffect(int effectId) {
		this.effectActive = true;
		this.effectId = (short)(effectId + 23);
		this.effectParams[0] = 0;
		this.effectParams[1] = 0;
	}

	/**
	 * Direction perpendicular to the facing, for resolveSlide: left and right give 3 and 2, up and
	 * down give 0 and 1. getDirCodeY returns the opposite of each.
	 */
	public final byte getDirCodeX() {
		byte ret;
		switch (this.attrs[15]) {
			case 0: {
				ret = 3;
				break;
			}
			case 1: {
				ret = 2;
				break;
			}
			case 2: {
				ret = 0;
				break;
			}
			case 3: {
				ret = 1;
				break;
			}
			default: {
				ret = -1;
			}
		}
		return ret;
	}

	public final byte getDirCodeY() {
		byte ret;
		switch (this.attrs[15]) {
			case 0: {
				ret = 2;
				break;
			}
			case 1: {
				ret = 3;
				break;
			}
			case 2: {
				ret = 1;
				break;
			}
			case 3: {
				ret = 0;
				break;
			}
			default: {
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * Draws the overlays of active slots 2, 1 and 0 in that order, so slot 0's overlay is drawn
	 * last. Slot 3 has no overlay.
	 */
	public final void drawSlots(Graphics g, int x, int y) {
		for (byte i = 2; i >= 0; i = (byte)(i - 1)) {
			if (!this.slotActive[i]) continue;
			AnimationSet pack = GameWorld.animSets[1];
			pack.advanceFrame(Actor.actorAnims[i], this.slotArgs[i]);
			pack.drawFrames(g, Actor.actorAnims[i], this.slotArgs[i][0], x, y, false);
		}
	}

	public final short[] getBounds() {
		return this.getBoundsFor(this.attrs[6], this.attrs[7], this.animState[0], this.attrs[8], this.attrs[9]);
	}

	/**
	 * Acts only when attrs[5] is not negative and finished is unset: the actor is detached from
	 * GameWorld and its state mirrors are reset. It returns true only if finished is set by then,
	 * which resetState itself does not do.
	 */
	public boolean checkFinished() {
		if (this.attrs[5] > -1 && !this.finished) {
			GameWorld.detachActor(this);
			this.resetState();
			if (this.finished) {
				return true;
			}
		}
		return false;
	}

	public final void resetState() {
		this.state = -1;
		this.prevState = -1;
	}

	/**
	 * Phase 100 ignores tiles. Otherwise the target tile must be 0, and a tile of 32 gets a second
	 * try at the slid position from resolveSlide. The result is whether the position actually
	 * changed, not whether the move was allowed.
	 */
	public final boolean stepInDirection(int dir) {
		boolean canMove;
		short oldX = this.attrs[8];
		this.tryX = oldX;
		short oldY = this.attrs[9];
		this.tryY = oldY;
		int marker = TileMap.getCell((byte) 1, oldX, oldY);
		TileMap.setCell((byte) 1, oldX, oldY, (byte) -1);
		this.moveBy(dir);
		canMove = this.attrs[4] == 100;
		if (!canMove) {
			canMove = TileMap.tileAt(this.tryX, this.tryY) == 0;
		}
		if (!canMove && TileMap.tileAt(this.tryX, this.tryY) == 32) {
			int[] slidePos = this.resolveSlide();
			this.tryX = (short)slidePos[0];
			this.tryY = (short)slidePos[1];
			canMove = TileMap.tileAt(this.tryX, this.tryY) == 0;
		}
		for (int i = 0; i < GameWorld.actors.length; ++i) {
			Actor actor = GameWorld.actors[i];
			if (actor == null || !(actor instanceof Trigger) || ((Trigger)actor).allowsMove(this, this.tryX, this.tryY)) continue;
			canMove = false;
			break;
		}
		if (!canMove) {
			this.tryX = this.attrs[8];
			this.tryY = this.attrs[9];
		} else {
			this.setPosition(this.tryX, this.tryY);
		}
		canMove = oldX != this.tryX || this.tryY != oldY;
		TileMap.setCell((byte) 1, this.tryX, this.tryY, (byte)marker);
		return canMove;
	}

	public void onIdle() {
	}

	/**
	 * Flag 128 stays set until onDeath clears it, even if HP is raised again.
	 */
	public final void changeHp(int delta) {
		this.stats[4] = this.stats[4] + delta;
		if (this.stats[4] <= 0) {
			this.setFlag(128);
			if (this instanceof Tower) {
				this.setPhase((short) 0);
			}
		}
		// Clamping runs after the flag test, so an overkill still sets flag 128 and leaves HP at
		// 0.
		this.clampStats();
	}

	public void onSpecial() {
	}

	public final void changeMp(int delta) {
		this.stats[6] = this.stats[6] + delta;
		this.clampStats();
	}

	public void onState1() {
	}

	public void onReturn() {
		this.returnToTarget();
	}

	public void onAttack() {
	}

	/**
	 * Moves dist along awayAngle, x by cosine and y by sine, and clamps the result 8 units inside
	 * the map edges; for example, -5 becomes 8. A non-zero tile refuses the move and returns
	 * false.
	 */
	public final boolean tryJumpBy(int dist) {
		int dy = GameUtils.scaleBySine(dist, this.awayAngle);
		int dx = GameUtils.scaleByCosine(dist, this.awayAngle);
		short oldX = this.attrs[8];
		this.tryX = oldX;
		short oldY = this.attrs[9];
		this.tryY = oldY;
		int marker = TileMap.getCell((byte) 1, oldX, oldY);
		TileMap.setCell((byte) 1, oldX, oldY, (byte) -1);
		this.tryX = (short)(this.tryX + dx);
		this.tryY = (short)(this.tryY + dy);
		if (this.tryX <= 0) {
			this.tryX = 8;
		} else if (this.tryX >= TileMap.mapWidth()) {
			this.tryX = (short)(TileMap.mapWidth() - 8);
		}
		if (this.tryY <= 0) {
			this.tryY = 8;
		} else if (this.tryY >= TileMap.mapHeight()) {
			this.tryY = (short)(TileMap.mapHeight() - 8);
		}
		boolean clear = true;
		for (int i = 0; i < GameWorld.actors.length; ++i) {
			Actor actor = GameWorld.actors[i];
			if (actor == null || !(actor instanceof Trigger) || ((Trigger)actor).allowsMove(this, this.tryX, this.tryY)) continue;
			clear = false;
			break;
		}
		boolean success;
		if (clear) {
			if (TileMap.tileAt(this.tryX, this.tryY) != 0) {
				success = false;
			} else {
				this.attrs[8] = this.tryX;
				this.attrs[9] = this.tryY;
				success = true;
			}
		} else {
			// a blocking trigger leaves the actor in place but still counts as done
			success = true;
		}
		TileMap.setCell((byte) 1, this.attrs[8], this.attrs[9], (byte)marker);
		return success;
	}

	public void onHurt() {
	}

	public void onGuard() {
		if (this.isAnimReset()) {
			this.setState((short) 0);
		}
	}

	/**
	 * Runs when the death animation wraps to frame 0, tick 0. With deathTimer left, it holds the
	 * last frame and releases timeStop. Otherwise it replaces flag 128 with flag 256, which hides
	 * the overlays in paint.
	 */
	public void onDeath() {
		if (this.isAnimReset()) {
			if (this.deathTimer > 0) {
				GameWorld.timeStop = 0L;
				this.setLastFrame(true);
			} else {
				this.clearFlag(128);
				this.setFlag(256);
				this.clearFlag(8);
				this.clearFlag(16);
			}
		}
	}

	public final void clearPending() {
		this.pending.removeAllElements();
	}

	/**
	 * Each path point is 9 bytes: time at 0 and 1, animation index at 2, x at 4 and 5, y at 6 and
	 * 7, and flag bits at 8. The 16-bit values are read through GameWorld.toCoord.
	 */
	public final void followPath() {
		byte[] data = GameWorld.pathData[GameWorld.mapIndex][this.pathIndex];
		int points = data.length / 9;
		// Moves stepIndex until stepTime equals a point's time, lies strictly between it and the
		// next, or is past the last point. A time before the first point clears flag 16 and stops.
		while (GameWorld.stepTime != GameWorld.toCoord(data[this.stepIndex * 9 + 0], data[this.stepIndex * 9 + 0 + 1])) {
			if (GameWorld.stepTime > GameWorld.toCoord(data[data.length - 9 + 0], data[data.length - 9 + 0 + 1]) || GameWorld.stepTime > GameWorld.toCoord(data[this.stepIndex * 9 + 0], data[this.stepIndex * 9 + 0 + 1]) && GameWorld.stepTime < GameWorld.toCoord(data[this.stepIndex * 9 + 9 + 0], data[this.stepIndex * 9 + 9 + 0 + 1])) break;
			if (GameWorld.stepTime < GameWorld.toCoord(data[this.stepIndex * 9 + 0], data[this.stepIndex * 9 + 0 + 1])) {
				--this.stepIndex;
				if (this.stepIndex >= 0) continue;
				this.clearFlag(16);
				this.stepIndex = 0;
				return;
			}
			if (GameWorld.stepTime >= GameWorld.toCoord(data[this.stepIndex * 9 + 9 + 0], data[this.stepIndex * 9 + 9 + 0 + 1])) {
				++this.stepIndex;
			}
		}
		// At a point's own time, on every third stepCount: bits 2 or 4 clear flags 16 and 8,
		// otherwise 16 is set; bit 1 gives facing 1, otherwise 3; bit 8 ends the path. The point's
		// position and animation are then applied.
		if (GameWorld.stepTime == GameWorld.toCoord(data[this.stepIndex * 9 + 0], data[this.stepIndex * 9 + 0 + 1]) && GameWorld.stepCount % 3 == 0) {
			if ((data[this.stepIndex * 9 + 8] & 2) == 2 || (data[this.stepIndex * 9 + 8] & 4) == 4) {
				this.clearFlag(16);
				this.clearFlag(8);
			} else {
				this.setFlag(16);
			}
			if ((data[this.stepIndex * 9 + 8] & 1) == 1) {
				this.setFacing((short) 1);
			} else {
				this.setFacing((short) 3);
			}
			if ((data[this.stepIndex * 9 + 8] & 8) == 8) {
				this.pathIndex = -1;
				return;
			}
			int animIndex = data[this.stepIndex * 9 + 2] & 255;
			this.attrs[8] = GameWorld.toCoord(data[this.stepIndex * 9 + 4], data[this.stepIndex * 9 + 4 + 1]);
			this.attrs[9] = GameWorld.toCoord(data[this.stepIndex * 9 + 6], data[this.stepIndex * 9 + 6 + 1]);
			this.setAnimIndex((short)animIndex);
		}
		// Between points, x and y are interpolated on stepCount at three counts per time unit.
		// Example: times 10 and 14, x from 100 to 140 and stepCount 36 give duration 12, elapsed 6
		// and x 120.
		if (this.stepIndex < points - 1) {
			short startX = GameWorld.toCoord(data[this.stepIndex * 9 + 4], data[this.stepIndex * 9 + 4 + 1]);
			short startY = GameWorld.toCoord(data[this.stepIndex * 9 + 6], data[this.stepIndex * 9 + 6 + 1]);
			short endX = GameWorld.toCoord(data[this.stepIndex * 9 + 4 + 9], data[this.stepIndex * 9 + 4 + 9 + 1]);
			short endY = GameWorld.toCoord(data[this.stepIndex * 9 + 6 + 9], data[this.stepIndex * 9 + 6 + 9 + 1]);
			int duration = (GameWorld.toCoord(data[this.stepIndex * 9 + 9 + 0], data[this.stepIndex * 9 + 9 + 0 + 1]) - GameWorld.toCoord(data[this.stepIndex * 9 + 0], data[this.stepIndex * 9 + 0 + 1])) * 3;
			int currentTime = GameWorld.stepCount - GameWorld.toCoord(data[this.stepIndex * 9 + 0], data[this.stepIndex * 9 + 0 + 1]) * 3;
			this.attrs[8] = (short)(startX + (endX - startX) * currentTime / duration);
			this.attrs[9] = (short)(startY + (endY - startY) * currentTime / duration);
		}
	}

	/**
	 * The timer runs durationSeconds * 1000 / 80 updates, so 3 seconds give 37. Slot 0 cuts speed
	 * by intensity percent, so speed 8 at 25 becomes 6. Slot 1 stores intensity as damage per
	 * pulse, and slot 2 returns the actor to idle state 0.
	 */
	public void startSlot(byte slot, int durationSeconds, short intensity) {
		this.slotActive[slot] = true;
		this.slotTimers[slot] = durationSeconds * 1000 / 80;
		switch (slot) {
			case 0: {
				this.slotSaved[slot] = (short)this.stats[2];
				this.stats[2] = this.stats[2] * (100 - intensity) / 100;
				if (this.stats[2] > 1) break;
				// The slowed speed never drops below 2, e.g. speed 2 at intensity 60 would
				// otherwise be 1, and with intensity 100 or more 0 or negative.
				this.stats[2] = 2;
				break;
			}
			case 1: {
				this.slotSaved[slot] = intensity;
				break;
			}
			case 2: {
				this.slotSaved[slot] = 0;
				this.setState((short) 0);
				break;
			}
		}
	}

	/**
	 * Keeps HP between 0 and stats[5], and MP between 0 and stats[7].
	 */
	public final void clampStats() {
		if (this.stats[4] < 0) {
			this.stats[4] = 0;
		} else if (this.stats[4] > this.stats[5]) {
			this.stats[4] = this.stats[5];
		}
		if (this.stats[6] < 0) {
			this.stats[6] = 0;
		} else if (this.stats[6] > this.stats[7]) {
			this.stats[6] = this.stats[7];
		}
	}
}
