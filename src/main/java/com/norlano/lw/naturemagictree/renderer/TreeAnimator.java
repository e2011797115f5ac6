/*
 * Animates a fixed 16-bone tree skeleton with a small sway and produces one 4x4 matrix per bone.
 * The constructor builds the rest pose in bones, picks random sway phases, derives amplitudes from
 * weights, and creates a matching set of working states in boneStates. Each call to advance moves
 * a scaled clock and then runs updateBones. updateBones turns the clock into small per-bone
 * rotations, composes each bone with its parent's state in index order, and writes the results
 * into the shared matrices array that getMatrices returns.
 */
package com.norlano.lw.naturemagictree.renderer;

import android.opengl.Matrix;

import app.gl.engine.math.Quaternion;
import app.gl.engine.math.Vector3;

public class TreeAnimator {
	/**
	 * A bone holds a parent index, a translation, a rotation and a 4x4 matrix. In bones these
	 * fields hold the rest pose. In boneStates the translation and rotation are overwritten every
	 * frame with the animated, parent-composed pose.
	 */
	public class Bone {
		int parentIndex;
		public Vector3 translation;
		public Quaternion rotation;
		float[] matrix = new float[16];

		public Bone() {
			translation = new Vector3(0, 0, 0);
			rotation = new Quaternion(0, 0, 0, 0);
		}

		/**
		 * Reads src in a fixed layout: entries 0 to 2 are the translation, 3 to 6 are the rotation
		 * components, and 7 to 22 are the 16 matrix values. src therefore needs at least 23
		 * entries.
		 */
		public Bone(int parentIndex, float[] src) {
			this.parentIndex = parentIndex;
			translation = new Vector3(src[0], src[1], src[2]);
			rotation = new Quaternion(src[3], src[4], src[5], src[6]);
			for (int i = 0; i < 16; ++i) { matrix[i] = src[i + 7]; }
		}
	}

	Bone[] bones;
	Bone[] boneStates;
	/**
	 * Per-bone random phase offsets, filled in the constructor so that the bones sway out of step
	 * with each other.
	 */
	float[] swayPhaseZ = new float[16];
	float[] swayPhaseX = new float[16];
	/**
	 * The constructor replaces these values with swayWeights × 0.01 for X and × 0.02 for Z. For
	 * example, a weight of 0.30 gives 0.003 and 0.006.
	 */
	float[] swayAmplitudeX = new float[] {0.08f, 0.08f, 0.08f, 0.08f, 0.15f, 0.15f, 0.08f, 0.08f, 0.08f, 0.08f, 0.08f, 0.08f, 0.15f, 0.15f, 0.08f, 0.08f};
	float[] swayAmplitudeZ = new float[] {0.08f, 0.15f, 0.15f, 0.15f, 0.08f, 0.08f, 0.15f, 0.15f, 0.08f, 0.08f, 0.08f, 0.08f, 0.15f, 0.15f, 0.08f, 0.08f};
	/**
	 * Per-bone scale on the sway amplitude. The entries of 0.30 and 0.50 damp bones 1, 7 and 4.
	 */
	float[] swayWeights    = new float[] {1.00f, 0.30f, 1.00f, 1.00f, 0.50f, 1.00f, 1.00f, 0.30f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f};
	/**
	 * The animation clock in scaled units; advance adds 0.05 for each real second.
	 */
	double time = 0.0f;
	/**
	 * Holds every bone matrix, 16 floats per bone (256 floats in all). It is rewritten in place on
	 * each update and handed out by reference, so it stays all zeros until the first advance.
	 */
	public float[] matrices;

