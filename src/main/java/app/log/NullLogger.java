package app.log;

import android.content.Context;

/**
 * Logger that records nothing: the app sends no analytics.
 */
public class NullLogger implements Logger {

    /**
     * The context is not kept, and no call here has any effect.
     */
    public NullLogger(Context context) {
    }

    @Override
    public void logWithTag(String tag, String params) {
    }
}
