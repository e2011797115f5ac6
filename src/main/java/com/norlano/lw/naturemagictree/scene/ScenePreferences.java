/*
 * Applies user preference changes to the TreeSceneRenderer it wraps: camera mode, scene switch
 * speed, visible scenes, the day cycle, a fixed time-of-day phase and detail level. On
 * construction it writes first-run defaults to SharedPreferences. After that, onPreferenceChanged
 * sends each changed key to the matching scene call. Scene visibility comes from one boolean key
 * per SceneId, and a static phase becomes an angle by matching the stored string against a
 * string-array resource.
 */
package com.norlano.lw.naturemagictree.scene;

import android.content.Context;
import android.content.SharedPreferences;

import app.render.prefs.BillingPreferenceManager;
import app.render.prefs.SurfaceRenderer;
import app.wallpaper.gl.GlRenderer;
import app.wallpaper.gl.RenderCallbacks;

import com.norlano.lw.naturemagictree.NatureMagicTreeFlavorConfig;
import com.norlano.lw.naturemagictree.full.R;
import com.norlano.lw.naturemagictree.service.GLWS;
import com.norlano.ui.preferences.AttributesHelper;

/**
 * PreferenceManager, it's the class connected to user actions on the app 
 */
public class ScenePreferences extends BillingPreferenceManager
{
	/**
	 * True while the automatic camera is off
	 */
	public boolean manualCamera = true;

	/**
	 * One angle per entry of lightConditionKeys, matched by position, so that array must not have
	 * more than 18 entries.
	 */
	float[] phaseAngles = new float[]{195f,-25f,-15f,-9f,7.5f, 15f, 20f, 30f, 45f, 60f, 90f, 120f, 135f, 155f, 160f, 165f, 172.5f, 182f};
	
	String[] lightConditionKeys;
	
	TreeSceneRenderer sceneController;
	
	@SuppressWarnings("deprecation")
	public ScenePreferences(RenderCallbacks renderController, SurfaceRenderer scene, SharedPreferences prefs, GlRenderer wallpaperRenderer, NatureMagicTreeFlavorConfig flavorConfig) {
		super(scene.getContext(), prefs, wallpaperRenderer, renderController, scene, flavorConfig);
	
		// The scene must be a TreeSceneRenderer, or this cast throws ClassCastException.
		sceneController = (TreeSceneRenderer) scene;
		lightConditionKeys = AttributesHelper.getArrayResourcesStringValues(context, R.array.resources_pref_keys_light_conditions);
		prefKeyIds = new int[]{
		       R.string.pref_key_automaticcamera,
		       R.string.pref_key_sceneswitchtime,
		       R.string.pref_key_scene_sunset,
		       R.string.pref_key_dynamic_timelapse,
		       R.string.pref_key_timelapse_phases,
		       R.string.pref_key_detail_level};
		
		setDefaultPreferences(context, this.preferences, isFreeVersionLocked());
	}

	public ScenePreferences(GLWS.GlEngine engine, NatureMagicTreeFlavorConfig flavorConfig) {
		this(engine, engine.scene, engine.prefs, engine.getRenderer(), flavorConfig);
	}

	@SuppressWarnings("deprecation")
	public static void setDefaultPreferences(Context cntx, SharedPreferences prefs, boolean isLocked)
	{
		int curVerCode = BillingPreferenceManager.getVersionCode(cntx);
		// A value of -1 marks a first run, since no version has been stored yet.
		int lastVerCode = prefs.getInt("pref_version", -1);
		
		SharedPreferences.Editor editor = prefs.edit();
		
		// A first run writes all the defaults. A locked install also turns off four scene keys and
		// the dynamic time-lapse, and selects a static day/night phase.
		if (lastVerCode == -1) {
			// set defaults
			if (isLocked) {
				editor.putBoolean(cntx.getString(R.string.pref_key_scene_yellow_daisies), false);
				editor.putBoolean(cntx.getString(R.string.pref_key_scene_under_tree_right), false);
				editor.putBoolean(cntx.getString(R.string.pref_key_scene_inside_tree), false);
				editor.putBoolean(cntx.getString(R.string.pref_key_scene_under_tree_left), false);
				editor.putBoolean(cntx.getString(R.string.pref_key_dynamic_timelapse), false);
				editor.putBoolean(cntx.getString(R.string.pref_key_static_daynight_phase), true);
			}
	
			editor.putBoolean(cntx.getString(R.string.pref_key_manualcamera), true);
			editor.putBoolean(cntx.getString(R.string.pref_key_automaticcamera), false);
			
			editor.putBoolean(cntx.getString(R.string.pref_key_32bitcolor), true);
			
			editor.putString(cntx.getString(R.string.pref_key_render_resolution), 
					BillingPreferenceManager.getResolutionTier(cntx, 1024, 800));
			
			editor.putString(cntx.getString(R.string.pref_key_graphicsperformance), "60");
			
			editor.putInt("pref_version", curVerCode);
		} else if (lastVerCode < curVerCode) { // update old settings
			editor.putInt("pref_version", curVerCode);
		}
		
		// Written on every call, whatever the stored version is.
		editor.putBoolean("pref_previewislaunched", true); 
	        
		// commit writes synchronously, so the values are stored before the constructor goes on.
		editor.commit();
	}
	
