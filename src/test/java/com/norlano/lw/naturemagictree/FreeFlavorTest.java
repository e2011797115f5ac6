/*
 * Robolectric tests of the free flavor. They check that locked settings rows and the premium
 * button open the premium app's store page, and that promo rows open their own apps' pages. The
 * billing base must leave the app unpaid, while a subclass that reports a purchase must unlock the
 * rows. The wallpaper's first run must keep only the locked defaults, and the welcome screen must
 * replace the time-lapse card with a promo. Screens are opened and clicked through SettingsTest
 * helpers, and started intents are read back from the activity's shadow.
 */
package com.norlano.lw.naturemagictree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceCategory;
import android.view.View;

import com.norlano.lw.naturemagictree.full.R;
import com.norlano.lw.naturemagictree.scene.ScenePreferences;
import com.norlano.ui.billing.IabBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

import app.wallpaper.gl.GlWallpaperService;

/**
 * The free flavor, run under its own package (the surefire execution free-flavor-test).
 */
@RunWith(RobolectricTestRunner.class)
public class FreeFlavorTest {

    /**
     * A prefix only: the tests check startsWith, so anything after it in the started link is
     * accepted.
     */
    static final String PREMIUM_PAGE = "market://details?id=com.norlano.lw.naturemagictree.full&referrer=utm_source%3Dstudioapps%2520";

    @Test
    public void lockedRowsLeadToThePremiumStorePage() {
        Settings settings = SettingsTest.open(null);
        assertEquals("com.norlano.lw.naturemagictree.free", settings.getPackageName());
        // In the free package the unlocked key is absent and its _locked twin takes its place.
        assertNull(settings.findPreference("pref_key_dynamic_timelapse"));
        SettingsTest.click(settings, "pref_key_dynamic_timelapse_locked");
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own intent.
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().startsWith(PREMIUM_PAGE));
        // The premium button above the list too.
        View premium = ((android.view.ViewGroup) settings.findViewById(R.id.mainLayout)).getChildAt(0);
        premium.performClick();
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().startsWith(PREMIUM_PAGE));

        Settings scenes = SettingsTest.open(Settings.Screen.SCENES);
        assertNull(scenes.findPreference("pref_key_scene_inside_tree"));
        SettingsTest.click(scenes, "pref_key_scene_inside_tree_locked");
        assertTrue(shadowOf(scenes).getNextStartedActivity().getDataString().startsWith(PREMIUM_PAGE));

        // The phases row opens the free phases screen, where only noon can be chosen.
        SettingsTest.click(settings, "pref_key_timelapse_phases");
        // Only the intent's action is checked.
        assertEquals("DAYNIGHT_PHASES_FREE", shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void promoRowsAreListedAndOpenTheirStorePage() {
        Settings settings = SettingsTest.open(null);
        PreferenceCategory promo = (PreferenceCategory) settings.findPreference("pref_cat_morelws_locked");
        // Exactly two promo rows, with fireworks first.
        assertEquals(2, promo.getPreferenceCount());
        assertEquals("pref_appkey_fireworks", promo.getPreference(0).getKey());
        SettingsTest.click(settings, "pref_appkey_fireworks");
        // Here the whole link is compared, referrer included.
        assertEquals("market://details?id=com.norlano.lw.newyears.lite&referrer=utm_source%3Dstudioapps%2520naturemagictreefree%26utm_medium%3Dbanner%26utm_campaign%3Dsettings",
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    /**
     * A billing build's manager that reports the premium features paid.
     */
    public static class PayingSettings extends Settings {
        @Override
        protected IabBaseManager getIabManager() {
            // Only checkPurchaseState is overridden, so every other billing call keeps the base's
            // behaviour.
            return new IabBaseManager() {
                @Override
                public boolean checkPurchaseState() {
                    return true;
                }
            };
        }
    }

    @Test
    public void billingBaseIsUnpaidAndAPaidPurchaseUnlocksTheRows() {
        Settings unpaid = SettingsTest.open(null);
        assertTrue(unpaid.isFreeVersion());
        // checkLicenseCode is called by reflection on the superclass that declares it. The base
        // verifyLicenseCode rejects every code, so the toast reports the code invalid and the app
        // stays free.
        ReflectionHelpers.callInstanceMethod(Settings.class.getSuperclass(), unpaid, "checkLicenseCode",
                ClassParameter.from(String.class, "ANY-CODE"));
        assertEquals("License code not valid", ShadowToast.getTextOfLatestToast());
        assertTrue(unpaid.isFreeVersion());

        // setup() drives the activity through create and resume, so by then the purchase check has
        // unlocked the row and hidden the premium layout.
        PayingSettings paid = Robolectric.buildActivity(PayingSettings.class, new Intent()).setup().get();
        assertFalse(paid.isFreeVersion());
        assertNotNull(paid.findPreference("pref_key_dynamic_timelapse"));
        assertNull(paid.findPreference("pref_key_dynamic_timelapse_locked"));
        assertEquals(View.GONE, paid.findViewById(R.id.mainLayout).getVisibility());
    }

    @Test
    public void wallpaperFirstRunDefaultsAreTheLockedOnes() throws Exception {
        GlWallpaperService.GlEngine engine = WallpaperHost.start(1080, 1920);
        // The engine's private settings field is read by reflection.
        ScenePreferences settings = ReflectionHelpers.getField(engine, "settings");
        assertTrue(settings.isFreeVersionLocked());
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails the test.
        for (String scene : new String[]{"yellow_daisies", "under_tree_right", "inside_tree", "under_tree_left"}) {
            assertFalse(engine.prefs.getBoolean("pref_key_scene_" + scene, true));
        }
        assertFalse(engine.prefs.getBoolean("pref_key_dynamic_timelapse", true));
        assertTrue(engine.prefs.getBoolean("pref_key_static_daynight_phase", false));
        // Only the sunset scene is left to the camera.
        List<?> tracks = ReflectionHelpers.getField(((com.norlano.lw.naturemagictree.scene.TreeSceneRenderer) engine.scene).motionPlayer, "tracks");
        assertTrue((boolean) ReflectionHelpers.getField(tracks.get(0), "enabled"));
        assertFalse((boolean) ReflectionHelpers.getField(tracks.get(1), "enabled"));
        WallpaperHost.frames(engine, 5, 33);
        // After 5 frames the sun angle must be exactly 90, with no tolerance.
        assertEquals(90f, WallpaperTest.sunAngle((com.norlano.lw.naturemagictree.scene.TreeSceneRenderer) engine.scene), 0f);
    }

    @Test
    public void welcomeHidesTheTimeLapseCardAndShowsAFreePromo() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Both time-lapse views are absent, so findViewById returns null.
        assertNull(welcome.findViewById(R.id.actionTimeLapse));
        assertNull(welcome.findViewById(R.id.cardContainerTimeLapse));
        String store = WelcomeTest.tap(welcome, R.id.promoCard).getDataString();
        // The promo may be any of three packages, so the pattern accepts each of them with any
        // referrer.
        assertTrue(store, store.matches("market://details\\?id=com\\.norlano\\.lw\\.(newyears\\.lite|halloweenfly\\.lite\\.gle|valentines\\.gle\\.lite)&referrer=.*"));
    }
}
