package net.jallanor.util.glview;

/**
 * Angles about the X, Y and Z axes, in degrees.
 */
public class Rotation {
	public float mX;
	public float mY;
	public float mZ;

	public Rotation(float x, float y, float z) {
		mX = x;
		mY = y;
		mZ = z;
	}
}
