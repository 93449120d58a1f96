package net.jallanor.util.scene;

import android.app.Activity;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.screen.GameScreen;
import net.jallanor.util.view.GlBaseView;

/**
 * Stack of scenes; the top one is current. A thread calls the top scene's onRun while it is
 * resumed. Stack changes and ticks hold this object's lock, so a scene is never paused or
 * destroyed in the middle of a tick.
 */
public class SceneManager {
	/**
	 * Pause between ticks of a scene without a RunState, which returns at once. The same as
	 * TimeOutRunState's default interval.
	 */
	private static final long RUN_INTERVAL = 100;

	private Activity mActivity;
	private GameScreen mGameScreen;
	private GlBaseView mGlBaseView;
	private GL10 mGL;
	private ArrayList<BaseScene> mSceneList = new ArrayList<BaseScene>();
	private RunThread mRunThread;

	public SceneManager(Activity activity, GameScreen screen, GlBaseView view, GL10 gl) {
		mActivity = activity;
		mGameScreen = screen;
		mGlBaseView = view;
		mGL = gl;
	}

	private BaseScene getTopScene() {
		return mSceneList.isEmpty() ? null : mSceneList.get(mSceneList.size() - 1);
	}

	/**
	 * Pauses the current scene, then injects, creates, stacks and resumes the new one.
	 */
	public synchronized void pushScene(BaseScene scene) {
		BaseScene top = getTopScene();
		if (top != null && top.isResume()) {
			top.onPause();
		}
		scene.setActivity(mActivity);
		scene.setGL(mGL);
		scene.setGameScreen(mGameScreen);
		scene.setGlBaseView(mGlBaseView);
		scene.setSceneManager(this);
		scene.onCreate();
		mSceneList.add(scene);
		scene.onResume();
		if (mRunThread == null) {
			mRunThread = new RunThread();
			mRunThread.start();
		}
		notifyAll();
	}

	/**
	 * Destroys the current scene and resumes the one below.
	 */
	public synchronized void popScene() {
		BaseScene top = getTopScene();
		if (top != null) {
			if (top.isResume()) {
				top.onPause();
			}
			top.onDestroy();
			mSceneList.remove(mSceneList.size() - 1);
		}
		top = getTopScene();
		if (top != null) {
			top.onResume();
		}
		notifyAll();
	}

	/**
	 * Destroys every scene from the top down and ends the run thread.
	 */
	public synchronized void destroyScene() {
		while (!mSceneList.isEmpty()) {
			BaseScene top = getTopScene();
			if (top.isResume()) {
				top.onPause();
			}
			top.onDestroy();
			mSceneList.remove(mSceneList.size() - 1);
		}
		if (mRunThread != null) {
			mRunThread.mRunning = false;
			mRunThread = null;
		}
		notifyAll();
	}

	public synchronized void pauseScene() {
		BaseScene top = getTopScene();
		if (top != null && top.isResume()) {
			top.onPause();
		}
	}

	public synchronized void resumeScene() {
		BaseScene top = getTopScene();
		if (top != null && !top.isResume()) {
			top.onResume();
		}
		notifyAll();
	}

	public synchronized void eventScene(BaseScene scene, Object event) {
		scene.onEvent(event);
	}

	private class RunThread extends Thread {
		volatile boolean mRunning = true;

		RunThread() {
			super("SceneManager");
		}

		@Override
		public void run() {
			synchronized (SceneManager.this) {
				while (mRunning) {
					BaseScene top = getTopScene();
					try {
						if (top == null || !top.isResume()) {
							SceneManager.this.wait();
						} else {
							top.onRun();
							// wait, not sleep, so that lifecycle calls get the lock between ticks.
							SceneManager.this.wait(top.getRunState() == null ? RUN_INTERVAL : 1);
						}
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}
}
