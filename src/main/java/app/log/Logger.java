package app.log;

/**
 * Analytics sink: the screens log their visits through it.
 */
public interface Logger {
    /**
     * Both strings go to the implementation as given; NullLogger discards them.
     */
    void logWithTag(String tag, String params);
}
