package dtv.util;

/** String helpers. */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Tells whether a string is null or empty.
     *
     * @param argText the string
     * @return true for null or ""
     */
    public static boolean isEmpty(String argText) {
        return argText == null || argText.isEmpty();
    }

    /**
     * Removes all whitespace.
     *
     * @param argText the string
     * @return the string without whitespace
     */
    public static String pack(String argText) {
        return argText.replaceAll("\\s", "");
    }
}
