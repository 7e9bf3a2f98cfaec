package unnamed;

/**
 * Builds SQL text from pieces, e.g. ("_id IN (", "3,7", ")") gives "_id IN (3,7)".
 */
public final class SqlHelper {

    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
