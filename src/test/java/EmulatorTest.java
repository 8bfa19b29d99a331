import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MobilePet in the headless emulator and plays it as a user does: through its keys, reading
 * what it paints.
 */
public abstract class EmulatorTest
{
    static final int VEIN = 0x3050C0, NEEDLE = 0x505050, GOOD = 0x20E020, BAD = 0xFF2020;
    static final int MONEY = 0xE0C020, HEADER = 0xA0C0E0, LOW = 0xA0A0A0, MEDIUM = 0xC0C040, HIGH = 0x40C0C0;
    static MobilePet midlet;
    static InjectionGameCanvas canvas;

    static void boot(String jad) throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "MobilePet"});
        midlet = (MobilePet)MIDletBridge.getCurrentMIDlet();
        waitFor(List.class);
    }

    static Displayable waitFor(Class type) throws Exception
    {
        for(int i = 0; i < 200 && !type.isInstance(Display.getDisplay(midlet).getCurrent()); i++)
        {
            Thread.sleep(20);
        }
        Displayable current = Display.getDisplay(midlet).getCurrent();
        assertTrue("showing " + current, type.isInstance(current));
        return current;
    }

    /** Runs the task on the emulator's event thread, in turn with its key and paint events. */
    static void onUi(Runnable task) throws Exception
    {
        FutureTask done = new FutureTask(task, null);
        Display.getDisplay(midlet).callSerially(done);
        done.get(20, TimeUnit.SECONDS);
    }

    static void key(int code, boolean down) throws Exception
    {
        if(down)
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        else
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        onUi(new Runnable() { public void run() {} });
    }

    static void press(int code) throws Exception
    {
        key(code, true);
        key(code, false);
    }

    static void hold(int action, boolean down) throws Exception
    {
        key(canvas.getKeyCode(action), down);
    }

    /** Chooses the game from the menu: its intro shows. */
    static void choose() throws Exception
    {
        press(-5);
        canvas = (InjectionGameCanvas)waitFor(InjectionGameCanvas.class);
    }

    /** Back to the menu, from the game that runs. */
    static List menu() throws Exception
    {
        if(Display.getDisplay(midlet).getCurrent() == canvas)
        {
            press(-6);
        }
        return (List)waitFor(List.class);
    }

    /** A fresh intro, through the menu. */
    static void intro() throws Exception
    {
        menu();
        choose();
    }

    /** A fresh round on the play screen. */
    static void play() throws Exception
    {
        intro();
        press(Canvas.KEY_NUM5);
    }

    /** Paints the canvas off-screen; call it on the event thread. */
    static int[] paint()
    {
        int[] rgb = new int[176 * 220];
        Image image = Image.createImage(176, 220);
        canvas.paint(image.getGraphics());
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        for(int i = 0; i < rgb.length; i++)
        {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int[] frame() throws Exception
    {
        final int[][] rgb = new int[1][];
        onUi(new Runnable() { public void run() { rgb[0] = paint(); } });
        return rgb[0];
    }

    /** The left, top, right and bottom of the pixels of that colour, or null if there are none. */
    static int[] box(int[] rgb, int colour)
    {
        int[] box = null;
        for(int i = 0; i < rgb.length; i++)
        {
            if(rgb[i] == colour)
            {
                int x = i % 176, y = i / 176;
                box = box == null ? new int[] {x, y, x, y}
                 : new int[] {Math.min(box[0], x), box[1], Math.max(box[2], x), y};
            }
        }
        return box;
    }

    /** Where the frame drew the needle's tip: its image's bottom-left corner. */
    static int[] tip(int[] rgb)
    {
        int[] box = box(rgb, NEEDLE);
        return new int[] {box[0], box[3] + 1};
    }

    /** The needle without its sway: the middle of the tips of 16 frames, one turn of the sway. */
    static int[] needle() throws Exception
    {
        final int[] range = {999, 999, -999, -999};
        onUi(new Runnable()
        {
            public void run()
            {
                for(int i = 0; i < 16; i++)
                {
                    int[] tip = tip(paint());
                    range[0] = Math.min(range[0], tip[0]);
                    range[1] = Math.min(range[1], tip[1]);
                    range[2] = Math.max(range[2], tip[0]);
                    range[3] = Math.max(range[3], tip[1]);
                }
            }
        });
        return new int[] {(range[0] + range[2]) / 2, (range[1] + range[3]) / 2};
    }

    /** Holds the direction keys until the needle stands at x, y. */
    static void steer(int x, int y) throws Exception
    {
        for(int i = 0; i < 80; i++)
        {
            int[] at = needle();
            int[] d = {x - at[0], y - at[1]};
            int[] keys = {d[0] < 0 ? Canvas.LEFT : Canvas.RIGHT, d[1] < 0 ? Canvas.UP : Canvas.DOWN};
            if(d[0] == 0 && d[1] == 0)
            {
                return;
            }
            // Held for fewer 50 ms ticks than the distance needs, so the needle never overshoots.
            boolean[] held = {d[0] != 0, d[1] != 0};
            for(int k = 0; k < 2; k++)
            {
                if(held[k]) hold(keys[k], true);
            }
            for(int t = 0; held[0] || held[1]; t += 10)
            {
                for(int k = 0; k < 2; k++)
                {
                    if(held[k] && t >= Math.max(20, (Math.abs(d[k]) / 2 - 1) * 50))
                    {
                        hold(keys[k], held[k] = false);
                    }
                }
                Thread.sleep(10);
            }
        }
        fail("needle not steered to " + x + "," + y);
    }

    /**
     * Fires when the needle's tip lies the distance from the vein's left edge (axis 0) or top edge
     * (axis 1), about the middle of the vein on the other axis. True when the good feedback shows.
     */
    static boolean fire(final int axis, final int distance) throws Exception
    {
        final int[] vein = box(frame(), VEIN);
        // The needle moves in steps of 2 from an even place, and sways 3 or 4 px on one axis
        // while it sways 3 or 1 px on the other.
        int edge = vein[axis] + distance;
        int[] at = new int[2];
        at[axis] = edge + (distance < (vein[axis + 2] - vein[axis]) / 2 ? 1 : -1) * (3 + (edge + 1) % 2);
        at[1 - axis] = (vein[1 - axis] + vein[3 - axis]) / 2 & ~1;
        steer(at[0], at[1]);
        final boolean[] fired = {false};
        onUi(new Runnable()
        {
            public void run()
            {
                for(int i = 0; i < 32 && !fired[0]; i++)
                {
                    if(tip(paint())[axis] - vein[axis] == distance)
                    {
                        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
                        fired[0] = true;
                    }
                }
            }
        });
        assertTrue("the tip never reached " + distance, fired[0]);
        int[] rgb = frame();
        assertTrue((box(rgb, GOOD) == null) != (box(rgb, BAD) == null));
        return box(rgb, GOOD) != null;
    }

    /** Waits out the feedback after a shot, until the fresh vein shows. */
    static void settle() throws Exception
    {
        int[] rgb = frame();
        for(int i = 0; i < 100 && (box(rgb, GOOD) != null || box(rgb, BAD) != null); i++)
        {
            Thread.sleep(50);
            rgb = frame();
        }
    }

    /** Moves the round's start a minute back, so that it ends at the next tick. */
    static void endRound() throws Exception
    {
        java.lang.reflect.Field start = InjectionGameCanvas.class.getDeclaredField("startTime");
        start.setAccessible(true);
        start.setLong(canvas, System.currentTimeMillis() - 61000);
        for(int i = 0; i < 100 && box(frame(), MONEY) == null; i++)
        {
            Thread.sleep(20);
        }
    }
}
