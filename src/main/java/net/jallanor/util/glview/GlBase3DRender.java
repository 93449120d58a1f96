/*
 * Renders sprite layers under a perspective camera driven by the shared GlBase3DCamera.
 * setupCamera rebuilds both matrices from identity every frame, so onRender needs no push or pop
 * around it. setupCamera also stores the frustum half extents that convertDpToX, convertDpToY and
 * getGLDisplay read afterwards. Touch events are not hit-tested here; they go straight to the
 * listener.
 */
package net.jallanor.util.glview;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * 3D用のGlRenderer 
 */
public class GlBase3DRender extends GlBaseRender {



	Context context;

	public float[] m_f16ObjectForm;
	
	public GlBase3DRender(Context context) {
		this(context, 1.0f, 1.5f);
	}

	private float mGLHalfWidth = 1.0f;
	private float mGLHalfHeight = 1.5f;

	float width;
	float height;
	/**
	 * 描画領域の幅と高さを指定して初期化する。
	 * 
	 * @param context コンテキスト
	 * @param w 幅
	 * @param h 高さ
	 */
	public GlBase3DRender(Context context, float w, float h) {
		m_f16ObjectForm = new float[16];
		this.context = context;
		this.width = w;
		this.mGLHalfWidth = width / 2;
		this.height = h;
		this.mGLHalfHeight = height / 2;

		Matrix.setIdentityM(m_f16ObjectForm, 0);
	}

	/**
	 * frustumHalfWidth is 1 and frustumHalfHeight 0 until the first setupCamera, so results before
	 * then use those values.
	 */
	@Override
	public float convertDpToX(int px) {
		return frustumHalfWidth * px / mGLHalfWidth;
	}

	@Override
	public float convertDpToY(int px) {
		return frustumHalfHeight * px / mGLHalfHeight;
	}

	/**
	 * Example: width 1080 and px 540 give 1, which divided by nearPlane 0.01 returns 100.
	 */
	public float convertToFloatFromDX(int px) {
		float pxW = px / (width / 2);
		return pxW / nearPlane;
	}
	
	@Override
	public void onRender(GL10 gl) {

		setupCamera(gl);
		
		ArrayList<GlSpriteLayer> spriteLayers = getSpriteLayerList();

		synchronized (spriteLayers) {
			for(int i=0;i<spriteLayers.size();i++) {
				spriteLayers.get(i).onDraw(gl);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(GL10 gl,MotionEvent event,int w,int h) {
		boolean callBack = false;

		if(touchListener != null) {
			int actionMasked = event.getAction();
			int pointerCount = event.getPointerCount();
			// The arrays are sized to the pointer count but never filled, so every coordinate the
			// listener receives is 0.
			float[] x = new float[pointerCount];
			float[] y = new float[pointerCount];
			
			callBack = touchListener.onSpriteTouchCallBack(gl,null, actionMasked, pointerCount, x, y);
		}

		return callBack;
	}
	
	float lookAtDistance = 100;
	float nearPlane = 0.01f;
	/**
	 * Computed once at construction as 200, twice lookAtDistance, so the look-at target stays
	 * inside the frustum. Changing lookAtDistance later does not update it.
	 */
	float farPlane = lookAtDistance*2;
	
	float frustumHalfWidth = 1;
	float frustumHalfHeight;
	
	public RectF getGLDisplay() {
		return new RectF(-1 * frustumHalfWidth, frustumHalfHeight, frustumHalfWidth, -1 * frustumHalfHeight);
	}
	
	public void setupCamera(GL10 gl) {

		//透視投影行列
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		float div = width / height;
		
		// 22.5のtanを計算する。
		float whStanAngle = (float) Math.tan(22.5f);

		frustumHalfWidth = nearPlane / whStanAngle /3;
		
		// Dividing by width/height keeps pixels square; a 1080x1920 view gives a half height 1.78
		// times the half width.
		frustumHalfHeight = frustumHalfWidth / div;
		
		gl.glFrustumf(-frustumHalfWidth, frustumHalfWidth, -frustumHalfHeight, frustumHalfHeight, nearPlane, farPlane);
		
		gl.glScalef(3f, 3f, 3f);
		
		//カメラ
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		
		Coordinate moveCamera = camera.getMove();
		float[] cameraVector = camera.getCameraOrientation();
		// Normalising puts the target exactly lookAtDistance ahead whatever the vector's length; a
		// zero vector would make this divisor zero.
		float cameraVectorLen = (float)Math.sqrt(cameraVector[0]*cameraVector[0]+cameraVector[1]*cameraVector[1]+cameraVector[2]*cameraVector[2]);
		
		float[] normal = camera.getNormalOrientation();
		
		// Eye at the camera position, target 100 units along the direction, up vector from the
		// camera. By default the eye is (0,0,0) looking at (0,0,-100) with y up.
		float[] cameraPosition = new float[]{
				moveCamera.mX,moveCamera.mY,moveCamera.mZ,
				moveCamera.mX+cameraVector[0]*lookAtDistance/cameraVectorLen,moveCamera.mY+cameraVector[1]*lookAtDistance/cameraVectorLen,moveCamera.mZ+cameraVector[2]*lookAtDistance/cameraVectorLen,
				normal[0],normal[1],normal[2]
		};
		
		GLU.gluLookAt(gl, cameraPosition[0] , cameraPosition[1] , cameraPosition[2],
				cameraPosition[3]		, cameraPosition[4]	, cameraPosition[5],
				cameraPosition[6]		, cameraPosition[7]		, cameraPosition[8]);

		setupLight(gl,getLightSetting());

		gl.glMultMatrixf( m_f16ObjectForm ,0 );
	}
}
