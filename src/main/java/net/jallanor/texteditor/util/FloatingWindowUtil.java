/*
 * Shows a local HTML tool page in a floating panel window over the activity. A title bar drags the
 * window and a handle resizes it. show() builds and adds the window, restores the saved rectangle,
 * exposes the JsTextEditor object to page scripts and loads the page; close() removes the window
 * and notifies the listener. The two layout parameter sets differ only in focusability and always
 * carry the same position and size, so switching between them only changes whether the window
 * takes key input.
 */
package net.jallanor.texteditor.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import net.jallanor.texteditor.R;

public class FloatingWindowUtil implements View.OnClickListener {
	
	public interface OnCloseListener {
		void OnCloseToolWindow();
	}
	
	private OnCloseListener onCloseListener;
	
	private Activity mActivity;
	private JsTextEditor mJsTextEditor;
	
	private View mRootView = null;
	private WebView mWebView = null;
	private WindowManager mWindowManager = null;
	private WindowManager.LayoutParams mWindowLayoutParamsFocused = null;
	private WindowManager.LayoutParams mWindowLayoutParamsNoFocused = null;
	private PreferenceDataUtil mPreferenceDataUtil;
	
	
	public FloatingWindowUtil(Activity activity, JsTextEditor jsTextEditor, PreferenceDataUtil preferenceDataUtil) {
		
		// Both sets use FLAG_NOT_TOUCH_MODAL, so touches outside the window still reach the
		// activity, and FLAG_WATCH_OUTSIDE_TOUCH, so the root view receives ACTION_OUTSIDE for
		// those touches.
		this.mWindowLayoutParamsFocused = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,//width
				WindowManager.LayoutParams.WRAP_CONTENT,// height
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
						WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
						WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		
		// Same as above plus FLAG_NOT_FOCUSABLE, so key events go to the activity while the window
		// stays visible and touchable.
		this.mWindowLayoutParamsNoFocused = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,//width
				WindowManager.LayoutParams.WRAP_CONTENT,// height
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
						WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
						WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		
		this.mActivity = activity;
		this.mJsTextEditor = jsTextEditor;
		this.mPreferenceDataUtil = preferenceDataUtil;
		
		this.mWindowManager = ( WindowManager ) mActivity.getSystemService(Context.WINDOW_SERVICE);
		
		// Content debugging exists from KitKat on and is a static switch, so it applies to every
		// WebView in the process.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (preferenceDataUtil.isDebug()) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		
		
	}
	
	/**
	 * Needs mWebView from show(). The argument is an absolute path, so prefixing the scheme yields
	 * a file URL; file access is enabled in configureWebSettings.
	 */
	private void loadWebData(String filePath) {
		mWebView.setVisibility(View.VISIBLE);
		mWebView.setWebViewClient(new WebViewClient());
		
		mWebView.setVerticalScrollbarOverlay(true);
		
		configureWebSettings(mWebView.getSettings());
		
		mWebView.setWebChromeClient(new WebChromeClient());
		
		mWebView.loadUrl("file://" + filePath);
	}
	
	/**
	 * This Rect is not a pair of corners: left and top hold the window's x and y, and right and
	 * bottom hold its width and height. Reading the unfocused set is enough because
	 * updateWindowPosition writes both sets.
	 */
	private void saveWindowPosition() {
		Rect rect = new Rect(
				mWindowLayoutParamsNoFocused.x,
				mWindowLayoutParamsNoFocused.y,
				mWindowLayoutParamsNoFocused.width,
				mWindowLayoutParamsNoFocused.height);
		
		mPreferenceDataUtil.setToolWindowSize(rect);
	}
	
	/**
	 * Reads the Rect in the same x, y, width, height form, e.g. (100, 200, 600, 400) places the
	 * window at 100, 200 with size 600 by 400. The focused set is applied, so the window is
	 * focusable after any move or resize. The view must already be added.
	 */
	private void updateWindowPosition(Rect rect) {
		mWindowLayoutParamsFocused.width = rect.right;
		mWindowLayoutParamsFocused.height = rect.bottom;
		
		mWindowLayoutParamsNoFocused.width = rect.right;
		mWindowLayoutParamsNoFocused.height = rect.bottom;
		
		mWindowLayoutParamsFocused.x = rect.left;
		mWindowLayoutParamsFocused.y = rect.top;
		
		mWindowLayoutParamsNoFocused.x = rect.left;
		mWindowLayoutParamsNoFocused.y = rect.top;
		
		mWindowManager.updateViewLayout(mRootView, mWindowLayoutParamsFocused);
	}
	
	public void close() {
		mWindowManager.removeView(mRootView);
		if (onCloseListener != null) {
			onCloseListener.OnCloseToolWindow();
		}
	}
	