	@Override 
	public void onPreferenceChanged(SharedPreferences prefs, String key) {
		super.onPreferenceChanged(prefs, key);
		
		// Branch order matters: the keys tested earlier win before the contains test for scene
		// keys. Each branch passes one value to the scene controller.
		if (key.equalsIgnoreCase(context.getString(R.string.pref_key_automaticcamera))) {
			// The stored flag means automatic, so manualCamera is its inverse and the scene is
			// enabled only in automatic mode.
			manualCamera =  ! getBooleanPref(R.string.pref_key_automaticcamera, R.string.pref_key_automaticcamera_defaultvalue);
			sceneController.setSceneEnabled(!manualCamera);
		} else if (key.equals(context.getString(R.string.pref_key_sceneswitchtime))) {
			// Float.valueOf throws NumberFormatException if the stored string is not a number.
			sceneController.setSceneSpeed(Float.valueOf( getStringPref(R.string.pref_key_sceneswitchtime, R.string.pref_key_sceneswitchtime_defaultvalue)) );
		} else if (key.contains("pref_key_scene_")) {
			applySceneSettings();
		} else if (key.equalsIgnoreCase(context.getString(R.string.pref_key_dynamic_timelapse))) {
			sceneController.setDayCycleEnabled( 
					getBooleanPref(R.string.pref_key_dynamic_timelapse, R.string.pref_key_dynamic_timelapse_defaultvalue) );
		} else if (key.equalsIgnoreCase(context.getString(R.string.pref_key_timelapse_phases))) {
			// change phase for static daynight cycle 
			updateTimelapsePhase();
		} else if (key.equalsIgnoreCase(context.getString(R.string.pref_key_detail_level))) {
			// Integer.valueOf throws NumberFormatException on a non-numeric value.
			sceneController.setDetailLevel( Integer.valueOf(  getStringPref(R.string.pref_key_detail_level, R.string.pref_key_detail_level_defaultvalue)) );
		}
	}

	/**
	 * Applies current Scenes settings.
	 * They are applied only when at least one scene is enabled.
	 */
	void applySceneSettings() {
		TreeSceneRenderer.SceneId scenes[] = TreeSceneRenderer.SceneId.values();
		boolean result[] = new boolean[scenes.length];
		boolean anyEnabled = false;
		for (int index = 0, s = scenes.length - 1; index < s; index ++) {
			// The key is pref_key_ plus the lowercased constant name; for example, a constant
			// SCENE_SUNSET reads pref_key_scene_sunset. A missing key counts as enabled.
			result[index] = preferences.getBoolean("pref_key_" + scenes[index].name().toLowerCase(), true);
			// anyEnabled stays false only while every value read so far is false; one true value
			// makes it true from then on.
			if (!anyEnabled && !result[index]) {
				anyEnabled = false;
			} else {
				anyEnabled = true;
			}
		}
		
		// When no scene was read as enabled, the call is skipped and the earlier visibility stays.
		if (anyEnabled)
			sceneController.setSceneVisibility(result);
	}

	void updateTimelapsePhase() {
		String phase = getStringPref(R.string.pref_key_timelapse_phases, R.string.pref_key_timelapse_phases_defaultvalue);
		// Linear search for the stored phase string; for example, a match at index 2 sets the
		// angle to -15.
		int selectedIndex = -1;
		for (int i = 0, s = lightConditionKeys.length; i < s; i++) {
			if (phase.equals(lightConditionKeys[i])) {
				selectedIndex = i;
				break;
			}
		}
		// An unknown phase string leaves the time of day as it was.
		if (selectedIndex != -1) {
			sceneController.setTimeOfDay(phaseAngles[selectedIndex]);
		}
	}
	
}
