/*
 * Creates one GameWorld screen on first start and shows it. On destroy it releases GameWorld's
 * resources and drops the screen, so a later startApp builds a fresh one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet2010101216043993
        extends MIDlet
{
    public static GameWorld gameScreen;
    public static CMIDlet2010101216043993 midletInstance;
    
    public CMIDlet2010101216043993()
    {
        midletInstance = this;
    }


    @Override
    public final void destroyApp(boolean unconditional)
    {
        GameWorld.releaseResources();
        gameScreen = null;
    }


    @Override
    public final void pauseApp() {}


    @Override
    public final void startApp()
    {
        // Reusing the existing screen keeps game state when the MIDlet resumes.
        if (gameScreen == null)
        {
            gameScreen = new GameWorld();
        }
        Display.getDisplay(midletInstance).setCurrent(gameScreen);
    }
}
