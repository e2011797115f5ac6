/*
 * Runs the live wallpaper through WallpaperHost and checks drawing, scene switching, the manual
 * camera, the sun and the effect of stored settings. The helpers read private scene state by
 * reflection. Most tests commit to engine.prefs and then advance frames before asserting, since
 * the scene picks up changes while frames are drawn; the render mode is the exception and changes
 * on commit.
 */
package com.norlano.lw.naturemagictree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.norlano.lw.naturemagictree.full.R;
import com.norlano.lw.naturemagictree.scene.TreeSceneRenderer;
import com.norlano.lw.naturemagictree.scene.TreeSceneRenderer.SceneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.shader.MeshShader;
import app.wallpaper.gl.GlWallpaperService;
import glstub.ShadowGlDriver;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    static TreeSceneRenderer scene(GlWallpaperService.GlEngine engine) {
        return (TreeSceneRenderer) engine.scene;
    }

    static float sunAngle(TreeSceneRenderer scene) {
        return ReflectionHelpers.getField(scene.sky, "angle");
    }

    static SceneId currentScene(TreeSceneRenderer scene) {
        Object track = ReflectionHelpers.getField(scene.motionPlayer, "currentTrack");
        // The track key is an index into SceneId.values().
        return SceneId.values()[(int) ReflectionHelpers.getField(track, "key")];
    }

    static Object renderTarget(TreeSceneRenderer scene) {
        return ReflectionHelpers.getField(scene, "renderTarget");
    }

    @Test
    public void framesDrawEveryRendererAtReducedResolutionThenUpscaled() throws Exception {
        GlWallpaperService.GlEngine engine = WallpaperHost.start(1080, 1920);
        TreeSceneRenderer scene = scene(engine);
        // Twenty warm-up frames run before the draw log is cleared, so the checks below see one
        // frame only.
        WallpaperHost.frames(engine, 20, 33);
        ShadowGlDriver.draws.clear();
        // A copy of the bone matrices, to compare with their state after the next frame.
        float[] bones = scene.treeAnimator.getMatrices().clone();
        WallpaperHost.frames(engine, 1, 33);

        Set<Integer> programs = new HashSet<>();
        for (ShadowGlDriver.Draw draw : ShadowGlDriver.draws) programs.add(draw.program);
        for (MeshShader renderer : Arrays.asList(scene.tree, scene.grass, scene.flowers, scene.flowerParts,
                scene.stones, scene.clouds)) {
            assertTrue(renderer.getClass().getSimpleName(), programs.contains(renderer.programHandle));
        }
        // Drawn at 75 % into the render target, then the upscale quad copies it to the screen.
        assertEquals(0.75f, (float) ReflectionHelpers.getField(renderTarget(scene), "scale"), 0f);
        assertTrue((boolean) ReflectionHelpers.getField(renderTarget(scene), "ready"));
        ShadowGlDriver.Draw last = ShadowGlDriver.draws.get(ShadowGlDriver.draws.size() - 1);
        // The frame's final draw uses the program of renderables.get(0).
        assertEquals(scene.renderables.get(0).programHandle, last.program);
        // The tree sways between frames.
        assertFalse(Arrays.equals(bones, scene.treeAnimator.getMatrices()));
    }

    @Test
    public void automaticCameraPlaysTheEnabledScenesSwitchingAfterTheSwitchTime() throws Exception {
        GlWallpaperService.GlEngine engine = WallpaperHost.start(1080, 1920);
        TreeSceneRenderer scene = scene(engine);
        // Turning off three scenes leaves the two in `enabled` for the automatic camera to play.
        engine.prefs.edit().putBoolean("pref_key_scene_sunset", false).putBoolean("pref_key_scene_yellow_daisies", false)
                .putBoolean("pref_key_scene_under_tree_right", false).commit();
        engine.prefs.edit().putString("pref_key_sceneswitchtime", "10").commit();
        engine.prefs.edit().putBoolean("pref_key_manualcamera", false).putBoolean("pref_key_automaticcamera", true).commit();

        Set<SceneId> enabled = new HashSet<>(Arrays.asList(SceneId.SCENE_INSIDE_TREE, SceneId.SCENE_UNDER_TREE_LEFT));
        int switches = 0;
        float previous = 0;
        // 930 frames of 33 ms make about 30.7 simulated seconds; with a 10-second switch time,
        // switches fall near 10, 20 and 30, giving 3.
        for (int frame = 0; frame < 31 * 30; frame++) {
            WallpaperHost.frames(engine, 1, 33);
            assertTrue(enabled.contains(currentScene(scene)));
            // The time on the current scene starts again at each switch (which may pick the same
            // scene again when no other is left out of the recent history).
            float onScene = ReflectionHelpers.getField(scene.motionPlayer, "timeOnTrack");
            // A drop in timeOnTrack marks a switch, even one that picks the same scene again.
            if (onScene < previous) switches++;
            previous = onScene;
        }
        assertEquals(3, switches);
    }

    static void swipe(GlWallpaperService.GlEngine engine, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // A down, move and up at a fixed y of 800; only the horizontal distance toX - fromX
        // varies.
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 800, 0));
        engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, 800, 0));
        engine.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 800, 0));
    }

    @Test
    public void manualCameraMovesOnlyOnASwipeOverFifteenPercentOfTheWidth() throws Exception {
        GlWallpaperService.GlEngine engine = WallpaperHost.start(1080, 1920);
        TreeSceneRenderer scene = scene(engine);
        WallpaperHost.frames(engine, 30, 33);
        // The default is the manual camera, which holds still between frames.
        float[] standing = scene.cameraPosition.clone();
        WallpaperHost.frames(engine, 30, 33);
        assertTrue(Arrays.equals(standing, scene.cameraPosition));

        // 1080 × 0.14 = 151.2 px is below 15 % (162 px), so the camera stays; 0.16 gives 172.8 px
        // to the left, which moves it.
        swipe(engine, 500, 500 + 1080 * 0.14f);
        WallpaperHost.frames(engine, 30, 33);
        assertTrue(Arrays.equals(standing, scene.cameraPosition));

        swipe(engine, 500, 500 - 1080 * 0.16f);
        WallpaperHost.frames(engine, 30, 33);
        assertFalse(Arrays.equals(standing, scene.cameraPosition));
    }

    @Test
    public void staticPhaseFixesTheSunAndTheDynamicTimeLapseFollowsTheClock() throws Exception {
        GlWallpaperService.GlEngine engine = WallpaperHost.start(1080, 1920);
        TreeSceneRenderer scene = scene(engine);
        engine.prefs.edit().putBoolean("pref_key_dynamic_timelapse", false).putBoolean("pref_key_static_daynight_phase", true).commit();
        engine.prefs.edit().putString("pref_key_timelapse_phases", "pref_key_light_condition_sunrise_phase2").commit();
        WallpaperHost.frames(engine, 60, 33);
        // The sunrise phase 2 setting holds the sun at 15 degrees.
        assertEquals(15f, sunAngle(scene), 0f);

        engine.prefs.edit().putBoolean("pref_key_static_daynight_phase", false).putBoolean("pref_key_dynamic_timelapse", true).commit();
        // A lastUpdate of 0 makes the next frame take its target from the clock again.
        ReflectionHelpers.setField(scene.sky, "lastUpdate", 0L);
        WallpaperHost.frames(engine, 1, 33);
        assertEquals(SkyTest.clockTarget(), (float) ReflectionHelpers.getField(scene.sky, "targetAngle"), 0f);
    }

    @Test
    public void changedSettingsReachTheScene() throws Exception {
        // A 2560 px side is used so that 50 % resolution passes the 1024 px cap.
        GlWallpaperService.GlEngine engine = WallpaperHost.start(1440, 2560);
        TreeSceneRenderer scene = scene(engine);
        WallpaperHost.frames(engine, 5, 33);
        assertEquals(R.raw.e_grass_v, scene.grass.vertexShaderResId);

        // Detail level 2 swaps the grass, stone, cloud and tree shaders for other variants, and a
        // graphics performance value of 61 turns on RENDERMODE_WHEN_DIRTY.
        engine.prefs.edit().putString("pref_key_detail_level", "2").putString("pref_key_render_resolution", "50")
                .putString("pref_key_graphicsperformance", "61").putBoolean("pref_key_scene_sunset", false).commit();
        WallpaperHost.frames(engine, 2, 33);
        assertEquals(R.raw.e_grass_wo_sf_v, scene.grass.vertexShaderResId);
        assertEquals(R.raw.e_mesh_wo_s_v, scene.stones.vertexShaderResId);
        assertEquals(R.raw.e_clouds_1t_v, scene.clouds.vertexShaderResId);
        assertEquals(R.raw.e_treegpumesh_vi_v, scene.tree.vertexShaderResId);
        // 50 % of the 2560 px side is over 1024, so the target is capped at 1024 px.
        assertEquals(1024f / 2560f, (float) ReflectionHelpers.getField(renderTarget(scene), "scale"), 1e-6f);
        GLSurfaceView glView = ReflectionHelpers.getField(engine, "glView");
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, glView.getRenderMode());
        // Track 0 is the one whose enabled flag follows pref_key_scene_sunset.
        Object sunsetTrack = ((java.util.List<?>) ReflectionHelpers.getField(scene.motionPlayer, "tracks")).get(0);
        assertFalse((boolean) ReflectionHelpers.getField(sunsetTrack, "enabled"));

        // No frames run here: the render mode and the 30 fps rate take effect on commit.
        engine.prefs.edit().putString("pref_key_graphicsperformance", "30").commit();
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, glView.getRenderMode());
        assertEquals(30, (int) ReflectionHelpers.getField(engine.getRenderer(), "framesPerSecond"));
    }

    @Test
    public void firstRunWritesTheDefaultsOnce() throws Exception {
        GlWallpaperService.GlEngine engine = WallpaperHost.start(1080, 1920);
        // The first run writes pref_version 1 along with the listed defaults.
        assertEquals(1, engine.prefs.getInt("pref_version", -1));
        assertTrue(engine.prefs.getBoolean("pref_key_manualcamera", false));
        assertFalse(engine.prefs.getBoolean("pref_key_automaticcamera", true));
        assertTrue(engine.prefs.getBoolean("pref_key_32bitcolor", false));
        assertEquals("60", engine.prefs.getString("pref_key_graphicsperformance", null));
        assertTrue(engine.prefs.contains("pref_key_render_resolution"));
        // The full flavor locks nothing.
        assertFalse(engine.prefs.contains("pref_key_scene_yellow_daisies"));
        assertFalse(engine.prefs.contains("pref_key_static_daynight_phase"));

        // Values changed after the first run survive a second start, so the defaults are not
        // written again.
        engine.prefs.edit().putBoolean("pref_key_manualcamera", false).putString("pref_key_graphicsperformance", "30").commit();
        GlWallpaperService.GlEngine again = WallpaperHost.start(1080, 1920);
        assertFalse(again.prefs.getBoolean("pref_key_manualcamera", true));
        assertEquals("30", again.prefs.getString("pref_key_graphicsperformance", null));
        assertNotEquals(null, again.scene);
    }
}
