package com.norlano.lw.naturemagictree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void mainScreenShowsRows() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Preference p = settings.findPreference("pref_key_sceneswitchtime");
        assertEquals("After 20 seconds", p.getSummary().toString());
    }
}
