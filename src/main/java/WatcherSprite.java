/*
 * An actor with no reset or change behaviour. Its idle handler turns type 36 toward the first hero
 * by swapping animations 3 and 4 by x, and its saved state is the whole attrs array.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class WatcherSprite extends Actor {
	@Override
	public final void onReset() {
	}

	@Override
	public final void onChanged() {
	}

	@Override
	public final void onIdle() {
		// type 36 turns to face the player
		if (attrs[6] == 36) {
			if (attrs[7] == 3 && GameWorld.heroes[0].attrs[8] < attrs[8]) {
				attrs[7] = 4;
			}

			if (attrs[7] == 4 && GameWorld.heroes[0].attrs[8] > attrs[8]) {
				attrs[7] = 3;
			}
		}

	}

	@Override
	public final void load(DataInputStream stream) throws Exception {
		attrs = GameUtils.readShortArray(stream);
	}

	@Override
	public final void save(DataOutputStream stream) throws Exception {
		GameUtils.writeShortArray(attrs, stream);
	}
}
