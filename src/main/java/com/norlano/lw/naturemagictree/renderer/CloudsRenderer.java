/*
 * Draws the cloud mesh with blending on, using lighting values that setParams copies from a
 * SkyModel snapshot into a LightingState. The constructor starts loading the mesh, and setupGl
 * only finishes GL setup once that data has loaded. Time advances at a tenth of the given rate.
 * setDetailLevel swaps between two shader pairs and reloads the program.
 */
package com.norlano.lw.naturemagictree.renderer;

import android.opengl.GLES20;

import app.render.prefs.SurfaceRenderer;
import app.shader.MeshShader;

import com.norlano.lw.naturemagictree.full.R;

/**
 * Controls clouds rendering
 */
public class CloudsRenderer extends MeshShader {
	
	// light parameters to apply
	LightingState shaderParams = new LightingState();
	
	// vertex shaders used for rendering at different detail levels
	int[] vertexShaders = new int[]{R.raw.e_clouds_v, R.raw.e_clouds_1t_v};
	// fragment shaders used for rendering at different detail levels
	int[] fragmentShaders = new int[]{R.raw.e_clouds_f, R.raw.e_clouds_1t_f};
	
	/**
	 * Index into vertexShaders and fragmentShaders; only 0 and 1 are valid.
	 */
	int detailIndex = 0;

	public CloudsRenderer(SurfaceRenderer renderer, int vertexBufferId, int indexBufferId, int meshResId) {
		super(renderer);
		blendEnabled = true;
		this.vertexBufferId = vertexBufferId;
		this.indexBufferId = indexBufferId;
		vertexShaderResId = vertexShaders[detailIndex];
		fragmentShaderResId = fragmentShaders[detailIndex];
		attributeNames = new String[]{
				"a_Vertex", "a_TexCoor", "a_Alpha", "a_ColorIndex"
		};
		// Seven floats per vertex (3+2+1+1), in the same order as attributeNames.
		setAttributeSizes(new int[]{3, 2, 1, 1});
		uniformNames = new String[]{
				"u_MVPMatrix",
				"u_Time", "u_Texture_0",
				"u_SunGlare", "u_ColorsMatrix",
				"u_Alpha"
		};
		
		if (enabled) {
			startLoading(meshResId);
		} else {
			// Nothing is loaded when rendering is disabled, so started is set here and setupGl
			// reports ready at once.
			started = true;
		}
		
		time = 0;
	}

	@Override
	public void addTime(double time) {
		// Clouds move at a tenth of the given rate: an increment of 2.0 adds 0.2 to time.
		super.addTime(time * 0.1f);
	}

	/**
	 * Parameters received from SkyModel
	 * @param params SkyModel.Snapshot
	 */
	public void setParams(SkyModel.Snapshot params) {
		shaderParams.update(params);
	}

	public void draw(float[] mvpMatrix) {
		if (!enabled) {
			return;
		}
		bind();

		// Handle indices follow the order of uniformNames. The sampler reads texture unit 0, and
		// the palette goes up as six vec4 values (24 floats).
		GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);
		GLES20.glUniform1f(uniformHandles[1], (float) time);
		GLES20.glUniform1i(uniformHandles[2], 0);
		GLES20.glUniform3fv(uniformHandles[3], 1, shaderParams.sky.fogColor, 0);
		GLES20.glUniform4fv(uniformHandles[4], 6, shaderParams.sky.paletteValues, 0);
		GLES20.glUniform1f(uniformHandles[5], shaderParams.sky.horizonFade);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

		unbind();
	}
	
	/**
	 * Change details level to render the clouds
	 * @param level from 0 (highest) to 2 (lowest)
	 */
	public void setDetailLevel(int level) {
		if (level > 0) {
			// Levels 1 and 2 map to shader indices 0 and 1, so levels 0 and 1 both use the first
			// pair.
			level--;
		}
		if (detailIndex != level) {
			detailIndex = level;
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
