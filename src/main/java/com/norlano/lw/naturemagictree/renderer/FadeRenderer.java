/*
 * Draws a single full-screen quad with an alpha the caller gives. The quad comes from six inline
 * vertices, not a loaded mesh, so the constructor sets up GL right away when enabled. resize fits
 * the quad's width to the aspect ratio and uploads the new vertices to vertexBufferId.
 */
package com.norlano.lw.naturemagictree.renderer;

import android.opengl.GLES20;

import app.render.prefs.SurfaceRenderer;
import app.shader.MeshShader;

import com.norlano.lw.naturemagictree.full.R;

import java.nio.Buffer;

/**
 * Full screen fade animation (with one color only)
 */
public class FadeRenderer extends MeshShader {
	
	public FadeRenderer(SurfaceRenderer renderer, int vertexBufferId) {
		super(renderer);

		this.vertexBufferId = vertexBufferId;

		vertexShaderResId = R.raw.e_fade_vert;
		fragmentShaderResId = R.raw.e_fade_frag;
		
		attributeNames = new String[]{"a_Position"};
		setAttributeSizes(new int[]{2});
		
		uniformNames = new String[]{"u_MVPMatrix", "u_Alpha"};
		uniformHandles = new int[uniformNames.length];

		// two triangles covering the screen
		this.vertices = new float[]{
			2, -2, 
			-2, -2, 
			2, 2,
			2, 2, 
			-2, -2, 
			-2, 2
		};
		vertexCount = 6;
		
		if (enabled) {
			setupGl();
		}
		
	}

	/**
	 * Renders a full screen animation - 1 color only
	 * @param mvpMatrix
	 * @param alpha alpha of the animation
	 */
	public void draw(float[] mvpMatrix, float alpha) {
		if (!enabled) {
			return;
		}
		bind();
		
		GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);
		GLES20.glUniform1f(uniformHandles[1], alpha);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		unbind();
	}

	public void resize(int w, int h) {
		if (!enabled) {
			return;
		}
		// Each vertex keeps the sign of its stored coordinates. For 1080x1920, the ratio is
		// 0.5625, so x becomes ±0.5625 and y becomes ±1. A width of 0 makes x 0, and later resizes
		// keep it at 0.
		float ratio = (float) w / h;
		for (int i = 0; i < 6; i++) {
			vertices[i*2+0] = Math.signum(vertices[i*2+0]) * ratio;
			vertices[i*2+1] = Math.signum(vertices[i*2+1]) * 1;
		}
		((Buffer) vertexBuffer).clear();
		vertexBuffer.put(vertices, 0, vertices.length);
		((Buffer) vertexBuffer).flip();
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		// The byte size is 12 floats times 4 bytes (Float.SIZE / 8), which is 48.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * Float.SIZE / 8, vertexBuffer, usageHint);
	}
	
}
