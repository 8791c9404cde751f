package auth.sdk;

/**
 * The daemon's log: one line on standard error for each message,
 * headed by its level.
 */
public class Log {

    public static void debug(String msg) {
        log("debug", msg);
    }

    public static void notice(String msg) {
        log("notice", msg);
    }

    public static void unexpectedError(String msg) {
        log("error", msg);
    }

    /*
     * A configuration error is only logged; the caller decides whether
     * the daemon can go on.
     */
    public static void configError(String msg) {
        log("config error", msg);
    }

    private static void log(String level, String msg) {
        // Gives lines such as "notice: utauthd: started"; a message holding line breaks spans
        // several lines.
        System.err.println(level + ": " + msg);
    }
}
