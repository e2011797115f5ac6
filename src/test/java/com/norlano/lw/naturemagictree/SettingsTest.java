/*
 * Drives the Settings activity in Robolectric and checks its preference screens, options menu and
 * rate dialog. `open` builds the activity with a Screen name as the intent action, `click` runs a
 * row's own click path, and `checked` reads a checkbox. The tests read and write `mPrefs` directly
 * to see what the activity stores and how summaries follow stored values. The rate-dialog tests
 * need `setActiveWallpaper` to register GLWS before `open`, and they reset the static wait time in
 * DialogRate to reach the second showing.
 */
package com.norlano.lw.naturemagictree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.norlano.lw.naturemagictree.full.R;
import com.norlano.lw.naturemagictree.service.GLWS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * setup() takes the activity through create, start and resume, so the preference screen and
     * any dialog fragment exist when the test looks.
     */
    static Settings open(Settings.Screen screen) {
        Intent intent = new Intent();
        // A null screen leaves the action unset, and the first test shows that this opens MAIN.
        if (screen != null) intent.setAction(screen.name());
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    /**
     * A tap on a row: the row reacts (a checkbox toggles), then the activity hears of it.
     */
    static void click(Settings settings, String key) {
        Preference preference = settings.findPreference(key);
        // The performClick overload that takes a PreferenceScreen is not public API, so it is
        // called by reflection with the activity's current screen.
        ReflectionHelpers.callInstanceMethod(preference, "performClick",
                ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
    }

    static boolean checked(Settings settings, String key) {
        // Throws ClassCastException if the key names a row that is not a checkbox, and
        // NullPointerException if no row has that key.
        return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
    }

    @Test
    public void mainScreenRowsSummariesAboutAndMenu() {
        Settings settings = open(null);
        assertEquals(Settings.Screen.MAIN, settings.mCurrentPreferenceScreen);
        // Summaries come from stored values: the default switch time of 20 reads "After 20
        // seconds".
        assertEquals("After 20 seconds", settings.findPreference("pref_key_sceneswitchtime").getSummary().toString());
        assertEquals("Noon II", settings.findPreference("pref_key_timelapse_phases").getSummary().toString());
        assertEquals("( v1.0 )", settings.findPreference("pref_key_version").getSummary().toString());
        // Full flavor: no locked rows, no promo list.
        assertNull(settings.findPreference("pref_key_dynamic_timelapse_locked"));
        assertNull(settings.findPreference("pref_cat_morelws_locked"));

        // commit() writes synchronously, and the summary reads the new value with no reopening, so
        // the activity follows stored changes.
        settings.mPrefs.edit().putString("pref_key_sceneswitchtime", "30").commit();
        assertEquals("After 30 seconds", settings.findPreference("pref_key_sceneswitchtime").getSummary().toString());

        click(settings, "visitus");
        // getNextStartedActivity removes the intent it returns, so each check below sees only the
        // next start.
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(settings, new View(settings)).getMenu();
        settings.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_share));
        shadowOf(settings).clickMenuItem(R.id.action_share);
        // Share and support are sent through chooser intents, so the real intent is read from
        // EXTRA_INTENT.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("market://details?id=" + settings.getPackageName()));
        shadowOf(settings).clickMenuItem(R.id.action_settings);
        Intent support = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, support.getAction());

        // The camera scenes row and the phases row open their screens.
        click(settings, "pref_screen_key_camerascenes");
        // Screen rows start Settings again with the Screen name as the action, the same form that
        // `open` uses.
        assertEquals("SCENES", shadowOf(settings).getNextStartedActivity().getAction());
        click(settings, "pref_key_timelapse_phases");
        assertEquals("DAYNIGHT_PHASES", shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void extrasScrollTheMainScreen() {
        // Only create() runs, so the asserts see the scroll state as onCreate leaves it.
        Settings settings = Robolectric.buildActivity(Settings.class,
                new Intent().putExtra(Settings.ExtraTarget.TIME_LAPSE.name(), true)).create().get();
        assertTrue(settings.mAutoScroll);
        assertEquals(10, settings.mAutoScrollIndex);
    }

    @Test
    public void scenesScreenKeepsOneSceneChecked() {
        Settings settings = open(Settings.Screen.SCENES);
        String[] scenes = settings.getResources().getStringArray(R.array.resources_pref_keys_scenes);
        // Each click turns its scene on; the asserts below show the last one still on and the
        // first one off.
        for (String scene : scenes) {
            click(settings, scene);
        }
        // The last one clicked stayed on.
        assertTrue(checked(settings, scenes[scenes.length - 1]));
        assertTrue(settings.mPrefs.getBoolean(scenes[scenes.length - 1], false));
        assertFalse(checked(settings, scenes[0]));
    }

    @Test
    public void phasesScreenKeepsExactlyOnePhaseAndStoresIt() {
        Settings settings = open(Settings.Screen.DAYNIGHT_PHASES);
        String[] phases = settings.getResources().getStringArray(R.array.resources_pref_keys_light_conditions);
        // Eighteen light conditions, in the order of the resource array.
        assertEquals(18, phases.length);
        // Noon II (index 10) is the default: its box is checked and the list scrolls to it.
        assertTrue(checked(settings, "pref_key_light_condition_noon_phase2"));
        // Noon II sits at index 10, and the expected scroll row is 10 + 7 - 1 = 16.
        assertEquals(10 + 7 - 1, settings.mAutoScrollIndex);

        click(settings, "pref_key_light_condition_dawn_phase2");
        // Every phase is checked only if it is the clicked one, so exactly one box is on.
        for (String phase : phases) {
            assertEquals(phase.equals("pref_key_light_condition_dawn_phase2"), checked(settings, phase));
        }
        // The full screen stores the chosen phase as a key string under one preference.
        assertEquals("pref_key_light_condition_dawn_phase2", settings.mPrefs.getString("pref_key_timelapse_phases", null));
        // Clicking the checked one again keeps it.
        click(settings, "pref_key_light_condition_dawn_phase2");
        assertTrue(checked(settings, "pref_key_light_condition_dawn_phase2"));
    }

    @Test
    public void freePhasesScreenKeepsNoon() {
        // Unlike the full screen, the free screen stores the phase as a boolean under its own key,
        // and it scrolls to row 13.
        Settings settings = open(Settings.Screen.DAYNIGHT_PHASES_FREE);
        click(settings, "pref_key_light_condition_noon_phase2");
        assertTrue(checked(settings, "pref_key_light_condition_noon_phase2"));
        assertTrue(settings.mPrefs.getBoolean("pref_key_light_condition_noon_phase2", false));
        assertEquals(13, settings.mAutoScrollIndex);
    }

    @Test
    public void cameraAndDayNightPairsKeepExactlyOneOn() {
        Settings settings = open(null);
        // Turning automatic on turns manual off; a second click on the only box that is on leaves
        // it on and manual stays false.
        click(settings, "pref_key_automaticcamera");
        assertTrue(checked(settings, "pref_key_automaticcamera"));
        assertFalse(checked(settings, "pref_key_manualcamera"));
        // Unchecking the only one on turns it back on.
        click(settings, "pref_key_automaticcamera");
        assertTrue(checked(settings, "pref_key_automaticcamera"));
        assertFalse(settings.mPrefs.getBoolean("pref_key_manualcamera", true));

        // The static and dynamic pair behaves the same: checking one unchecks the other.
        click(settings, "pref_key_static_daynight_phase");
        assertTrue(checked(settings, "pref_key_static_daynight_phase"));
        assertFalse(checked(settings, "pref_key_dynamic_timelapse"));
        click(settings, "pref_key_dynamic_timelapse");
        assertFalse(checked(settings, "pref_key_static_daynight_phase"));
    }

    static void setActiveWallpaper() {
        // The setWallpaperComponent call needs SET_WALLPAPER_COMPONENT, so the permission is
        // granted before it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        // The system's (hidden) call when the user picks this live wallpaper.
        ReflectionHelpers.callInstanceMethod(WallpaperManager.getInstance(RuntimeEnvironment.getApplication()),
                "setWallpaperComponent", ClassParameter.from(ComponentName.class,
                        new ComponentName(RuntimeEnvironment.getApplication(), GLWS.class)));
    }

    static AlertDialog rateDialog(Settings settings) {
        // The rate dialog lives in the framework fragment manager, not the androidx one, under the
        // tag "ratedialog"; this returns null when no such fragment was added.
        DialogFragment fragment = (DialogFragment) settings.getFragmentManager().findFragmentByTag("ratedialog");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void rateDialogWhileThisIsTheActiveWallpaper() {
        // With no active wallpaper set, opening Settings shows no rate dialog.
        assertNull(rateDialog(open(null)));

        setActiveWallpaper();
        Settings settings = open(null);
        AlertDialog dialog = rateDialog(settings);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=" + settings.getPackageName(),
                shadowOf(settings).getNextStartedActivity().getDataString());
        assertTrue(settings.mPrefs.getBoolean("nosomore", false));
        // Never again: the next visit shows none.
        assertNull(rateDialog(open(null)));
    }

    @Test
    public void rateDialogMaybeLaterAndNeverAgain() {
        setActiveWallpaper();
        Settings settings = open(null);
        // Idling the main looper runs whatever the button click posted before the preferences are
        // read.
        rateDialog(settings).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Maybe later: not again within the wait.
        assertFalse(settings.mPrefs.getBoolean("nosomore", false));
        assertNull(rateDialog(open(null)));
        // With the wait set to 0, the "maybe later" delay has already passed on the next open.
        ReflectionHelpers.setStaticField(com.norlano.ui.DialogRate.class, "sWaitTime", 0L);
        Settings again = open(null);
        // The negative button is "never again": it stores "nosomore" as true.
        rateDialog(again).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.mPrefs.getBoolean("nosomore", false));
    }
}
