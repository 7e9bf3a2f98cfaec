package unnamed;

/**
 * Builds SQL text from pieces, e.g. ("_id IN (", "3,7", ")") gives "_id IN (3,7)".
 */
public final class SqlHelper {

    public static String concat(String... parts) {
        return TextJoin.join((Object[]) parts);
    }
}