	public TreeAnimator() {
		int index = 0;

		bones = new Bone[16];
		// Each parent index is lower than the child's own index; for example, bone 13's parent is
		// 12 and bone 15's parent is 14. updateBones relies on this so that a parent's state is
		// already updated when its child reads it.
		bones[index++] = new Bone(-1, new float[] {
				/** Translation */
				0.0f, 0.0f, 0.0f,
				/** Rotation */
				-0.707107f, -0.0f, -0.0f, -0.7071066f,
				/** Initial pose matrix */
				1.0f, 0.0f, 0.0f, -0.0f, 0.0f, -5.9604645e-07f, -1.0f, 0.0f, 0.0f, 1.0f, -5.9604645e-07f, 0.0f, -0.0f, 0.0f, 0.0f, 1.0f  });
		bones[index++] = new Bone(0, new float[] {
				/** Translation */
				0.057286f, 1.191791f, -0.192931f,
				/** Rotation */
				0.354829f, 0.255815f, 0.033897f, -0.89861345f,
				/** Initial pose matrix */
				0.8668195f, 0.24246134f, -0.4357024f, 0.0f, -0.48381245f, 0.62036675f, -0.6173093f, 0.0f, 0.12062165f, 0.7458939f, 0.65505177f, -0.0f, -0.10007f, -1.0225273f, -0.6366271f, 1.0000001f  });
		bones[index++] = new Bone(1, new float[] {
				/** Translation */
				-0.101079f, 1.408806f, 0.17752f,
				/** Rotation */
				-0.01429f, -0.512384f, -0.555715f, -0.6545527f,
				/** Initial pose matrix */
				0.34156442f, -0.7815748f, 0.5219909f, 0.0f, 0.93370664f, 0.21874022f, -0.28345144f, 0.0f, 0.10735815f, 0.5842033f, 0.80447555f, 0.0f, -1.2713505f, -1.4082415f, -1.724745f, 1.0f  });
		bones[index++] = new Bone(1, new float[] {
				/** Translation */
				-0.155282f, 0.244986f, -0.207316f,
				/** Rotation */
				0.298146f, -0.005528f, 0.077247f, -0.9513734f,
				/** Initial pose matrix */
				0.8044994f, 0.56855553f, -0.17182998f, 0.0f, -0.5931769f, 0.78388155f, -0.18349677f, 0.0f, 0.030366253f, 0.24954858f, 0.96788615f, -0.0f, 0.22976959f, -0.77519876f, -1.0678114f, 1.0000001f  });
		bones[index++] = new Bone(1, new float[] {
				/** Translation */
				0.070876f, 0.421901f, 0.110925f,
				/** Rotation */
				-0.653604f, -0.536063f, 0.097723f, -0.52525085f,
				/** Initial pose matrix */
				0.7981101f, 0.47356898f, 0.37249532f, -0.0f, 0.6010078f, -0.669395f, -0.43669215f, 0.0f, 0.042542685f, 0.57240105f, -0.81886965f, 0.0f, -0.41686136f, -0.7550182f, 1.3894627f, 1.0000001f  });
		bones[index++] = new Bone(4, new float[] {
				/** Translation */
				0.23513f, 0.8446f, -0.03844f,
				/** Rotation */
				0.642416f, 0.625687f, 0.135509f, -0.4212538f,
				/** Initial pose matrix */
				0.73175406f, 0.65957195f, -0.171758f, -0.0f, -0.65957195f, 0.6217773f, -0.42232427f, 0.0f, -0.171758f, 0.42232427f, 0.89002323f, -0.0f, -0.21955076f, -1.349828f, -1.7755384f, 1.0f  });
		bones[index++] = new Bone(4, new float[] {
				/** Translation */
				0.11659f, 0.965273f, 0.218281f,
				/** Rotation */
				-0.373242f, -0.051419f, 0.155718f, -0.9131256f,
				/** Initial pose matrix */
				0.5604109f, 0.8241976f, -0.08147444f, -0.0f, 0.8251201f, -0.5471129f, 0.14086983f, -0.0f, 0.07152885f, -0.14617118f, -0.9866699f, 0.0f, -0.32769665f, -0.5501613f, 2.0507505f, 1.0f  });
		bones[index++] = new Bone(0, new float[] {
				/** Translation */
				-0.280964f, 1.05909f, 0.264072f,
				/** Rotation */
				-0.431866f, 0.213115f, -0.079274f, -0.8728055f,
				/** Initial pose matrix */
				0.89659536f, -0.3224552f, -0.3035446f, 0.0f, -0.44048703f, -0.72008085f, -0.5361481f, 0.0f, -0.045692902f, 0.61441535f, -0.7876584f, 0.0f, 0.18398362f, -0.9314726f, 0.6073344f, 1.0f  });
		bones[index++] = new Bone(7, new float[] {
				/** Translation */
				0.25888f, 1.095518f, -0.136339f,
				/** Rotation */
				0.007702f, -0.355976f, 0.402006f, -0.84357154f,
				/** Initial pose matrix */
				0.78046346f, 0.47581905f, 0.40555272f, -0.0f, 0.6245404f, -0.6231766f, -0.47074437f, 0.0f, 0.028741822f, 0.62068284f, -0.78353477f, 0.0f, 0.9121638f, -1.6444879f, 1.0634676f, 1.0f  });
		bones[index++] = new Bone(7, new float[] {
				/** Translation */
				-0.071407f, 0.89804f, -0.400944f,
				/** Rotation */
				0.613995f, -0.26235f, -0.016481f, -0.74425197f,
				/** Initial pose matrix */
				0.9933403f, -0.115206346f, 0.0015970843f, 0.0f, 0.054926835f, 0.46131805f, -0.88553315f, 0.0f, 0.101282254f, 0.8797235f, 0.46457377f, 0.0f, 0.35046557f, -1.4504288f, -1.4840465f, 1.0f  });
		bones[index++] = new Bone(7, new float[] {
				/** Translation */
				-0.263206f, 1.259642f, -0.139469f,
				/** Rotation */
				0.771838f, -0.494238f, -0.049032f, -0.39697698f,
				/** Initial pose matrix */
				0.8298079f, -0.48436436f, 0.27714622f, 0.0f, 0.5491434f, 0.79711723f, -0.2510888f, 0.0f, -0.09929962f, 0.3605485f, 0.9274397f, 0.0f, 1.4633943f, -0.34997255f, -1.8151224f, 1.0f  });
		bones[index++] = new Bone(7, new float[] {
				/** Translation */
				-0.228172f, 0.820316f, -0.078094f,
				/** Rotation */
				0.670497f, -0.664836f, -0.153644f, -0.2912394f,
				/** Initial pose matrix */
				0.5003752f, -0.84035695f, 0.20838599f, 0.0f, 0.8653353f, 0.49335742f, -0.088278584f, 0.0f, -0.028623264f, 0.22449619f, 0.97405446f, 0.0f, 1.0267045f, -0.6259939f, -1.5041457f, 1.0f  });
		bones[index++] = new Bone(7, new float[] {
				/** Translation */
				-0.135097f, 0.289277f, 0.130964f,
				/** Rotation */
				0.474323f, -0.820414f, -0.304215f, -0.09691115f,
				/** Initial pose matrix */
				-0.10850097f, -0.99196094f, -0.06512413f, 0.0f, 0.99196094f, -0.112327f, 0.058277436f, 0.0f, -0.06512413f, -0.058277436f, 0.996174f, 0.0f, 0.49536848f, -0.5186571f, -1.1421794f, 1.0f  });
		bones[index++] = new Bone(12, new float[] {
				/** Translation */
				0.230646f, 0.356919f, 0.09357f,
				/** Rotation */
				-0.09472f, 0.081413f, 0.559354f, -0.8194651f,
				/** Initial pose matrix */
				0.8837146f, -0.46727374f, 0.026528709f, 0.0f, 0.46439648f, 0.8684056f, -0.17380327f, 0.0f, 0.058176026f, 0.16591233f, 0.984423f, 0.0f, 0.87780315f, -0.37775594f, -1.2043884f, 1.0f  });
		bones[index++] = new Bone(0, new float[] {
				/** Translation */
				0.187765f, 0.977401f, 0.364599f,
				/** Rotation */
				-0.72074f, -0.212091f, 0.303514f, -0.58602947f,
				/** Initial pose matrix */
				0.725793f, 0.66146266f, -0.18892263f, 0.0f, 0.68609256f, -0.71600646f, 0.12888719f, 0.0f, -0.050015755f, -0.2231638f, -0.97349715f, 0.0f, 0.16275556f, -0.16713423f, 1.0339624f, 1.0000001f  });
		bones[index++] = new Bone(14, new float[] {
				/** Translation */
				0.235808f, 0.338423f, -0.079036f,
				/** Rotation */
				0.403473f, 0.89093f, -0.200339f, -0.05759879f,
				/** Initial pose matrix */
				0.017289458f, 0.9742738f, -0.22470391f, 0.0f, -0.99705285f, -4.7497457e-07f, -0.0767186f, 0.0f, -0.074745014f, 0.2253681f, 0.9714024f, 0.0f, -0.39202398f, -0.8002586f, -0.8399932f, 1.0f  });

		boneStates = new Bone[bones.length];
		for (index = 0; index < 16; ++index) {
			// Phases are uniform in the range [-5, 5) radians.
			swayPhaseZ[index] = (float) (Math.random() - 0.5) * 10.0f;
			swayPhaseX[index] = (float) (Math.random() - 0.5) * 10.0f;
			swayAmplitudeX[index] = swayWeights[index] * 0.01f;
			swayAmplitudeZ[index] = swayWeights[index] * 0.02f;
			boneStates[index] = new Bone();
		}
		matrices = new float[bones.length * 16];
	}

