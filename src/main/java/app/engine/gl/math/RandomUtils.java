package app.engine.gl.math;

public class RandomUtils {

    /**
     * A random value between the two bounds, given in either order.
     */
    public static float randomRange(float from, float to) {
        // Math.random lies in [0, 1); randomRange(2, 5) gives values from 2 up to about 5.
        return from + (to - from) * (float) Math.random();
    }
}
