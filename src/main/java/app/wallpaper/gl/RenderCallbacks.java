package app.wallpaper.gl;

/**
 * The render mode of the GL surface, which the settings switch to on-demand rendering and back.
 */
public interface RenderCallbacks {
    /**
     * Call before setRenderMode; restoreRenderMode returns to the mode saved here.
     */
    void saveRenderMode();

    void setRenderMode(int renderMode);

    void restoreRenderMode();
}