	void configureWebSettings(WebSettings settings) {
		settings.setAllowFileAccess(true);
		settings.setJavaScriptEnabled(true);
		// ブラウザのプラグインを有効にする。
		settings.setPluginState(WebSettings.PluginState.ON);
		// ピンチズームとズームコントロールを有効にする。
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		// ビューポートを許可してズームアウトするかを設定する。
		settings.setLoadWithOverviewMode(true);
		
		// ファイルへのアクセスを許可します。
		settings.setAllowFileAccess(true);
		
		// ブラウザ内のコンテンツをどのようにレンダリングするかを決定します。
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		
		// ブラウザのパスワードを保留できるかを決定します。
		settings.setSavePassword(true);
		settings.setSaveFormData(true);
		
		// オフラインの地理位置情報のデータベース保存パスの設定します。
		settings.setGeolocationEnabled(true);
		settings.setGeolocationDatabasePath(new String("/data/data/" + mActivity.getPackageName() + "/databases/"));
		
		
		// フォントのサイズを設定します。
		settings.setDomStorageEnabled(true);
		// The size is 32 times scaledDensity, e.g. a scaledDensity of 2.0 gives 64; text zoom 100
		// adds no further scaling.
		settings.setDefaultFontSize((int) (32 * mActivity.getResources().getDisplayMetrics().scaledDensity));
		settings.setTextZoom(100);
		settings.setSavePassword(false);
		
		
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close_button) {
			close();
		}
	}
	
	public void setActive(boolean isActive) {
		if (isActive) {
			mWindowManager.updateViewLayout(mRootView, mWindowLayoutParamsFocused);
		} else {
			mWindowManager.updateViewLayout(mRootView, mWindowLayoutParamsNoFocused);
		}
	}
	
	public void show(final String fileName, final String webViewHomePath, final OnCloseListener onCloseListener) {
		this.onCloseListener = onCloseListener;
		
		mRootView = LayoutInflater.from(mActivity).inflate(
				R.layout.window_tool, null);
		
		mRootView.findViewById(R.id.close_button).setOnClickListener(this);
		
		// A touch outside the window makes it unfocusable, so typing returns to the activity, and
		// a press on it makes it focusable again. Returning false leaves the event to normal
		// handling.
		mRootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_OUTSIDE:
						setActive(false);
						break;
					case MotionEvent.ACTION_DOWN:
						setActive(true);
						break;
				}
				return false;
			}
		});
		
		mWebView = mRootView.findViewById(R.id.tool_webView);
		mTextView = ( TextView ) mRootView.findViewById(R.id.textView);
		
		// Dragging the title moves the window. Coordinates are relative to the view, which moves
		// with the window, so each MOVE adds the finger's shift since the last layout: with startX
		// 50 and x 70, the window's x grows by 20 and its size stays.
		mTextView.setOnTouchListener(new View.OnTouchListener() {
			float startX;
			float startY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startX = event.getX();
						startY = event.getY();
						// Returning true claims the gesture so that MOVE and UP arrive here; the
						// rectangle is saved once, on UP.
						mWindowManager.updateViewLayout(mRootView, mWindowLayoutParamsFocused);
						return true;
					case MotionEvent.ACTION_UP:
						saveWindowPosition();
						return true;
					case MotionEvent.ACTION_MOVE:
						float x = event.getX();
						float y = event.getY();
						
						Rect rect = new Rect((int) (mWindowLayoutParamsFocused.x + x - startX),
								(int) (mWindowLayoutParamsFocused.y + y - startY),
								mWindowLayoutParamsFocused.width,
								mWindowLayoutParamsFocused.height);
						
						updateWindowPosition(rect);
						return true;
					default:
						return false;
				}
				
			}
		});
		
		
		mDragImageView = ( ImageView ) mRootView.findViewById(R.id.drag_button);
		
		// The drag button resizes the window: the finger's shift is added to width and height and
		// half of it to x and y, e.g. a shift of 40 to the right widens the window by 40 and moves
		// x by 20.
		mDragImageView.setOnTouchListener(new View.OnTouchListener() {
			float startX;
			float startY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startX = event.getX();
						startY = event.getY();
						mWindowManager.updateViewLayout(mRootView, mWindowLayoutParamsFocused);
						return true;
					case MotionEvent.ACTION_UP:
						saveWindowPosition();
						return true;
					case MotionEvent.ACTION_MOVE:
						float x = event.getX();
						float y = event.getY();
						
						Rect rect = new Rect((int) (mWindowLayoutParamsFocused.x + (x - startX) / 2),
								(int) (mWindowLayoutParamsFocused.y + (y - startY) / 2),
								(int) (mWindowLayoutParamsFocused.width + x - startX),
								(int) (mWindowLayoutParamsFocused.height + y - startY));
						
						updateWindowPosition(rect);
						return true;
					default:
						return false;
				}
				
			}
		});
		
		
		// The view is added before updateWindowPosition because updateViewLayout needs an attached
		// view. The saved rectangle then replaces the initial wrap-content size.
		mWindowManager.addView(mRootView, mWindowLayoutParamsFocused);
		
		Rect rect = mPreferenceDataUtil.getToolWindowSize();
		updateWindowPosition(rect);
		mTextView.setText(fileName);
		
		// The object is registered before loading because injected objects become visible to
		// scripts only on the next page load. Scripts reach it under the name getName() returns.
		mWebView.addJavascriptInterface(mJsTextEditor, mJsTextEditor.getName());
		loadWebData(webViewHomePath + File.separator + fileName);
		
	}
	
	private TextView mTextView;
	private ImageView mDragImageView;
	
	
}
