/*
 * An enemy that picks an attack zone around itself from the first hero's position and drives two
 * linked actors: an effect sprite whose animation follows its state, and a strike actor it drops
 * from the top of the screen. update tests contact damage whenever its box has width. When the
 * inherited path logic leaves the tick unhandled, it then runs the handlers for states 11 to 14
 * and 16. setState keeps the effect actor in step on each change, and onReset copies spawn
 * attributes into the stats that the other methods read.
 */
import javax.microedition.lcdui.Graphics;

public final class ChaserSprite extends PathSprite {
	/**
	 * The row is the state in attrs[3]. Only row 5 has several columns, chosen by extraByte 0, 1
	 * or 2, which give animations 1, 2 and 6.
	 */
	public static final short[][] ANIM_TABLE = {
		{0}, new short[0], {0}, new short[0], new short[0], {1, 2, 6}, {13}, new short[0], {12}, {0}, {0}, {4}, {8}, {3}, {9}, {10}, {11}
	};
	/**
	 * Static, so every instance shares it as the corner buffer for getAttackDirection, which
	 * overwrites it for each zone it tests.
	 */
	public static short[] scratchPos = new short[4];

	@Override
	public final void onAttack() {
		// The frame's extra ticks accumulate into animState[1] only until a contact hit lands during
		// this attack.
		if (!dirty && getFrameExtraTicks() > 0) {
			animState[1] += getFrameExtraTicks();
		}

		// On each frame end the sprite steps forward and, if the frame carries the attack flag,
		// tests contact; dirty then records whether that test hit.
		if (isFrameEnd()) {
			stepForward();
			if (hasAttackFlag()) {
				dirty = hitTouchingHeroes();
			}
		}

		// When the attack animation ends, state 12 leads through onCharge back to state 2.
		if (isAnimReset()) {
			setState((short) 12);
		}
	}

	public final void returnToIdle() {
		if (isAnimReset()) {
			setState((short) 2);
		}
	}

	public final void onRetreat() {
		if (isAnimReset()) {
			setState((short) 11);
		}
	}

	public final void summonStrike() {
		if (isAnimReset()) {
			// State 15 plays while the strike actor stats[37] is placed at the first hero's x and
			// the camera's top y, with baseY holding the hero's y, and is given this sprite's
			// stats 4, 5, 8 and 9.
			setState((short) 15);
			Character strike = (Character) GameWorld.findActor(stats[37]);
			if (strike != null) {
				strike.strikeX = GameWorld.heroes[0].attrs[8];
				strike.baseY = GameWorld.heroes[0].attrs[9];
				strike.setPosition(strike.strikeX, (short) Camera.getCamY());
				strike.setState((short) 2);
				strike.stats[4] = stats[4];
				strike.stats[9] = stats[9];
				strike.stats[8] = stats[8];
				strike.stats[5] = stats[5];
				strike.rising = true;
				strike.recoverTimer = 0;
			}
		}
	}

	public final void onIdle2() {
		if (isAnimReset()) {
			setState((short) 5);
		}
	}

	public final void onCharge() {
		if (isAnimReset()) {
			setState((short) 2);
			// frameStep 15 makes onSpecial count down 15 calls before it picks the next attack.
			frameStep = 15;
		}
	}

	@Override
	public final void onIdle() {
		setState((short) 2);
	}

	@Override
	public final void onSpecial() {
		// Once frameStep is 0, a zone is tested on every call. A hit in any zone first rolls
		// stats[35] percent for summon state 14; otherwise the left and right zones use state 5
		// with extraByte picking animation 1 or 2, and the lower zone uses state 13. With no zone
		// hit nothing changes and the test repeats on the next call.
		if (frameStep > 0) {
			--frameStep;
		} else {
			int direction = this.getAttackDirection();
			if (direction >= 0 && GameUtils.rollPercent(stats[35])) {
				setState((short) 14);
			} else {
				switch (direction) {
					case 0:
						extraByte = 0;
						setState((short) 5);
						break;
					case 1:
						extraByte = 1;
						setState((short) 5);
						break;
					case 2:
						extraByte = 2;
						setState((short) 13);
					default:
				}

			}
		}
	}

	@Override
	public final void onHurt() {
		setState((short) 2);
	}

	// 0: player above and to the left, 1: above and to the right, 2: below, -1: out of reach
	public final int getAttackDirection() {
		short playerX = GameWorld.heroes[0].attrs[8];
		short playerY = GameWorld.heroes[0].attrs[9];
		int x = this.attrs[8];
		short y = this.attrs[9];
		// Zones are tested left, right, then below: 120 high above the sprite, or stats[32] deep
		// below it. Example: x 200, y 300 and stats[33] 80 give a left rect (120,180)-(200,300)
		// and a right rect (200,180)-(280,300).
		scratchPos[0] = (short) (x - stats[33]);
		scratchPos[1] = (short) (y - 120);
		scratchPos[2] = (short) x;
		scratchPos[3] = y;
		if (GameUtils.isPointInRectCorners(playerX, playerY, scratchPos)) {
			return 0;
		} else {
			scratchPos[0] = (short) x;
			scratchPos[1] = (short) (y - 120);
			scratchPos[2] = (short) (x + stats[33]);
			scratchPos[3] = y;
			if (GameUtils.isPointInRectCorners(playerX, playerY, scratchPos)) {
				return 1;
			} else {
				scratchPos[0] = (short) (x - 100);
				scratchPos[1] = y;
				scratchPos[2] = (short) (x + 100);
				scratchPos[3] = (short) (y + stats[32]);
				if (GameUtils.isPointInRectCorners(playerX, playerY, scratchPos)) {
					return 2;
				} else {
					return -1;
				}
			}
		}
	}

