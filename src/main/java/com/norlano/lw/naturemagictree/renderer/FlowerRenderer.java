/*
 * Draws the flower mesh with time, camera position, wind strength and an ambient level that
 * setParams takes from a SkyModel snapshot. The constructor fills per-flower angle data from two
 * fixed tables plus random terms, then starts loading the mesh. setupGl completes GL setup only
 * once the data has loaded.
 */
package com.norlano.lw.naturemagictree.renderer;

import android.opengl.GLES20;

import app.render.prefs.SurfaceRenderer;
import app.shader.MeshShader;

import com.norlano.lw.naturemagictree.full.R;

/**
 * GL flowers renderer. 
 */
public class FlowerRenderer extends MeshShader {

	// Common lighting parameters used in the rendering 
	LightingState shaderParams = new LightingState();
	
	// the flowers definition
	float baseAngles[] = new float[]{
			20, 15, 15, 25, 30, 22, 28, 25, 27, 29, 23, 30, 25
	};
	float baseOffsets[] = new float[]{
			225, 325, 280, 260, 180, 200, 280, 290, 320, 255, 270, 260, 180
	};
	
	// local flowers definition params
	int flowerCount = baseAngles.length;
	/**
	 * Six floats per flower: base angle, offset, then two random angles, each followed by the
	 * constant 0.03488889.
	 */
	float flowerData[] = new float[flowerCount * 6];
	
	public FlowerRenderer(SurfaceRenderer renderer, int vertexBufferId, int indexBufferId, int meshResId) {
		super(renderer);
		
		// converts the angles from degrees to radians and adds small random variations
		for (int f = 0; f < flowerCount; f++) {
			// Degrees become radians with 3.14 standing in for pi: a base angle of 20 gives 0.3489
			// and an offset of 225 gives 3.925.
			flowerData[f * 6 + 0] = 3.14f * baseAngles[f] / 180f ;
			flowerData[f * 6 + 1] = 3.14f * baseOffsets[f] / 180f ;
			// The two random angles fall in 3.14 times [0.45, 0.55) here and 3.14 times [1.15,
			// 1.35) two lines below.
			flowerData[f * 6 + 2] = 3.14f * (0.45f + 0.1f * (float) Math.random() ) ;
			flowerData[f * 6 + 3] = 0.03488889f ;
			flowerData[f * 6 + 4] = 3.14f * (1.15f + 0.2f * (float) Math.random()) ;
			flowerData[f * 6 + 5] = 0.03488889f ;
		}

		
		this.vertexBufferId = vertexBufferId;
		this.indexBufferId = indexBufferId;
		vertexShaderResId = R.raw.e_flower_v;
		fragmentShaderResId = R.raw.e_flower_f;
		attributeNames = new String[]{
				"a_Position", "a_Vertex", "a_Length", "a_Percent", "a_InitialAngles", "a_OffsetParams"
		};
		// Twelve floats per vertex, in attributeNames order.
		setAttributeSizes(new int[]{3, 1, 1, 1, 2, 4});
		uniformNames = new String[]{
				"u_MVPMatrix",
				"u_Time", "u_CameraPosition", "u_Ambient", "u_WindForze"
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
		// Flowers are brighter than the other meshes, from 1.2 up to 2.0 as sunVisibility goes from 0
		// to 1.
		shaderParams.ambient = 1.2f + 0.8f * params.sunVisibility ;
	}
	
	public void draw(float[] mvpMatrix, float[] cameraPosition, float windStrength) {

		if (!enabled) {
			return;
		}
		bind();

		GLES20.glUniformMatrix4fv(uniformHandles[0], 1, false, mvpMatrix, 0);
		GLES20.glUniform1f(uniformHandles[1], (float) time);
		GLES20.glUniform3fv(uniformHandles[2], 1, cameraPosition, 0);
		// Of the values stored in shaderParams, only ambient is sent to this shader.
		GLES20.glUniform1f(uniformHandles[3], shaderParams.ambient); 
		GLES20.glUniform1f(uniformHandles[4], windStrength);
		
		// bind the indices.
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
		
		unbind();
	}
	
	@Override
	public boolean setupGl() {
		// The same gate as the other mesh renderers: setup runs once the data is loaded and
		// started is unset.
		if (dataLoaded && ! started) {
			super.setupGl();
		}
		return started;
	}
	
}
