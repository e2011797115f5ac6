/*
 * Draws one textured quad from texture unit 0 with the upscaling shader pair, keeping x, y, u, v
 * per vertex in a caller-supplied buffer. The constructor fills every shader and layout field
 * before setupGl, so it must run where a GL context is current; updateAspect later rewrites the
 * quad's x extent to the surface ratio and reuploads.
 */
package app.shader;

import android.opengl.GLES20;

import app.engine.gl.R;
import app.render.prefs.SurfaceRenderer;

public class UpscaleQuad extends MeshShader {
    int lastWidth;
    int lastHeight;

    public UpscaleQuad(SurfaceRenderer renderer, int vertexBufferId) {
        super(renderer);
        this.vertexBufferId = vertexBufferId;
        this.vertexShaderResId = R.raw.e_upscaling_v;
        this.fragmentShaderResId = R.raw.e_upscaling_f;
        this.attributeNames = new String[]{"a_Position", "a_TexCoor"};
        setAttributeSizes(new int[]{2, 2});
        this.uniformNames = new String[]{"u_MVPMatrix", "u_Texture"};
        this.uniformHandles = new int[this.uniformNames.length];
        // Two triangles of four floats each, covering x and y from -2 to 2 with texture
        // coordinates from 0 to 1.
        this.vertices = new float[]{2.0f, -2.0f, 1.0f, 0.0f, -2.0f, -2.0f, 0.0f, 0.0f, 2.0f, 2.0f, 1.0f, 1.0f, 2.0f, 2.0f, 1.0f, 1.0f, -2.0f, -2.0f, 0.0f, 0.0f, -2.0f, 2.0f, 0.0f, 1.0f};
        this.vertexCount = 6;
        this.lastWidth = 0;
        this.lastHeight = 0;
        if (enabled) {
            setupGl();
        }
    }

    public void draw(float[] mvpMatrix) {
        if (enabled) {
            bind();
            GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);
            // The sampler reads unit 0, where bind puts textureHandles[0].
            GLES20.glUniform1i(uniformHandles[1], 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            unbind();
        }
    }

    public void updateAspect(int width, int height) {
        if (lastHeight != height || lastWidth != width) {
            // Example: 1920 by 1080 gives about 1.778, so x becomes ±1.778 and y ±1, with signum
            // keeping each corner on its side; a height of 0 gives an infinite or NaN ratio.
            float aspectRatio = (float) width / height;
            for (int i = 0; i < 6; i++) {
                vertices[(i * 4) + 0] = Math.signum(vertices[(i * 4) + 0]) * aspectRatio;
                vertices[(i * 4) + 1] = Math.signum(vertices[(i * 4) + 1]) * 1.0f;
            }
            vertexBuffer.clear();
            vertexBuffer.put(vertices, 0, vertices.length);
            vertexBuffer.flip();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, vertexBuffer, usageHint);
        }
    }
}
