import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftHUHS extends MIDlet
{
    public static GameCanvas gameCanvas;
    public static GloftHUHS instance;
    
    /**
     * Stores the running MIDlet in a static so other classes can reach it without a reference
     * being passed.
     */
    public GloftHUHS()
    {
        GloftHUHS.instance = this;
    }
    
    public final void startApp()
    {
        // The canvas is built once; a resume after pauseApp reuses it and only calls start again.
        if (GloftHUHS.gameCanvas == null)
        {
            GloftHUHS.gameCanvas = new GameCanvas(this, Display.getDisplay(this));
            GloftHUHS.gameCanvas.init();
        }
        GloftHUHS.gameCanvas.startLoop();
        // A resume after pauseApp wakes the loop that pauseApp suspended, as showNotify does; on
        // the first start nothing is suspended yet and the call changes nothing.
        GloftHUHS.gameCanvas.showNotify();
    }
    
    public final void pauseApp()
    {
        GameCanvas.startEngine();
    }
    
    public final void destroyApp(final boolean b)
    {
        if (GloftHUHS.gameCanvas != null)
        {
            // Only flags exit through GameCanvas.exitCode; nothing is released here.
            GameCanvas.lastRoom = -1;
        }
    }
}
