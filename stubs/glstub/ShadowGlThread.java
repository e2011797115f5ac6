package glstub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the EGL half of the GL driver, which Robolectric (the host) lacks: a Robolectric
 * shadow of GLSurfaceView's GL thread, registered beside {@link ShadowGlDriver} in
 * robolectric.properties. Its loop, which would ask EGL for a display and a context first, does
 * nothing; the thread's own run() still marks it exited, so onPause and onResume do not wait. The
 * start and the tests play the thread's part (WallpaperHost).
 */
@Implements(className = "android.opengl.GLSurfaceView$GLThread", isInAndroidSdk = false)
public class ShadowGlThread {

    /**
     * Empty, unlike the real loop, which sets up EGL and renders.
     */
    @Implementation
    protected void guardedRun() {
    }
}
