/*
 * Base for screens hosted by a ScreenActivity. It records a lifecycle state that should run NON,
 * CREATE, CREATE_VIEW, RESUME, then PAUSE and RESUME in turn, and finally DESTROY; it logs an
 * error on an unexpected order but moves to the new state anyway. Navigation calls are forwarded
 * to the activity, and a navigating flag, cleared in onPause, lets only one guarded push, replace
 * or pop(Object) through per resumed period. Results from the image chooser, the camera and the
 * audio chooser arrive through onActivityResult and are routed by request code to the protected
 * hooks.
 */
package net.jallanor.util.screen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.jallanor.util.activity.ScreenActivity;
import net.jallanor.util.app.UtilApplication;
import net.jallanor.util.develop.Debug;
import net.jallanor.util.util.Functions;

public class BaseScreen {
	public enum STATE{
		NON, CREATE, CREATE_VIEW, RESUME, PAUSE, DESTROY;
	}
	/**
	 * Request codes for startGallery and the camera; onActivityResult uses them to choose the hook
	 * that receives the result.
	 */
	static final private int REQUEST_CHOOSER_IMAGE = 1;
	static final private int REQUEST_IMAGE_CAPTURE = 2;
	static final private int REQUEST_CHOOSER_AUDIO = 3;
	/**
	 * Key in the default shared preferences whose string value onActivityResult parses as the
	 * camera capture Uri.
	 */
	static final private String KEY_REQUEST_IMAGE_CAPTURE = "KEY_REQUEST_IMAGE_CAPTURE";

	private ScreenActivity mActivity;

	public ScreenActivity getActivity() {
		return mActivity;
	}

	public Resources getResources() {
		return mActivity.getResources();
	}

	private View mRootView;

	public View getRootView() {
		return mRootView;
	}

	public void setActivity(ScreenActivity _activity) {
		mActivity = _activity;
	}

	public void setRootView(View _view) {
		mRootView = _view;
	}

	STATE state = STATE.NON;
	public STATE getState() {
		return state;
	}

	/**
	 * Set by the guarded navigation methods and reset only in onPause; pop(), push(int) and
	 * replace(int) call the activity directly without checking or setting it.
	 */
	boolean navigating = false;

