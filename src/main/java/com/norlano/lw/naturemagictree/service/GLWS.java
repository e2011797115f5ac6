package com.norlano.lw.naturemagictree.service;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import app.render.prefs.BillingPreferenceManager;
import app.render.prefs.SurfaceRenderer;
import app.wallpaper.gl.GlWallpaperService;
import com.norlano.lw.naturemagictree.NatureMagicTreeFlavorConfig;
import com.norlano.lw.naturemagictree.scene.ScenePreferences;
import com.norlano.lw.naturemagictree.scene.TreeSceneRenderer;

public class GLWS extends GlWallpaperService { // Live wallpaper class

    public class GlEngine extends GlWallpaperService.GlEngine {

        TreeSceneRenderer treeScene; // Scene renderer
        ScenePreferences treeRenderer;

        public GlEngine(boolean preserveEGLContextOnPause) { // Engine class initialization
            super(preserveEGLContextOnPause);
        }

        @Override
        public BillingPreferenceManager createSettings() { // Create settings
            // Keeps the preferences object in a field so onScroll2 can read its camera setting.
            treeRenderer = new ScenePreferences(this, new NatureMagicTreeFlavorConfig(GLWS.this));
            return treeRenderer;
        }

        @Override
        public SurfaceRenderer newScene() { // Return scene to renderer
            treeScene = new TreeSceneRenderer(getRenderer());
            return treeScene;
        }

        // Handle scrolling and resetting scene when enabled
        @Override
        public boolean onScroll2(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2) {
            // Both objects are created by separate callbacks, so either may still be null when a
            // scroll arrives.
            if ((treeRenderer != null) && (treeScene != null)) {
                if (treeRenderer.manualCamera) {
                    // Horizontal distance between the gesture's start and current events; the sign
                    // is dropped so a swipe either way counts.
                    float value = Math.abs(paramMotionEvent1.getX() - paramMotionEvent2.getX());
                    // A swipe must exceed 15% of the screen width to reset, e.g. more than 162 px
                    // on a 1080 px screen.
                    if ((screenWidth * 0.15f) < value) {
                        treeScene.resetScene();
                    }
                }
            }
            // Always returns false, so the scroll is never reported as consumed here, even after a
            // reset.
            return false;
        }

    }

    @Override
    public WallpaperService.Engine onCreateEngine() { // Create engine
        // The EGL context is not kept across pauses, so the scene may need to rebuild its GL
        // resources on resume.
        return new GlEngine(false);
    }
}
