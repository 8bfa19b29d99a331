/*
 * Runs a timed needle-aiming minigame on a full-screen MIDP canvas: the player steers a swaying
 * needle over a body image and presses fire when its point lies over a randomly placed vein. A
 * thread started by start() ticks every 50 ms; each tick ends the round once durationSeconds have
 * passed, counts down the post-shot cooldown, spawns the next vein, moves the needle from the
 * held-direction flags and repaints. Key callbacks set those flags, dismiss the intro, score shots
 * through checkHit and, after the round, record score and level on GameProgress and show a rank
 * screen before returning to the midlet's menu. paint chooses a screen from the showIntro,
 * showResult, showOver and finished flags, and draws images that only loadResources sets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object serves as the game loop's thread body and as the canvas
 * that loop repaints.
 */
public final class InjectionGameCanvas extends Canvas implements Runnable
{
    private MobilePet midlet = null;
    private GameProgress progress = null;
    private GameResources resources = null;
    
    private String instructionText =
    "Hit the vein accurately to get your fix. The " +
    "better you do the harder it will get!"+
    "\n\nPress Any Key To Start";
    /**
     * True until the first key press that is not a soft key; while it is set the timer does not
     * run.
     */
    private boolean showIntro = true;
    
    /**
     * The loop in run() continues only while this still refers to the running thread, so setting
     * it to null or to a new thread makes the old loop exit after its current tick.
     */
    private Thread gameThread = null;
    private boolean showResult = false;
    private boolean showOver = false;
    private Image overImage = null;
    /**
     * Recomputed on every key press from the current hit percentage, e.g. 75% gives 37.
     */
    private int resultLevel = 0;    // half of the hit percentage
    
    /**
     * Sixteen points roughly on a circle of radius 5, walked in order to make the needle sway;
     * drawNeedle scales them by 1 to 3.
     */
    private int[][] needleOffsets = {{5,0},{4,1},{3,3},{1,4},{0,5},{-1,4},{-3,3},{-4,1},
                                {-5,0},{-4,-1},{-3,-3},{-1,-4},{0,-5},{1,-4},{3,-3},{4,-1}};
    private int needleIndex = 0;
    
    /**
     * Each element is an int[] of {x offset, y offset, remaining lifetime}; offsets are relative
     * to the point (15, 35).
     */
    private Vector veins = null;
    /**
     * Set by checkHit so that the next vein is spawned only when the cooldown ends, not while hit
     * or miss feedback is shown.
     */
    private boolean pendingVein = false;
     
    // Game resources
    private Image panelImage = null;
    private Image redUpImage = null;
    private Image greenDownImage = null;
    private Image moneyImage = null;
    private Image bodyImage = null;
    private Image needleImage = null;
    private Image veinImage = null;
    private Image[] feedbackImages = new Image[2];
    
    private int needleX = 0;
    private int needleY = 0;
    private int swayX = 0;
    private int swayY = 0;
    
    /**
     * Also used as an index into feedbackImages after subtracting 1.
     */
    private int hitState = 0;   //0 = nothing, 1 = hit, 2 = miss
    /**
     * Counted in run-loop ticks; while above zero, movement and fire keys are ignored.
     */
    private int cooldown = 0;
    private int hits = 0;
    /**
     * Divisor of the hit percentage; reset() always adds one vein, so it is at least 1 and the
     * divisions never see zero.
     */
    private int totalVeins = 0;
    
    private int moveStep = 2;
    
    private boolean rightHeld = false;
    private boolean upHeld = false;
    private boolean leftHeld = false;
    private boolean downHeld = false;
    
    private int level = 1;
    
    /**
     * Round length; the intro screen is excluded because startTime is set again when the intro is
     * dismissed.
     */
    private long durationSeconds = 60;
    private long startTime = 0;
    private long finalScore = 0;
    private boolean finished = false;
    
    public InjectionGameCanvas(MobilePet midlet, GameProgress progress, GameResources resources)
    {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.resources = resources;
        this.progress = progress;
        // Reset here so veins and totalVeins are valid before the first paint or key event.
        this.reset();
    }
    
