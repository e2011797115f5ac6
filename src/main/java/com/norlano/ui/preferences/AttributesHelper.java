package com.norlano.ui.preferences;

import android.content.Context;

public class AttributesHelper {

    /**
     * The values of a string-array resource, references resolved.
     */
    public static String[] getArrayResourcesStringValues(Context context, int arrayId) {
        // Throws Resources.NotFoundException when arrayId names no array resource.
        return context.getResources().getStringArray(arrayId);
    }
}
