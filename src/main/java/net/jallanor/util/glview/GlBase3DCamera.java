/*
 * Holds the 3D camera's position, rotation, scale and orientation. It turns orientation angles
 * into the view direction and up vector that GlBase3DRender.setupCamera reads each frame. Position
 * and rotation are changed in place under a lock on the held object, while setScale and setAngDeg
 * swap the reference. Getters return the live objects, so callers see later changes.
 */
package net.jallanor.util.glview;

import net.jallanor.util.util.MatrixUtil;

public class GlBase3DCamera {
	private Coordinate mCoordinateCamera = new Coordinate(0, 0, 0);
	private Rotation mRotationCamera = new Rotation(0, 0, 0);
	private Coordinate mScaleCamera = new Coordinate(1, 1, 1);
	private Rotation mOrientationCamera = new Rotation(1, 0, 0);
	
	/**
	 * View direction and up vector start as -z and +y. They are set directly here and are not
	 * derived from mOrientationCamera until setAngDeg runs.
	 */
	float[] cameraOrientation = {0f,0f,-1f};
	float[] normalOrientation = {0f,1f,0f};
	
	public Coordinate getMove() {
		return mCoordinateCamera;
	}

	public void setMove(float x, float y, float z) {
		synchronized (mCoordinateCamera) {
			mCoordinateCamera.mX = x;
			mCoordinateCamera.mY = y;
			mCoordinateCamera.mZ = z;
		}
	}
	
	public void addMove(float x, float y, float z) {
		synchronized (mCoordinateCamera) {
			mCoordinateCamera.mX += x;
			mCoordinateCamera.mY += y;
			mCoordinateCamera.mZ += z;
		}
	}


	public void setMove(Coordinate coord) {
		synchronized (mCoordinateCamera) {
			mCoordinateCamera.mX = coord.mX;
			mCoordinateCamera.mY = coord.mY;
			mCoordinateCamera.mZ = coord.mZ;
		}
	}
	
	public void addMove(Coordinate coord) {
		synchronized (mCoordinateCamera) {
			mCoordinateCamera.mX += coord.mX;
			mCoordinateCamera.mY += coord.mY;
			mCoordinateCamera.mZ += coord.mZ;
		}
	}

	
	public Rotation getRotation() {
		return mRotationCamera;
	}

	public void setRotation(Rotation rot) {
		synchronized (mRotationCamera) {
			mRotationCamera.mX = rot.mX;
			mRotationCamera.mY = rot.mY;
			mRotationCamera.mZ = rot.mZ;
		}
	}
	
	public void addRotation(Rotation rot) {
		synchronized (mRotationCamera) {
			mRotationCamera.mX += rot.mX;
			mRotationCamera.mY += rot.mY;
			mRotationCamera.mZ += rot.mZ;
		}
	}

	public Coordinate getScale() {
		return mScaleCamera;
	}

	public void setScale(Coordinate mScaleCamera) {
		this.mScaleCamera = mScaleCamera;
	}
	
	public void setAngDeg(float x, float y, float z) {
		setAngDeg(new Rotation(x, y ,z));
	}

	public Rotation getOrientationDegree() {
		return mOrientationCamera;
	}

	/**
	 * Angles are degrees. The view direction starts from -z and goes through RotationX, then
	 * RotationY. The up vector starts from +y and goes through RotationZ, then RotationY, so the Y
	 * angle turns both together.
	 */
	public void setAngDeg(Rotation mOrientationCamera) {
		this.mOrientationCamera = mOrientationCamera;
		
		float xrad = (float)Math.toRadians(mOrientationCamera.mX);
		float yrad = (float)Math.toRadians(mOrientationCamera.mY);
		float zrad = (float)Math.toRadians(mOrientationCamera.mZ);
		
		cameraOrientation = MatrixUtil.RotationX(xrad, new float[]{0,0,-1});
		cameraOrientation = MatrixUtil.RotationY(yrad, cameraOrientation);
		
		normalOrientation = MatrixUtil.RotationZ(zrad, new float[]{0,1,0});
		normalOrientation = MatrixUtil.RotationY(yrad, normalOrientation);
		
		
	}
	
	public float[] getCameraOrientation() {
		return cameraOrientation;
	}
	public float[] getNormalOrientation() {
		
		return normalOrientation;
	}
}
