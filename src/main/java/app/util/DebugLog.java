/*
 * Sends debug and error messages to the Android log under one shared tag.
 */
package app.util;

import android.util.Log;

public class DebugLog {
    static final String TAG = "GL";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
