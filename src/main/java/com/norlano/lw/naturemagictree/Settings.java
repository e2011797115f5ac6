/*
 * Preference activity that declares four screens, each backed by its own XML resource, and routes
 * preference clicks between them. initUI fills base-class fields with the screen table, the
 * featured promo apps and the keys whose summaries get refreshed. initScreen sets per-screen
 * state, namely the key array, base key and auto-scroll position. onPreferenceTreeClick later
 * depends on that state for the phases and scenes screens. Screen entries relaunch this same
 * activity with the target Screen's name as the Intent action, and updateSummary adds custom text
 * for two keys.
 */
package com.norlano.lw.naturemagictree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.norlano.lw.naturemagictree.ads.AdsHelper;
import com.norlano.lw.naturemagictree.helper.ContextAdsHelper;
import com.norlano.lw.naturemagictree.full.R;
import com.norlano.ui.SettingsBasePreferenceActivity;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.preferences.AttributesHelper;
import com.norlano.ui.preferences.ScreenImageSelected;
import com.norlano.ui.promo.PromoAppsHelper;

import app.log.Logger;

import java.util.ArrayList;

/**
 * Preferences screen
 */

public class Settings extends SettingsBasePreferenceActivity {

	//Preference screens
	public static enum Screen{
		/**
		 * Each constant's name() is used as the Intent action that reopens this activity on that
		 * screen, so renaming a constant changes the action string.
		 */
		MAIN,
		SCENES,
		DAYNIGHT_PHASES,
		DAYNIGHT_PHASES_FREE
	}

	public static enum ExtraTarget{
		CAMERA,
		TIME_LAPSE
	}

	@Override
	public void initUI() {

		//Set the preference screens.
		//The main one followed by the sub screens.
		mSettingActions = new SettingAction[]{
				new SettingAction(Screen.MAIN,R.xml.preference_settings,new
						SettingIntentExtra[]{
								new SettingIntentExtra(ExtraTarget.CAMERA,0,
										-1),
								new SettingIntentExtra(ExtraTarget.TIME_LAPSE,10,
										-1)
						}),
				new SettingAction(Screen.SCENES,R.xml.pref_camera_scenes,new SettingIntentExtra[]{}),
				new SettingAction(Screen.DAYNIGHT_PHASES,R.xml.pref_daynight_phases,new SettingIntentExtra[]{}),
				new SettingAction(Screen.DAYNIGHT_PHASES_FREE,R.xml.pref_daynight_phases_free,new SettingIntentExtra[]{})
		};

		//Featured apps for the free version
		mFeaturedFreeAppsFirstRow = new PromoAppsHelper.AppName[]{PromoAppsHelper.AppName.FIREWORKS, PromoAppsHelper.AppName.LTTLE_WITCH};
		mFeaturedFreeAppsSecondRow = new PromoAppsHelper.AppName[]{PromoAppsHelper.AppName.PLUMINTUS,PromoAppsHelper.AppName.WEATHER_CLOCK};

		//Preference keys whose summaries are updated.
		mPreferenceKeysToUpdateArrayList = new ArrayList<PreferenceKey>(){
			{
				// Of these three keys, updateSummary below handles the timelapse phases and switch
				// time keys itself; the camera scenes key gets only the base-class handling.
				add(new PreferenceKey(Screen.MAIN,getString(R.string.pref_screen_key_camerascenes),true,false));
				add(new PreferenceKey(Screen.MAIN,getString(R.string.pref_key_sceneswitchtime),true,false));
				add(new PreferenceKey(Screen.MAIN,getString(R.string.pref_key_timelapse_phases),true,false));
			}
		};
	}

	/**
	 * Branches are tested in order and at most one runs. Key comparisons ignore case, and the
	 * timelapse phases key opens the full or the free phases screen depending on isFreeVersion().
	 */
	@Override
	public void onPreferenceTreeClick(String preferenceKey) {
		if(preferenceKey.equalsIgnoreCase(getString(R.string.pref_screen_key_camerascenes))){
			Intent intent = new Intent(this, Settings.class);
			intent.setAction(Screen.SCENES.name());
			startActivity(intent);
		}
		else if(!isFreeVersion() && preferenceKey.equalsIgnoreCase(getString(R.string.pref_key_timelapse_phases))){
			Intent intent = new Intent(this, Settings.class);
			intent.setAction(Screen.DAYNIGHT_PHASES.name());
			startActivity(intent);
		}
		else if(isFreeVersion() && preferenceKey.equalsIgnoreCase(getString(R.string.pref_key_timelapse_phases))){
			Intent intent = new Intent(this, Settings.class);
			intent.setAction(Screen.DAYNIGHT_PHASES_FREE.name());
			startActivity(intent);
		}
		//Select this one and not the other
		else if(preferenceKey.equalsIgnoreCase(getString(R.string.pref_key_manualcamera)) ||
				preferenceKey.equalsIgnoreCase(getString(R.string.pref_key_automaticcamera))){
			verifyCheckboxGroup(preferenceKey,new String[]{getString(R.string.pref_key_manualcamera),getString(R.string.pref_key_automaticcamera)},true);
		}
		//Select this one and not the other
		else if(preferenceKey.equalsIgnoreCase(getString(R.string.pref_key_dynamic_timelapse)) ||
				preferenceKey.equalsIgnoreCase(getString(R.string.pref_key_static_daynight_phase))){
			verifyCheckboxGroup(preferenceKey,new String[]{getString(R.string.pref_key_dynamic_timelapse),getString(R.string.pref_key_static_daynight_phase)},true);
		}
		else if(mCurrentPreferenceScreen == Screen.DAYNIGHT_PHASES && preferenceKey.contains("pref_key_light_condition_")){
			refreshCheckGroupPreference(mPrefKeysArray,preferenceKey, mBasePrefKey);
		}
		else if(mCurrentPreferenceScreen == Screen.SCENES && preferenceKey.contains("pref_key_scene_")){
			// mPrefKeysArray here is the scenes key list loaded by initScreen for the SCENES
			// screen.
			verifyAlmostOneCheckIsActive(preferenceKey, mPrefKeysArray);
		}
		//On the free screen the noon phase stays checked
		else if(mCurrentPreferenceScreen == Screen.DAYNIGHT_PHASES_FREE &&
				preferenceKey.contains(getString(R.string.pref_key_light_condition_noon_phase2))){
			//Automatically select it
			SharedPreferences.Editor sharedPreferencesEditor = mPrefs.edit();
			sharedPreferencesEditor.putBoolean(preferenceKey,true);
			// The cast assumes the clicked key names a CheckBoxPreference on the current screen;
			// setChecked keeps the visible box in line with the stored true value.
			CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(preferenceKey);
			checkBoxPreference.setChecked(true);
			// commit writes synchronously, so the forced true value is stored before the handler
			// returns.
			sharedPreferencesEditor.commit();
		}
	}

