package app.math;

/**
 * The matrices of one frame, column-major as android.opengl.Matrix writes them.
 */
public class MatrixState {
    /**
     * Each array is one 4x4 matrix. New arrays hold zeros, not the identity.
     */
    public float[] projection = new float[16];
    public float[] view = new float[16];
    public float[] model = new float[16];
    public float[] modelView = new float[16];
    public float[] modelViewProjection = new float[16];
}