    public final void loadResources()
    {
        if(this.resources.debug) { this.resources.log("DisGameCanvas.loadResources()", true); }
        this.panelImage = GameResources.loadImage("/game_panel.png");
        // Loaded without keeping the result, like red_down below; only greenDownImage and
        // redUpImage are drawn.
        GameResources.loadImage("/games/green_up.png");
        this.greenDownImage = GameResources.loadImage("/games/green_down.png");
        this.redUpImage = GameResources.loadImage("/games/red_up.png");
        GameResources.loadImage("/games/red_down.png");
        
        this.moneyImage = GameResources.loadImage("/money.png");
        
        this.needleImage = GameResources.loadImage("/games/dis/needle.png");
        this.bodyImage = GameResources.loadImage("/games/dis/body.png");
        this.veinImage = GameResources.loadImage("/games/dis/vein.png");
        
        this.feedbackImages[0] = GameResources.loadImage("/games/dis/good.png");
        this.feedbackImages[1] = GameResources.loadImage("/games/dis/bad.png");
        
        // Preload sounds
        this.resources.preload("mouse");
        // These two are the sounds checkHit plays for a hit and a miss.
        this.resources.preload("cathit");
        
        if(this.resources.debug) { this.resources.log("DisGameCanvas.loadResources(): Resources loaded.", true); }
    }
    
    public final void purgeResources()
    {
        // reset() also clears gameThread, so a running loop stops before the images it draws are
        // released.
        this.reset();
        if(this.resources.debug) { this.resources.log("DisGameCanvas.purgeResources()", true); }
        this.gameThread = null;
        this.overImage = null;
        this.panelImage = null;
        this.redUpImage = null;
        this.greenDownImage = null;
        this.moneyImage = null;
        this.veinImage = null;
        this.needleImage = null;
        this.bodyImage = null;
        
        if(this.resources.showResult)
        {
            // A garbage collection is requested only when the resources' showResult flag is set.
            System.gc();
        }
        if(this.resources.debug) { this.resources.log("DisGameCanvas.purgeResources(): Resources purged.", true); }
    }
    
    public static boolean isAvailable()
    {
        return true;
    }
    
    public final void run()
    {
        Thread currentThread = Thread.currentThread();
        // Compares against the field each tick so that stop(), start() or the timer can end this
        // loop without interrupting the thread.
        while(this.gameThread == currentThread)
        {
            try
            {
                // Timer
                if(!this.showIntro && !this.showResult && !this.finished &&
                 System.currentTimeMillis() >= this.startTime + (this.durationSeconds * 1000L))
                {
                    // Dropping the feedback images is possible because the finished screen never
                    // calls drawNeedle; only loadResources sets them again.
                    this.feedbackImages[0] = null;
                    this.feedbackImages[1] = null;
                    this.hitState = 0;
                    this.resources.playSound("fanfare");
                    // Clearing the field ends the loop after this tick, so the finished screen
                    // gets only this iteration's repaint plus those keyPressed requests.
                    this.gameThread = null;
                    this.finished = true;
                }
                // At 50 ms per tick the 30-tick cooldown set by checkHit lasts about 1.5 seconds
                // plus painting time.
                if(this.cooldown > 0)
                {
                    this.cooldown--;
                }
                else
                {
                    this.hitState = 0;
                    if(this.pendingVein)
                    {
                        // The vein list is replaced, not appended to, so only the new vein stays
                        // on screen after each shot.
                        this.veins = new Vector();
                        this.addVein();
                        this.pendingVein = false;
                    }
                }
                
                this.updateNeedle();
                
                this.repaint();
                // serviceRepaints blocks until paint finishes, so each tick draws exactly one
                // frame before sleeping.
                this.serviceRepaints();
                Thread.sleep(50);
            }
            catch(Exception e) {}
        }
    }
    
