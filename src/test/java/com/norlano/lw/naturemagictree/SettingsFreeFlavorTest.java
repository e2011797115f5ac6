package com.norlano.lw.naturemagictree;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFreeFlavorTest {

    @Test
    public void probe() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("com.norlano.lw.naturemagictree.free", settings.getPackageName());
        System.out.println("ID " + settings.getResources().getIdentifier("pref_key_manualcamera_defaultvalue", "string", settings.getPackageName()));
        Start.print(settings.getPreferenceScreen(), "");
    }
}
