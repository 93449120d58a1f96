package net.jallanor.util.glview.sprite;

import android.graphics.RectF;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.glview.Coordinate;
import net.jallanor.util.glview.OnSpriteTouchListener;
import net.jallanor.util.glview.modelvieweretude.OpenGLBaseRenderer;

/**
 * A quad in XY units. getVerticesXY is its extent around getMove (top > bottom, y up); both return
 * the held objects, so changing them moves or resizes the sprite. Touch is off until enableTouch.
 */
public class BaseSprite {
	private Coordinate mMove = new Coordinate(0, 0, 0);
	private RectF mVerticesXY = new RectF(-0.5f, 0.5f, 0.5f, -0.5f);
	private boolean mTouchEnabled = false;
	private OnSpriteTouchListener mOnSpriteTouchListener;
	private FloatBuffer mVertexBuffer = OpenGLBaseRenderer.makeFloatBuffer(new float[12]);

	public Coordinate getMove() {
		return mMove;
	}

	public RectF getVerticesXY() {
		return mVerticesXY;
	}

	public void enableTouch(boolean enable) {
		mTouchEnabled = enable;
	}

	public void setOnSpriteTouchListener(OnSpriteTouchListener listener) {
		mOnSpriteTouchListener = listener;
	}

	/**
	 * True when touch is on and the first pointer lies inside the quad.
	 */
	public boolean isTouch2D(int pointerCount, float[] x, float[] y) {
		if (!mTouchEnabled || pointerCount < 1) {
			return false;
		}
		float px = x[0] - mMove.mX;
		float py = y[0] - mMove.mY;
		return mVerticesXY.left <= px && px <= mVerticesXY.right && mVerticesXY.bottom <= py && py <= mVerticesXY.top;
	}

	/**
	 * Hands the touch to the listener; false when there is none.
	 */
	public boolean onSpriteTouch(GL10 gl, BaseSprite sprite, int action, int pointerCount, float[] x, float[] y) {
		OnSpriteTouchListener listener = mOnSpriteTouchListener;
		return listener != null && listener.onSpriteTouchCallBack(gl, sprite, action, pointerCount, x, y);
	}

	public void onAnimation(long time) {
		// サブクラスで上書きします
	}

	public void cleanUp() {
		mOnSpriteTouchListener = null;
	}

	/**
	 * Moves to getMove and draws. The layer wraps this in glPushMatrix / glPopMatrix.
	 */
	public void onDraw(GL10 gl) {
		gl.glTranslatef(mMove.mX, mMove.mY, mMove.mZ);
		draw(gl);
	}

	/**
	 * Draws the quad as a triangle strip: bottom-left, bottom-right, top-left, top-right.
	 */
	public void draw(GL10 gl) {
		RectF r = mVerticesXY;
		mVertexBuffer.put(new float[]{r.left, r.bottom, 0, r.right, r.bottom, 0, r.left, r.top, 0, r.right, r.top, 0});
		mVertexBuffer.position(0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
