import java.util.Vector;

/**
 * String helpers that CLDC lacks.
 */
public final class TextUtil
{
    /**
     * Splits text at each delimiter. Empty pieces are kept, so a blank line stays blank.
     */
    public static String[] split(String delimiter, String text)
    {
        Vector pieces = new Vector();
        int start = 0;
        int end = text.indexOf(delimiter);
        while(end >= 0)
        {
            pieces.addElement(text.substring(start, end));
            start = end + delimiter.length();
            end = text.indexOf(delimiter, start);
        }
        pieces.addElement(text.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
