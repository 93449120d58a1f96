/*
 * Adds to the scene a list of game parts plus a 2D and a 3D renderer, a sound pool, a density
 * converter and a paint, all built in onCreate. Lifecycle calls fan out to the parts: pause and
 * resume reach them, onRun updates them only while resumed, and destroy cleans up them and the
 * renderers. Drawing stays off from creation, and again from pause, until onResume finishes. The
 * part list is guarded by this object, and most loops copy it under the lock and call the parts
 * outside it.
 */
package net.jallanor.util.scene;

import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.develop.Debug;
import net.jallanor.util.glview.GlBase2DRender;
import net.jallanor.util.glview.GlBase3DRender;
import net.jallanor.util.scene.parts.GameParts;
import net.jallanor.util.util.DpDx;
import net.jallanor.util.util.SoundPoolUtil;
import net.jallanor.util.view.GlBaseView;

public class GameBaseScene extends BaseScene {
	/**
	 * When true, this scene also pauses, resumes and cleans up the GL view; by default it leaves
	 * the view's lifecycle alone.
	 */
	private boolean mEnableGLBaseViewLifeCycle = false;
	private SoundPoolUtil mSoundPool;
	private GlBase2DRender mBase2DRender;
	private GlBase3DRender mBase3DRender;
	private DpDx mDpDx;
	private Paint mPaint;

	ArrayList<GameParts> gameParts = new ArrayList<GameParts>();

	/**
	 * Adds the part under the lock, then asks the view to load textures for this part only.
	 */
	public void addGameParts(final GameParts parts) {
		synchronized (this) {
			gameParts.add(parts);
		}
		requestLoadTexture(new GlBaseView.OnLoadTexture() {
			@Override
			public void onLoadTexture(GL10 gl) {
				parts.onLoadTexture(gl);
			}
		});
	}

	public void enableDraw(final boolean enable) {
		getGlBaseView().enableDraw(enable);
	}

	public void enableGLBaseViewLifeCycle(boolean enableGLBaseViewLifeCycle) {
		mEnableGLBaseViewLifeCycle = enableGLBaseViewLifeCycle;
	}

	public GlBase2DRender getBase2DRender() {
		return mBase2DRender;
	}

	public GlBase3DRender getBase3DRender() {
		return mBase3DRender;
	}

	public DpDx getDpDx() {
		return mDpDx;
	}

	public Paint getPaint() {
		return mPaint;
	}

	public SoundPoolUtil getSoundPoolUtil() {
		return mSoundPool;
	}

	@Override
	public void onCreate() {
		enableDraw(false);
		Debug.Develop("GameBaseScene onCreate class=" + String.valueOf(this.getClass()));
		super.onCreate();
		// The activity and GL view must be set before onCreate. The renderers take the view size
		// at this moment, so a view that has not been laid out gives them zero width and height.
		mDpDx = new DpDx(getActivity());
		mPaint = new Paint();
		Point pt = getViewSize();
		mBase2DRender = new GlBase2DRender(pt.x, pt.y);
		mBase2DRender.setGlBaseView(getGlBaseView());
		mBase3DRender = new GlBase3DRender(getActivity(), pt.x, pt.y);
		mBase3DRender.setGlBaseView(getGlBaseView());
		// getMaxSoundStreams is called here, so an override must not depend on state that is set
		// later in onCreate.
		mSoundPool = new SoundPoolUtil(getActivity(), getMaxSoundStreams());

		GlBaseView glBaseView = getGlBaseView();
		glBaseView.addRender(mBase3DRender);
		glBaseView.addRender(mBase2DRender);
	}

	@Override
	public void onDestroy() {
		Debug.Develop("GameBaseScene onDestroy class=" + String.valueOf(this.getClass()));
		super.onDestroy();
		// Parts are cleaned up before the sound pool. Touch listeners are cleared before the
		// renderers release their GL resources and are detached from the view.
		GL10 gl = getGL();
		GlBaseView glBaseView = getGlBaseView();
		removeAllGameParts();
		mSoundPool.cleanUp();
		if (mEnableGLBaseViewLifeCycle) {
			glBaseView.cleanUp();
		}
		mBase2DRender.setOnSpriteTouchListener(null);
		mBase3DRender.setOnSpriteTouchListener(null);
		mBase2DRender.clearUp(gl);
		mBase3DRender.clearUp(gl);
		glBaseView.removeRender(mBase2DRender);
		glBaseView.removeRender(mBase3DRender);
	}

