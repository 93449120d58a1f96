package net.jallanor.util.glview;

/**
 * A position (or per-axis scale) in GL units. Mutable, and used as its own lock by GlBase3DCamera.
 */
public class Coordinate {
	public float mX;
	public float mY;
	public float mZ;

	public Coordinate(float x, float y, float z) {
		mX = x;
		mY = y;
		mZ = z;
	}
}
