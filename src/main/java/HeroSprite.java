/**
 * An enemy that cycles attack and teleport: after an attack it waits stats[37] ticks in state 13,
 * jumps to an anchor actor, shows state 12, then idles in state 0. update counts animTick every
 * tick and dispatches states 11 to 13. The teleport choice sets extraByte, which onChanged and
 * onAttack use to choose between an aimed shot and an eight-way burst. onReset maps spawn
 * attributes into stats before the PathSprite reset.
 */
public final class HeroSprite extends PathSprite {
	public static final short[][] FRAME_TABLE = {
		{0}, {}, {5}, {}, {}, {3, 4}, {6}, {}, {7}, {0}, {0}, {2}, {1}, {11}
	};

	@Override
	public final void onAttack() {
		if (isFrameEnd()) {
			short[] box = getBounds();
			if (extraByte == 0) {
				// The aimed shot's angle runs from the box's first corner to the first hero.
				int angle = GameUtils.computeAngle(GameWorld.heroes[0].attrs[8] - box[0], GameWorld.heroes[0].attrs[9] - box[1]);
				Bullet.spawn(null, 69, attrs[6], 9, 10, GameWorld.heroes[0].attrs[8], GameWorld.heroes[0].attrs[9], 0, 0, angle, 0, stats[8], this, false);
			} else {
				// eight shots, 32 angle steps apart
				for (int i = 0; i < 8; ++i) {
					Bullet.spawn(null, 5, attrs[6], 8, 10, box[0], box[1], 0, 0, i * 32, 11, stats[8], this, false);
				}
			}
		}

		if (isAnimReset()) {
			setState((short) 2);
		}
	}

	public final void startAttack() {
		if (isAnimReset()) {
			setState((short) 13);
			// Restarting animTick makes teleport wait stats[37] ticks counted from this point.
			animTick = 0;
		}
	}

	public final void teleport() {
		if (animTick >= stats[37]) {
			Actor anchor;
			// stats[40] counts teleports to the random anchors in stats[32] to stats[35]. Once it
			// reaches a value drawn by randomRange(4, 6), the sprite goes to anchor stats[36]
			// instead, with extraByte 1 for the burst, and the count restarts.
			if (stats[40] >= GameUtils.randomRange(4, 6)) {
				anchor = GameWorld.findActor(stats[36]);
				extraByte = 1;
				stats[40] = 0;
			} else {
				anchor = GameWorld.findActor(stats[GameUtils.randomRange(32, 35)]);
				stats[40]++;
				extraByte = 0;
			}

			if (anchor != null) {
				setPosition(anchor.attrs[8], anchor.attrs[9]);
				setState((short) 12);
			} else {
				System.out.println("张角关联的点没有激活！！！！！！！！");
			}
		}

	}

	public final void idleAction() {
		if (isAnimReset()) {
			setState((short) 0);
		}
	}

	@Override
	public final void onIdle() {
		if (isAnimReset()) {
			setState((short) 5);
		}

	}

	@Override
	public final void onSpecial() {
		if (isAnimReset()) {
			setState((short) 11);
		}

	}

	@Override
	public final void onHurt() {
		if (isAnimReset()) {
			setState((short) 11);
		}
	}

	@Override
	public final void onChanged() {
		byte variant = 0;
		switch (attrs[3]) {
			case 5:
				variant = extraByte;
				break;
		}

		super.setAnimIndex(FRAME_TABLE[attrs[3]][variant]);
	}

	@Override
	public final void onReset() {
		// The array is new on each reset, so the teleport count in stats[40] restarts at 0.
		stats = new int[41];
		stats[4] = stats[5] = attrs[29];
		stats[8] = attrs[22];
		stats[9] = attrs[23];
		stats[32] = attrs[31];
		stats[33] = attrs[32];
		stats[34] = attrs[33];
		stats[35] = attrs[34];
		stats[36] = attrs[38];
		stats[37] = attrs[35];
		stats[38] = attrs[36];
		stats[39] = attrs[37];
		stats[10] = attrs[30];
		setState((short) 0);
		super.onReset();
		// super.onReset copies attrs[21] into attrs[15], so this clear has to come after it.
		attrs[15] = 0;
	}

	@Override
	public final void setState(short newState) {
		super.setState(newState);
	}

	@Override
	public final void onDeath() {
		if (isAnimReset() && !pathDone) {
			// drops are placed at the top-left of the current tile
			int cellX = attrs[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
			int cellY = attrs[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;
			// Each drop rolls attrs[25] percent on its own, so none, some or all of them may
			// appear.
			if (GameUtils.rollPercent(attrs[25]) && attrs[27] >= 0) {
				Projectile.createAt((byte) 1, attrs[27], (short) cellX, (short) cellY);
			}

			if (GameUtils.rollPercent(attrs[25]) && attrs[26] >= 0) {
				Projectile.createAt((byte) 1, attrs[26], (short) cellX, (short) cellY);
			}

			if (GameUtils.rollPercent(attrs[25]) && attrs[28] > 0) {
				for (int i = 0; i < attrs[28]; ++i) {
					Projectile.createAt((byte) 2, attrs[28], (short) cellX, (short) cellY);
				}
			}
		}

		super.onDeath();
	}

	@Override
	public final boolean update() {
		// animTick counts every tick, including ticks that super.update handles.
		++animTick;
		if (!super.update()) {
			switch (attrs[3]) {
				case 11:
					startAttack();
					break;
				case 12:
					idleAction();
					break;
				case 13:
					teleport();
			}
		}

		return true;
	}
}
