/*
 * Renders sprite layers under an orthographic camera and routes touch events to sprites in the
 * same coordinate space. setUpXY turns a pixel size into GL half extents: it fixes the half width
 * at xyScale and derives the half height from the aspect ratio. setupCamera builds the projection
 * from those extents, and onTouchEvent maps screen pixels back into them. A sprite that accepts a
 * down event is kept in touchedSprite and receives the following move and up events, so touch
 * handling carries state across calls.
 */
package net.jallanor.util.glview;

import android.graphics.RectF;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.glview.sprite.BaseSprite;

/**
 * 2D用のglrenderer
 */
public class GlBase2DRender extends GlBaseRender {
	
	/**
	 * 4x4 matrix in OpenGL column order, identity from construction on. It is multiplied into the
	 * modelview after the camera and light, so it transforms every layer.
	 */
	public float[] m_f16ObjectForm;

	/**
	 * Sprite that returned true for the last down event; it gets move and up events until an up
	 * clears it.
	 */
	BaseSprite touchedSprite;
	
	public GlBase2DRender() {
		this(1.0f, 1.5f);
	}

	//windowsのピクセルサーフェースの幅、高さから計算される場合、この幅。
	private float mGLHalfWidth = 1.0f;
	private float mGLHalfHeight = 1.5f;
	
	private RectF mRect;

	float xyHalfWidth = 1.0f;
	float xyHalfHeight;

	/**
	 * Multiplies both half extents, but only when setUpXY next runs.
	 */
	float xyScale = 1.0f;

	/**
	 * 描画領域の幅と高さを指定して初期化する。
	 * 
	 * @param pixHPX 幅
	 * @param pixVPX 高さ
	 */
	public GlBase2DRender(float pixHPX, float pixVPX) {
		m_f16ObjectForm = new float[16];
		Matrix.setIdentityM(m_f16ObjectForm, 0);
		
		setUpXY(pixHPX, pixVPX);

	}

	@Override
	public float convertDpToX(int px) {
		return xyHalfWidth * px / mGLHalfWidth;
	}

	@Override
	public float convertDpToY(int px) {
		return xyHalfHeight * px / mGLHalfHeight;
	}

	/**
	 * Example: 1080x1920 gives pixel half extents 540 and 960 and div 0.5625. At xyScale 1 the
	 * visible area then reaches 1 unit left and right of the origin and about 1.78 units up and
	 * down.
	 */
	public void setUpXY(float pixHPX, float pixVPX) {
		mGLHalfWidth = pixHPX / 2;
		mGLHalfHeight = pixVPX / 2;

		// Top holds the positive half height and bottom the negative, so the rectangle follows
		// GL's upward y axis rather than screen order.
		mRect = new RectF(-1 * mGLHalfWidth, mGLHalfHeight, mGLHalfWidth, -1 * mGLHalfHeight);

		
		// 22.5のtanを計算する（結果は使用しない）。
		Math.tan(22.5);

		float div = mGLHalfWidth / mGLHalfHeight;
		
		xyHalfWidth = 1 * (xyScale);
		xyHalfHeight = 1 / div * (xyScale);
	}
	
	public float getGLHalfWidth() {
		return mGLHalfWidth;
	}
	public float getGLHalfHeight() {
		return mGLHalfHeight;
	}
	
	public float getXYHalfWidth() {
		return xyHalfWidth;
	}
	public float getXYHalfHeight() {
		return xyHalfHeight;
	}
	
	public float getXYWidth() {
		return xyHalfWidth*2;
	}
	public float getXYHeight() {
		return xyHalfHeight*2;
	}

	public RectF getRect() {
		return mRect;
	}
	@Override
	public void onRender(GL10 gl) {
		// setupCamera pushes the modelview matrix that cleanUpCamera pops, so the two must stay
		// paired inside this outer push and pop.
		gl.glPushMatrix();

		setupCamera(gl);
		
		ArrayList<GlSpriteLayer> spriteLayers = getSpriteLayerList();

		synchronized (spriteLayers) {
			for(int i=0;i<spriteLayers.size();i++) {
				spriteLayers.get(i).onDraw(gl);
			}
		}

		cleanUpCamera(gl);
		
		gl.glPopMatrix();
	}
	