	public void advance(double timeSpanInSeconds) {
		// One real second moves time by 0.05. The slowest term, cos(3.14·time), therefore repeats
		// about every 40 s, and the fastest, sin(25·3.14·time), about every 1.6 s.
		time += timeSpanInSeconds * 0.05f;
		updateBones();
	}

	public float[] getMatrices() {
		return matrices;
	}

	/**
	 * Walks the bones in index order, so each parent's boneStates entry is final for this frame
	 * before any child reads it. For each bone it copies the rest translation, builds a sway
	 * rotation, combines it with the rest rotation and then the parent state, and finally writes
	 * T·R·matrix into the bone's slot.
	 */
	void updateBones() {
		Bone src;
		Bone dst;
		float[] inMatrix = new float[16];
		float[] outMatrix = new float[16];
		float cs = 3.14f;

		for (int n = 0; n < bones.length; ++n) {
			src = bones[n];
			dst = boneStates[n];

			dst.translation.set(src.translation.values);

			// The value is a sum of three cosine terms (the first is a product) plus a small, fast
			// sine term. Its magnitude is at most 1 + 1 + 1 + 0.1 = 3.1, so with an amplitude of
			// 0.01 the X input stays within ±0.031. zz is computed the same way using the Z phase.
			float xx = (float)((float)(Math.cos(cs * time + swayPhaseX[n]) *
					Math.cos(time * 3.0 * cs + swayPhaseX[n]) +
					Math.cos(time * 5.0 * cs + swayPhaseX[n]) +
					Math.cos(time * 7.0 * cs + swayPhaseX[n])) +
					Math.sin(time * 25.0 * cs + swayPhaseX[n]) * 0.1f);
			float zz = (float)((float)(Math.cos(cs * time + swayPhaseZ[n]) *
					Math.cos(time * 3.0 * cs + swayPhaseZ[n]) +
					Math.cos(time * 5.0 * cs + swayPhaseZ[n]) +
					Math.cos(time * 7.0 * cs + swayPhaseZ[n])) +
					Math.sin(time * 25.0 * cs + swayPhaseZ[n]) * 0.1f);

			// Bone 0 gets zero sway input, so only the other fifteen bones add sway of their own.
			if (n == 0) { xx = 0.0f; zz = 0.0f; }

			// Built from the two scaled sway values with zero as the middle component, then
			// multiplied with the rest rotation.
			Quaternion r = new Quaternion(
					swayAmplitudeX[n] * xx,
					0,
					swayAmplitudeZ[n] * zz);
			r.multiply(src.rotation);
			dst.rotation.set(r);

			// Only the root (parent -1) skips this step. Every other bone's translation is rotated
			// by the parent's animated rotation and offset by the parent's translation. Its
			// rotation is multiplied with the parent's rotation and normalized to keep unit
			// length.
			if (bones[n].parentIndex >= 0) {
				Bone parent = boneStates[bones[n].parentIndex];

				Vector3 result = Quaternion.rotate(parent.rotation, dst.translation);
				result.add(parent.translation);
				dst.translation.set(result.values);

				dst.rotation.multiply(parent.rotation);
				dst.rotation.normalize();
			}

			// Builds translation times rotation, then multiplies by the bone's fixed matrix into
			// its 16-float slot at n*16.
			Matrix.setIdentityM(inMatrix, 0);
			Matrix.translateM(inMatrix, 0, boneStates[n].translation.values[0],
					boneStates[n].translation.values[1], boneStates[n].translation.values[2]);
			Matrix.multiplyMM(outMatrix, 0, inMatrix, 0,
					boneStates[n].rotation.getMatrix(), 0);
			Matrix.multiplyMM(matrices, n * 16, outMatrix, 0, bones[n].matrix, 0);
		}
	}
}
