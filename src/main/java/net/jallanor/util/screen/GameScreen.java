/*
 * Screen that hosts an OpenGL view with an overlay FrameLayout above it. The SceneManager is built
 * only in the first onSetUpCallBack from the GL view, which then pushes the scene returned by
 * getStartBaseScene. Pause, resume and destroy reach the scenes only once that manager exists.
 */
package net.jallanor.util.screen;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.R;
import net.jallanor.util.glview.OnEventListener;
import net.jallanor.util.scene.BaseScene;
import net.jallanor.util.scene.SceneManager;
import net.jallanor.util.util.DpDx;
import net.jallanor.util.view.GlBaseView;

public class GameScreen extends BaseScreen implements OnEventListener {
	private GlBaseView mGlBaseView;
	private FrameLayout mFrameLayout;
	/**
	 * Bound to the main looper, so runnables posted to it run on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private SceneManager mSceneManager;
	private View mRootLayout;
	private DpDx mDpDx;

	public void addOverView(View _view) {
		mFrameLayout.addView(_view);
	}

	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public void onCreate(Object _object) {
		super.onCreate(_object);
		mDpDx = new DpDx(getActivity());
		// Lets the hardware volume keys adjust the music stream while this screen's activity is in
		// front.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	boolean glInitialized = false;

	/**
	 * Does not call super, so the state stays CREATE; BaseScreen.onResume accepts that.
	 */
	@Override
	public View onCreateView(LayoutInflater _inflater) {
		mRootLayout = _inflater.inflate(R.layout.screen_game, null);
		mGlBaseView = (GlBaseView) mRootLayout
				.findViewById(R.id.screen_game_ui_base_view);
		mGlBaseView.setOnEventListener(this);
		mFrameLayout = (FrameLayout) mRootLayout
				.findViewById(R.id.screen_game_ui_over_layout);
		return mRootLayout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mSceneManager != null) {
			mSceneManager.destroyScene();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mSceneManager != null) {
			mSceneManager.pauseScene();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mSceneManager != null) {
			mSceneManager.resumeScene();
		}
	}

	@Override
	public void onSetUpCallBack(GL10 _gl) {
		// The flag keeps later setup callbacks from creating a second SceneManager and pushing the
		// start scene again.
		if (!glInitialized) {
			mSceneManager = new SceneManager(getActivity(), this,
					mGlBaseView, _gl);
			BaseScene base = getStartBaseScene();
			if (base != null) {
				mSceneManager.pushScene(base);
			}
			glInitialized = true;
		}
	}

	/**
	 * popScene and pushScene need the SceneManager, which exists only after the first GL setup
	 * callback.
	 */
	public void popScene() {
		mSceneManager.popScene();
	}

	public void pushScene(BaseScene _base) {
		mSceneManager.pushScene(_base);
	}

	public void removeOverView(View _view) {
		mFrameLayout.removeView(_view);
	}

	/**
	 * Null here means no scene is pushed at setup; subclasses return their first scene.
	 */
	public BaseScene getStartBaseScene() {
		return null;
	}
}
