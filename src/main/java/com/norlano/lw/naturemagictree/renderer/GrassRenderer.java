package com.norlano.lw.naturemagictree.renderer;

import android.opengl.GLES20;

import app.render.prefs.SurfaceRenderer;
import app.engine.gl.math.RandomUtils;
import app.shader.MeshShader;

import com.norlano.lw.naturemagictree.full.R;

/**
 * Grass renderer.
 */
public class GrassRenderer extends MeshShader {

	/**
	 * Current wind force -- modifies the animation of the grass
	 */
	float windStrength;

	/**
	 * Time to calculate the grass inertia animation
	 */
	float windTime;
	
	/**
	 * Light parameters to apply on shader.
	 */
	LightingState shaderParams = new LightingState();
	
	// vertex shaders used for rendering at different detail levels
	int[] vertexShaders = new int[]{R.raw.e_grass_v,R.raw.e_grass_wo_sf_v};
	
	// fragment shaders used for rendering at different detail levels
	int[] fragmentShaders = new int[]{R.raw.e_grass_f, R.raw.e_grass_wo_sf_f};
	
	int detailIndex = 0;

	public GrassRenderer(SurfaceRenderer renderer, int vertexBufferId, int indexBufferId, int meshResId) {
		super(renderer, 4);
		this.vertexBufferId = vertexBufferId;
		this.indexBufferId = indexBufferId;
		vertexShaderResId = vertexShaders[detailIndex];
		fragmentShaderResId = fragmentShaders[detailIndex];
		attributeNames = new String[]{
				"a_Vertex", "a_TexCoor", "a_Normal", 
				"a_LocalAbscissa", "a_OffsetParams"
		};
		// stride 3+2+3+3+2
		setAttributeSizes(new int[]{3, 2, 3, 3, 2});
		uniformNames = new String[]{
				"u_MVPMatrix",
				"u_Texture",
				"u_LightDirection", "u_Diffuse", "u_Ambient",
				"u_Time",
				"u_depthBiasMVP", "shadowMap", "u_FogColor", "u_CameraPosition",
				"u_WindForze", "u_GlobalIluinationColor", "u_ShadowIntensityReduction"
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
		// Linear blend from the previous wind to the target over five time units; windTime is in
		// [0, 1).
		windStrength = windPrevious + (windTarget - windPrevious) * windTime;
		// Dividing by 5 means one full wind transition takes 5 units of time.
		windTime += time / 5d;
		if (windTime >= 1) {
			// Subtracting rather than resetting to 0 keeps any overshoot, so the timing does not
			// drift.
			windTime -= 1;
			windPrevious = windTarget;
			double rand = Math.random();
			// About 20% of the time the wind is strong, about 30% it is light, and about 50% it is
			// calm (0).
			if ( rand >=  0.8 ) {
				windTarget =  RandomUtils.randomRange(0.5f, 0.35f);
			} else if ( rand >=  0.5 ) {
				windTarget =  RandomUtils.randomRange(0.25f, 0.1f);
			} else {
				windTarget = 0;
			}
		}

	}
	
	/**
	 * Parameters received from SkyModel
	 * @param params SkyModel.Snapshot
	 */
	public void setParams(SkyModel.Snapshot params) {
		shaderParams.update(params);
		// The fade pulls ambient down: with sunVisibility 1 and fadeAmount 0 it is 1.6, and with
		// sunVisibility 0 and fadeAmount 1 it is -0.6.
		shaderParams.ambient = params.sunVisibility - 1.2f * params.fadeAmount + 0.6f ;
		shaderParams.diffuse = 0.6f * params.nightFactor;
	}
	
	public void draw(float[] mvpMatrix, float[] cameraPosition, float[] depthBiasMVP) {

		if (!enabled) {
			return;
		}
		bind();

		GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);
		
		GLES20.glUniform1i(uniformHandles[1], 0);
		GLES20.glUniform3fv(uniformHandles[2], 1, shaderParams.sky.lightDirection, 0);
		GLES20.glUniform1f(uniformHandles[3], shaderParams.diffuse);
		GLES20.glUniform1f(uniformHandles[4], shaderParams.ambient);
		GLES20.glUniform1f(uniformHandles[5], (float) time);
		
		GLES20.glUniform3fv(uniformHandles[9], 1, cameraPosition, 0);
		GLES20.glUniform1f(uniformHandles[10], windStrength);
		
		GLES20.glUniform3fv(uniformHandles[11], 1, shaderParams.sky.ambientColor, 0);
		// Shadow, fog and brightness uniforms are set only for the shadowed shader at index 0.
		if (detailIndex == 0) {
			GLES20.glUniformMatrix4fv(uniformHandles[6], 1, false, depthBiasMVP, 0);
			GLES20.glUniform1i(uniformHandles[7], 1);
			GLES20.glUniform3fv(uniformHandles[8], 1, shaderParams.sky.zenithColor, 0);
			GLES20.glUniform1f(uniformHandles[12], shaderParams.sky.ambientStrength);
		}
		
		// bind the indices.
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
		
		unbind();
	}
	
	/**
	 * Level of details used to render the grass
	 * @param step from 0 - highest to 2, lowest details
	 */
	public void setDetailLevel(int step) {
		// Values above the last index are clamped, so levels 1 and 2 both use index 1. A negative
		// step is not clamped.
		if (step >= vertexShaders.length) {
			step = vertexShaders.length - 1;
		}
		if (detailIndex != step) {
			detailIndex = step;
			vertexShaderResId = vertexShaders[detailIndex];
			fragmentShaderResId = fragmentShaders[detailIndex];
			reload();
		}
	}
	
	/**
	 * Starting values: the first transition runs from 0.5 toward 0.1.
	 */
	float windTarget = 0.1f, windPrevious = 0.5f;
	
	@Override
	public boolean setupGl() {
		if (dataLoaded && ! started) {
			super.setupGl();
		}
		return started;
	}

	public float getWindStrength() {
		return windStrength;
	}
	
}
