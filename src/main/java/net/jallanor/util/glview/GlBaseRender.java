/*
 * Shares the state both renderers build on: the sprite layer list, one camera, light settings, the
 * touch listener and a background animation thread. setUp stores the GL handle and restarts the
 * thread, which sleeps for the interval and then gives every layer the current time. clearUp stops
 * the thread and empties the layers. The animation loop, the layer mutators and the subclasses'
 * render loops all lock spriteLayers, so an animation pass never runs while the list is being
 * drawn or changed. Subclasses override onRender, onTouchEvent and the conversion methods, which
 * do nothing here.
 */
package net.jallanor.util.glview;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.glview.modelvieweretude.LightSetting;
import net.jallanor.util.glview.modelvieweretude.OpenGLBaseRenderer;
import net.jallanor.util.view.GlBaseView;

public class GlBaseRender {

	/**
	 * GLView座標系において2D座標デジタル値から3dimの座標座標に変換させる。
	 * @param px ピクセル値
	 */
	public float convertDpToX(int px) {
		return 0;
	}
	public float convertDpToY(int px) {
		return 0;
	}
	
	private LightSetting mLightSetting;
	
	/**
	 * Milliseconds. It is read on every loop pass, so a new value applies from the next sleep.
	 */
	private long mAnimationIntervalTime = 1000;
	private Thread mAnimationThread;
	AnimationRunnable animationRunnable;
	
	
	ArrayList<GlSpriteLayer> spriteLayers = new ArrayList<GlSpriteLayer>();

	/**
	 * カメラを本オブジェクトに搭載
	 */
	GlBase3DCamera camera = new GlBase3DCamera();
	
	protected OnSpriteTouchListener touchListener;
	
	GlBaseView glBaseView;
	GL10 gl;
	
	public GlBaseRender() {
		initLightSetting();
	}


	/**
	 * アニメーションの処理間隔を設定する。
	 */
	public void setAnimationInterval(long interval) {
		mAnimationIntervalTime = interval;
	}

	/**
	 * アニメーション用のRunnableとスレッドを用意する。
	 */
	private void startAnimation()
	{
		stopAnimation();
		
		animationRunnable = new AnimationRunnable();
		mAnimationThread = new Thread(animationRunnable);
		mAnimationThread.start();
	}

	
	class AnimationRunnable implements Runnable 
	{
		/**
		 * Volatile so that end(), called from another thread, is seen by the loop. The thread
		 * exits after its current sleep and one more animation pass.
		 */
		volatile boolean running = true;
		public void end() {
			running = false;
		}
		
		@Override
		public void run() {
			while(running)
			{
				try {
					Thread.sleep(mAnimationIntervalTime);
				} catch (InterruptedException e) {
					// An interrupt only cuts the sleep short; the loop keeps going until running
					// is false.
					e.printStackTrace();
				}
				// Current time taken after the sleep, passed to each layer as its animation
				// timestamp.
				long oldTime = Calendar.getInstance().getTimeInMillis();
				synchronized (spriteLayers) {
					for(int i=0;i<spriteLayers.size();i++) {
						spriteLayers.get(i).onAnimation(oldTime);
					}
				}
				
			}
		}

	}
	
	public void requestRender() {
		// Needs setGlBaseView first, since glBaseView starts null.
		glBaseView.requestRender();
	}
	
	/**
	 * アニメーションを停止する。
	 */
	private void stopAnimation()
	{
		// The old thread is neither joined nor interrupted; it stops by itself once it sees the
		// flag, so it may still be sleeping when startAnimation creates the next one.
		if(animationRunnable != null) {
			animationRunnable.end();

			animationRunnable = null;
			mAnimationThread = null;
		}
	}
	
	public void setUp(GL10 gl) {
		this.gl = gl;
		startAnimation();
	}
	/**
	 * @param glbaseview GLレンダラービュー
	 */
	public void setGlBaseView(GlBaseView glbaseview) {
		this.glBaseView = glbaseview;
	}

	public void setOnSpriteTouchListener(OnSpriteTouchListener listener) {
		this.touchListener = listener;
	}
	
	public void addSpriteLayer(GlSpriteLayer spriteForm) {
		synchronized (spriteLayers) {
			spriteLayers.add(spriteForm);
		}
	}

	public GlSpriteLayer getSpriteLayer(int index) {
		return spriteLayers.get(index);
	}