	public boolean onBackPressed() {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * A successful chooser result with null data calls no hook, while any non-OK result calls the
	 * hook with false and a null Uri. For a camera capture the Uri comes from preferences, not
	 * from the returned Intent.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHOOSER_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					onImagePicked(true, data.getData());
				}
			} else {
				onImagePicked(false, null);
			}
		} else if (requestCode == REQUEST_IMAGE_CAPTURE) {
			if (resultCode == Activity.RESULT_OK) {
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				String uri = preferences.getString(KEY_REQUEST_IMAGE_CAPTURE,
						"");
				onCameraCaptured(true, Uri.parse(uri));
			} else {
				onCameraCaptured(false, null);
			}
		} else if (requestCode == REQUEST_CHOOSER_AUDIO) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					onAudioPicked(true, data.getData());
				}
			} else {
				onAudioPicked(false, null);
			}
		}
	}

	protected void onCameraCaptured(boolean _result, Uri _uri) {
	}

	/**
	 * Expects NON; any other state is logged as an error but is still overwritten with CREATE.
	 */
	public void onCreate(Object _data) {
		Debug.Develop("onCreate");
		if (state != STATE.NON) {
			Debug.Error("状態遷移異常 mState=" + state);
		}
		state = STATE.CREATE;
	}

	/**
	 * Returns no view here; a subclass that overrides it returns its root view, which
	 * ScreenManager adds to its container.
	 */
	public View onCreateView(LayoutInflater _inflater) {
		Debug.Develop("onCreateView");
		if (state != STATE.CREATE) {
			Debug.Error("状態遷移異常 mState=" + state);
		}
		state = STATE.CREATE_VIEW;
		return null;
	}

	/**
	 * Expects PAUSE, which is why ScreenManager pauses a resumed screen before destroying it.
	 */
	public void onDestroy() {
		Debug.Develop("onDestroy");
		if (state != STATE.PAUSE) {
			Debug.Error("状態遷移異常 mState=" + state);
		}
		state = STATE.DESTROY;
	}

	public void onEvent(Object _event) {
		Debug.Develop("onEvent");
	}

	public View onChangeOrientation(LayoutInflater _inflater) {
		return null;
	}

	public void onNewIntent(Intent intent) {
		Debug.Develop("onNewIntent");
	}

	/**
	 * Expects RESUME. Clearing navigating here lets the screen navigate again once it comes back
	 * to the front.
	 */
	public void onPause() {
		Debug.Develop("onPause");
		if (state != STATE.RESUME) {
			Debug.Error("状態遷移異常 mState=" + state);
		}
		state = STATE.PAUSE;
		navigating = false;
	}

	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
	}

	public void onResult(int _requestCode, Object _data) {
		Debug.Develop("onResult onResult=" + _requestCode);
	}
	/**
	 * Accepts CREATE as well as CREATE_VIEW and PAUSE, so a subclass whose onCreateView does not
	 * call super still resumes without an error being logged.
	 */
	public void onResume() {
		Debug.Develop("onResume");
		if ((state != STATE.CREATE_VIEW) && (state != STATE.PAUSE)
				&& (state != STATE.CREATE)) {
			Debug.Error("状態遷移異常 mState=" + state);
		}
		state = STATE.RESUME;
	}

	public void onStart() {
		Debug.Develop("onStart");
	}

	public void onStop() {
		Debug.Develop("onStop");
	}

	public void pop() {
		mActivity.pop();
	}

	/**
	 * The result is stored before popping so the screen underneath receives it in onResult; later
	 * calls are ignored until onPause clears navigating.
	 */
	public void pop(Object _data) {
		if (!navigating) {
			setResult(_data);
			mActivity.pop();
			navigating = true;
		}
	}

	public void push(int _screenID) {
		mActivity.push(_screenID, null, 0);
	}

	public void push(int _screenID, Object _data) {
		push(_screenID, _data, 0);
	}

	/**
	 * push(int, Object) arrives here with request code 0; ScreenManager keeps the code with the
	 * new screen and hands it, with any result, to the screen below.
	 */
	public void push(int _screenID, Object _data, int _requestCode) {
		if (!navigating) {
			mActivity.push(_screenID, _data, _requestCode);
			navigating = true;
		}
	}

	public void replace(int _screenID) {
		mActivity.replace(_screenID, null);
	}

	public void replace(int _screenID, Object _data) {
		if (!navigating) {
			mActivity.replace(_screenID, _data);
			navigating = true;
		}
	}

	public void sendAnalyticsScreen(String title) {
		((UtilApplication) getActivity().getApplication())
				.sendAnalyticsScreen(title);
	}

	public void setResult(Object _data) {
		mActivity.setResult(_data);
	}
	
	/**
	 * Creates the public DCIM directory if it is missing and returns its path only when it is
	 * writable, otherwise an empty string.
	 */
	private String getDirPath() {
		File path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if (path != null) {
			if (!path.exists()) {
				path.mkdirs();
			}
			if (path.canWrite()) {
				return path.getPath();
			}
		}
		return "";
	}

	/**
	 * Builds a file name from the current time in yyyyMMdd_HHmmss form, fills the MediaStore image
	 * columns for that path in the DCIM directory and inserts a row, returning the content Uri the
	 * resolver gives back.
	 */
	private Uri getPhotoFolderUri() {
		long mils = System.currentTimeMillis();
		Date date = new Date(mils);
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String dateString = df.format(date);

		String dirPath = getDirPath();
		ContentValues values = new ContentValues();
		String fileName = "camera_" + dateString + ".jpg";
		String path = dirPath + "/" + fileName;

		File file = new File(path);
		values.put(MediaStore.Images.Media.TITLE, dateString);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATA, path);
		values.put(MediaStore.Images.Media.DATE_TAKEN, mils);
		// The size column is filled only when a file already exists at that path.
		if (file.exists()) {
			values.put(MediaStore.Images.Media.SIZE, file.length());
		}

		return getActivity().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	protected void onAudioPicked(boolean _result, Uri _uri) {
	}

	protected void onImagePicked(boolean _result, Uri _uri) {
	}

	public void startPickUpAudio() {
		Functions functions = new Functions(getActivity());
		functions.startGallery(getActivity(), REQUEST_CHOOSER_AUDIO, "audio/*");
	}

	/**
	 * The chosen image comes back through onActivityResult with REQUEST_CHOOSER_IMAGE and is
	 * passed to onImagePicked.
	 */
	public void startPickUpImage() {
		Functions functions = new Functions(getActivity());
		functions.startGallery(getActivity(), REQUEST_CHOOSER_IMAGE, "image/*");
	}

	/**
	 * From API 23 ContextCompat resolves the color; older versions use Resources.getColor.
	 */
	public int getColor(int colorId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return ContextCompat.getColor(mActivity, colorId);
		} else {
			return mActivity.getResources().getColor(colorId);
		}
	}

	public String getString(int resId) {
		return mActivity.getString(resId);
	}
}
