package app.wallpaper.gl;

import android.content.Context;

/**
 * What a scene needs to know of the wallpaper that shows it.
 */
public interface WallpaperEnvironment {
    Context getContext();

    /**
     * In GlRenderer this is 0 until the first surface size arrives.
     */
    int getSurfaceWidth();

    int getSurfaceHeight();

    /**
     * True while the wallpaper is shown in the system's preview.
     */
    boolean isPreview();
}
