/*
 * Builds the shared state once in startApp: a GameResources whose debug, altKeys and showResult
 * flags are on only when the JAD property is exactly "true", a GameProgress, and an implicit List
 * menu. The menu holds the one game entry only when InjectionGameCanvas.isAvailable() says so.
 * Selecting the entry creates a fresh canvas over the shared progress and resources, loads its
 * resources, starts it and shows it. showMenu purges and drops that canvas before the menu
 * returns.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The virtual-pet MIDlet. It holds the shared resources and progress and shows the menu of
 * mini-games.
 */
public final class MobilePet extends MIDlet implements CommandListener
{
    GameResources resources = null;
    GameProgress progress = null;
    private InjectionGameCanvas game = null;
    private List menu = null;
    
    protected final void startApp()
    {
        // The null check keeps the resources, progress and menu when startApp runs again after a
        // pause.
        if(this.resources == null)
        {
            this.resources = new GameResources();
            // A missing property gives null, and "true".equals(null) is false, so an absent
            // setting is off.
            this.resources.debug = "true".equals(this.getAppProperty("debug"));
            this.resources.altKeys = "true".equals(this.getAppProperty("altKeys"));
            this.resources.showResult = "true".equals(this.getAppProperty("showResult"));
            this.progress = new GameProgress();
            this.menu = new List("Mobile Pet", Choice.IMPLICIT);
            if(InjectionGameCanvas.isAvailable())
            {
                this.menu.append("Inject Heroin", null);
            }
            this.menu.setCommandListener(this);
            this.showMenu();
        }
    }
    
    protected final void pauseApp()
    {
    }
    
    protected final void destroyApp(boolean unconditional)
    {
    }
    
    /**
     * Releases the game that ran and shows the menu.
     */
    public final void showMenu()
    {
        if(this.game != null)
        {
            this.game.purgeResources();
            this.game = null;
        }
        Display.getDisplay(this).setCurrent(this.menu);
    }
    
    public final void commandAction(Command c, Displayable d)
    {
        // The command and screen are not read: any selection starts a new canvas, and the previous
        // one was already purged by showMenu.
        this.game = new InjectionGameCanvas(this, this.progress, this.resources);
        this.game.loadResources();
        this.game.start();
        Display.getDisplay(this).setCurrent(this.game);
    }
}
