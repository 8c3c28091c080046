/**
 * As its own thread, loads the current stage. While GameWorld's progress is below 100, it waits
 * whenever the load state is 1. Otherwise it clears the tile map, then loads, reads data for and
 * initializes GameWorld.stageIndex, and sets both progress values to 100, which ends the loop. An
 * exception is printed and ends loading.
 */
public final class RenderThread
        extends Thread
{
    @Override
    public final void run()
    {
        try
        {
            while (GameWorld.getLoadProgress() < 100)
            {
                if (GameWorld.getLoadState() == 1)
                {
                    GameWorld.waitForLoad();
                }
                else
                {
                    TileMap.clear();
                    GameWorld.loadStage(GameWorld.stageIndex, GameWorld.stageType);
                    GameWorld.loadStageData(GameWorld.stageIndex);
                    GameWorld.initStage(GameWorld.stageIndex);
                    GameWorld.setLoadProgress(100);
                    GameWorld.setShownProgress(100);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
