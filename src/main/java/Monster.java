/**
 * Drives a ranged enemy. onIdle counts down the cooldown in frameStep, then either enters attack
 * state 5 when the hero stands within its arc, resetting the cooldown from stats[38], or calls
 * hasFlag with its direction to the hero. onAttack steps forward at the end of each frame, fires
 * three bullets when the attack flag is set and returns to state 0 when the animation resets.
 * onChanged picks the animation from frameTable by state and direction.
 */
public final class Monster extends PathSprite {

    /**
     * Rows are indexed by state attrs[3] and columns by direction attrs[15] from 0 to 3; state 5
     * facing direction 2 gives animation 4.
     */
    public static final short[][] frameTable = {
            { 0, 0, 1, 2 }, { 0, 0, 0, 0 }, { 0, 0, 1, 2 },
            { 0, 0, 1, 2 }, { 0, 0, 0, 0 }, { 3, 3, 4, 5 },
            { 6, 6, 7, 8 }, { 0, 0, 0, 0 }, { 9, 9, 10, 11 },
            { 0, 0, 0, 0 }, { 0, 0, 0, 0 }
    };

    public final boolean canAttackPlayer() {
        short dir = attrs[15];
        short nx = attrs[8];
        short ny = attrs[9];
        short px = GameWorld.hero.attrs[8];
        short py = GameWorld.hero.attrs[9];
        // The arc test uses the two range values that onReset copies from attrs 28 and 27.
        return GameUtils.isWithinArc(dirToAngle(dir),
                nx, ny, stats[34], stats[35],
                px, py);
    }
    @Override
    public final void onReset() {
        stats = new int[39];
        stats[8] = attrs[29];
        stats[9] = attrs[30];
        stats[34] = attrs[28];
        stats[35] = attrs[27];
        stats[32] = attrs[26];
        stats[33] = attrs[25];
        stats[3] = attrs[23];
        stats[21] = attrs[24];
        stats[37] = attrs[32];
        stats[36] = attrs[33];
        stats[5] = stats[4] = attrs[34];
        stats[10] = attrs[35];
        stats[38] = attrs[31];


        super.onReset();
    }
    @Override
    public final void onChanged() {
        super.setAnimIndex(frameTable[attrs[3]][attrs[15] + 0]);
    }

    @Override
    public final void onIdle() {
        if (frameStep > 0) {
            frameStep--;
        }
        else if (canAttackPlayer()) {
            frameStep = (short) stats[38];
            setState((short) 5);
        }
        else {
            hasFlag(directionToActor(GameWorld.hero));
        }

    }
    @Override
    public final void onAttack() {
        // Extra ticks of the current frame are added to animState[1] only while the actor is not
        // dirty.
        if (!dirty && getFrameExtraTicks() > 0) {
            animState[1] += getFrameExtraTicks();
        }
        if (isFrameEnd()) {
            stepForward();
            if (hasAttackFlag()) {
                short[] bounds = getBounds();
                short facingAngle = dirToAngle(attrs[15]);
                // Fire a spread of three bullets around the facing angle.
                for(int i = -1; i <= 1; i++)
                {
                    // Offsets of 16 on either side of the facing. The two checks keep the angle
                    // within 0 to 255; for example, facing 8 minus 16 gives 248.
                    int angle = facingAngle + (i*16);
                    if(angle<0)
                        angle += 256;
                    if(angle>255)
                        angle -= 256;
                    // The 16-step sector of each bullet's angle selects its graphic at sector +
                    // 13.
                    short sector = angleSector(angle,16);
                    Bullet.spawn(null, 5, attrs[6],
                            sector + 13, 12, bounds[0], bounds[1], 0, 0,
                            angle, 8, stats[8], this, false);
                }
            }
        }
        if (isAnimReset()) {
            setState((short) 0);
        }
    }

    @Override
    public final void onHurt() {
        // The hurt state lasts at least two ticks and then ends once the animation resets,
        // clearing actionType.
        animTick++;
        if (animTick > 1 && isAnimReset()) {
            setState((short) 0);
            actionType = 0;
        }
    }

    @Override
    public final void onDeath() {
        // Once the death animation resets, the last frame is held.
        if (isAnimReset())
            setLastFrame(true);
    }


}
