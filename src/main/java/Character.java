/*
 * Runs an enemy that waits, then moves vertically under per-step acceleration and hurts any hero
 * its bounds overlap. update dispatches on the state in attrs[3], and the timers from onIdle and
 * onSpecial start the two movements. Both movements read velocity and acceleration from frame
 * bytes of the actor's animation. A partner ChaserSprite, looked up through stats[28], receives
 * copies of stats[4] and stats[5] and is told to change state at key moments.
 */
import javax.microedition.lcdui.Graphics;

// Character that rises and falls through a jump cycle, driving a linked ChaserSprite
public final class Character extends Actor {
    public short kind;
    public int recoverTimer;
    public int attackTimer;
    public boolean rising = false;
    public short baseY;                        // Y position the ascent stops at
    public short strikeX;                       // the player's x where the strike starts
    public short velocity;                     // vertical velocity, grows by attackData[3] each step
    /**
     * Index 1 is the starting velocity and index 3 the amount added to it on each step; the other
     * bytes are not read here.
     */
    public byte[] attackData = new byte[4];

    /**
     * Per-instance frame counter for the overlay drawn in paint, advanced once per paint call.
     */
    public short[] frame = new short[2];

    public final void paint(Graphics graphics, int x, int y) {
        super.paint(graphics, x, y);
        // The overlay appears only in states 9 and 11, the two movement states.
        if (attrs[3] != 9 && attrs[3] != 11) {
            return;
        }
        AnimationSet animationSet = GameWorld.animSets[19];
        animationSet.advanceFrame((short) 6, this.frame);
        // Drawn at the fixed screen height baseY minus the camera offset, not at the actor's own
        // y.
        animationSet.drawFrames(graphics, 6, this.frame[0], x, baseY - Camera.getCamY(), false);
    }

    public final void onChanged() {
        // The first entry of the state's stateTable row gives the animation index.
        super.setAnimIndex(stateTable[attrs[3]][0]);
    }

    public final boolean update() {
        short[] bounds = getBounds();
        // Skips the hit test while the bounds have equal left and right edges.
        if (bounds[0] != bounds[2]) {
            checkHits();
        }
        boolean handled = super.update();
        if (handled) return true;
        switch (attrs[3]) {
            default:
                return handled;
            case 8:
                onDeath();
                return false;
            case 9:
                stepAscent();
                return true;
            case 10:
                finishLanding();
                return true;
            case 11:
                stepDescent();
                return false;
        }
    }

    /**
     * Counts calls until attackTimer passes stats[27], then starts the state 11 movement;
     * finishLanding resets the count.
     */
    public final void onIdle() {
        if (attackTimer++ < stats[27]) return;
        setState((short) 11);
        attackData = GameWorld.animSets[attrs[6]].readFrameBytes(attrs[7]);
        velocity = attackData[1];
    }

    public final void onSpecial() {
        // Requires rising, then waits until recoverTimer passes stats[26] before starting the
        // state 9 movement.
        if (!rising || recoverTimer++ < stats[26]) return;
        setState((short) 9);
        attackData = GameWorld.animSets[attrs[6]].readFrameBytes(attrs[7]);
        velocity = attackData[1];
    }

    public final void onHurt() {
        ChaserSprite chaser = (ChaserSprite) GameWorld.findActor(stats[28]);
        if (chaser != null) {
            chaser.stats[4] = stats[4];
            chaser.stats[5] = stats[5];
        }
        // Leaves the hurt state only after its animation has played back to the start.
        if (!isAnimReset()) return;
        setState((short) 0);
    }

    public final void onDeath() {
        super.onDeath();
        if (!isAnimReset()) return;
        ChaserSprite chaser = (ChaserSprite) GameWorld.findActor(stats[28]);
        if (chaser == null) return;
        // Clearing dirty makes the handoff to the chaser run once until dirty is set again.
        if (!dirty) return;
        dirty = false;
        chaser.actionType = 0;
        chaser.setState((short) 8);
        chaser.stats[4] = stats[4];
        chaser.stats[5] = stats[5];
    }

    public final void setState(short state) {
        super.setState(state);
    }

    public final void finishLanding() {
        if (!isAnimReset()) return;
        setState((short) 0);
        attackTimer = 0;
    }

    public final void stepAscent() {
        velocity += attackData[3];
        // For example, with attackData[1] = -6 and attackData[3] = 1, the y offsets over steps are
        // -5, -4, -3, and so on.
        int newY = attrs[9] + velocity;
        setPosition(attrs[8], (short) newY);
        // Once y reaches or passes baseY, y is clamped to baseY.
        if (attrs[9] < baseY) return;
        attrs[9] = this.baseY;
        setState((short) 10);
    }

    public final void stepDescent() {
        velocity += attackData[3];
        int newY = attrs[9] + velocity;
        setPosition(attrs[8], (short) newY);
        int camY = (short) Camera.getCamY();
        // Movement continues until y is at or above the camera's top edge.
        if (attrs[9] > camY) return;
        setState((short) 2);
        rising = false;
        ChaserSprite chaser = (ChaserSprite) GameWorld.findActor(stats[28]);
        if (chaser == null) return;
        chaser.setState((short) 16);
    }

    // Returns true if any overlapping target accepted an attack from this character
    public final boolean checkHits() {
        boolean hit = false;

        for (int index = 0; index < GameWorld.heroes.length; index++) {
            if (GameUtils.rectsIntersect(getBounds(), GameWorld.heroes[index].getBoundsAtPos())
                    && GameWorld.heroes[index].takeHitFrom(this)) {
                hit = true;
            }
        }

        return hit;
    }

    public final void onReset() {
        // Sized 29 so that index 28, the chaser id, fits.
        stats = new int[29];
        stats[28] = attrs[15];
        stats[26] = attrs[16];
        stats[27] = attrs[17];
        setState((short) 2);
        rising = false;
        // Cleared after being copied into stats[28].
        attrs[15] = 0;
    }

    /**
     * Indexed by state number.
     */
    public static final short[][] stateTable = new short[][] {new short[]{3}, new short[0], new short[]{0}, new short[0], new short[0], new short[0], new short[]{4}, new short[0], new short[]{5}, new short[]{1}, new short[]{2}, new short[]{5}, new short[]{0}};

}