	@Override
	public void onPause() {
		Debug.Develop("GameBaseScene onPause class=" + String.valueOf(this.getClass()));
		enableDraw(false);
		super.onPause();
		if (mEnableGLBaseViewLifeCycle) {
			getGlBaseView().onPause();
		}
		ArrayList<GameParts> partsSnapshot;
		synchronized (this) {
			partsSnapshot = new ArrayList<GameParts>(gameParts);
		}
		for (int i = 0; i < partsSnapshot.size(); i++) {
			partsSnapshot.get(i).onPause();
		}
	}

	@Override
	public void onResume() {
		Debug.Develop("GameBaseScene onResume class=" + String.valueOf(this.getClass()));
		super.onResume();
		if (mEnableGLBaseViewLifeCycle) {
			getGlBaseView().onResume();
		}
		ArrayList<GameParts> partsSnapshot;
		synchronized (this) {
			partsSnapshot = new ArrayList<GameParts>(gameParts);
		}
		for (int i = 0; i < partsSnapshot.size(); i++) {
			partsSnapshot.get(i).onResume();
		}
		// Drawing is turned back on only after all parts have resumed.
		enableDraw(true);
		enableDraw(true);
	}

	@Override
	public void onRun() {
		// Parts update before the RunState tick in super.onRun, and nothing runs while the scene
		// is paused.
		if (isResume()) {
			ArrayList<GameParts> partsSnapshot;
			synchronized (this) {
				partsSnapshot = new ArrayList<GameParts>(gameParts);
			}
			for (int i = 0; i < partsSnapshot.size(); i++) {
				partsSnapshot.get(i).onUpdate();
			}
			super.onRun();
		}
	}

	public void removeAllGameParts() {
		ArrayList<GameParts> partsSnapshot;
		synchronized (this) {
			// The list is emptied under the lock, and onCleanUp runs on the copy afterwards,
			// outside the lock.
			partsSnapshot = new ArrayList<GameParts>(gameParts);
			gameParts.clear();
		}
		for (int i = 0; i < partsSnapshot.size(); i++) {
			partsSnapshot.get(i).onCleanUp();
		}
		partsSnapshot.clear();
	}

	public void removeGameParts(GameParts check) {
		synchronized (this) {
			for (int i = 0; i < gameParts.size(); i++) {
				GameParts temp = gameParts.get(i);
				// Matches by hashCode, removes only the first match and does nothing when none
				// match. Unlike removeAllGameParts, onCleanUp runs while the lock is held.
				if (temp.hashCode() == check.hashCode()) {
					temp.onCleanUp();
					gameParts.remove(i);
					break;
				}
			}
		}
	}

	public void requestLoadTextureForAllParts() {
		requestLoadTexture(new GlBaseView.OnLoadTexture() {
			@Override
			public void onLoadTexture(GL10 gl) {
				// The copy is taken when the view runs the callback, so parts added between the
				// request and the load are included.
				ArrayList<GameParts> partsSnapshot;
				synchronized (GameBaseScene.this) {
					partsSnapshot = new ArrayList<GameParts>(gameParts);
				}
				for (int i = 0; i < partsSnapshot.size(); i++) {
					GameParts parts = partsSnapshot.get(i);
					parts.onLoadTexture(gl);
				}
			}
		});
	}

	public void setBase2DRender(final GlBase2DRender pBase2DRender) {
		mBase2DRender = pBase2DRender;
	}

	public void setBase3DRender(final GlBase3DRender pBase3DRender) {
		mBase3DRender = pBase3DRender;
	}

	/**
	 * Default stream count for the sound pool; subclasses override it to change the count.
	 */
	protected int getMaxSoundStreams() {
		return 10;
	}

}
