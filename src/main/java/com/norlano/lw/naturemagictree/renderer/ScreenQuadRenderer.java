/*
 * Draws a full-surface quad as two triangles from one interleaved array of 2D positions and
 * texture coordinates, using the upscaling shader pair. The constructor places the corners at ±2.
 * setAspectRatio later rescales the corners and uploads the array into the GL buffer the caller
 * supplied.
 */
package com.norlano.lw.naturemagictree.renderer;

import android.opengl.GLES20;

import com.norlano.lw.naturemagictree.full.R;

import java.nio.Buffer;

import app.render.prefs.SurfaceRenderer;
import app.shader.MeshShader;

public class ScreenQuadRenderer extends MeshShader {

	public ScreenQuadRenderer(SurfaceRenderer renderer, int vertexBufferId) {
		super(renderer);
		this.vertexBufferId = vertexBufferId;

		vertexShaderResId = R.raw.e_upscaling_v;
		fragmentShaderResId = R.raw.e_upscaling_f;

		attributeNames = new String[] {
				"a_Position",
				"a_TexCoor" };
		setAttributeSizes(new int[] {2,2});

		uniformNames = new String[] {
				"u_MVPMatrix",
				"u_Texture" };
		uniformHandles = new int[uniformNames.length];


		// Each vertex has four floats (x, y, u, v), so vertex n starts at index n*4.
		vertices = new float[] {
				 2f, -2f,  1f, 0f,
				-2f, -2f,  0f, 0f,
				 2f,  2f,  1f, 1f,
				 2f,  2f,  1f, 1f,
				-2f, -2f,  0f, 0f,
				-2f,  2f,  0f, 1f,
		};
		vertexCount = 6;

		if (enabled) setupGl();
	}

	/**
	 * Keeps each corner's sign, then sets x to ±width/height and y to ±1. For example, 1920x1080
	 * gives x = ±1.78. A height of zero gives an infinite ratio. This method needs a current GL
	 * context.
	 */
	public void setAspectRatio(int surfaceWidth, int surfaceHeight) {
		float aspectRatio = (float)surfaceWidth / surfaceHeight;
		float sw, sh;
		for (int n = 0; n < 6; ++n) {
			sw = Math.signum(vertices[n * 4]);
			sh = Math.signum(vertices[n * 4 + 1]);

			vertices[n * 4] = sw * aspectRatio;
			vertices[n * 4 + 1] = sh * 1.0f;
		}

		((Buffer) vertexBuffer).clear();
		vertexBuffer.put(vertices, 0, vertices.length);
		((Buffer) vertexBuffer).flip();

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		// The size is in bytes: 24 floats × 4 = 96.
		GLES20.glBufferData(
				GLES20.GL_ARRAY_BUFFER,
				vertices.length * 4,
				vertexBuffer,
				usageHint);
	}
}
