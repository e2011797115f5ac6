package com.norlano.lw.naturemagictree.scene;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.render.prefs.SurfaceRenderer;
import app.wallpaper.gl.WallpaperEnvironment;
import motion.spline.MotionPlayer;

import com.norlano.lw.naturemagictree.full.R;
import com.norlano.lw.naturemagictree.renderer.CloudsRenderer;
import com.norlano.lw.naturemagictree.renderer.FadeRenderer;
import com.norlano.lw.naturemagictree.renderer.FlowerPartRenderer;
import com.norlano.lw.naturemagictree.renderer.FlowerRenderer;
import com.norlano.lw.naturemagictree.renderer.GrassRenderer;
import com.norlano.lw.naturemagictree.renderer.ScreenQuadRenderer;
import com.norlano.lw.naturemagictree.renderer.SkyModel;
import com.norlano.lw.naturemagictree.renderer.StoneRenderer;
import com.norlano.lw.naturemagictree.renderer.TreeAnimator;
import com.norlano.lw.naturemagictree.renderer.TreeRenderer;

/**
 * The tree scene: sky, tree, grass, flowers, stones and clouds seen by a camera that plays the
 * enabled scenes (automatic camera) or stands at the idle viewpoints (manual camera). The world
 * is Z-up with the tree at the origin.
 */
public class TreeSceneRenderer extends SurfaceRenderer {

    /**
     * One camera scene per preference key ("pref_key_" + name in lower case); IDLE is the manual
     * camera's track.
     */
    public enum SceneId {
        /**
         * IDLE must stay last. The loops stop at values().length - 1, and SCENE_ORBITS and the
         * visibility array are indexed by ordinal.
         */
        SCENE_SUNSET, SCENE_YELLOW_DAISIES, SCENE_UNDER_TREE_RIGHT, SCENE_INSIDE_TREE, SCENE_UNDER_TREE_LEFT, IDLE
    }

    /**
     * Placeholder camera paths: each scene circles the tree once, given as {radius, height, start
     * angle, pitch} in the order of SceneId.
     */
    static final float[][] SCENE_ORBITS = {
            {12f, 3f, 0f, -5f}, {5f, 0.6f, 45f, 5f}, {3f, 1.5f, 90f, 20f}, {0.8f, 3f, 135f, 30f}, {3f, 1.5f, 270f, 20f}};
    /**
     * Four 5-second quarter turns make one circle every 20 seconds.
     */
    static final float ORBIT_STEP_SECONDS = 5f;
    /**
     * Radius 8, height 2, start at 0°, level pitch.
     */
    static final float[] IDLE_ORBIT = {8f, 2f, 0f, 0f};
    /**
     * Six meshes: vertex slots 2 to 7 and index slots 0 to 5 hold tree, grass, flower, flower
     * part, stone and clouds.
     */
    static final int MESH_COUNT = 6;

    public TreeRenderer tree;
    public GrassRenderer grass;
    public FlowerRenderer flowers;
    public FlowerPartRenderer flowerParts;
    public StoneRenderer stones;
    public CloudsRenderer clouds;
    public FadeRenderer fade;
    public ScreenQuadRenderer screenQuad;

    public final SkyModel sky = new SkyModel(20f, 10f, 70f, -60f, 60f);
    public final TreeAnimator treeAnimator = new TreeAnimator();
    public final MotionPlayer motionPlayer = new MotionPlayer();
    public final float[] cameraPosition = new float[3];
    final float[] cameraRotation = new float[3];
    /**
     * Zero length: the tracks carry no channels beyond position and rotation.
     */
    final float[] cameraExtras = new float[0];
    final float[] projection = new float[16];
    final float[] view = new float[16];
    final float[] cameraMVP = new float[16];
    final float[] depthBiasMVP = new float[16];
    int detailLevel = 0;
    int appliedDetailLevel = 0;
    double lastElapsedTime = 0;

    public TreeSceneRenderer(WallpaperEnvironment wallpaperEnvironment) {
        super(wallpaperEnvironment);
        // No shadow pass: the shaders get the identity as their depth bias matrix.
        Matrix.setIdentityM(depthBiasMVP, 0);
        // Every scene except IDLE gets its own orbit track.
        SceneId[] scenes = SceneId.values();
        for (int i = 0; i < scenes.length - 1; i++) {
            motionPlayer.addTrack(scenes[i], 0, true);
            addOrbit(scenes[i], SCENE_ORBITS[i]);
        }
        motionPlayer.setIdleTrack(SceneId.IDLE, 4, true);
        // Five points at 0°, 90°, 180°, 270° and 360°; the last lands where the first is.
        for (int i = 0; i <= 4; i++) {
            float[][] point = orbitPoint(IDLE_ORBIT, i);
            motionPlayer.addIdlePoint(point[0], point[1], null, 0f, 0f);
        }
        motionPlayer.restartIdle();
        motionPlayer.reset();
        // Playback starts on the sunset scene.
        motionPlayer.setPath(new SceneId[]{SceneId.SCENE_SUNSET});
    }