	@Override
	public boolean onTouchEvent(GL10 gl,MotionEvent event,int w,int h) {
		boolean callBack = false;
		int pointLen = event.getPointerCount();
		int[] pointerIds = new int[pointLen];
		float[] x = new float[pointLen];
		float[] y = new float[pointLen];
		
		//座標変換
		for (int i = 0; i < event.getPointerCount() ; i++) {
			pointerIds[i] = event.getPointerId(i);
			// Maps pixels to GL units with the centre at zero and y flipped; on a 1080x1920 view,
			// pixel (1080, 0) becomes (+xyHalfWidth, +xyHalfHeight).
			x[i] = (((w / 2.f)-event.getX(i))/(w/2)) * -1 * getXYHalfWidth();
			y[i] = (((event.getY(i)-(h / 2.f)))/(h/2)) * -1 * getXYHalfHeight();
		}
		
		// Sprites and the listener receive the raw action, pointer index bits included; only the
		// masked copy below picks the case.
		int actionMasked = event.getAction();
		int pointerCount = event.getPointerCount();

		ArrayList<GlSpriteLayer> spriteLayers = getSpriteLayerList();
		
		int action = actionMasked & MotionEvent.ACTION_MASK;
		BaseSprite sprite = null;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// 最前面のレイヤーから、最初に当たったスプライトだけに通知する
			for(int i=spriteLayers.size()-1;i >= 0;i--) {
				// Layers are walked from last to first because later layers are drawn on top. Only
				// the first sprite hit gets the down event, and it becomes touchedSprite only if
				// it accepts it.
				sprite = spriteLayers.get(i).isTouch2D(pointerCount,x,y);
				if(sprite != null) {
					callBack = sprite.onSpriteTouch(gl,sprite, actionMasked, pointerCount, x, y);
					if(callBack) {
						touchedSprite = sprite;
					}
					break;
				}
			}
		break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			if(touchedSprite != null) {
				callBack = touchedSprite.onSpriteTouch(gl,touchedSprite, actionMasked, pointerCount, x, y);
			}
			// Cleared on every up, including a secondary pointer's, so later moves of the
			// remaining pointers reach no sprite.
			touchedSprite =null;
		break;
		case MotionEvent.ACTION_MOVE:
			if(touchedSprite != null) {
				callBack = touchedSprite.onSpriteTouch(gl,touchedSprite, actionMasked, pointerCount, x, y);
			}
		break;
		}
		
		// Unhandled events, including ones that hit no sprite, fall through to the listener with a
		// null sprite.
		if(!callBack) {
			if(touchListener != null) {
				callBack = touchListener.onSpriteTouchCallBack(gl,null, actionMasked, pointerCount, x, y);
			}
		}
		
		return callBack;
	}


	/**
	 * Pops the modelview matrix pushed by setupCamera; calling it without a prior setupCamera
	 * unbalances the stack.
	 */
	public void cleanUpCamera(GL10 gl) {
		gl.glPopMatrix();
	}
	public void setupCamera(GL10 gl) {

		//投影行列
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		// With the eye at z=10, near 0.01 and far 100 make world z from about 9.99 down to -90
		// visible.
		gl.glOrthof(-xyHalfWidth, xyHalfWidth, -xyHalfHeight, xyHalfHeight, 0.01f, 100f);
		
		//カメラ
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		
		float f3CameraPosition[] = {0,0,10};
		float f3CameraTargetPosition[] = {0,0,0};
		float f3HeadUpDirection[] = {0,1,0};
		
		GLU.gluLookAt(gl, f3CameraPosition[0] , f3CameraPosition[1] , f3CameraPosition[2],
				f3CameraTargetPosition[0]		, f3CameraTargetPosition[1]	, f3CameraTargetPosition[2],
				f3HeadUpDirection[0]			, f3HeadUpDirection[1]		, f3HeadUpDirection[2]);
		
		setupLight(gl,getLightSetting());

		gl.glMultMatrixf( m_f16ObjectForm ,0 );
	}
}
