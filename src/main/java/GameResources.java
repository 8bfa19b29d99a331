import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Resources and settings shared by every game: the header, the font, the soft-key labels, sounds
 * and random numbers.
 */
public final class GameResources
{
    public boolean debug = false;
    public boolean altKeys = false;
    public boolean showResult = false;
    
    public Image headerImage = GameResources.loadImage("/header.png");
    public GameFont font = new GameFont();
    
    private Hashtable players = new Hashtable();
    private Random random = new Random();
    
    /**
     * Returns the image at the resource path, or null if it can't be loaded.
     */
    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    public final void drawLeftKey(Graphics g, Canvas canvas, String label)
    {
        this.font.drawText(g, label, 2, canvas.getHeight() - this.font.lineHeight - 2);
    }
    
    public final void drawRightKey(Graphics g, Canvas canvas, String label)
    {
        this.font.drawText(g, label, canvas.getWidth() - this.font.stringWidth(label) - 2,
         canvas.getHeight() - this.font.lineHeight - 2);
    }
    
    public final void log(String message, boolean newLine)
    {
        if(newLine)
            System.out.println(message);
        else
            System.out.print(message);
    }
    
    /**
     * Makes, prefetches and keeps the player of the named sound. A sound that can't be opened is
     * passed over.
     */
    public final void preload(String name)
    {
        try
        {
            Player player = Manager.createPlayer(this.getClass().getResourceAsStream("/"+name+".wav"), "audio/x-wav");
            player.prefetch();
            this.players.put(name, player);
        }
        catch(Exception e) {}
    }
    
    public final void playSound(String name)
    {
        if(!this.players.containsKey(name))
        {
            this.preload(name);
        }
        try
        {
            ((Player)this.players.get(name)).start();
        }
        catch(Exception e) {}
    }
    
    public final int nextInt(int n)
    {
        return this.random.nextInt(n);
    }
}
