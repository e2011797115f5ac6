package app.gl.engine.math;

/**
 * Rotation quaternion (x, y, z, w); it turns a vector v into q v q*.
 */
public class Quaternion {
    public float x, y, z, w;

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * From Euler angles in radians about X, Y and Z, applied in that order.
     */
    public Quaternion(float angleX, float angleY, float angleZ) {
        // Half angles, because a quaternion for a turn of θ holds cos(θ/2) and sin(θ/2). Example:
        // angleX = π, others 0, gives (1, 0, 0, 0).
        double cx = Math.cos(angleX / 2), sx = Math.sin(angleX / 2);
        double cy = Math.cos(angleY / 2), sy = Math.sin(angleY / 2);
        double cz = Math.cos(angleZ / 2), sz = Math.sin(angleZ / 2);
        x = (float) (sx * cy * cz - cx * sy * sz);
        y = (float) (cx * sy * cz + sx * cy * sz);
        z = (float) (cx * cy * sz - sx * sy * cz);
        w = (float) (cx * cy * cz + sx * sy * sz);
    }

    public void set(Quaternion q) {
        x = q.x;
        y = q.y;
        z = q.z;
        w = q.w;
    }

    /**
     * This rotation followed by q: this becomes q * this.
     */
    public void multiply(Quaternion q) {
        // Kept in locals because every line reads all four old components; assigning x first would
        // corrupt ny, nz and nw.
        float nx = q.w * x + q.x * w + q.y * z - q.z * y;
        float ny = q.w * y - q.x * z + q.y * w + q.z * x;
        float nz = q.w * z + q.x * y - q.y * x + q.z * w;
        float nw = q.w * w - q.x * x - q.y * y - q.z * z;
        x = nx;
        y = ny;
        z = nz;
        w = nw;
    }

    public void normalize() {
        // A zero quaternion is left as it is rather than divided into NaN.
        float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (length > 0) {
            x /= length;
            y /= length;
            z /= length;
            w /= length;
        }
    }

    /**
     * Rotation matrix, column-major as OpenGL takes it.
     */
    public float[] getMatrix() {
        // This is a rotation only for a unit quaternion; otherwise the 3x3 part is not
        // orthonormal.
        return new float[]{
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
                0, 0, 0, 1};
    }

    /**
     * Uses the upper 3x3 only. Column-major puts row r, column c at c*4 + r, so m[4] is row 0,
     * column 1.
     */
    public static Vector3 rotate(Quaternion q, Vector3 v) {
        float[] m = q.getMatrix();
        float[] p = v.values;
        return new Vector3(m[0] * p[0] + m[4] * p[1] + m[8] * p[2],
                m[1] * p[0] + m[5] * p[1] + m[9] * p[2],
                m[2] * p[0] + m[6] * p[1] + m[10] * p[2]);
    }
}
