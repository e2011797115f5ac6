/*
 * Drives an OpenGL live wallpaper whose engine links a tree scene renderer to its preferences. The
 * base engine calls createSettings and newScene, and each stores its object in a field. onScroll
 * needs both fields set, and resets the scene on a wide horizontal drag only while the manual
 * camera preference is on.
 */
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
        ScenePreferences scenePreferences;

        public GlEngine(boolean preserveEGLContextOnPause) { // Engine class initialization
            super(preserveEGLContextOnPause);
        }

        @Override
        public BillingPreferenceManager createSettings() { // Create settings
            // Keeps the preferences object in a field so onScroll can read its camera setting.
            scenePreferences = new ScenePreferences(this, new NatureMagicTreeFlavorConfig(GLWS.this));
            return scenePreferences;
        }

        @Override
        public SurfaceRenderer newScene() { // Return scene to renderer
            treeScene = new TreeSceneRenderer(getRenderer());
            return treeScene;
        }

        // Handle scrolling and resetting scene when enabled
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if ((scenePreferences != null) && (treeScene != null)) {
                if (scenePreferences.manualCamera) {
                    // Distance runs from the gesture's first down event to the current one, so
                    // past the threshold every later scroll callback in that gesture resets again.
                    float value = Math.abs(e1.getX() - e2.getX());
                    // The threshold is 15% of the inherited screenWidth: on a 1080 px screen that
                    // is 162 px, so a 200 px drag resets and 100 px does not.
                    if ((screenWidth * 0.15f) < value) {
                        treeScene.resetScene();
                    }
                }
            }
            // Returns false so the scroll is never reported as consumed.
            return false;
        }

    }

    @Override
    public WallpaperService.Engine onCreateEngine() { // Create engine
        // Passes false for preserveEGLContextOnPause.
        return new GlEngine(false);
    }
}
