/*
 * An actor that makes itself GameWorld's active trigger when the hero stands in its hit box, or at
 * once when bypassCheck is set. Kind 0 instead returns false from update when checkFinished holds.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class EventTrigger extends Actor {
    public int kind;
    public boolean bypassCheck;

    public EventTrigger(int type) {
        this.bypassCheck = false;
        this.kind = type;
    }

    @Override
    public final void onReset() {
    }

    @Override
    public final void load(DataInputStream reader) {
    }

    @Override
    public final void save(DataOutputStream writer) {
    }

    @Override
    public final void onChanged() {
    }

    @Override
    public final boolean update() {
        if (kind == 0 && checkFinished()) return false;
        if (kind == 1 && GameWorld.activeTrigger != this) {
            Actor hero = GameWorld.hero;
            short[] bounds = getHitBox();
            if (!bypassCheck && !GameUtils.isInBounds(hero.attrs[8], hero.attrs[9], bounds[0], bounds[1], bounds[2], bounds[3])) {
                return true;
            }
            // If another trigger was active, its pathIndex becomes -1 and this trigger gets flag
            // 256.
            if (GameWorld.activeTrigger != null && GameWorld.activeTrigger != this) {
                GameWorld.activeTrigger.pathIndex = -1;
                setFlag(256);
            }
            GameWorld.focusTarget = GameWorld.findActor(attrs[1]);
            GameWorld.activeTrigger = this;
            GameWorld.focusIndex = -1;
            // Only the first entry of GameWorld.actors is checked; if it has flag 8, it returns to
            // state 0.
            int i = 0;
            while (i < 1) {
                if (GameWorld.actors[i].hasFlag(8)) {
                    GameWorld.actors[i].setState((short) 0);
                }
                ++i;
            }
            KeyState.reset();
        }
        return true;
    }
}