	/**
	 * The base summary is applied first, and only the two keys below are then overridden.
	 */
	@Override
	public void updateSummary(PreferenceKey preferenceKey){
		super.updateSummary(preferenceKey);

		String preferenceKeyKey = preferenceKey.mPreferenceKey;
		Preference preference = preferenceKey.mPreference;

		// Any exception, such as a preference that is not a ScreenImageSelected, is swallowed,
		// leaving whatever summary the superclass set.
		try {
			if (preferenceKeyKey.equals(getString(R.string.pref_key_timelapse_phases))) {
				//Forcing view update
				((ScreenImageSelected) preference).refresh();
			} else if (preferenceKeyKey.equals(getString(R.string.pref_key_sceneswitchtime))) {
				// The summary joins the "after" string, the stored value or its default, and the
				// "seconds" string; a stored value of 30 gives "<after> 30 <seconds>".
				preference.setSummary(getResources().getString(R.string.after) + " " + mPrefs.getString(getString(R.string.pref_key_sceneswitchtime), getString(R.string.pref_key_sceneswitchtime_defaultvalue)) + " " + getResources().getString(R.string.seconds));
			}
		}catch(Exception ex){
		}
	}

	/**
	 * Only the two phases screens and the scenes screen get extra setup; other screens are left
	 * unchanged.
	 */
	@Override
	public void initScreen(SettingAction settingAction) {
		if(settingAction.mPreferenceScreen == Screen.DAYNIGHT_PHASES){
			mPrefKeysArray = AttributesHelper.getArrayResourcesStringValues(this,R.array.resources_pref_keys_light_conditions);
			mBasePrefKey = getString(R.string.pref_key_timelapse_phases);
			mBaseDefaultValue = getResources().getString(R.string.pref_key_light_condition_noon_phase2);

			//Find the active light condition and set the auto scroll index.
			final int[] scrollSteps = {1,3,5,7,9,11};
			final int[] scrollStepsStart = {3,7,9,12,14,18};
			// The stored value is itself one of the light-condition keys and falls back to the
			// noon phase key when nothing is saved.
			String activeLightCondition = mPrefs.getString(mBasePrefKey,mBaseDefaultValue);
			int i = 0;
			for(;i < mPrefKeysArray.length;i++){
				if(mPrefKeysArray[i].equals(activeLightCondition)){
					mAutoScrollIndex = i;
					for(int j = 0;j < scrollSteps.length;j++){
						// The offset comes from the first j whose start is at least i. For i=4,
						// j=1 matches (7 >= 4) and adds 3-1=2, giving index 6. For i=0, j=0 adds
						// 0. Indices above 18 get no offset, and if no key matches, neither
						// mAutoScrollIndex nor mAutoScroll is touched.
						if(scrollStepsStart[j] >= i){
							mAutoScrollIndex+=scrollSteps[j]-1;
							break;
						}
					}
					mAutoScroll = true;
					break;
				}
			}

			// This runs even when the stored condition matched no key in the array.
			refreshCheckGroupPreference(mPrefKeysArray,activeLightCondition, mBasePrefKey);
		}
		else if(settingAction.mPreferenceScreen == Screen.SCENES) {
			// Only the key list is needed here, for the scene check in onPreferenceTreeClick.
			mPrefKeysArray = AttributesHelper.getArrayResourcesStringValues(this, R.array.resources_pref_keys_scenes);
		}
		//Auto scroll on the free screen
		else if(settingAction.mPreferenceScreen == Screen.DAYNIGHT_PHASES_FREE){
			mAutoScrollIndex = 13;
			mAutoScroll = true;
		}
	}

	@Override
	protected AdsHelperInterface getAdsHelper() {
		// A new helper is built on every call and tagged with the settings ad screen.
		return new AdsHelper(this, AdsHelperInterface.AdScreen.SETTINGS);
	}

	@Override
	protected Logger getAnalytics() {
		// ContextAdsHelper serves as the Logger used for analytics on this screen.
		return new ContextAdsHelper(Settings.this);
	}

	@Override
	protected FlavorConfigBase getFlavorConfig() {
		// Free or full behaviour on this screen follows from this config's package-name check.
		return new NatureMagicTreeFlavorConfig(this);
	}
}