    /**
     * A full circle around the tree in four steps, with a point before and after it so that every
     * step of the loop has neighbours on both sides.
     */
    void addOrbit(SceneId scene, float[] orbit) {
        // Seven points at -5 to 25 seconds. The ones at -5 and 25 repeat the positions at 15 and
        // 5, giving the loop from 0 to 20 its outer neighbours.
        for (int i = -1; i <= 5; i++) {
            float[][] point = orbitPoint(orbit, i);
            motionPlayer.addControlPoint(scene, point[0], point[1], null, i * ORBIT_STEP_SECONDS, 0f, 0f);
        }
    }

    /**
     * Step i of an orbit: the position and the rotation {pitch, yaw, roll} in degrees, facing
     * the trunk.
     */
    static float[][] orbitPoint(float[] orbit, int i) {
        // Example: orbit {12, 3, 0, -5} at step 1 gives angle 90°, position about (0, 12, 3) and
        // rotation {-5, 270, 0}, which looks along -Y at the trunk.
        float angle = orbit[2] + 90f * i;
        double radians = Math.toRadians(angle);
        return new float[][]{
                {orbit[0] * (float) Math.cos(radians), orbit[0] * (float) Math.sin(radians), orbit[1]},
                {orbit[3], angle + 180f, 0f}};
    }

    /**
     * These setters run on the settings side and update() on the GL thread; the shared lock keeps
     * their reads and writes apart.
     */
    public synchronized void setSceneEnabled(boolean enabled) {
        motionPlayer.setRunning(enabled);
    }

    public synchronized void setSceneSpeed(float seconds) {
        motionPlayer.setDuration(seconds);
    }

    /**
     * visible needs at least five entries, in SceneId order.
     */
    public synchronized void setSceneVisibility(boolean[] visible) {
        SceneId[] scenes = SceneId.values();
        for (int i = 0; i < scenes.length - 1; i++) {
            motionPlayer.setEnabled(scenes[i], visible[i]);
        }
        motionPlayer.reset();
    }

    public synchronized void setDayCycleEnabled(boolean enabled) {
        sky.setAutomatic(enabled);
    }

    public synchronized void setTimeOfDay(float angle) {
        sky.setPendingAngle(angle);
    }

    /**
     * Taken on the GL thread at the next frame: the shaders are rebuilt there.
     */
    public synchronized void setDetailLevel(int level) {
        detailLevel = level;
    }

    /**
     * With the manual camera, moves on to the next idle viewpoint.
     */
    public synchronized void resetScene() {
        motionPlayer.finish();
    }

    @Override
    protected void onCreateResources() {
        allReady = false;
        // Reset to 0 so that a non-zero detailLevel is applied again, on the next update, to the
        // renderers that onLoad creates.
        appliedDetailLevel = 0;
        // Two slots ahead of the meshes: eight vertex buffers and six index buffers.
        vertexBuffers = new int[2 + MESH_COUNT];
        indexBuffers = new int[MESH_COUNT];
        // Their buffer names come from setupBuffers.
        fade = new FadeRenderer(this, 0);
        screenQuad = new ScreenQuadRenderer(this, 0);
    }

    /**
     * The meshes load in the background into the buffers that setupBuffers made; each renderer
     * starts once its mesh is in.
     */
    @Override
    protected void onLoad() {
        tree = new TreeRenderer(this, vertexBuffers[2], indexBuffers[0], R.raw.tree_mesh);
        grass = new GrassRenderer(this, vertexBuffers[3], indexBuffers[1], R.raw.grass_mesh);
        flowers = new FlowerRenderer(this, vertexBuffers[4], indexBuffers[2], R.raw.flower_mesh);
        flowerParts = new FlowerPartRenderer(this, vertexBuffers[5], indexBuffers[3], R.raw.flowerpart_mesh);
        stones = new StoneRenderer(this, vertexBuffers[6], indexBuffers[4], R.raw.stone_mesh);
        clouds = new CloudsRenderer(this, vertexBuffers[7], indexBuffers[5], R.raw.clouds_mesh);
        // Lit once at load so the first frame does not draw with unset lighting.
        applySky();
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();
        fade.resize(getSurfaceWidth(), getSurfaceHeight());
        screenQuad.setAspectRatio(getSurfaceWidth(), getSurfaceHeight());
        // 45° field of view, near 0.1, far 100. On a 1080x1920 surface the aspect is 0.5625; a
        // height of 0 makes the aspect infinite.
        Matrix.perspectiveM(projection, 0, 45f, (float) getSurfaceWidth() / getSurfaceHeight(), 0.1f, 100f);
    }

