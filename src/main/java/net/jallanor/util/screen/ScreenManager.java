/*
 * Keeps the stack of screens for one ScreenActivity, with each screen's root view, its request
 * code and a pending result; only the top screen's view sits in the container. push pauses and
 * hides the top before creating and resuming the new screen, pop destroys the top and resumes the
 * one below after handing it any result, and replace swaps the top while keeping its request code.
 * Managers live in a static map by key so they outlast the activity: save detaches the view and
 * stops onCreate, onNewIntent and onDestroy from being forwarded until restore. setIF must run
 * before any call that touches the container.
 */
package net.jallanor.util.screen;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jallanor.util.activity.ScreenActivity;
import net.jallanor.util.develop.Debug;

public class ScreenManager {
	/**
	 * view is kept while the screen is hidden so that pop can reattach it; requestCode is passed
	 * to the screen below when this one is popped.
	 */
	class ScreenData {
		BaseScreen screen;
		View view;
		int requestCode;

		ScreenData(BaseScreen _screen, View _view, int _requestCode) {
			screen = _screen;
			view = _view;
			requestCode = _requestCode;
		}
	}

	/**
	 * Creates and registers a manager on the first use of a key; later calls return the same one
	 * until onDestroy removes it.
	 */
	public static ScreenManager getInstance(long uniqueKey) {
		ScreenManager instance = instances.get(uniqueKey);
		if (instance == null) {
			instance = new ScreenManager(uniqueKey);
			instances.put(uniqueKey, instance);
		}
		return instance;
	}

	/**
	 * An index at or past the end gives null rather than throwing.
	 */
	private ScreenData getScreenData(int position) {
		return position < screenDataList.size() ? screenDataList.get(position)
				: null;
	}

	private ScreenData getTopScreenData() {
		return screenDataList.size() > 0 ? screenDataList.get(screenDataList.size() - 1) : null;
	}

	private void removeTopScreenData() {
		if (screenDataList.size() > 0) {
			screenDataList.remove(screenDataList.size() - 1);
		}
	}

	static HashMap<Long, ScreenManager> instances = new HashMap<Long, ScreenManager>();
	ArrayList<ScreenData> screenDataList = new ArrayList<ScreenData>();

	/**
	 * The top screen may return a new layout for the new orientation; null keeps the current view
	 * in place.
	 */
	public void changeOrientation() {
		ScreenData screenData = getTopScreenData();
		if (screenData != null) {
			View view = screenData.screen.onChangeOrientation(mLayoutInflater);
			if (view != null) {
				mContainer.removeAllViews();
				screenData.view = view;
				mContainer.addView(view, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				view.invalidate();
			}
		}

	}

	/**
	 * Empties the stack from the top down, pausing a resumed screen first so that each onDestroy
	 * sees PAUSE.
	 */
	public void clear() {
		mContainer.removeAllViews();
		while (getScreenStackedCount() != 0) {

			BaseScreen screen = getTopScreen();
			if (screen != null) {

				if (screen.getState() == BaseScreen.STATE.RESUME) {
					screen.onPause();
				}
				screen.onDestroy();
			}
			removeTopScreenData();
		}
	}

	public int getSaveConfig() {
		return saveConfig;
	}

	public BaseScreen getScreen(int index) {
		ScreenData screenData = getScreenData(index);
		return screenData != null ? screenData.screen : null;
	}

	public int getScreenStackedCount() {
		return screenDataList.size();
	}

	public BaseScreen getTopScreen() {
		ScreenData screenData = getTopScreenData();
		return screenData != null ? screenData.screen : null;
	}

	public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		ScreenData screenData = getTopScreenData();
		if (screenData != null) {
			BaseScreen screen = screenData.screen;
			if (screen != null) {
				screen.onActivityResult(_requestCode, _resultCode, _data);
			}
		}
	}

	public boolean onBackPressed() {
		ScreenData screenData = getTopScreenData();
		if (screenData != null) {
			BaseScreen screen = screenData.screen;
			if (screen != null) {
				return screen.onBackPressed();
			}
		}
		return false;
	}