	public final boolean hitTouchingHeroes() {
		boolean hit = false;

		// takeHitFrom runs for every overlapping player; the result is true if any of them
		// reports a hit.
		for (int i = 0; i < GameWorld.heroes.length; ++i) {
			if (GameUtils.rectsIntersect(getBounds(), GameWorld.heroes[i].getBoundsAtPos()) && GameWorld.heroes[i].takeHitFrom(this)) {
				hit = true;
			}
		}

		return hit == true;
	}

	@Override
	public final void onChanged() {
		byte variant = 0;
		switch (attrs[3]) {
			case 5:
				variant = extraByte;
				break;
		}

		super.setAnimIndex(ANIM_TABLE[attrs[3]][variant]);
	}

	@Override
	public final void onReset() {
		stats = new int[38];
		// stats[32] and stats[33] size the attack zones, stats[35] is the summon chance, and
		// stats[36] and stats[37] are the ids of the effect and strike actors.
		stats[4] = stats[5] = attrs[32];
		stats[8] = attrs[24];
		stats[9] = attrs[25];
		stats[32] = attrs[22];
		stats[33] = attrs[23];
		stats[34] = attrs[26];
		stats[35] = attrs[27];
		stats[36] = attrs[34];
		stats[37] = attrs[35];
		stats[10] = attrs[33];
		// PathSprite.onReset calls setState(10) through this override, so the sprite ends in state
		// 10. The attrs[15] clear must follow that call because it copies attrs[21] into
		// attrs[15].
		setState((short) 2);
		super.onReset();
		attrs[15] = 0;
	}

	@Override
	public final void setState(short newState) {
		// An instance showing animation 15 to 18 acts as another ChaserSprite's effect, so it
		// ignores state changes here and AI in update; state 6 is never entered through this method.
		if ((attrs[7] < 15 || attrs[7] > 18) && newState != 6) {
			super.setState(newState);
			// The cast means the actor named by stats[36] must be a ChaserSprite. It is moved onto
			// this sprite and shows 16, 17 or 18 in state 5 according to extraByte, and 15
			// otherwise.
			Actor effect = (ChaserSprite) GameWorld.findActor(stats[36]);
			if (effect != null) {
				effect.setPosition(attrs[8], attrs[9]);
				if (state == 5) {
					if (extraByte == 0) {
						effect.setAnimIndex((short) 16);
					} else if (extraByte == 1) {
						effect.setAnimIndex((short) 17);
					} else if (extraByte == 2) {
						effect.setAnimIndex((short) 18);
					}
				} else {
					effect.setAnimIndex((short) 15);
				}

			}
		}
	}

	@Override
	public final void onDeath() {
		super.onDeath();
		// On death the effect returns to animation 15, and the strike actor goes to state 2 with
		// rising cleared.
		Actor effect = (ChaserSprite) GameWorld.findActor(stats[36]);
		if (effect != null) {
			effect.setAnimIndex((short) 15);
		}

		Character strike = (Character) GameWorld.findActor(stats[37]);
		if (strike != null) {
			strike.setState((short) 2);
			strike.rising = false;
		}
	}

	@Override
	public final boolean update() {
		short[] box = getBounds();
		// Equal left and right edges mean there is no active box, so contact is tested only while
		// the box has width; the result is not used here.
		if (box[0] != box[2]) {
			hitTouchingHeroes();
		}

		if (attrs[7] < 15 || attrs[7] > 18) {
			if (!super.update()) {
				switch (attrs[3]) {
					case 11:
						onIdle2();
						break;
					case 12:
						onCharge();
						break;
					case 13:
						onRetreat();
						break;
					case 14:
						summonStrike();
						break;
					case 16:
						returnToIdle();
				}

				return true;
			}
		}

		return true;
	}

	@Override
	public final void paint(Graphics graphics, int x, int y) {
		super.paint(graphics, x, y);
		if (bounds != null) {
			AnimationSet effects = GameWorld.animSets[18];
			effects.advanceFrame((short) 13, offsets);
			// The flash is centred on bounds. Because + binds before >>, edges 100 and 140 give
			// 120, and the camera offset is then subtracted.
			effects.drawFrames(graphics, 13, offsets[0], (bounds[0] + bounds[2] >> 1) - Camera.getCamX(), (bounds[1] + bounds[3] >> 1) - Camera.getCamY(), false);
			// Once advanceFrame leaves both offsets at 0, bounds is cleared, so the effect is no
			// longer drawn.
			if (offsets[0] == 0 && offsets[1] == 0) {
				bounds = null;
			}
		}

	}
}
