/**
 * The pet's progress: the last score and level that a mini-game recorded.
 */
public final class GameProgress
{
    public int score = 0;
    public int level = 0;
    
    public final void recordScore(int score)
    {
        this.score = score;
    }
    
    public final void recordLevel(int level)
    {
        this.level = level;
    }
}
