/*
 * Draws the flower-part mesh lit by the sun direction from a SkyModel snapshot. setParams derives
 * the ambient and diffuse values, and the caller of draw supplies the camera position and wind
 * strength. The constructor starts loading the mesh from meshResId, and setupGl finishes GL setup
 * only once the data has loaded. The indices are drawn as one triangle strip.
 */
package com.norlano.lw.naturemagictree.renderer;

import android.opengl.GLES20;

import app.render.prefs.SurfaceRenderer;
import app.shader.MeshShader;

import com.norlano.lw.naturemagictree.full.R;

/**
 * GL flower parts renderer.
 */
public class FlowerPartRenderer extends MeshShader {

	LightingState shaderParams = new LightingState();

	public FlowerPartRenderer(SurfaceRenderer renderer, int vertexBufferId, int indexBufferId, int meshResId) {
		super(renderer);
		this.vertexBufferId = vertexBufferId;
		this.indexBufferId = indexBufferId;
		vertexShaderResId = R.raw.e_flowerpart_v;
		fragmentShaderResId = R.raw.e_flowerpart_f;
		attributeNames = new String[]{
				"a_Position", "a_Vertex", "a_Length", "a_InitialAngles", "a_OffsetParams", "a_TexCoor", "a_Normal"
		};
		// Eighteen floats per vertex, matching attributeNames in order.
		setAttributeSizes(new int[]{3, 3, 1, 2, 4, 2, 3});
		uniformNames = new String[]{
				"u_MVPMatrix",
				"u_Time", "u_CameraPosition", "u_Texture",
				"u_LightDirection", "u_Diffuse", "u_Ambient", "u_WindForze"
		};
		
		if (enabled) {
			startLoading(meshResId);
		} else {
			started = true;
		}
	}

	
	@Override
	public void addTime(double time) {
		super.addTime(time);
	}
	
	/**
	 * Parameters received from SkyModel
	 * @param params SkyModel.Snapshot
	 */
	public void setParams(SkyModel.Snapshot params) {
		shaderParams.update(params);
		// Ambient goes from 0.6 at sunVisibility 0 up to 1.0 at sunVisibility 1.
		shaderParams.ambient = 0.6f + 0.4f * params.sunVisibility ;
		// Diffuse scales with nightFactor; for example, 0.8 gives 0.4.
		shaderParams.diffuse = 0.5f * params.nightFactor;
	}
	
	public void draw(float[] mvpMatrix, float[] cameraPosition, float windStrength) {

		if (!enabled) {
			return;
		}
		bind();

		GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);
		GLES20.glUniform1f(uniformHandles[1], (float) time);
		GLES20.glUniform3fv(uniformHandles[2], 1, cameraPosition, 0);
		// The texture sampler reads texture unit 0.
		GLES20.glUniform1i(uniformHandles[3], 0);
		GLES20.glUniform3fv(uniformHandles[4], 1, shaderParams.sky.lightDirection, 0);
		GLES20.glUniform1f(uniformHandles[5], shaderParams.diffuse);
		GLES20.glUniform1f(uniformHandles[6], shaderParams.ambient);
		GLES20.glUniform1f(uniformHandles[7], windStrength);
		
		// bind the indices.
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

		unbind();
	}
	
	@Override
	public boolean setupGl() {
		// Setup runs once the mesh data is in and started is still unset. When rendering is
		// disabled, the constructor has already set started, so this returns true without setup.
		if (dataLoaded && ! started) {
			super.setupGl();
		}
		return started;
	}
	
}
