/*
 * Builds WelcomeActivity and checks the intent each control starts. `tap` clicks a view, idles the
 * main looper so any posted click work runs, then takes the next started intent, or null if none.
 * The install dialog shown at first launch is an androidx DialogFragment tagged "installdialog".
 */
package com.norlano.lw.naturemagictree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.norlano.lw.naturemagictree.full.R;
import com.norlano.lw.naturemagictree.service.GLWS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    static Intent tap(WelcomeActivity welcome, int id) {
        welcome.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void eachActionStartsWhatItNames() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // Right after the install: the dialog opens the wallpaper preview.
        DialogFragment install = (DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("installdialog");
        // The dialog button opens the live wallpaper changer with GLWS preselected, and a
        // "loadingdialog" fragment is added.
        install.getDialog().findViewById(R.id.buttonOpen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent preview = shadowOf(welcome).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
        assertEquals(new ComponentName(welcome, GLWS.class),
                preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertNotNull(welcome.getSupportFragmentManager().findFragmentByTag("loadingdialog"));

        // Camera and time-lapse open Settings with a true boolean extra named after an
        // ExtraTarget; plain settings has no extras, so it opens MAIN.
        Intent camera = tap(welcome, R.id.actionCamera);
        assertEquals(Settings.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra(Settings.ExtraTarget.CAMERA.name(), false));
        assertTrue(tap(welcome, R.id.actionTimeLapse).getBooleanExtra(Settings.ExtraTarget.TIME_LAPSE.name(), false));
        Intent settings = tap(welcome, R.id.actionSettings);
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        assertEquals(null, settings.getExtras());
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, tap(welcome, R.id.actionSetWallpaper).getAction());

        // The full flavor keeps the time-lapse card; the promo card shows a full app.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.cardContainerTimeLapse).getVisibility());
        // The promo link must be one of two store package ids, with a referrer ending in
        // utm_campaign%3Dwelcome, where %3D is an encoded "=".
        String store = tap(welcome, R.id.promoCard).getDataString();
        assertTrue(store, store.matches("market://details\\?id=com\\.norlano\\.lw\\.(clockdown\\.gle|christmascountdown\\.gle)&referrer=.*utm_campaign%3Dwelcome"));
    }
}
