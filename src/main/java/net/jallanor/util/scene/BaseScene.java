/*
 * Base for a scene that runs on an OpenGL view. Its activity, GL handle, screen, view and scene
 * manager are injected through setters, and it forwards scene push/pop, render and texture
 * requests to them. The lifecycle hooks keep a resumed flag, and onRun hands each tick to an
 * optional RunState. Subclasses override the hooks and must call super so the flag and RunState
 * handling still happen.
 */
package net.jallanor.util.scene;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;

import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.app.UtilApplication;
import net.jallanor.util.scene.runstate.RunState;
import net.jallanor.util.screen.GameScreen;
import net.jallanor.util.view.GlBaseView;

public class BaseScene {
	private GL10 mGL;
	private Activity mActivity;
	private SceneManager mSceneManager;
	private GameScreen mGameScreen;
	private GlBaseView mGlBaseView;
	RunState runState;
	boolean resumed = false;

	public Activity getActivity() {
		return mActivity;
	}

	public GL10 getGL() {
		return mGL;
	}

	public GameScreen getGameScreen() {
		return mGameScreen;
	}

	public GlBaseView getGlBaseView() {
		return mGlBaseView;
	}

	public Resources getResources() {
		return mActivity.getResources();
	}

	public RunState getRunState(){
		return runState;
	}
	public SceneManager getSceneManager() {
		return mSceneManager;
	}

	public String getString(int pId) {
		return mActivity.getString(pId);
	}

	/**
	 * Reads the view's current pixel size, which is zero on both axes until the view has been laid
	 * out.
	 */
	public Point getViewSize() {
		Point point = new Point();
		point.x = mGlBaseView.getWidth();
		point.y = mGlBaseView.getHeight();
		return point;
	}

	public boolean isResume() {
		return resumed;
	}

	public void onCreate() {
		// ここを上書きします
	}

	/**
	 * Clearing runState here makes onRun do nothing after destroy.
	 */
	public void onDestroy() {
		// ここを上書きします
		runState = null;
	}

	public void onEvent(Object pObject) {

	}

	public void onPause() {
		// ここを上書きします
		resumed = false;
	}

	public void onResume() {
		// ここを上書きします
		resumed = true;
	}
	public void onRun(){
		if( runState != null){
			runState.onRun();
		}
	}
	public void popScene() {
		mGameScreen.popScene();
	}

	public void pushScene(BaseScene pScene) {
		mGameScreen.pushScene(pScene);
	}

	/**
	 * GL初期化後のテクスチャ再読み込み処理を記述する関数を登録します
	 * 
	 * @param pOnLoadTexture
	 *            テクスチャ作成で処理を行う関数
	 */
	public void requestLoadTexture(GlBaseView.OnLoadTexture pOnLoadTexture) {
		mGlBaseView.requestLoadTexture(pOnLoadTexture);
	}

	/**
	 * 次の描画を行うためにrenderを要求します
	 */
	public void requestRender() {
		mGlBaseView.requestRender();
	}

	public void sendAnalyticsScreen(String name) {
		// The cast requires the application object to be a UtilApplication; otherwise it throws
		// ClassCastException.
		UtilApplication app = (UtilApplication) getActivity()
				.getApplication();
		app.sendAnalyticsScreen(name);
	}
	public void sendEvent(BaseScene pBaseScene, Object pObject) {
		// Routing the payload to pBaseScene is left to the scene manager.
		mSceneManager.eventScene(pBaseScene, pObject);
	}

	public void setActivity(Activity pActivity) {
		mActivity = pActivity;
	}

	public void setGL(GL10 pGL) {
		mGL = pGL;
	}

	public void setGameScreen(GameScreen pGameScreen) {
		mGameScreen = pGameScreen;
	}

	public void setGlBaseView(GlBaseView pGlBaseView) {
		mGlBaseView = pGlBaseView;
	}

	public void setRunState(RunState runState){
		this.runState = runState;
	}
	public void setSceneManager(SceneManager pSceneManager) {
		mSceneManager = pSceneManager;
	}

}
