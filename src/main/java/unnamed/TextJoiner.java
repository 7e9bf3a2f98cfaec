package unnamed;

/**
 * Joins a text and a number with nothing between them.
 */
public final class TextJoiner
{

    public static String join(String s, int i)
    {
        return TextJoin.join(s, i);
    }
}
