package net.jallanor.util.util;

/**
 * Right-handed rotations of a 3-vector about one axis. Angles are in radians; each returns a new
 * array.
 */
public class MatrixUtil {

	public static float[] RotationX(float angle, float[] v) {
		float c = (float) Math.cos(angle);
		float s = (float) Math.sin(angle);
		return new float[]{v[0], c * v[1] - s * v[2], s * v[1] + c * v[2]};
	}

	public static float[] RotationY(float angle, float[] v) {
		float c = (float) Math.cos(angle);
		float s = (float) Math.sin(angle);
		return new float[]{c * v[0] + s * v[2], v[1], -s * v[0] + c * v[2]};
	}

	public static float[] RotationZ(float angle, float[] v) {
		float c = (float) Math.cos(angle);
		float s = (float) Math.sin(angle);
		return new float[]{c * v[0] - s * v[1], s * v[0] + c * v[1], v[2]};
	}
}
