/*
 * Boots MobilePet with a JAD that turns on altKeys and debug, and checks what those settings
 * change. With altKeys, -6 on the intro only starts the round. Either -21 or 21 leaves the intro
 * for the menu, while on the results -7 no longer moves on and -22 does, then 22 leaves the rank
 * screen. With debug, loading and purging are logged to standard output.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JAD settings, booted with altKeys and debug on.
 */
public class SettingsTest extends EmulatorTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        boot("src/test/resources/settings.jad");
    }

    @Test
    public void altKeysMoveTheSoftKeys() throws Exception
    {
        choose();
        press(-6);
        assertSame("-6 only starts the round", canvas, waitFor(InjectionGameCanvas.class));
        press(-21);
        waitFor(List.class);
        choose();
        press(21);
        waitFor(List.class);
        choose();
        press(-5);
        endRound();
        press(-7);
        // -7 leaves the results in place, so the pixel is not yet the rank colour; -22 then shows
        // the rank of a round with no hits, in LOW.
        assertNotEquals(LOW, frame()[60 * 176 + 88]);
        press(-22);
        assertEquals(LOW, frame()[60 * 176 + 88]);
        press(22);
        waitFor(List.class);
    }

    @Test
    public void debugLogsLoadingAndPurging() throws Exception
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is captured only while the game is chosen and left, and the finally block
        // restores the stream even when a step fails.
        System.setOut(new PrintStream(log, true));
        try
        {
            choose();
            press(-21);
            waitFor(List.class);
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().contains("loadResources(): Resources loaded."));
        assertTrue(log.toString(), log.toString().contains("purgeResources(): Resources purged."));
    }
}