    private void updateNeedle()
    {
        // Left wins over right and up over down when both are held, so only one step is applied
        // per axis each tick.
        if(this.leftHeld)
        {
            this.needleX -= this.moveStep;
        }
        else if(this.rightHeld)
        {
            this.needleX += this.moveStep;
        }
        if(this.upHeld)
        {
            this.needleY -= this.moveStep;
        }
        else if(this.downHeld)
        {
            this.needleY += this.moveStep;
        }
        // Boundary checks
        if(this.needleX > 60) this.needleX = 60;
        if(this.needleX < 15) this.needleX = 15;
        if(this.needleY > 190) this.needleY = 190;
        if(this.needleY < 35) this.needleY = 35;
    }
    
    public final void start()
    {
        // reset() sets gameThread to null, so a new thread is always created here and any earlier
        // loop sees the change and exits.
        this.reset();
        if(this.gameThread == null)
        {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }
    
    public final void stop()
    {
        this.gameThread = null;
    }
    
    private void addVein()
    {
        // Vein offsets come from resources.nextInt; the vein is later drawn at (15 + x, 35 + y).
        int x = this.randomInt(35);
        int y = this.randomInt(102);
        // The third value, 100, is a lifetime that drawNeedle counts down once per frame while
        // feedback is shown.
        int[] vein = {x, y, 100};
        this.veins.addElement(vein);
        this.totalVeins++;
    }
    
    public final void reset()
    {
        this.totalVeins = 0;
        this.showOver = false;
        this.pendingVein = false;
        this.hits = 0;
        this.veins = new Vector();
        // Starting with one vein makes totalVeins 1, which keeps the percentage divisions in paint
        // and keyPressed defined.
        this.addVein();
        this.showResult = false;
        this.moveStep = 2;
        this.rightHeld = this.upHeld = this.leftHeld = this.downHeld = false;
        
        this.needleX = 38;
        this.needleY = 120;
        this.level = 1;
        this.finished = false;
        this.showIntro = true;
        // Set again when the intro is dismissed; this value only keeps the timer arithmetic
        // defined meanwhile.
        this.startTime = System.currentTimeMillis();
        this.gameThread = null;
    }
    
    public final void paint(Graphics g)
    {
        int x = 0;
        int y = 0;
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Header and panel share this left edge so they line up when centred.
        x = (this.getWidth()-this.resources.headerImage.getWidth())/2;
        g.drawImage(this.bodyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(this.showResult || this.showIntro || this.finished)
        {
            g.drawImage(this.resources.headerImage, x, 2, Graphics.TOP | Graphics.LEFT);
        }
        if(this.showIntro)
        {
            y = 2 + this.resources.headerImage.getHeight()+3;
            g.drawImage(this.panelImage, x, y, Graphics.TOP | Graphics.LEFT);
            y += 15;
            // Instruction text
            String[] tokens = TextUtil.split("\n", this.resources.font.wrap(this.instructionText, 130));
            for(int i = 0; i < tokens.length; i++)
            {
                this.resources.font.drawText(g, tokens[i], (this.getWidth()-this.resources.font.stringWidth(tokens[i]))/2, y);
                y += this.resources.font.lineHeight+2;
            }
            x = this.getWidth()-this.resources.font.stringWidth("Inject Heroin");
            // x holds the leftover width, so shifting it right by one centres the title, e.g.
            // width 176 and text 96 give 40.
            this.resources.font.drawText(g, "Inject Heroin", x >> 1, 13);
            
            this.resources.drawLeftKey(g, this, "Menu");
        }
        else if(this.showResult)
        {
            y = 2 + this.resources.headerImage.getHeight()+3;
            g.drawImage(this.panelImage, x, y, Graphics.TOP | Graphics.LEFT);
            
            x = this.getWidth()-this.resources.font.stringWidth("Result");
            this.resources.font.drawText(g, "Result", x >> 1, 13);
            y = this.resources.headerImage.getHeight();
            
            this.resources.font.drawText(g, "score: "+this.finalScore,
                (this.getWidth() - this.resources.font.stringWidth("score: "+this.finalScore)) >> 1, 60);
            
            this.resources.drawLeftKey(g, this, "Menu");
            // showResult is only ever cleared by the code here, so this branch draws only when
            // another caller sets it.
            if(this.level < 3)
                this.resources.drawRightKey(g, this, "Continue");
            else
                this.resources.drawRightKey(g, this, "Done");
        }
        else if(this.showOver)
        {
            y = 2 + this.resources.headerImage.getHeight()+3;
            g.drawImage(this.panelImage, x, y, Graphics.TOP | Graphics.LEFT);
            
            x = this.getWidth()-this.resources.font.stringWidth("Inject Heroin Over!");
            this.resources.font.drawText(g, "Inject Heroin Over!", x >> 1, 13);
            
            y += 15;
            g.drawImage(this.overImage, (this.getWidth() / 2) - (this.overImage.getWidth()/2), y-8,
             Graphics.TOP | Graphics.LEFT);
            
            this.resources.drawRightKey(g, this, "Continue");
        }
        else if(!this.finished)
        {
            // Display needle and veins as needed
            this.drawNeedle(g);
            
            // Time Remaining
            long elapsedSeconds = (System.currentTimeMillis() - this.startTime)/1000;
            this.resources.font.drawText(g, "Time: "+(this.durationSeconds - elapsedSeconds), 79, 171);
            this.resources.font.drawText(g, "Score: "+this.hits, 79, 181);
            
            this.resources.drawLeftKey(g, this, "Menu");
        }
        else if(this.finished)
        {
            y = 2 + this.resources.headerImage.getHeight()+3;
            g.drawImage(this.panelImage, x, y, Graphics.TOP | Graphics.LEFT);
            
            this.resources.font.drawText(g, "Inject Heroin Over!",
             (this.getWidth()-this.resources.font.stringWidth("Inject Heroin Over!")) >> 1, 13);
            
            this.resources.drawRightKey(g, this, "Continue");
            this.resources.drawLeftKey(g, this, "Menu");
            y += 15;
            
            x += 15;
            this.resources.font.drawText(g, "RESULTS", (this.getWidth() - this.resources.font.stringWidth("RESULTS")) / 2, y);
            y += this.resources.font.lineHeight+10;
            // totalVeins includes the vein still on screen, so 3 hits from 3 shots gives 3 * 100 /
            // 4 = 75.
            int result = (this.hits * 100) / this.totalVeins;
            this.resources.font.drawText(g, "Injections", x, y);
            this.resources.font.drawText(g, result+"%", x+60, y);
            y += this.resources.font.lineHeight+5;
            
            this.resources.font.drawText(g, "Money", x, y);
            g.drawImage(this.moneyImage, x+60, y, Graphics.TOP | Graphics.LEFT);
            // The money figure shown is the same value as the hit percentage.
            this.resources.font.drawText(g, Integer.toString(result),
             x+60+this.moneyImage.getWidth()+3, y);
            y += this.resources.font.lineHeight+5;
            
            this.resources.font.drawText(g, "Sadness", x, y);
            g.drawImage(this.redUpImage, x+60, y, Graphics.TOP | Graphics.LEFT);
            y += this.resources.font.lineHeight+5;
            
            this.resources.font.drawText(g, "Paranoia", x, y);
            g.drawImage(this.greenDownImage, x+60, y, Graphics.TOP | Graphics.LEFT);
            y += this.resources.font.lineHeight+5;
            
            this.resources.font.drawText(g, "Sickness", x, y);
            g.drawImage(this.redUpImage, x+60, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws the playfield: when no feedback is pending, the veins and a swaying needle; otherwise
     * the feedback banner, ageing veins and a needle drawn as if pushed in.
     */
    private void drawNeedle(Graphics g)
    {
        if(this.hitState == 0)
        {
            // Draw all veins
            for(int i = 0; i < this.veins.size(); i++)
            {
                int[] vein = (int[])this.veins.elementAt(i);
                g.drawImage(this.veinImage, 15 + vein[0], 35 + vein[1], Graphics.TOP|Graphics.LEFT);
            }
            // Calculate the needle sway amplitude from a min of 1 to a max of 5
            long needleAmp = 6 - ((this.startTime + (this.durationSeconds*1000) - System.currentTimeMillis())/10000);
            if(needleAmp > 5) needleAmp = 5;
            if(needleAmp <= 0) needleAmp = 1;
            // needleAmp / 2 + 1 maps amplitudes 1..5 to multipliers 1, 2, 2, 3, 3, so the sway
            // radius grows from about 5 to 15 pixels.
            this.swayX = (int)(needleAmp/2+1) * needleOffsets[this.needleIndex][0];
            this.swayY = (int)(needleAmp/2+1) * needleOffsets[this.needleIndex][1];
            // Higher amplitude also steps further round the 16-point circle each frame, so the
            // sway gets faster; one subtraction is enough because the step is at most 5.
            this.needleIndex += needleAmp;
            if(this.needleIndex > this.needleOffsets.length-1)
            {
                this.needleIndex -= this.needleOffsets.length;
            }
            // Draw needle
            g.drawImage(this.needleImage, this.needleX+this.swayX,
             this.needleY - this.needleImage.getHeight()+this.swayY, Graphics.TOP|Graphics.LEFT);
            // Restores a full-screen clip in case the feedback branch narrowed it in an earlier
            // frame.
            g.setClip(0, 0, this.getWidth(), this.getHeight());
        }
        else
        {
            int[] vein;
            // Hit or miss feedback
            g.drawImage(this.feedbackImages[this.hitState-1], (this.getWidth()/2) - (this.feedbackImages[this.hitState-1].getWidth()/2),
             0, Graphics.TOP|Graphics.LEFT);
            // Count down the veins and drop the expired ones
            for(int i = 0; i < this.veins.size(); i++)
            {
                vein = (int[])this.veins.elementAt(i);
                if(vein[2] <= 0)
                    this.veins.removeElementAt(i);
                else
                {
                    g.drawImage(this.veinImage, 15 + vein[0], 35 + vein[1], Graphics.TOP|Graphics.LEFT);
                    vein[2]--;
                }
            }
            // Clipping to the needle's normal rectangle and then drawing it 8 pixels left and 8
            // pixels down hides the shifted-out part, so the needle appears sunk in.
            g.setClip(this.needleX+this.swayX, this.needleY - this.needleImage.getHeight()+this.swayY,
             this.needleImage.getWidth(), this.needleImage.getHeight());
            g.drawImage(this.needleImage, (this.needleX+this.swayX) - 8,
             (this.needleY - this.needleImage.getHeight()+this.swayY)+8, Graphics.TOP|Graphics.LEFT);
            g.setClip(0, 0, this.getWidth(), this.getHeight());
        }
    }
    
    public final void keyPressed(int keyCode)
    {
        // Computed before the soft-key checks because both soft keys may record it; e.g. 2 hits of
        // 5 veins gives 40, so resultLevel is 20.
        int result = (this.hits * 100) / this.totalVeins;
        this.resultLevel = result / 2;
        // Left soft key ("Menu"). The codes depend on the altKeys setting. On the finished screen
        // the score is recorded before leaving, unless the rank already recorded it.
        if((!this.resources.altKeys && keyCode == -6) ||
        (this.resources.altKeys && (keyCode == -21 || keyCode == 21)))
        {
            if(this.finished && !this.showOver)
            {
                // Without this, leaving from the results table would not record the round; the
                // rank screen's own recording happens on the right soft key.
                this.progress.recordScore(result);
                this.progress.recordLevel(this.resultLevel);
            }
            this.stop();
            this.midlet.showMenu();
            return;
        }
        else if((!this.resources.altKeys && keyCode == -7) ||
        (this.resources.altKeys && (keyCode == -22 || keyCode == 22)))
        {
            if(this.finished)
            {
                if(this.showOver)
                {
                    // From the rank screen the right soft key only leaves, since the score was
                    // recorded when that screen was opened.
                    this.stop();
                    this.midlet.showMenu();
                    return;
                }
                this.progress.recordScore(result);
                this.progress.recordLevel(this.resultLevel);
                String rank = "low";
                // Ranks by percentage: below 33 is low, 33 to 65 medium, 66 and up high, e.g. 50
                // gives medium.
                if(result >= 33)
                    rank = "medium";
                if(result >= 66)
                    rank = "high";
                this.showOver = true;
                try
                {
                    // If the image cannot be created, overImage keeps its earlier value.
                    this.overImage = Image.createImage("/games/result/"+rank+".png");
                }
                catch(Exception e)
                {}
                // An explicit repaint is needed because the game loop has already stopped once the
                // round is finished.
                this.repaint();
            }
            return;
        }
        
        // Soft keys were handled above, so the intro is dismissed only by another key, and that
        // key does nothing else.
        if(this.showIntro)
        {
            this.showIntro = false;
            // Restarting the clock here lets the full duration count from the moment play begins.
            this.startTime = System.currentTimeMillis();
            return;
        }
        if(this.showResult || this.finished)
        {
            return;
        }
        if(this.cooldown > 0)
        {
            return;
        }
        // Game actions map device keys to directions and fire, so both arrow keys and any number
        // keys the device maps to actions work.
        int action = this.getGameAction(keyCode);
        
        if(action == Canvas.UP)
        {
            this.upHeld = true;
        }
        else if(action == Canvas.RIGHT)
        {
            this.rightHeld = true;
        }
        else if(action == Canvas.LEFT)
        {
            this.leftHeld = true;
        }
        else if(action == Canvas.DOWN)
        {
            this.downHeld = true;
        }
        else if(action == Canvas.FIRE)
        {
            this.checkHit();
        }
    }
    
    /**
     * Scores one shot against every vein in the list; hits grows once per vein hit, while hitState
     * and the sound come from the last vein tested.
     */
    private void checkHit()
    {
        int[] vein;
        String sound = null;
        for(int i = 0; i < this.veins.size(); i++)
        {
            vein = (int[])this.veins.elementAt(i);
            
            int distanceX = (this.needleX + this.swayX) - (15 + vein[0]);
            int distanceY = (this.needleY + this.swayY) - (35 + vein[1]);
            
            // The point must lie strictly inside the vein image, e.g. a vein at offset (10, 50)
            // sits at (25, 85), so a needle point at (30, 90) hits when the image is wider and
            // taller than 5 pixels.
            if(distanceX > 0 && distanceX < this.veinImage.getWidth() &&
             distanceY > 0 && distanceY < this.veinImage.getHeight())
            {
                this.hits++;
                this.hitState = 1;
                sound = "mouse";
            }
            else
            {
                this.hitState = 2;
                sound = "cathit";
            }
            // Hit a vein or not, add another vein after needle pulled out
            this.pendingVein = true;
        }
        
        // Stabilize needle for 30 cycles (cooldown time)
        this.cooldown = 30;

        this.repaint();

        // The sound stays null only when the vein list is empty.
        if(sound != null)
        {
            // Play sound
            this.resources.playSound(sound);
        }
    }
    
    private int randomInt(int bound)
    {
        return this.resources.nextInt(bound);
    }
    
    /**
     * Flags are cleared whatever screen is showing, so a key released during the cooldown or the
     * intro does not leave the needle drifting.
     */
    public final void keyReleased(int keyCode)
    {
        int action = this.getGameAction(keyCode);
        
        if(action == Canvas.UP)
        {
            this.upHeld = false;
        }
        else if(action == Canvas.RIGHT)
        {
            this.rightHeld = false;
        }
        else if(action == Canvas.LEFT)
        {
            this.leftHeld = false;
        }
        else if(action == Canvas.DOWN)
        {
            this.downHeld = false;
        }
    }
}
