/**
 * Represents a companion whose health sits in stats[4] and stats[5]; onReset loads it and two
 * thresholds from attrs, faces the companion in direction 0 and starts it in state 2. onHurt
 * returns to state 2 and, once the animation resets, picks animation 2, 1 or 0 by health, while
 * setState switches to animation 3 for state 8 and 5 for state 6.
 */
public final class Companion extends Actor {

    @Override
    public final void onReset()
    {
        stats = new int[28];
        stats[4] = stats[5] = attrs[22];
        stats[9] = attrs[19];
        stats[26] = attrs[20];
        stats[27] = attrs[21];
        stats[10] = attrs[23];
        attrs[15] = 0;
        setState((short) 2);
    }

    @Override
    public final void onChanged() {}

    @Override
    public final void setState(short state)
    {
        super.setState(state);
        if (state == 8)
        {
            super.setAnimIndex((short) 3);
        }
        else if (state == 6)
        {
            super.setAnimIndex((short) 5);
        }
    }

    @Override
    public final void onSpecial() {}

    @Override
    public final void onHurt() {
        setState((short) 2);
        if (isAnimReset()) {
            // The lower threshold is checked first: with stats[27] at 10 and stats[26] at 30,
            // health 25 selects animation 1.
            if (stats[4] <= stats[27])
                super.setAnimIndex((short) 2);
            else if (stats[4] <= stats[26])
                super.setAnimIndex((short) 1);
            else
                super.setAnimIndex((short) 0);
        }
    }

    @Override
    public final void onDeath() {
        super.onDeath();
    }

}
