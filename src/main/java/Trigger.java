/*
 * Manages region triggers that start when the hero touches one while no other trigger is current.
 * Activation raises a flag, sets this trigger's confinement rect from its hit box and edges and
 * detaches every PathSprite. onState1 then ends the trigger by its mode in stats[27].
 * finishActivation raises the end flags, resets the rect to the shared base region and moves to
 * state 2 or 8. allowsMove reports whether a watcher inside the rect may step out of it, according
 * to the restriction mode in stats[32].
 */
import javax.microedition.lcdui.Graphics;

public final class Trigger extends Actor {

    /**
     * The trigger the hero is in; onIdle activates a trigger only while this is null, so only one
     * runs at a time.
     */
    public static Trigger current;
    /**
     * Edge flags: index 0 left, 1 right, 2 top, 3 bottom, loaded from attrs 24, 25, 22 and 23; a
     * value of 1 takes that edge from the hit box.
     */
    public byte[] edges = new byte[4];
    private short[] rect = new short[4];
    /**
     * Shared fallback region filled by setRegion as left, top, right and bottom.
     */
    private static short[] baseRect = new short[4];
    private int activeTicks;
    /**
     * Ids (attrs[1]) of actors claimed through claimSlot, with -1 marking a free slot.
     */
    private short[] slots;

    public static final void clearCurrent()
    {
        current = null;
    }
    public static final void setRegion(int left, int top, int width, int height)
    {
        baseRect[0] = (short) (left);
        baseRect[1] = (short) (top);
        baseRect[2] = (short) (left + width);
        baseRect[3] = (short)  (top + height);
    }

    public final void activate()
    {
        // stats[30] is the start flag index; -1 or less means none.
        if (stats[30] >= 0)
        {
            GameWorld.triggerFlags[stats[30]] = 1;
        }
        inheritRect(this);
        activeTicks = 0;
        setState((short) 1);
        // Every PathSprite in the world is detached at activation.
        for (int i = 0; i < GameWorld.actors.length; i++)
        {
            if (GameWorld.actors[i] instanceof PathSprite)
            {
                ((PathSprite) GameWorld.actors[i]).detach();
            }
        }
    }

    public final void finishActivation()
    {
        if (stats[31] >= 0)
        {
            GameWorld.triggerFlags[stats[31]] = 1;
        }
        if (stats[33] >= 0)
        {
            GameWorld.triggerFlags[stats[33]] = 1;
        }
        inheritRect(null);
        // stats[26] chooses the end state: 0 gives state 2 and 1 gives state 8.
        if (stats[26] == 0)
            setState((short) 2);
        else if (stats[26] == 1)
            setState((short) 8);
    }

    /**
     * A kill while this trigger is current raises its mode-3 flag, so such a trigger ends on a kill.
     */
    public final void onEnemyKilled()
    {
        if (stats[27] == 3 && stats[28] > -1)
        {
            GameWorld.triggerFlags[stats[28]] = 1;
        }
    }

    public final short[] getRect()
    {
        return getHitBox();
    }
    @Override
    public final void onReset()
    {
        // Slot 26 is the end mode, 27 the finish mode, 28 and 29 the mode arguments, 30 and 31 the
        // start and end flags, 32 the restriction mode and 33 a second end flag.
        stats = new int[34];
        stats[26] = attrs[15];
        stats[27] = attrs[16];
        stats[28] = attrs[17];
        stats[29] = attrs[18];
        stats[30] = attrs[19];
        stats[31] = attrs[20];
        stats[32] = attrs[21];
        stats[33] = attrs[26];
        edges[0] = (byte) attrs[24];
        edges[1] = (byte) attrs[25];
        edges[2] = (byte) attrs[22];
        edges[3] = (byte) attrs[23];
        // Slots are allocated once and cleared to -1 on every reset.
        if (this.slots == null)
            this.slots = new short[12];
        for (int i = 0; i < this.slots.length; i++)
            this.slots[i] = -1;
        activeTicks = 0;
    }

    @Override
    public final void paint(Graphics graphics, int offsetX, int offsetY)
    {
    }

    public final void inheritRect(Trigger from)
    {
        short[] source = null;
        byte[] edgeFlags = null;
        // current is updated to from, which may be null, before the rect is rebuilt from it.
        if (from != current)
        {
            current = from;
        }
        if (current == null)
        {
            source = baseRect;
            edgeFlags = new byte[]{ 1, 1, 1, 1 };
        }
        else
        {
            source = current.getRect();
            edgeFlags = current.edges;
        }
        short left;
        if (edgeFlags[0] == 1)
        {
            left = source[0];
        }
        else
        {
            left = baseRect[0];
        }
        short top;
        if (edgeFlags[2] == 1) {
            top = source[1];
        }
        else
        {
            top = baseRect[1];
        }
        short right;
        if (edgeFlags[1] == 1) {
            right = source[2];
        }
        else
        {
            right = baseRect[2];
        }
        short bottom;
        if (edgeFlags[3] == 1) {
            bottom = source[3];
        }
        else
        {
            bottom = baseRect[3];
        }
        rect[0] = left;
        rect[1] = top;
        rect[2] = right;
        rect[3] = bottom;
    }