	/**
	 * Returns the live list; code that iterates it must lock on it, as the renderers do.
	 */
	public ArrayList<GlSpriteLayer> getSpriteLayerList() {
		return spriteLayers;
	}
	
	public GlBase3DCamera getCamera() {
		return camera;
	}
	
	public void removeSpriteLayerAll() {
		synchronized (spriteLayers) {
			for(int i=0;i<spriteLayers.size();i++) {
				spriteLayers.get(i).removeSpriteAll();
			}
			spriteLayers.clear();
		}
	}
	/**
	 * Matches by identity and removes only the first match. Unlike the index version, it does not
	 * clear the layer's sprites.
	 */
	public void removeSpriteLayer(GlSpriteLayer spriteForm) {
		synchronized (spriteLayers) {
			for(int i=0;i<spriteLayers.size();i++) {
				if(spriteLayers.get(i) == spriteForm) {
					spriteLayers.remove(i);
					break;
				}
			}
		}
	}
	/**
	 * Clears the layer's sprites before removing it; an index out of range throws from
	 * ArrayList.get.
	 */
	public void removeSpriteLayer(int index) {
		synchronized (spriteLayers) {
			spriteLayers.get(index).removeSpriteAll();
			spriteLayers.remove(index);
		}
	}
	
	public void clearUp(GL10 gl) {
		stopAnimation();
		removeSpriteLayerAll();
	}
	
	
    public LightSetting getLightSetting()
    {
        return mLightSetting;
    }

    public void setLightSetting(LightSetting setting)
    {
        mLightSetting = setting;
    }

	public void onRender(GL10 gl) {
		
	}
	public boolean onTouchEvent(GL10 gl,MotionEvent event,int w,int h) {
		return false;
	}
	public void initLightSetting()
	{
	    mLightSetting = new LightSetting();
	    mLightSetting.m_bLightEnabled = true;
	    // The other LightSetting fields keep their defaults.
	    mLightSetting.m_fbLightDiffuse = OpenGLBaseRenderer.makeFloatBuffer(new float[]{1,1,1,1});
	    mLightSetting.m_fbLightSpecular = OpenGLBaseRenderer.makeFloatBuffer(new float[]{0.2f,0.2f,0.2f,1});
	}
	
	/**
	 * The light used is GL_LIGHT0 plus mLightIndex, so index 1 selects GL_LIGHT1. The renderers
	 * call this right after gluLookAt, so GL transforms GL_POSITION by the camera matrix current
	 * at that point.
	 */
	protected void setupLight(GL10 gl,LightSetting info)
	{
		if( info.m_bLightEnabled )
		{
			gl.glEnable( info.mLightIndex + GL10.GL_LIGHT0);
			gl.glLightfv( info.mLightIndex + GL10.GL_LIGHT0, GL10.GL_POSITION,  info.m_fbLightPosition );
			gl.glLightfv( info.mLightIndex + GL10.GL_LIGHT0, GL10.GL_AMBIENT,   info.m_fbLightAmbient );
			gl.glLightfv( info.mLightIndex + GL10.GL_LIGHT0, GL10.GL_DIFFUSE,   info.m_fbLightDiffuse );
			gl.glLightfv( info.mLightIndex + GL10.GL_LIGHT0, GL10.GL_SPECULAR,  info.m_fbLightSpecular );
			gl.glLightfv( info.mLightIndex + GL10.GL_LIGHT0, GL10.GL_SPOT_DIRECTION ,info.m_fbLightSpotDirection );
			gl.glLightf ( info.mLightIndex + GL10.GL_LIGHT0, GL10.GL_SPOT_EXPONENT  ,info. m_fLightSpotExponent );
			gl.glLightf ( info.mLightIndex + GL10.GL_LIGHT0, GL10.GL_SPOT_CUTOFF    ,info. m_fLightSpotCutoff);
			gl.glLightf ( info.mLightIndex + GL10.GL_LIGHT0, GL10.GL_CONSTANT_ATTENUATION  ,    info.m_fLightConstantAttenuation );
			gl.glLightf ( info.mLightIndex + GL10.GL_LIGHT0, GL10.GL_LINEAR_ATTENUATION    ,   info.m_fLightLinearAttenuation);
			gl.glLightf ( info.mLightIndex + GL10.GL_LIGHT0, GL10.GL_QUADRATIC_ATTENUATION   , info.m_fLightQuadraticAttenuation);
		}
		else
		{
			gl.glDisable( info.mLightIndex + GL10.GL_LIGHT0 );
		}
	}

}