	/**
	 * Skipped while a save is in effect, that is while saveConfig is nonzero.
	 */
	public void onCreate(Object _data) {
		if (saveConfig == 0) {
			BaseScreen screen = getTopScreen();
			if (screen != null) {
				screen.onCreate(_data);
			}
		}
	}

	/**
	 * When not saved, destroys every screen and drops this key from the map, so the next
	 * getInstance builds a fresh manager; while saved, the stack is kept for restore.
	 */
	public void onDestroy() {
		if (saveConfig == 0) {
			clear();
			instances.remove(mID);
		}
	}

	public boolean onKeyDown(int _keyCode, KeyEvent _keyEvent) {
		ScreenData screenData = getTopScreenData();
		if (screenData != null) {
			BaseScreen screen = screenData.screen;
			if (screen != null) {
				return screen.onKeyDown(_keyCode, _keyEvent);
			}
		}
		return false;
	}

	public boolean onKeyUp(int _keyCode, KeyEvent _keyEvent) {
		ScreenData screenData = getTopScreenData();
		if (screenData != null) {
			BaseScreen screen = screenData.screen;
			if (screen != null) {
				return screen.onKeyUp(_keyCode, _keyEvent);
			}
		}
		return false;
	}

	public void onNewIntent(Intent intent) {
		if (saveConfig == 0) {
			BaseScreen screen = getTopScreen();
			if (screen != null) {
				screen.onNewIntent(intent);
			}
		}
	}

	/**
	 * Only a screen in RESUME is paused here, and onResume only resumes a screen in PAUSE,
	 * matching the order BaseScreen checks.
	 */
	public void onPause() {
		BaseScreen screen = getTopScreen();
		if (screen != null) {
			if (screen.getState() == BaseScreen.STATE.RESUME) {
				screen.onPause();
			}
		}
	}

	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		ScreenData screenData = getTopScreenData();
		if (screenData != null) {
			BaseScreen screen = screenData.screen;
			if (screen != null) {
				screen.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}
	}

	public void onResume() {
		BaseScreen screen = getTopScreen();
		if (screen != null) {
			if (screen.getState() == BaseScreen.STATE.PAUSE) {
				screen.onResume();
			}
		}
	}

	public void onStart() {
		BaseScreen screen = getTopScreen();
		if (screen != null) {
			screen.onStart();
		}
	}

	public void onStop() {
		BaseScreen screen = getTopScreen();
		if (screen != null) {
			screen.onStop();
		}
	}

	/**
	 * Example: A pushes B with request code 5, then B calls setResult(x) and pop. B is paused and
	 * destroyed, A's view is reattached, and A gets onResult(5, x) and then onResume. With an
	 * empty stack the request code stays 0.
	 */
	public void pop() {
		int requestCode = 0;
		ScreenData screenData = getTopScreenData();
		if (screenData != null) {
			BaseScreen screen = screenData.screen;
			if (screen != null) {
				if (screen.getState() == BaseScreen.STATE.RESUME) {
					screenData.screen.onPause();
				}
				screenData.screen.onDestroy();
				mContainer.removeView(screenData.view);

				requestCode = screenData.requestCode;
			}
		}
		// Clears anything else left in the container before the lower screen's view is added back.
		mContainer.removeAllViews();
		Debug.Develop("pop mScreenDataList.size()=" + screenDataList.size());
		removeTopScreenData();
		ScreenData topScreenData = getTopScreenData();
		if (topScreenData != null) {
			mContainer.addView(topScreenData.view);
			topScreenData.view.setVisibility(View.VISIBLE);
			topScreenData.view.invalidate();
			if (hasResult) {
				topScreenData.screen.onResult(requestCode, result);
				hasResult = false;
			}
			// The lower screen is given the current activity before it resumes.
			topScreenData.screen.setActivity(mScreenActivity);
			topScreenData.screen.onResume();
		}
	}

	private long mID;
	private LayoutInflater mLayoutInflater;

	public ScreenManager(long _id) {
		mID = _id;
	}

