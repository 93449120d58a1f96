/*
 * WebView that inserts itself into text selection action modes and lets a listener see key events
 * before the WebView handles them. startActionMode wraps the system callback in WebViewActionMode,
 * which forwards each step to it. dispatchKeyEvent hands every key event to the pre-key listener
 * first.
 */
package net.jallanor.texteditor.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

public class JsWebView extends WebView {
	JsWebView selfView = this;
	
	public JsWebView(Context context) {
		super(context);
	}
	
	private boolean mIsTextSelected = true;
	
	/**
	 * The callback is wrapped so WebViewActionMode forwards every step to the original callback
	 * kept in mDefaultActionModeCallback.
	 */
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		mDefaultActionModeCallback = callback;
		mActionModeCallback = new WebViewActionMode();
		mDefaultActionMode = super.startActionMode(mActionModeCallback);
		return mDefaultActionMode;
	}
	
	@Override
	public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
		return super.startActionModeForChild(originalView, callback);
	}
	
	private ActionMode mActionMode;
	private ActionMode.Callback mActionModeCallback;
	private ActionMode mDefaultActionMode;
	private ActionMode.Callback mDefaultActionModeCallback;
	
	private OnKeyListener mOnKeyListener;
	
	
	/**
	 * Holds no state and reads mDefaultActionModeCallback at each call, so a later startActionMode
	 * also redirects the callbacks of an earlier mode.
	 */
	class WebViewActionMode implements ActionMode.Callback {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return mDefaultActionModeCallback.onActionItemClicked(mode, item);
		}
		
		/**
		 * Returns true whatever the wrapped callback returns, so the action mode is always
		 * created.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mDefaultActionModeCallback.onCreateActionMode(mode, menu);
			
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).getItemId();
			}
			return true;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mDefaultActionModeCallback.onDestroyActionMode(mode);
		}
		
		/**
		 * Likewise reports the menu as updated, regardless of the wrapped result.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mDefaultActionModeCallback.onPrepareActionMode(mode, menu);
			return true;
		}
	}
	
	/**
	 * The listener's return value is ignored, so every key event still reaches the WebView: the
	 * listener can observe events but cannot consume them.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mOnKeyListener != null) {
			mOnKeyListener.onKey(this, KeyEvent.KEYCODE_UNKNOWN, event);
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Passing null turns the pre-dispatch hook off.
	 */
	public void setOnPreKeyListener(OnKeyListener mOnKeyListener) {
		this.mOnKeyListener = mOnKeyListener;
	}
	
	public JsWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public JsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
}
