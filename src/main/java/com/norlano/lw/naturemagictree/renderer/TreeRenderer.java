/*
 * Draws the bone-driven tree mesh from a vertex buffer and an index buffer, using one of two
 * shader pairs. The caller supplies bone matrices with setBoneMatrices and lighting with
 * applyLighting before calling draw. draw does nothing unless the renderer is enabled and matrices
 * have been set. setVariant swaps the shader pair and reloads it, and setupGl runs GL setup only
 * once the mesh data has loaded.
 */
package com.norlano.lw.naturemagictree.renderer;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.norlano.lw.naturemagictree.full.R;

import app.render.prefs.SurfaceRenderer;
import app.shader.MeshShader;

public class TreeRenderer extends MeshShader {
	float[] boneMatrices;
	LightingState lighting = new LightingState();

	int[] vertexShaderResIds = new int[] { R.raw.e_treegpumesh_v, R.raw.e_treegpumesh_vi_v };
	int[] fragmentShaderResIds = new int[] { R.raw.e_treegpumesh_f, R.raw.e_treegpumesh_vi_f };
	int variantIndex = 0;

	public TreeRenderer(SurfaceRenderer renderer, int vertexBufferId, int indexBufferId, int meshResId) {
		super(renderer);
		usesIndexBuffer = true;
		this.vertexBufferId = vertexBufferId;
		this.indexBufferId = indexBufferId;
		// variantIndex is still 0 here, so the constructor always starts with the first shader pair.
		vertexShaderResId = vertexShaderResIds[this.variantIndex];
		fragmentShaderResId = fragmentShaderResIds[this.variantIndex];
		// Each vertex has nine floats: position 3, bone matrix index 1, texture coordinate 2,
		// normal 3.
		attributeNames = new String[] {"a_Position", "a_BoneMatrixIndex", "a_TexCoor", "a_Normal"};
		setAttributeSizes(new int[] { 3, 1, 2, 3 });
		uniformNames = new String[] {"u_MVPMatrix", "u_BoneMatrix", "u_Texture", "u_LightDirection",
									"u_Diffuse", "u_Ambient", "u_GlobalIluinationColor" };
		setUsage(GLES20.GL_DYNAMIC_DRAW);

		// When disabled, no mesh is loaded and started is set, so setupGl reports done
		// immediately.
		if (enabled) startLoading(meshResId);
		else started = true;
	}

	/**
	 * Sets lighting from the sky state; ambient at sunVisibility 1 and sunriseFactor 1 is
	 * 0.1 - 0.13 + 0.6 = 0.57.
	 */
	public void applyLighting(SkyModel.Snapshot sky, boolean loading) {
		lighting.update(sky);
		// These two values are assigned after update(sky), so draw sends these formulas.
		lighting.ambient = sky.sunVisibility * 0.1f - sky.sunriseFactor * 0.13f + 0.6f;
		lighting.diffuse = sky.duskFactor;
		// Diffuse follows duskFactor and is tripled during loading; for example, 0.4 becomes 1.2.
		if (loading) lighting.diffuse *= 3.0f;
	}

	public void draw(float[] mvpMatrix) {
		if (!enabled) return;
		if (boneMatrices == null) return;

		bind();

		GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);
		// The count is the number of matrices in the array; a 256-float array gives 16.
		GLES20.glUniformMatrix4fv(uniformHandles[1], boneMatrices.length / 16, false, boneMatrices, 0);
		GLES20.glUniform1i(uniformHandles[2], 0); // tex0

		float[] rotation = new float[16];
		Matrix.setIdentityM(rotation, 0);
		// A rotation of -90° about X maps (x, y, z) to (x, z, -y), so (0, 1, 0) becomes (0, 0,
		// -1). Setting w to 0 makes the direction ignore any translation.
		Matrix.rotateM(rotation, 0, -90f, 1f, 0f, 0f);
		float[] lightDirection = new float[4];
		float[] skyLightDirection = new float[4];
		skyLightDirection[0] = lighting.environment.lightDirection[0]; skyLightDirection[1] = lighting.environment.lightDirection[1]; skyLightDirection[2] = lighting.environment.lightDirection[2];
		skyLightDirection[3] = 0.0f;
		Matrix.multiplyMV(lightDirection, 0, rotation, 0, skyLightDirection, 0);
		GLES20.glUniform3fv(uniformHandles[3], 1, lightDirection, 0); // u_LightDirection
		GLES20.glUniform1f(uniformHandles[4], lighting.diffuse); // u_Diffuse
		GLES20.glUniform1f(uniformHandles[5], lighting.ambient); // u_Ambient
		GLES20.glUniform3fv(uniformHandles[6], 1, lighting.environment.globalIlluminationColor, 0); // u_GlobalIluinationColor

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		// Indices are 16-bit and are drawn as a single triangle strip, starting at offset 0 of the
		// bound index buffer.
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

		unbind();
	}

	public void setBoneMatrices(float[] boneMatrices) {
		this.boneMatrices = boneMatrices;
	}

	public void setVariant(int variantIndex) {
		// Only the upper bound is clamped, so 5 becomes 1. reload runs only when the index
		// actually changes.
		if (variantIndex >= vertexShaderResIds.length) variantIndex = vertexShaderResIds.length - 1;
		if (this.variantIndex != variantIndex) {
			this.variantIndex = variantIndex;
			vertexShaderResId = vertexShaderResIds[this.variantIndex];
			fragmentShaderResId = fragmentShaderResIds[this.variantIndex];
			reload();
		}
	}

	@Override
	public boolean setupGl() {
		// super.setupGl runs at most once, and only after the data has loaded; callers poll the
		// return value until it is true.
		if (dataLoaded && !started) super.setupGl();
		return started;
	}
}
