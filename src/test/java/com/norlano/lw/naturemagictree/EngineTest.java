/*
 * Robolectric tests of the wallpaper engine. They check the scene's mesh, its shader handles at
 * each detail level, readiness polling, render-target scaling, bone animation and camera track
 * switching. Time moves in fixed steps through WallpaperHost.frames, TreeAnimator.advance or
 * MotionPlayer.update. Many private fields are read or set by name through ReflectionHelpers, so
 * renaming them breaks these tests. The player helpers build a MotionPlayer whose x coordinate
 * encodes each scene's ordinal, so a single sample shows which scene is playing.
 */
package com.norlano.lw.naturemagictree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.norlano.lw.naturemagictree.full.R;
import com.norlano.lw.naturemagictree.renderer.GrassRenderer;
import com.norlano.lw.naturemagictree.renderer.TreeAnimator;
import com.norlano.lw.naturemagictree.scene.TreeSceneRenderer;
import com.norlano.lw.naturemagictree.scene.TreeSceneRenderer.SceneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.render.prefs.SurfaceRenderer;
import app.shader.MeshShader;
import app.shader.UpscaleQuad;
import app.wallpaper.gl.GlWallpaperService;
import motion.spline.MotionPlayer;

/**
 * The rules that the wallpaper's drawing rests on: meshes and programs, readiness, the render
 * target, the tree's bones and the camera's tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Test
    public void meshesLoadAndEveryProgramBindsWhatItsRendererSets() throws Exception {
        GlWallpaperService.GlEngine engine = WallpaperHost.start(1080, 1920);
        TreeSceneRenderer scene = (TreeSceneRenderer) engine.scene;
        WallpaperHost.frames(engine, 3, 33);
        // The mesh has 4 vertices of 9 floats each, so vertices holds 36 entries. Index 2 * 9 + 2
        // = 20 is the third float of vertex 2, expected to be 4.
        assertEquals(4, scene.tree.vertexCount);
        assertEquals(4, scene.tree.indexCount);
        assertEquals(4 * 9, scene.tree.vertices.length);
        assertArrayEquals(new short[]{0, 1, 2, 3}, scene.tree.indices);
        assertEquals(4f, scene.tree.vertices[2 * 9 + 2], 0f);
        for (int level = 0; level <= 2; level++) {
            // commit rather than apply, so the level is written synchronously before the next
            // frame reads it.
            engine.prefs.edit().putString("pref_key_detail_level", String.valueOf(level)).commit();
            WallpaperHost.frames(engine, 1, 33);
            for (MeshShader renderer : scene.renderables) {
                String name = renderer.getClass().getSimpleName() + " at level " + level;
                // Program handle 0 means no program. An attribute location of -1 means not found,
                // so every attribute must be found.
                assertNotEquals(name, 0, renderer.programHandle);
                for (int handle : renderer.attributeHandles) assertTrue(name, handle >= 0);
                // The lower levels' shaders leave out the shadow and fog uniforms, which are then not set.
                int unbound = 0;
                for (int handle : renderer.uniformHandles) if (handle == -1) unbound++;
                // Only grass and stones at levels 1 and 2 may have unbound uniforms. At level 0,
                // and for every other renderer at any level, all uniforms must be bound.
                if (level == 0 || !(renderer == scene.grass || renderer == scene.stones)) assertEquals(name, 0, unbound);
            }
        }
        // The loop left the detail level at 2, where grass must have exactly four uniforms at -1.
        assertEquals(4, scene.grass.uniformHandles.length - countBound(scene.grass.uniformHandles));
    }

    /**
     * Counts the handles other than -1, the uniforms the program found.
     */
    static int countBound(int[] handles) {
        int bound = 0;
        for (int handle : handles) if (handle != -1) bound++;
        return bound;
    }

    @Test
    public void sceneIsReadyOnlyOnceEveryRendererHasStarted() throws Exception {
        GlWallpaperService.GlEngine engine = WallpaperHost.start(1080, 1920);
        // A separate SurfaceRenderer on the engine's renderer, set up with initialize(true), whose
        // first renderable must be an UpscaleQuad.
        SurfaceRenderer surface = new SurfaceRenderer(engine.getRenderer());
        surface.initialize(true);
        GrassRenderer grass = new GrassRenderer(surface, 1, 2, R.raw.grass_mesh);
        assertTrue(surface.renderables.get(0) instanceof UpscaleQuad);
        // Building the renderer does not start it.
        assertFalse(grass.isStarted());
        long deadline = System.currentTimeMillis() + 5000;
        boolean ready = false;
        // checkReady(16) is polled for up to 5 s of wall-clock time. The test fails if readiness
        // never arrives, and once it does the grass renderer must have started.
        while (!ready && System.currentTimeMillis() < deadline) {
            ready = surface.checkReady(16);
        }
        assertTrue(ready);
        assertTrue(grass.isStarted());
    }

    @Test
    public void renderTargetScaleIsCappedPerPreset() throws Exception {
        GlWallpaperService.GlEngine engine = WallpaperHost.start(1440, 2560);
        TreeSceneRenderer scene = (TreeSceneRenderer) engine.scene;
        // Rows are {preset, expected scale}. On a 2560-pixel-high screen, 75 gives 1536 / 2560 =
        // 0.6 and 60 gives 1280 / 2560 = 0.5, both below their nominal fraction, while 100 gives
        // 1.
        float[][] expected = {{75, 1536f / 2560f}, {60, 1280f / 2560f}, {100, 1f}};
        for (float[] preset : expected) {
            engine.prefs.edit().putString("pref_key_render_resolution", String.valueOf((int) preset[0])).commit();
            WallpaperHost.frames(engine, 2, 33);
            // renderTarget and its scale and ready fields are read by name through reflection.
            Object target = ReflectionHelpers.getField(scene, "renderTarget");
            assertEquals(preset[1], (float) ReflectionHelpers.getField(target, "scale"), 1e-6f);
            // Full resolution draws straight to the screen.
            assertEquals(preset[0] < 100, (boolean) ReflectionHelpers.getField(target, "ready"));
        }
        // A small screen needs no cap.
        engine.prefs.edit().putString("pref_key_render_resolution", "75").commit();
        // At 1280 pixels high, 0.75 * 1280 = 960 rows, under the 1536 reached on the larger
        // screen, so the scale stays exactly 0.75.
        GlWallpaperService.GlEngine small = WallpaperHost.start(720, 1280);
        WallpaperHost.frames(small, 2, 33);
        assertEquals(0.75f, (float) ReflectionHelpers.getField(ReflectionHelpers.getField(small.scene, "renderTarget"), "scale"), 0f);
    }

    /**
     * The bone's 4x4 block starts at bone * 16 in the packed array and is compared entry by entry
     * with the identity.
     */
    static void assertIdentity(float[] matrices, int bone, float tolerance) {
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        for (int i = 0; i < 16; i++) assertEquals("bone " + bone, identity[i], matrices[bone * 16 + i], tolerance);
    }

    @Test
    public void treeRestsInItsBindPoseAndOnlyTheBranchesSway() {
        TreeAnimator still = new TreeAnimator();
        // Both 16-entry amplitude arrays are zeroed, so after 3 s every bone 0 to 15 must still be
        // the identity.
        ReflectionHelpers.setField(still, "swayAmplitudeX", new float[16]);
        ReflectionHelpers.setField(still, "swayAmplitudeZ", new float[16]);
        still.advance(3.0);
        for (int bone = 0; bone < 16; bone++) assertIdentity(still.getMatrices(), bone, 1e-4f);

        TreeAnimator swaying = new TreeAnimator();
        swaying.advance(3.0);
        // With the default amplitudes, bone 0 stays the identity too.
        assertIdentity(swaying.getMatrices(), 0, 1e-4f);
        float difference = 0;
        // From index 16 on (bone 1 and up), the summed absolute difference from the still tree
        // must exceed 1e-3, so at least one branch moved.
        for (int i = 16; i < swaying.getMatrices().length; i++) {
            difference += Math.abs(swaying.getMatrices()[i] - still.getMatrices()[i]);
        }
        assertTrue(difference > 1e-3f);
    }

    static MotionPlayer player(float duration) {
        // The default scenes are sunset (x near 0), yellow daisies (near 100) and under-tree-right
        // (near 200), using the given per-scene duration.
        return player(duration, SceneId.SCENE_SUNSET, SceneId.SCENE_YELLOW_DAISIES, SceneId.SCENE_UNDER_TREE_RIGHT);
    }

    /**
     * A looping track (8 s) for each key, x running from 100 * ordinal to 100 * ordinal + 4.
     */
    static MotionPlayer player(float duration, SceneId... keys) {
        MotionPlayer player = new MotionPlayer();
        for (SceneId key : keys) {
            // With ordinal i, points p = -1 to 5 sit at times -2 to 10 s with x = 100i + p. The 0
            // to 8 s loop therefore covers x = 100i to 100i + 4, moving 0.5 per second.
            int i = key.ordinal();
            player.addTrack(key, 0, true);
            for (int p = -1; p <= 5; p++) {
                player.addControlPoint(key, new float[]{i * 100 + p, 0, 0}, new float[3], null, p * 2f, 0f, 0f);
            }
        }
        player.setIdleTrack(SceneId.IDLE, 4, true);
        // The idle track keeps x at 0 and steps y by 10, so idle samples show in y.
        for (int p = 0; p <= 4; p++) player.addIdlePoint(new float[]{0, p * 10, 0}, new float[3], null, 0f, 0f);
        player.restartIdle();
        player.reset();
        player.setDuration(duration);
        return player;
    }

    /**
     * Only the position is returned. The other two outputs go to throwaway arrays.
     */
    static float[] sample(MotionPlayer player) {
        float[] position = new float[3];
        player.evaluateTrack(position, new float[3], new float[0]);
        return position;
    }

    @Test
    public void cameraTracksFollowThePathThenSwitchAfterTheDurationSkippingDisabledScenes() {
        MotionPlayer player = player(5f);
        // Daisies are disabled and reset is called before the path is set and running starts.
        player.setEnabled(SceneId.SCENE_YELLOW_DAISIES, false);
        player.reset();
        player.setPath(new SceneId[]{SceneId.SCENE_UNDER_TREE_RIGHT, SceneId.SCENE_SUNSET});
        player.setRunning(true);
        // The path's scenes first, each for one loop (8 s), from the start of its loop.
        assertEquals(200f, sample(player)[0], 1e-3f);
        // Under-tree-right starts at x = 200. One second later x = 200 + 1 * 0.5 = 200.5.
        player.update(1.0);
        assertEquals(200.5f, sample(player)[0], 0.05f);
        // 75 steps of 0.1 s bring the total to 8.5 s, past the first path scene's 8 s loop, so
        // sunset (x near 0) now plays.
        for (int i = 0; i < 75; i++) player.update(0.1);
        assertEquals(0f, sample(player)[0], 6f);
        // After the path (at 16 s), a scene each 5 s, never the disabled one: over the next 30 s,
        // switches at 16, 21, 26, 31 and 36 s.
        int switches = 0;
        // True because sunset is playing when counting starts.
        boolean onSunset = true;
        // 300 steps of 0.1 s cover the span from 8.5 s to 38.5 s.
        for (int i = 0; i < 300; i++) {
            player.update(0.1);
            float x = sample(player)[0];
            // No sample may come within 50 of 100, the disabled daisies track.
            assertTrue(Math.abs(x - 100f) > 50f);
            // Crossing x = 50 means a change between sunset and under-tree-right, the only enabled
            // scenes.
            if ((x < 50f) != onSunset) switches++;
            onSunset = x < 50f;
        }
        assertEquals(5, switches);
    }

    @Test
    public void idleCameraStandsStillUntilToldToMoveOnOneViewpoint() {
        MotionPlayer player = player(5f);
        player.setPath(new SceneId[]{SceneId.SCENE_SUNSET});
        // Not running yet, so the idle track is sampled and y is at its start, 0.
        assertEquals(0f, sample(player)[1], 1e-3f);
        for (int i = 0; i < 50; i++) player.update(0.1);
        // Five seconds later y is still 0, so the idle track does not move on by itself.
        assertEquals(0f, sample(player)[1], 1e-3f);
        // After finish(), the idle track advances and 5 s later y is near 10, the second idle
        // point.
        player.finish();
        for (int i = 0; i < 50; i++) player.update(0.1);
        assertEquals(10f, sample(player)[1], 0.5f);
        // Running plays a scene (a one-scene path starts at a random one); stopping goes back to
        // the idle track's start.
        player.setRunning(true);
        player.update(0.5);
        // 0.5 s into a scene, x = 100i + 0.25 for whichever scene i was chosen. The modulo removes
        // the 100i base.
        assertEquals(0.25f, sample(player)[0] % 100f, 0.05f);
        player.setRunning(false);
        // Stopping returns the idle sample to y = 0 at once, without an update.
        assertEquals(0f, sample(player)[1], 1e-3f);
    }

    @Test
    public void everyTrackStartsFromItsBeginningOnItsOwnTimerAndHoldsItsLastPoint() {
        // Scenes registered from the middle of the list: the path still names them by key.
        MotionPlayer player = player(5f, SceneId.SCENE_INSIDE_TREE, SceneId.SCENE_UNDER_TREE_LEFT);
        // Only inside-tree and under-tree-left are registered, and the path lists them by key.
        player.setPath(new SceneId[]{SceneId.SCENE_UNDER_TREE_LEFT, SceneId.SCENE_INSIDE_TREE});
        player.setRunning(true);
        // The path's first scene, under-tree-left, starts at x = 400.
        assertEquals(400f, sample(player)[0], 1e-3f);
        // The path (16 s), then the two scenes in turn every 5 s; a scene chosen again starts over.
        int switches = 0;
        float last = sample(player)[0];
        while (switches < 4) {
            player.update(0.1);
            float x = sample(player)[0];
            // A jump of more than 50 marks a scene change. The new sample must sit at its base (x
            // mod 100 near 0), which shows the track restarted from its beginning.
            if (Math.abs(x - last) > 50f) {
                switches++;
                assertEquals("switch " + switches, 0f, x % 100f, 0.1f);
            }
            last = x;
        }
        // 4 s into a scene, the camera is stopped and started again: the path's first scene gets a
        // timer of its own, and no transition to the next scene begins before its time.
        for (int i = 0; i < 40; i++) player.update(0.1);
        player.setRunning(false);
        player.setRunning(true);
        // After the restart only 1 s has passed on the first scene's own timer, so no transition
        // may be under way.
        player.update(1.0);
        assertFalse(player.isTransitioning());

        // A track that plays once holds its last point instead of reading past it.
        MotionPlayer once = new MotionPlayer();
        once.addTrack(SceneId.SCENE_SUNSET, 1, true);
        // Points p = -1 to 4 sit at times -2 to 8 s with x = p.
        for (int p = -1; p <= 4; p++) {
            once.addControlPoint(SceneId.SCENE_SUNSET, new float[]{p, 0, 0}, new float[3], null, p * 2f, 0f, 0f);
        }
        once.reset();
        once.setPath(new SceneId[]{SceneId.SCENE_SUNSET});
        once.setRunning(true);
        // After 70 steps of 0.1 s (7 s), the sample is expected to hold x = 3, the point at 6 s,
        // rather than move toward the point at 8 s. Sampling each step evaluates the track all
        // along the way.
        for (int i = 0; i < 70; i++) {
            once.update(0.1);
            sample(once);
        }
        assertEquals(3f, sample(once)[0], 1e-3f);
    }
}
