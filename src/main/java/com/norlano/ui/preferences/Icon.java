package com.norlano.ui.preferences;

import android.content.Context;
import android.preference.Preference;

/**
 * A preference row with an icon, such as an app of the promo list.
 */
public class Icon extends Preference {

    /**
     * iconId is a drawable resource id. Key and title stay unset until the caller sets them.
     */
    public Icon(Context context, int iconId) {
        super(context);
        setIcon(iconId);
    }
}