    @Override
    public void render() {
        // elapsedTime is in milliseconds; this is the seconds since the previous render.
        float seconds = (float) ((elapsedTime - lastElapsedTime) / 1000.0);
        lastElapsedTime = elapsedTime;
        update(seconds);
        // The render target is bound before the scene is drawn, and its result decides how
        // drawRenderTarget presents it.
        boolean rendered = bindRenderTarget();
        onDrawFrame();
        drawRenderTarget(rendered);
    }

    synchronized void update(float seconds) {
        // The detail level changes here, on the GL thread, because the renderers rebuild their
        // shaders.
        if (appliedDetailLevel != detailLevel) {
            appliedDetailLevel = detailLevel;
            tree.setVariant(detailLevel);
            grass.setDetailLevel(detailLevel);
            stones.setDetailLevel(detailLevel);
            clouds.setDetailLevel(detailLevel);
        }
        // The sky advances before applySky, so this frame uses the new light.
        sky.advance(seconds);
        treeAnimator.advance(seconds);
        // Bone matrices are taken after the animator advances, so the tree matches this frame.
        tree.setBoneMatrices(treeAnimator.getMatrices());
        applySky();
        for (int i = 0; i < renderables.size(); i++) {
            renderables.get(i).addTime(seconds);
        }
        // Recycled after every renderable has had its time added.
        recycleRenderables();

        motionPlayer.update(seconds);
        motionPlayer.evaluateTrack(cameraPosition, cameraRotation, cameraExtras);
        // Rotations are in degrees; index 0 is pitch and index 1 is yaw.
        double pitch = Math.toRadians(cameraRotation[0]);
        double yaw = Math.toRadians(cameraRotation[1]);
        // Z-up forward vector: pitch 0, yaw 270 looks along (0, -1, 0).
        Matrix.setLookAtM(view, 0, cameraPosition[0], cameraPosition[1], cameraPosition[2],
                cameraPosition[0] + (float) (Math.cos(pitch) * Math.cos(yaw)),
                cameraPosition[1] + (float) (Math.cos(pitch) * Math.sin(yaw)),
                cameraPosition[2] + (float) Math.sin(pitch), 0f, 0f, 1f);
        // Projection × view: the view transform applies to a vertex first.
        Matrix.multiplyMM(cameraMVP, 0, projection, 0, view, 0);
    }

    /**
     * The sky's light to every renderer.
     */
    void applySky() {
        SkyModel.Snapshot snapshot = sky.getSnapshot();
        tree.applyLighting(snapshot, false);
        grass.setParams(snapshot);
        flowers.setParams(snapshot);
        flowerParts.setParams(snapshot);
        stones.setParams(snapshot, sky.isNight());
        clouds.setParams(snapshot);
    }

    /**
     * The scene itself, into whatever framebuffer and viewport are bound: the sky's colour, the
     * meshes, the clouds blended over them, then the fade of deep night or of a scene change.
     */
    @Override
    protected void onDrawFrame() {
        float[] zenith = sky.getZenithColor();
        // The clear colour is the sky's zenith, so empty sky needs no geometry.
        GLES20.glClearColor(zenith[0], zenith[1], zenith[2], 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        tree.draw(cameraMVP);
        grass.draw(cameraMVP, cameraPosition, depthBiasMVP);
        flowers.draw(cameraMVP, cameraPosition, grass.getWindStrength());
        flowerParts.draw(cameraMVP, cameraPosition, grass.getWindStrength());
        stones.draw(cameraMVP, cameraPosition, depthBiasMVP);
        // The clouds come after the opaque meshes so their blending shows the meshes behind them.
        if (clouds.blendEnabled) {
            GLES20.glEnable(GLES20.GL_BLEND);
            setBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        clouds.draw(cameraMVP);
        // Whichever is stronger wins: the night fade or a scene change's blend.
        float fadeAlpha = Math.max(sky.getFadeAmount(), motionPlayer.isTransitioning() ? motionPlayer.getBlend() : 0f);
        if (fadeAlpha > 0f) {
            // With depth testing off, the fade covers everything drawn before it.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_BLEND);
            setBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            fade.draw(matrixState.modelViewProjection, fadeAlpha);
        }
        // Blending is left off, so the next frame's opaque meshes start without it.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void release() {
        // Deletes the GL buffer names that setupBuffers filled in.
        GLES20.glDeleteBuffers(vertexBuffers.length, vertexBuffers, 0);
        GLES20.glDeleteBuffers(indexBuffers.length, indexBuffers, 0);
        renderables.clear();
    }
}
