/*
 * A dropped item that scatters from where it spawns and then waits for the hero to collect it.
 * create claims a free GameWorld.actors slot, picks a random angle, and chooses a Drug and an
 * attrs[7] value from the drop type and index. update first moves it through the shrinking steps
 * table, mirroring the angle off non-empty tiles. In phase 1 it passes its Drug to the hero's
 * useDrug once the hero is within a tile, or removes itself when life runs out.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile extends Actor
{
    /**
     * Used from the last entry down to the first, so an unblocked projectile moves 8, 8, 4, 3, 2
     * and then 1 unit along its angle, 26 in total.
     */
    public static final int[] steps = { 1, 2, 3, 4, 8, 8 };

    private int stepIndex;

    private int angle;

    private int dx;

    private int dy;

    private int kind;

    private boolean active;

    private Drug drug;

    private int phase;

    /**
     * Counted down only after scattering ends; the projectile removes itself after 181 such
     * updates if the hero never reaches it.
     */
    private int life = 180;

    /**
     * Returns null when GameWorld has no free sprite slot; otherwise the projectile is already
     * registered in GameWorld.actors.
     */
    public final static Projectile create(final byte type, final int index)
    {
        Projectile projectile;
        int slot = GameWorld.findFreeSlot();
        if (slot == -1)
        {
            projectile = null;
        }
        else
        {
            projectile = new Projectile();
            GameWorld.actors[slot] = projectile;

            projectile.attrs = new short[16];

            projectile.attrs[0] = 3;
            // The slot is kept here so update can clear its own entry from GameWorld.actors.
            projectile.attrs[1] = ((short) (slot));
            projectile.attrs[4] = 50;
            projectile.attrs[5] = -1;
            projectile.attrs[6] = 0;
            projectile.attrs[7] = 0;
            projectile.attrs[8] = 0;
            projectile.attrs[9] = 0;

            projectile.setFlag(8);

            projectile.setFlag(16);

            projectile.active = true;

            projectile.phase = 0;

            // The angle lies in 0 to 255, and dx and dy are precomputed for the first and largest
            // step.
            projectile.angle = GameUtils.randomInt(256);
            projectile.stepIndex = steps.length - 1;
            projectile.dx = GameUtils.scaleByCosine(steps[projectile.stepIndex], projectile.angle);

            projectile.dy = GameUtils.scaleBySine(steps[projectile.stepIndex], projectile.angle);

            // Type -1 and unknown types leave kind 0 and drug null, so the item still scatters and
            // is removed on contact but applies nothing.
            switch (type)
            {
                case -1:
                    System.out.println("你看到我说明掉落物品类型出问题了:)");
                    break;
                case 2:
                    projectile.attrs[7] = 11;
                    projectile.kind = 2;
                    projectile.drug = Drug.produce(6);
                    break;
                case 1:
                    // Indices in groups of three map to attrs[7] values 7, 9, 11, 13 and 15;
                    // indices 15, 16 and 17 map to 19, 17 and 21; any other index leaves attrs[7]
                    // at 0.
                    if (index >= 0 && index <= 2)
                    {
                        projectile.attrs[7] = 7;
                    }
                    if (index >= 3 && index <= 5)
                    {
                        projectile.attrs[7] = 9;
                    }
                    if (index >= 6 && index <= 8)
                    {
                        projectile.attrs[7] = 11;
                    }
                    if (index >= 9 && index <= 11)
                    {
                        projectile.attrs[7] = 13;
                    }
                    if (index >= 12 && index <= 14)
                    {
                        projectile.attrs[7] = 15;
                    }
                    if (index == 15)
                    {
                        projectile.attrs[7] = 19;
                    }
                    if (index == 16)
                    {
                        projectile.attrs[7] = 17;
                    }
                    if (index == 17)
                    {
                        projectile.attrs[7] = 21;
                    }
                    // Drug.produce gives null for an index outside GameData.drugTable, and that
                    // value is what useDrug receives on pickup.
                    projectile.drug = Drug.produce(index);
                    projectile.kind = 1;
                    break;
                default:
                    break;
            }

        }
        return projectile;
    }

    public final static Projectile createAt(final byte type,
            final int index, final short x, final short y)
    {
        // A null from create, when no slot is free, is returned as is with no position set.
        Projectile projectile = Projectile.create(type, index);
        if (projectile != null)
        {
            projectile.setPosition(x, y);
        }
        return projectile;
    }

    public final Hero getOwner()
    {
        return GameWorld.hero;
    }

    @Override
    public final void onChanged()
    {

    }

    @Override
    public final void paint(final Graphics g, final int screenX, final int screenY)
    {
        super.paint(g, screenX, screenY);
    }

    @Override
    public final void onReset()
    {

    }

    @Override
    public final boolean update()
    {
        // attrs[8] and attrs[9] hold the position
        if (phase == 0)
        {
            short nextX = (short) (attrs[8] + dx);
            short nextY = (short) (attrs[9] + dy);
            // A non-empty tile at the next point cancels this update's move; only the angle
            // changes, and it takes effect when dx and dy are next recomputed.
            if (!(TileMap.tileAt(nextX, nextY) == 0))
            {
                // Example: angle 40 becomes 88, and angle 200 becomes 72.
                angle = (128 > angle) ? (128 - angle) : (angle - 128);
            }
            else
            {
                attrs[8] = nextX;
                attrs[9] = nextY;
            }

            // The move just made used the step for the old stepIndex; reaching -1 ends scattering
            // and raises attrs[7] by one, once.
            stepIndex--;
            if (stepIndex < 0)
            {
                phase = 1;
                attrs[7]++;
            }
            else
            {
                dx = GameUtils.scaleByCosine(steps[stepIndex], angle);
                dy = GameUtils.scaleBySine(steps[stepIndex], angle);
            }

        }
        else
        {
            boolean die = false;

            // The hero must be closer than one tile on both axes, so the test is a tile-sized box.
            if (Math.abs(getOwner().attrs[8] - attrs[8]) < TileMap.tileWidth()
                    && Math.abs(getOwner().attrs[9] - attrs[9]) < TileMap.tileHeight())
            {

                switch (kind)
                {
                    case 1:

                    {
                        getOwner().useDrug(drug);
                    }
                        break;

                    case 2:

                    {
                        getOwner().useDrug(drug);
                    }
                        break;
                    default:
                        break;
                }
                die = true;
            }

            life--;
            if (life < 0)
            {
                die = true;
            }

            if (die)
            {

                // attrs[1] holds the slot recorded by create, so this removes the projectile from
                // GameWorld.actors.
                GameWorld.actors[attrs[1]] = null;
            }

        }
        return true;
    }

}
