package com.norlano.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A row that opens a screen of choices and shows the one selected there: its value is the key of
 * the selected choice (android:entryValues), its summary that choice's title (android:entries).
 */
public class ScreenImageSelected extends Preference {
    CharSequence[] mEntries;
    CharSequence[] mEntryValues;

    public ScreenImageSelected(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The indexes read below follow this array's order: 0 is entries and 1 is entryValues.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries, android.R.attr.entryValues});
        mEntries = a.getTextArray(0);
        mEntryValues = a.getTextArray(1);
        a.recycle();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default value is kept as a string, the same type that persistString writes.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Only a fresh default is written; a value restored from storage is left as persisted.
        if (!restorePersistedValue) {
            persistString((String) defaultValue);
        }
    }

    /**
     * Reads the selected key again and shows its title.
     */
    public void refresh() {
        // With no persisted key, or a key not found in entryValues, the summary keeps its previous
        // value.
        String selected = getPersistedString(null);
        // Entries and values are matched by index, so both arrays must have the same length and
        // order.
        for (int i = 0; i < mEntryValues.length; i++) {
            if (mEntryValues[i].toString().equals(selected)) {
                setSummary(mEntries[i]);
            }
        }
    }
}
