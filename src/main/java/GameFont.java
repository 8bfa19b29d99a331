import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The games' text font: measures, wraps and draws text in black with the device's small font.
 */
public final class GameFont
{
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int lineHeight = this.font.getHeight();
    
    public final int stringWidth(String text)
    {
        return this.font.stringWidth(text);
    }
    
    /**
     * Draws the text with its top-left corner at x, y.
     */
    public final void drawText(Graphics g, String text, int x, int y)
    {
        g.setColor(0x000000);
        g.setFont(this.font);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Word-wraps the text to width pixels. The text's own line breaks are kept, and the lines are
     * joined by "\n".
     */
    public final String wrap(String text, int width)
    {
        StringBuffer wrapped = new StringBuffer();
        String[] paragraphs = TextUtil.split("\n", text);
        for(int i = 0; i < paragraphs.length; i++)
        {
            if(i > 0)
            {
                wrapped.append('\n');
            }
            String[] words = TextUtil.split(" ", paragraphs[i]);
            String line = words[0];
            for(int j = 1; j < words.length; j++)
            {
                if(this.stringWidth(line + " " + words[j]) > width)
                {
                    wrapped.append(line).append('\n');
                    line = words[j];
                }
                else
                {
                    line += " " + words[j];
                }
            }
            wrapped.append(line);
        }
        return wrapped.toString();
    }
}
