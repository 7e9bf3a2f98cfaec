package unnamed;

/**
 * Joins the string forms of the parts with nothing between them: ("D-", 3) gives "D-3".
 */
public final class TextJoin {

    public static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
