package app.wallpaper.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.render.prefs.SurfaceRenderer;

/**
 * Runs on the GL thread and drives the scene: creates its resources with the surface, lays it out
 * on each size change and renders each frame with the time elapsed since the last one, at most at
 * the frame rate that the graphics performance setting gives.
 */
public class GlRenderer implements GLSurfaceView.Renderer, WallpaperEnvironment {
    Context context;
    GlWallpaperService.GlEngine engine;
    SurfaceRenderer scene;
    int surfaceWidth;
    int surfaceHeight;
    /**
     * -1 means no frame has been drawn yet, so the next frame gets an elapsed time of 0.
     */
    long lastFrameTime = -1;
    int framesPerSecond = 60;

    public GlRenderer(Context context, GlWallpaperService.GlEngine engine) {
        this.context = context;
        this.engine = engine;
    }

    public void setScene(SurfaceRenderer scene) {
        this.scene = scene;
    }

    /**
     * Frames per second; 61 means on demand, where only requested frames are drawn.
     */
    public void setGraphicsPerformance(int framesPerSecond) {
        this.framesPerSecond = framesPerSecond;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface comes with a new GL context: every GL object is made again.
        scene.renderables.clear();
        scene.initialize(true);
        scene.reload();
        // Reset so the first frame on the new surface does not count the time spent without one.
        lastFrameTime = -1;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
        scene.refreshFramebufferBinding();
        scene.markLayoutDirty();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = SystemClock.uptimeMillis();
        // Values of 61 and above are on demand and are not throttled.
        if (lastFrameTime >= 0 && framesPerSecond < 61) {
            // The frame budget uses integer division: at 30 fps it is 33 ms, so a frame 10 ms
            // after the last sleeps 23 ms. At 60 it is 16 ms. A rate of 0 divides by zero here, so
            // the rate must be at least 1.
            long wait = 1000 / framesPerSecond - (now - lastFrameTime);
            if (wait > 0) {
                SystemClock.sleep(wait);
                // Time is read again so the elapsed time includes the sleep.
                now = SystemClock.uptimeMillis();
            }
        }
        double elapsed = lastFrameTime < 0 ? 0 : now - lastFrameTime;
        lastFrameTime = now;
        // Until the scene reports ready, the frame is cleared to opaque black and the scene's time
        // does not advance.
        if (scene.checkReady(elapsed)) {
            scene.advanceTime(elapsed);
            scene.render();
        } else {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    @Override
    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    @Override
    public boolean isPreview() {
        return engine.isPreview();
    }
}
