package android.app.wallpaper;

/**
 * Stand-in, for the host only: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class,
 * which the SDK 35 android-all jar lacks, so WallpaperManager could not load without it. Nothing
 * here calls it.
 */
public final class WallpaperDescription {
}
