/*
 * A three-float vector held in one array, built from components or copied from an array, and added
 * to in place.
 */
package app.gl.engine.math;

public class Vector3 {
    public float[] values = new float[3];

    public Vector3(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    public Vector3(float[] xyz) {
        set(xyz);
    }

    public void set(float[] xyz) {
        // Copies only the first three entries, so an array shorter than three throws.
        System.arraycopy(xyz, 0, values, 0, 3);
    }

    public void add(Vector3 other) {
        for (int i = 0; i < 3; i++) {
            values[i] += other.values[i];
        }
    }
}
