package com.norlano.lw.naturemagictree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.norlano.lw.naturemagictree.service.GLWS;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import app.wallpaper.gl.GlWallpaperService;

/**
 * Plays the phone's part for the live wallpaper in Robolectric: the wallpaper service binds GLWS,
 * attaches and creates its engine and gives it a surface; the GL thread calls the renderer.
 */
public class WallpaperHost {

    public static GlWallpaperService.GlEngine start(int width, int height) throws Exception {
        GLWS service = Robolectric.buildService(GLWS.class).create().get();
        GlWallpaperService.GlEngine engine = (GlWallpaperService.GlEngine) service.onCreateEngine();
        // Attach must come before onCreate so the engine is created as a non-preview wallpaper.
        attach(engine);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        // With no GL thread, the renderer's callbacks are called directly with null GL objects;
        // ShadowGlDriver records the calls.
        engine.getRenderer().onSurfaceCreated(null, null);
        engine.getRenderer().onSurfaceChanged(null, width, height);
        // The meshes load in the background: frames until the scene is ready.
        long deadline = System.currentTimeMillis() + 10000;
        while (!(boolean) ReflectionHelpers.getField(engine.scene, "allReady") && System.currentTimeMillis() < deadline) {
            frames(engine, 1, 33);
            // The short sleep lets the background loaders make progress between frames.
            Thread.sleep(1);
        }
        return engine;
    }

    /**
     * The system's attach, which Robolectric cannot make: the engine's wrapper, not in preview.
     */
    static void attach(GlWallpaperService.GlEngine engine) throws Exception {
        // Unsafe.allocateInstance creates the wrapper without running any constructor. Its fields
        // keep defaults except mIsPreview, set below.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Class<?> wrapperClass = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
        ReflectionHelpers.setField(wrapper, "mIsPreview", false);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
    }

    /**
     * Frames as the GL thread draws them, each after the given time.
     */
    public static void frames(GlWallpaperService.GlEngine engine, int count, long millis) {
        for (int i = 0; i < count; i++) {
            // Advances the main looper's clock by millis and runs messages due by then, then draws
            // one frame. 33 ms gives about 30 frames a second.
            shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
            engine.getRenderer().onDrawFrame(null);
        }
    }
}
