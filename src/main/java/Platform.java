/**
 * Scrolls a platform horizontally by stats[2] each state-1 update, leftward for attrs[15] 0 and
 * rightward for 1, wrapping it around the camera's 240-wide view and the map width.
 */
public final class Platform extends Actor {

    @Override
    public final void onReset()
    {
        stats = new int[26];
        stats[2] = attrs[16];
        // State 1 is the state whose handler moves the platform.
        setPhase((short) 100);
        setState((short) 1);
    }

    @Override
    public final void onChanged()
    {
        super.setAnimIndex(attrs[7]);
    }

    @Override
    public final void onState1()
    {
        switch (attrs[15]) {
            case 0: {
                attrs[8] -= stats[2];
                // Moving left, a platform below 0 or more than 20 left of the camera jumps 250
                // right: with camX 100, x 79 becomes 329.
                if (attrs[8] < 0 || attrs[8] < Camera.getCamX() - 20)
                    attrs[8] += 250;
                if (attrs[8] > TileMap.mapWidth())
                    attrs[8] = (short)(TileMap.mapWidth() - 5);
                break;
            }
            case 1: {
                attrs[8] += stats[2];
                // Moving right, passing the map width puts it 245 short of that width, and passing
                // 10 beyond the view's right edge puts it 10 left of camX.
                if (attrs[8] > TileMap.mapWidth())
                    attrs[8] = (short)(TileMap.mapWidth() - 240 - 5);
                if (attrs[8] > Camera.getCamX() + 240 + 10)
                    attrs[8] = (short)(Camera.getCamX() - 10);
                if (attrs[8] < 0)
                    attrs[8] = 10;
                break;
            }
        }
    }
}
