package auth.sdk;

public class Utils {

    /**
     * A cookie matches only when both are given and equal.
     */
    public static boolean cookieMatch(String given, String expected) {
        // Two nulls never match, so a missing cookie never matches another missing one.
        return given != null && expected != null && given.equals(expected);
    }
}
