package com.norlano.ui.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the preference file that a screen or the wallpaper reads.
 */
public class PreferencesGetHelper {
    /**
     * Both fields are package-private, so only classes in this package can reach them.
     */
    Context mContext;
    SharedPreferences mPrefs;

    public PreferencesGetHelper(Context context, SharedPreferences prefs) {
        mContext = context;
        mPrefs = prefs;
    }
}
