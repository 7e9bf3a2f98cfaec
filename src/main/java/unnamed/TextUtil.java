package unnamed;

/**
 * String building helpers. Every builder starts with the given text.
 */
public final class TextUtil {

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder startBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder toBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder newStringBuilder(String text) {
        return new StringBuilder(text);
    }

    // "3" and "," give "3,".
    public static String appendSeparator(String text, String separator) {
        return text + separator;
    }

    /**
     * Appends the suffix unless the text already ends with it, so "_id" and "_id=?" both give
     * "_id=?".
     */
    public static String appendSuffix(String text, String suffix) {
        return text.endsWith(suffix) ? text : text + suffix;
    }
}