	/**
	 * The old top is paused unless it is already paused, and its view is set GONE but kept for
	 * pop. The new screen then runs onCreate, onCreateView and onResume, and it is added to the
	 * list before onResume so getTopScreen already returns it.
	 */
	public void push(BaseScreen _screen, Object _data, int _requestCode) {
		ScreenData screenData = getTopScreenData();
		if (screenData != null) {
			BaseScreen screen = screenData.screen;
			if (screen != null) {
				if (screen.getState() != BaseScreen.STATE.PAUSE) {
					screenData.screen.onPause();
				}
				screenData.view.setVisibility(View.GONE);
			}
		}
		mContainer.removeAllViews();
		Debug.Develop("push mScreenDataList.size()=" + screenDataList.size());
		_screen.setActivity(mScreenActivity);
		_screen.onCreate(_data);
		View view = _screen.onCreateView(mLayoutInflater);
		_screen.setRootView(view);
		mContainer.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view.setVisibility(View.VISIBLE);
		view.invalidate();
		ScreenData newScreenData = new ScreenData(_screen, view, _requestCode);
		screenDataList.add(newScreenData);
		_screen.onResume();
	}

	private ScreenActivity mScreenActivity;

	/**
	 * Example: A pushes B with code 3, and B is replaced by C. C inherits code 3, so when C pops,
	 * A's onResult receives 3.
	 */
	public void replace(BaseScreen _screen, Object _data) {
		ScreenData screenData = getTopScreenData();
		int requestCode = 0;
		if (screenData != null) {
			BaseScreen screen = screenData.screen;
			if (screen != null) {
				if (screen.getState() == BaseScreen.STATE.RESUME) {
					screenData.screen.onPause();
				}
				screenData.screen.onDestroy();
				screenData.screen = null;
				requestCode = screenData.requestCode;
				mContainer.removeView(screenData.view);
			}
		}
		mContainer.removeAllViews();
		Debug.Develop("replace mScreenDataList.size()="
				+ screenDataList.size());
		removeTopScreenData();
		_screen.setActivity(mScreenActivity);
		_screen.onCreate(_data);
		View view = _screen.onCreateView(mLayoutInflater);
		_screen.setRootView(view);
		mContainer.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view.setVisibility(View.VISIBLE);
		view.invalidate();
		ScreenData newScreenData = new ScreenData(_screen, view, requestCode);
		screenDataList.add(newScreenData);
		_screen.onResume();
	}

	/**
	 * Set by setResult and delivered, together with hasResult, to the screen below on the next
	 * pop.
	 */
	Object result;

	/**
	 * Undoes save(): binds the stacked screens to the new activity, reattaches the top view and
	 * clears saveConfig so lifecycle forwarding starts again.
	 */
	public void restore() {
		for (ScreenData screenData : screenDataList) {
			screenData.screen.setActivity(mScreenActivity);
		}
		ScreenData topScreenData = getTopScreenData();
		if (topScreenData != null) {
			mContainer.addView(topScreenData.view);
		}
		saveConfig = 0;
	}

	/**
	 * Keeps the stack and every screen and only detaches views; a nonzero config marks the manager
	 * as saved.
	 */
	public void save(int _config) {
		saveConfig = _config;
		mContainer.removeAllViews();
	}

	/**
	 * Sends the event to every stacked screen, bottom first; sendEvent reaches only the top
	 * screen.
	 */
	public void sendBroadCastEvent(Object _event) {
		for (int i = 0; i < screenDataList.size(); ++i) {
			ScreenData screenData = screenDataList.get(i);
			if (screenData != null) {
				screenData.screen.onEvent(_event);
			}
		}
	}

	public void sendEvent(Object _event) {
		ScreenData screenData = getTopScreenData();
		if (screenData != null) {
			screenData.screen.onEvent(_event);
		}
	}

	/**
	 * Supplies the activity, its LayoutInflater and the container that push, replace, pop, restore
	 * and changeOrientation use.
	 */
	public void setIF(ScreenActivity _activity, ViewGroup _container) {
		mScreenActivity = _activity;
		mLayoutInflater = mScreenActivity.getLayoutInflater();
		mContainer = _container;
	}

	public void setResult(Object _result) {
		result = _result;
		hasResult = true;
	}

	boolean hasResult = false;
	private ViewGroup mContainer;
	/**
	 * Zero means not saved; restore sets it back to zero.
	 */
	int saveConfig = 0;
}
