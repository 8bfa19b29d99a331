/*
 * Boots MobilePet once per class with the plain JAD and drives it through the EmulatorTest
 * helpers. Every test shares the one running MIDlet and its progress. Each test first reaches a
 * fresh intro or round through the menu, so no test relies on the one before. Assertions read
 * painted 176 by 220 frames, taking a pixel at index y * 176 + x, a box of a colour, or a slice of
 * whole rows.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the game, played through MobilePet as the emulator starts it, and the rules that the
 * jobs rest on.
 */
public class GameJobsTest extends EmulatorTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        boot("MobilePet.jad");
    }

    @Test
    public void menuListsTheGameAndChoosingItShowsTheIntro() throws Exception
    {
        List menu = menu();
        assertEquals(1, menu.size());
        assertEquals("Inject Heroin", menu.getString(0));
        choose();
        int[] rgb = frame();
        // Pixel x 88, y 10 is the middle of the top band, where the header shows.
        assertEquals(HEADER, rgb[10 * 176 + 88]);
        int[] text = box(rgb, 0x000000);
        // The black text reaches from above y 22, where the title is, to below y 200 and left of x
        // 10, where the Menu label sits at the bottom-left.
        assertTrue("title, instructions and Menu", text[1] < 22 && text[3] > 200 && text[0] < 10);
        // The instructions stay inside the panel, which spans x 13 to 162.
        int[] instructions = box(Arrays.copyOfRange(rgb, 40 * 176, 120 * 176), 0x000000);
        assertTrue(instructions[0] > 13 && instructions[2] < 162);
    }

    @Test
    public void anyKeyStartsTheRoundWithItsClock() throws Exception
    {
        play();
        int[] rgb = frame();
        assertNull(box(rgb, HEADER));
        assertNotNull(box(rgb, VEIN));
        assertNotNull(box(rgb, NEEDLE));
        // Rows 171 to 180 hold the time line, and 1.1 seconds later they must paint differently.
        int[] time = Arrays.copyOfRange(rgb, 171 * 176, 181 * 176);
        assertNotNull("Time", box(time, 0x000000));
        Thread.sleep(1100);
        assertFalse("the time counts down", Arrays.equals(time, Arrays.copyOfRange(frame(), 171 * 176, 181 * 176)));
    }

    @Test
    public void heldKeysSteerTheNeedleWithinItsBounds() throws Exception
    {
        play();
        hold(Canvas.LEFT, true);
        hold(Canvas.UP, true);
        Thread.sleep(3000);
        hold(Canvas.LEFT, false);
        hold(Canvas.UP, false);
        // After 3 seconds of left and up the needle rests at its top-left bound, with its sway
        // averaged out by needle().
        assertArrayEquals(new int[] {15, 35}, needle());
        Thread.sleep(200);
        assertArrayEquals("released keys stop it", new int[] {15, 35}, needle());
        hold(Canvas.RIGHT, true);
        hold(Canvas.DOWN, true);
        Thread.sleep(5000);
        hold(Canvas.RIGHT, false);
        hold(Canvas.DOWN, false);
        // Five seconds of right and down reach the bottom-right bound, 60, 190.
        assertArrayEquals(new int[] {60, 190}, needle());
    }

    @Test
    public void fireScoresAHitThenWaitsForOneFreshVein() throws Exception
    {
        play();
        // Rows 183 to 192 hold the score line, compared before and after the shot.
        int[] score = Arrays.copyOfRange(frame(), 183 * 176, 193 * 176);
        assertTrue(fire(0, 5));
        assertFalse("Score: 1", Arrays.equals(score, Arrays.copyOfRange(frame(), 183 * 176, 193 * 176)));
        int[] at = needle();
        hold(Canvas.RIGHT, true);
        Thread.sleep(300);
        hold(Canvas.RIGHT, false);
        assertArrayEquals("keys are ignored while the feedback shows", at, needle());
        settle();
        int[] vein = box(frame(), VEIN);
        // box() gives inclusive edges, so the fresh vein is 11 pixels wide and 55 tall.
        assertEquals(10, vein[2] - vein[0]);
        assertEquals(54, vein[3] - vein[1]);
        score = Arrays.copyOfRange(frame(), 183 * 176, 193 * 176);
        // A tip 3 pixels left of the vein misses and leaves the score rows as they were.
        assertFalse(fire(0, -3));
        assertArrayEquals("a miss scores nothing", score, Arrays.copyOfRange(frame(), 183 * 176, 193 * 176));
    }

    @Test
    public void onlyATipStrictlyInsideTheVeinHits() throws Exception
    {
        // Each row gives the axis, the tip's distance from the vein's left or top edge, and 1 for
        // a hit or 0 for a miss. With an 11 by 55 vein, distances 1 to 10 on x hit, while 0, 11,
        // and 0 or 55 on y miss.
        int[][] shots = {{0, 0, 0}, {0, 1, 1}, {0, 10, 1}, {0, 11, 0}, {1, 0, 0}, {1, 55, 0}};
        for(int i = 0; i < shots.length; i++)
        {
            play();
            assertEquals("axis " + shots[i][0] + " distance " + shots[i][1], shots[i][2] == 1, fire(shots[i][0], shots[i][1]));
        }
    }

    @Test
    public void theRoundEndsWithTheResults() throws Exception
    {
        play();
        endRound();
        int[] rgb = frame();
        assertNotNull(box(rgb, HEADER));
        assertNotNull("Money", box(rgb, MONEY));
        assertNotNull("Sadness and Sickness", box(rgb, 0xC04040));
        assertNotNull("Paranoia", box(rgb, 0x40A040));
    }

    @Test
    public void continueRecordsTheRoundAndShowsItsRank() throws Exception
    {
        play();
        fire(0, 5);
        endRound();
        // -7 continues from the results; one hit in the round records score 100 and level 50, and
        // the rank shows in the HIGH colour.
        press(-7);
        assertEquals(100, midlet.progress.score);
        assertEquals(50, midlet.progress.level);
        assertEquals(HIGH, frame()[60 * 176 + 88]);
        press(-7);
        waitFor(List.class);
    }

    @Test
    public void theRankBandsStartAt33And66() throws Exception
    {
        // Each row gives the hit flags of two shots, the expected score and the rank colour: one
        // hit scores 33 in the MEDIUM band, two score 66 in HIGH.
        int[][] rounds = {{1, 0, 33, MEDIUM}, {1, 1, 66, HIGH}};
        for(int i = 0; i < rounds.length; i++)
        {
            play();
            for(int shot = 0; shot < 2; shot++)
            {
                fire(0, rounds[i][shot] == 1 ? 5 : -3);
                // settle waits for the fresh vein, so the second shot aims at it and not at the
                // one just hit.
                settle();
            }
            endRound();
            press(-7);
            assertEquals(rounds[i][2], midlet.progress.score);
            assertEquals(rounds[i][3], frame()[60 * 176 + 88]);
            // The sentinel shows whether leaving the rank screen for the menu records anything.
            midlet.progress.score = -1;
            menu();
            assertEquals("Menu after the rank records nothing again", -1, midlet.progress.score);
        }
    }

    @Test
    public void menuLeavesEveryScreenAndTheGamePlaysAgain() throws Exception
    {
        intro();
        press(-6);
        waitFor(List.class);
        play();
        press(-6);
        waitFor(List.class);
        play();
        fire(0, 5);
        endRound();
        // Leaving the results with -6 still records the round: score 100, level 50 after one hit.
        press(-6);
        waitFor(List.class);
        assertEquals("Menu records the score on the results", 100, midlet.progress.score);
        assertEquals(50, midlet.progress.level);
        play();
        assertNotNull(box(frame(), VEIN));
        assertTrue(fire(0, 5));
    }

    @Test
    public void splitKeepsEmptyPieces()
    {
        // A trailing delimiter yields a trailing empty piece, and text with no delimiter yields
        // one piece.
        assertArrayEquals(new String[] {"a", "", "b", ""}, TextUtil.split("\n", "a\n\nb\n"));
        assertArrayEquals(new String[] {"a b"}, TextUtil.split("\n", "a b"));
    }

    @Test
    public void wrapKeepsLineBreaksAndTheWidth()
    {
        GameFont font = midlet.resources.font;
        String text = "Hit the vein accurately to get your fix. The better you do the harder it will get!";
        String[] lines = TextUtil.split("\n", font.wrap(text + "\n\nPress Any Key", 130));
        assertTrue(lines.length > 3);
        StringBuffer words = new StringBuffer();
        // All lines but the blank one and "Press Any Key" must fit 130 pixels, and rejoined with
        // spaces they must equal the text, so no word is lost or split.
        for(int i = 0; i < lines.length - 2; i++)
        {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 130);
            words.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(text, words.toString());
        assertEquals("", lines[lines.length - 2]);
        assertEquals("Press Any Key", lines[lines.length - 1]);
    }
}
