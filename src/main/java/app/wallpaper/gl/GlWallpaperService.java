/*
 * Runs a live wallpaper whose engine wires a GlRenderer, its scene and the settings to a
 * GLSurfaceView that renders into the wallpaper's own surface. The engine passes the surface's
 * lifecycle on to that view, whose GL thread then calls the renderer. Preference changes reach the
 * settings object and ask for a new frame. Becoming visible or hidden resumes or pauses the GL
 * thread. Through RenderCallbacks, the settings can set the view's render mode and later restore
 * the mode saved before.
 */
package app.wallpaper.gl;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.render.prefs.BillingPreferenceManager;
import app.render.prefs.SurfaceRenderer;

/**
 * A live wallpaper service whose engine shows an OpenGL ES 2 scene.
 */
public abstract class GlWallpaperService extends WallpaperService {

    public abstract class GlEngine extends Engine implements RenderCallbacks,
            SharedPreferences.OnSharedPreferenceChangeListener {

        public SurfaceRenderer scene;
        public SharedPreferences prefs;
        public int screenWidth;
        protected BillingPreferenceManager settings;
        GlRenderer renderer;
        WallpaperGLSurfaceView glView;
        GestureDetector gestureDetector;
        /**
         * Set only by the constructor and handed to the view in onCreate.
         */
        boolean preserveEGLContextOnPause;
        /**
         * Starts as continuous, so restoreRenderMode before any saveRenderMode switches to
         * continuous rendering.
         */
        int savedRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

        /**
         * A GLSurfaceView that draws into the wallpaper's surface rather than a window of its own.
         */
        class WallpaperGLSurfaceView extends GLSurfaceView {
            WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                // Hands back the engine's surface holder instead of the view's own, so the GL
                // thread draws onto the wallpaper.
                return getSurfaceHolder();
            }

            void onDestroy() {
                // The view is never attached to a window, so the detach step that stops its GL
                // thread has to be run by hand here.
                super.onDetachedFromWindow();
            }
        }

        public GlEngine(boolean preserveEGLContextOnPause) {
            this.preserveEGLContextOnPause = preserveEGLContextOnPause;
        }

        public abstract BillingPreferenceManager createSettings();

        public abstract SurfaceRenderer newScene();

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // By default scrolls are not handled; the gesture detector passes each scroll here for
            // subclasses to override.
            return false;
        }

        public GlRenderer getRenderer() {
            return renderer;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The file that the settings screens write (named by the package).
            prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            renderer = new GlRenderer(GlWallpaperService.this, this);
            scene = newScene();
            renderer.setScene(scene);
            settings = createSettings();

            glView = new WallpaperGLSurfaceView(GlWallpaperService.this);
            // The client version and config chooser must be set before setRenderer, which starts
            // the GL thread and locks them in.
            glView.setEGLContextClientVersion(2);
            glView.setPreserveEGLContextOnPause(preserveEGLContextOnPause);
            // Reads 32-bit colour with true as the default: RGBA 8888 then, otherwise RGB 565,
            // both with a 16-bit depth buffer and no stencil.
            if (prefs.getBoolean("pref_key_32bitcolor", true)) {
                glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            } else {
                glView.setEGLConfigChooser(5, 6, 5, 0, 16, 0);
            }
            glView.setRenderer(renderer);

            // Applies every stored value once before the listener is registered; from then on only
            // the changed keys come through the listener.
            settings.applyAllPreferences();
            prefs.registerOnSharedPreferenceChangeListener(this);

            gestureDetector = new GestureDetector(GlWallpaperService.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return GlEngine.this.onScroll(e1, e2, distanceX, distanceY);
                }
            });
            setTouchEventsEnabled(true);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A null key, which comes with no single preference to apply, is ignored.
            if (key != null) {
                settings.onPreferenceChanged(sharedPreferences, key);
                // Asks for a frame so that the change shows even when rendering is on demand.
                glView.requestRender();
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            // Every touch asks for a frame, not only the touches that make a scroll.
            glView.requestRender();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                // The settings resume and purchases are refreshed before the GL thread starts
                // again.
                settings.onResume();
                settings.refreshPurchases();
                glView.onResume();
            } else {
                glView.onPause();
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            glView.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            screenWidth = width;
            glView.surfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The view lets go of the surface before the engine does, the reverse of the order in
            // onSurfaceCreated.
            glView.surfaceDestroyed(holder);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            // Unregisters first, so no preference change reaches the settings or the view while
            // they are torn down.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            settings.disposeBilling();
            glView.onDestroy();
            super.onDestroy();
        }

        @Override
        public void saveRenderMode() {
            savedRenderMode = glView.getRenderMode();
        }

        @Override
        public void setRenderMode(int renderMode) {
            glView.setRenderMode(renderMode);
        }

        @Override
        public void restoreRenderMode() {
            glView.setRenderMode(savedRenderMode);
        }
    }
}