    public final boolean allowsMove(Actor watcher, int possibleX, int possibleY)
    {
        // Restriction mode 4 allows every move.
        if (stats[32] == 4)
            return true;
        if (GameUtils.isInBounds(watcher.attrs[8], watcher.attrs[9],
                rect[0], rect[1], rect[2], rect[3]))
        {
            int targetX = watcher.attrs[8];
            int targetY = watcher.attrs[9];
            int stepDistance = watcher.stats[2];
            // The predicted position is one step of the watcher's stats[2] in its direction
            // attrs[15].
            switch (watcher.attrs[15]) {
                case 0: {
                    targetX -= stepDistance;
                    break;
                }
                case 1: {
                    targetX += stepDistance;
                    break;
                }
                case 2: {
                    targetY -= stepDistance;
                    break;
                }
                case 3: {
                    targetY += stepDistance;
                    break;
                }
            }
            // When this object's tryX or tryY is -1, the predicted coordinate replaces the value
            // passed in.
            if (!(tryX != -1)) {
                possibleX = targetX;
            }
            if (!(tryY != -1)) {
                possibleY = targetY;
            }
            if (!GameUtils.isInBounds(possibleX, possibleY,
                    rect[0], rect[1], rect[2], rect[3])) {

                // The hero is always kept inside. Otherwise mode 3 blocks everyone, mode 1 blocks
                // path sprites whose stats[29] equals this trigger's id attrs[1], and mode 2
                // blocks path sprites with stats[26] of 1 and stats[28] equal to that id.
                if (watcher instanceof Hero)
                    return false;
                if (stats[32] == 0) {
                    if (watcher instanceof Hero)
                        return false;
                }
                else if (stats[32] == 3)
                    return false;
                else if (stats[32] == 1) {
                    if ((watcher instanceof PathSprite) && watcher.stats[29] == attrs[1])
                        return false;
                }
                else if (stats[32] == 2 && (watcher instanceof PathSprite) && watcher.stats[26] == 1 && watcher.stats[28] == attrs[1])
                    return false;
            }
        }
        return true;
    }
    @Override
    public final void onChanged()
    {
    }

    @Override
    public final boolean update()
    {
        return super.update();
    }
    /**
     * Returns false when the actor's id is already stored or no slot is free, else stores it in
     * the first free slot. With slots [-1, 5, ...], id 5 returns false and id 7 takes slot 0.
     */
    public final boolean claimSlot(Actor actor)
    {
        int empty = -1;

        for (int i = 0; i < this.slots.length; i++)
        {
            if (slots[i] == -1 && empty == -1)
                empty = i;
            if (slots[i] == -1 || slots[i] != actor.attrs[1]) continue;
            empty = -1;
            break;
        }
        if (empty == -1)
            return false;
        this.slots[empty] = actor.attrs[1];
        return true;

    }

    @Override
    public final void onIdle()
    {
        if (current == null && collidesWith(GameWorld.hero))
            activate();
    }

    @Override
    public final void onSpecial()
    {
        // Once the hero has left, state 0 lets onIdle activate this trigger again.
        if (!collidesWith(GameWorld.hero))
            setState((short) 0);
    }

    @Override
    public final void onState1()
    {
        // activeTicks counts ticks spent in state 1.
        activeTicks++;
        // By default the trigger finishes when the hero stops touching it; modes 1 to 4 replace
        // that result.
        boolean finished = !collidesWith(GameWorld.hero);
        label:
        switch (stats[27]) {
            case 1: {
                // Mode 1 waits on the actor whose id is in stats[29], finishing when it is gone,
                // has flag 256 or has completed its path; without an id it finishes at once.
                if (stats[29] > -1) {
                    Actor target = GameWorld.findActor(stats[29]);
                    if (target == null) {
                        finished = true;
                        break;
                    }
                    if (target.hasFlag(256) || target.pathDone)
                        finished = true;
                }
                else
                    finished = true;
                break;
            }
            case 2: {
                // Mode 2 stays active while any claimed actor still in the world has not finished
                // its path, even after the player leaves.
                for (int i = 0; i < this.slots.length; i++)
                    if (this.slots[i] != -1 && GameWorld.findActor(this.slots[i]) != null && !GameWorld.findActor(this.slots[i]).pathDone) {
                        finished = false;
                        break label;
                    }
                finished = true;
                break;
            }
            case 3: {
                // Mode 3 consumes the flag by clearing it, so a later activation waits for a fresh
                // one.
                if (stats[28] > -1 && GameWorld.triggerFlags[stats[28]] > 0) {
                    GameWorld.triggerFlags[stats[28]] = 0;
                    finished = true;
                }
                break;
            }
            case 4: {
                // Mode 4 counts 12 ticks per unit, so stats[28] of 5 finishes on tick 60.
                if (activeTicks / 12 >= stats[28])
                    finished = true;
                break;
            }
        }
        if (finished)
            finishActivation();
    }

    @Override
    public final void onDeath()
    {
        // With end mode 1, every path sprite standing inside this trigger's hit box is put into
        // state 8 unless it is already there.
        if (stats[26] == 1)
            for (int i = 0; i < GameWorld.actors.length; i++) {
                Actor sprite = GameWorld.actors[i];
                if (sprite != null && sprite instanceof PathSprite) {
                    short[] targetBounds = getRect();
                    if (GameUtils.isInBounds(sprite.attrs[8], sprite.attrs[9], targetBounds[0], targetBounds[1], targetBounds[2], targetBounds[3])) {
                        if (sprite.attrs[3] != 8) {
                            sprite.setState((short) 8);
                        }
                    }
                }
            }
        // Releases current so another trigger can activate.
        if (current == this)
            current = null;

        super.onDeath();
    }
}
