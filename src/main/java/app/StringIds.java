package app;

import app.engine.gl.R;

/**
 * The string resources that the engine library reads, by their resource names.
 */
public class StringIds {
    /**
     * These alias the engine library's R ids, so each follows its resource when the resources are
     * regenerated.
     */
    public static final int pref_key_render_resolution = R.string.pref_key_render_resolution;
    public static final int pref_key_graphicsperformance = R.string.pref_key_graphicsperformance;
    public static final int key_pref_check_purchase_state = R.string.key_pref_check_purchase_state;
}
