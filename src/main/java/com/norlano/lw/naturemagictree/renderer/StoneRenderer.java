/*
 * Draws the stone mesh using a fixed table of twenty RGB tints, sun lighting from a SkyModel
 * snapshot and, at the top detail level, a shadow map. The constructor starts loading the mesh,
 * and setupGl completes GL setup once the data is in. draw uses whatever light direction and
 * diffuse value setParams stored last. setDetailLevel switches between two shader pairs and
 * reloads.
 */
package com.norlano.lw.naturemagictree.renderer;

import android.opengl.GLES20;

import app.render.prefs.SurfaceRenderer;
import app.shader.MeshShader;

import com.norlano.lw.naturemagictree.full.R;

/**
 * Renders "stone mesh" around the tree
 */
public class StoneRenderer extends MeshShader {

	/**
	 * Light parameters to apply on shader.
	 */
	LightingState shaderParams = new LightingState();
	
	/**
	 * Twenty RGB triples (60 floats), sent in one call as a vec3 array of 20.
	 */
	float[] stoneColors = new float[]{
			1.2f, 0.8f, 0.5f,
			1, 1, 1,
			1, 1, 1,
			1, 0.9f, 0.8f,
			1, 1, 0.9f,
			1, 0.8f, 0.7f,
			0.9f, 0.7f, 0.7f,
			1, 0.9f, 0.8f,
			1.2f, 0.9f, 0.7f,
			1.3f, 1, 0.5f,
			1.2f, 0.8f, 0.5f,
			1.3f, 1, 0.6f,
			1.3f, 1, 0.6f,
			1.1f, 0.9f, 0.9f,
			0.8f, 0.8f, 1,
			1.2f, 0.9f, 0.7f,
			1.1f, 0.9f, 0.7f,
			1.3f, 1, 0.7f,
			1.3f, 1, 0.5f,
			1, 1, 1
	};
	
	// vertex shaders used for rendering at different detail levels
	int[] vertexShaders = new int[]{R.raw.e_mesh_v, R.raw.e_mesh_wo_s_v};
	
	// fragment shaders used for rendering at different detail levels
	int[] fragmentShaders = new int[]{R.raw.e_mesh_f, R.raw.e_mesh_wo_s_f};
	
	int detailIndex = 0; 
	
	/**
	 * Primitive type for glDrawElements; the constructor sets it to triangle strips.
	 */
	int drawMode;

	public StoneRenderer(SurfaceRenderer renderer, int vertexBufferId, int indexBufferId, int meshResId) {
		super(renderer, 2);
		this.vertexBufferId = vertexBufferId;
		this.indexBufferId = indexBufferId;
		vertexShaderResId = vertexShaders[detailIndex];
		fragmentShaderResId = fragmentShaders[detailIndex];
		attributeNames = new String[]{
				"a_Vertex", "a_TexCoor", "a_Normal", "a_ColorIndex"
		};
		// Nine floats per vertex, in attributeNames order.
		setAttributeSizes(new int[]{3, 2, 3, 1});
		uniformNames = new String[]{
				"u_MVPMatrix",
				"u_Texture",
				"u_LightDirection", "u_Diffuse", "u_Ambient",
				"u_depthBiasMVP", "shadowMap",
				"u_StoneColors", "u_GlobalIluinationColor"
		};
		
		drawMode = GLES20.GL_TRIANGLE_STRIP;
		
		if (enabled) {
			startLoading(meshResId);
		} else {
			started = true;
		}
		
	}

	/**
	 * Parameters received from SkyModel
	 * @param params SkyModel.Snapshot
	 */
	public void setParams(SkyModel.Snapshot params, boolean isNight) {
		shaderParams.update(params);
		// Ambient is fixed. For diffuse, a duskFactor of 0.3 gives 0.6 at night and 0.3 by day.
		shaderParams.ambient = 0.6f;
		// At night the dusk factor is doubled.
		shaderParams.diffuse = params.duskFactor * (isNight ? 2 : 1);
	}
	
	public void draw(float[] mvpMatrix, float[] cameraPosition, float[] depthBiasMVP) {

		if (!enabled) {
			return;
		}
		bind();

		GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);
		// The stone texture reads unit 0; the shadow map below reads unit 1.
		GLES20.glUniform1i(uniformHandles[1], 0);
		GLES20.glUniform3fv(uniformHandles[2], 1, shaderParams.sky.lightDirection, 0);
		GLES20.glUniform1f(uniformHandles[3], shaderParams.diffuse);
		GLES20.glUniform1f(uniformHandles[4], 0.6f);

		GLES20.glUniform3fv(uniformHandles[7], 20, stoneColors, 0);
		GLES20.glUniform3fv(uniformHandles[8], 1, shaderParams.sky.ambientColor, 0);
		// The shadow matrix and sampler are set only at detail index 0; at index 1, depthBiasMVP
		// is not sent.
		if (detailIndex == 0) {
			GLES20.glUniformMatrix4fv(uniformHandles[5], 1, false, depthBiasMVP, 0);
			GLES20.glUniform1i(uniformHandles[6], 1);
		}
		
		// bind the indices.
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		GLES20.glDrawElements(drawMode, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
		unbind();
	}
	
	/**
	 * Level of details used to render the stones
	 * @param step from 0 - highest to 2, lowest details
	 */
	public void setDetailLevel(int step) {
		// Level 2 shares shader index 1 with level 1. Any step other than 0, 1 or 2 would index
		// past the two-entry arrays.
		if (step == 2) {
			step = 1;
		}
		if (detailIndex != step) {
			detailIndex = step;
			vertexShaderResId = vertexShaders[detailIndex];
			fragmentShaderResId = fragmentShaders[detailIndex];
			reload();
		}
	}
	
	@Override
	public boolean setupGl() {
		if (dataLoaded && ! started) {
			super.setupGl();
		}
		return started;
	}
	
}
