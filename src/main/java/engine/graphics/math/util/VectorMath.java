/*
 * Float helpers that convert degrees to radians and take a vector's Euclidean length, with the
 * squares summed in a double.
 */
package engine.graphics.math.util;

public class VectorMath {

    public static float toRadians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    public static float magnitude(float[] vector) {
        double sum = 0;
        for (float v : vector) {
            sum += v * v;
        }
        return (float) Math.sqrt(sum);
    }
}
