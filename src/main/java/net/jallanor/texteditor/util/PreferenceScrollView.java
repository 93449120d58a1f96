/*
 * Scroll view for a preference screen that binds page-up and page-down shortcut keys read from
 * preferences. After each page scroll it moves focus to the first or last preference item whose
 * top edge is in view. Key events pass through dispatchKeyEvent to the pre-key listener set in
 * onInit, which matches them against the shortcut map; a matched key is consumed and the scroll
 * view's own key handling is skipped.
 */
package net.jallanor.texteditor.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.HashMap;

import net.jallanor.texteditor.screen.shortcut.SHORT_CUT_KEY_KIND;
import net.jallanor.texteditor.screen.shortcut.ShortCutKeyAction;
import net.jallanor.util.view.PreferenceItemView;

public class PreferenceScrollView extends ScrollView {
	
	public PreferenceScrollView(Context context) {
		super(context);
		onInit();
	}
	
	/**
	 * This collects PreferenceItemView descendants whose top lies in [top, bottom], both ends
	 * included. It does not search inside an item, only inside other groups. getTop() is relative
	 * to each child's own parent, so the range is moved into each group's own coordinates.
	 */
	private ArrayList<View> getList(ViewGroup root, float top, float bottom) {
		ArrayList<View> list = new ArrayList<>();
		
		int childCount = root.getChildCount();
		
		for (int i = 0; i < childCount; i++) {
			View child = root.getChildAt(i);
			if (child instanceof PreferenceItemView) {
				float left = child.getLeft();
				float top1 = child.getTop();
				if (top <= top1 && top1 <= bottom) {
					list.add(child);
				}
			} else if (child instanceof ViewGroup) {
				// For example, a group whose top is 300 turns the range [100, 900] into [-200,
				// 600] in its own coordinates.
				list.addAll(getList(( ViewGroup ) child, top - child.getTop(), bottom - child.getTop()));
			}
		}
		return list;
	}
	
	private PreferenceDataUtil mPreferenceDataUtil;
	
	
	/**
	 * Every constructor calls this after the field initializers have created the shortcut map.
	 * Preferences must be loaded before the map is filled.
	 */
	private void onInit() {
		mPreferenceDataUtil = new PreferenceDataUtil(getContext());
		
		setUpShortCutKey();
		
		setOnPreKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return doShortCutKey(event);
			}
		});
	}
	
	
	/**
	 * Only key-down events are matched. A binding fires when the key code and both the Ctrl and
	 * Alt states equal the event's exactly, e.g. a Ctrl binding does not fire for Ctrl+Alt on the
	 * same key; other modifiers are not checked. The first match in map order runs and consumes
	 * the event, and auto-repeated key-downs fire it again.
	 */
	private boolean doShortCutKey(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (isVisibleProgress()) {
				return true;
			}
			int keyCode = event.getKeyCode();
			boolean keyCtrl = (event.getMetaState() & KeyEvent.META_CTRL_ON) != 0;
			boolean keyAlt = (event.getMetaState() & KeyEvent.META_ALT_ON) != 0;
			
			for (ShortCutKeyAction key : mShortCutKey.values()) {
				if (key.getKeyCode() == keyCode
						&& key.isCtrlPress() == keyCtrl
						&& key.isAltPress() == keyAlt) {
					key.onAction();
					return true;
				}
			}
			
			return false;
		}
		
		return false;
	}
	
	private boolean isVisibleProgress() {
		return false;
	}
	
	private HashMap<SHORT_CUT_KEY_KIND, ShortCutKeyAction> mShortCutKey = new HashMap<>();
	
	/**
	 * Clearing first lets a repeat call rebuild the map without stale entries. Each binding comes
	 * from the getOfHorizontal value of its stored setting.
	 */
	private void setUpShortCutKey() {
		mShortCutKey.clear();
		
		ShortCutKeyData shortCutSettingData;
		
		shortCutSettingData = mPreferenceDataUtil.getShortCutSettingData(SHORT_CUT_KEY_KIND.MOVE_PAGE_UP).getOfHorizontal();
		mShortCutKey.put(SHORT_CUT_KEY_KIND.MOVE_PAGE_UP, new ShortCutKeyActionPageUp(shortCutSettingData));
		
		shortCutSettingData = mPreferenceDataUtil.getShortCutSettingData(SHORT_CUT_KEY_KIND.MOVE_PAGE_DOWN).getOfHorizontal();
		mShortCutKey.put(SHORT_CUT_KEY_KIND.MOVE_PAGE_DOWN, new ShortCutKeyActionPageDown(shortCutSettingData));
	}
	
	
	/**
	 * The range is the scrolled part of the content. For example, scroll offset 100 and height 800
	 * give [100, 900].
	 */
	public ArrayList<View> findVisibleItemPosition() {
		float left = getScrollX();
		float top = getScrollY();
		
		float right = left + getWidth();
		float height = getHeight();
		
		ArrayList<View> list = getList(this, top, height + top);
		
		
		return list;
	}
	
	private View.OnKeyListener mOnKeyListener;
	
	/**
	 * The scroll view's own handling runs only when there is no listener or the listener returns
	 * false, so a consumed shortcut does not also trigger the default key behavior.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		if (mOnKeyListener != null) {
			result = mOnKeyListener.onKey(this, KeyEvent.KEYCODE_UNKNOWN, event);
		}
		
		return result ? result : super.dispatchKeyEvent(event);
	}
	
	public void setOnPreKeyListener(View.OnKeyListener mOnKeyListener) {
		this.mOnKeyListener = mOnKeyListener;
	}
	
	public PreferenceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInit();
	}
	
	public PreferenceScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		onInit();
	}
	
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public PreferenceScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		onInit();
	}
	
	
	private class ShortCutKeyActionPageUp extends ShortCutKeyAction {
		public ShortCutKeyActionPageUp(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}
		
		private Handler mHandler;
		private View mFocusView;
		
		{
			mHandler = new Handler(Looper.getMainLooper());
		}
		
		@Override
		public void onAction() {
			PreferenceScrollView.this.pageScroll(View.FOCUS_UP);
			// Items are gathered after the scroll in child order, so in a top-to-bottom layout the
			// first one is the topmost item whose top is in view.
			ArrayList<View> visibleViews = findVisibleItemPosition();
			// No item's top may lie in the range, as when one tall item fills it. Focus then stays.
			if (visibleViews.isEmpty()) {
				return;
			}
			mFocusView = visibleViews.get(0);
			
			// The focus request runs on a later main-thread turn, after the current key dispatch
			// returns. The runnable reads mFocusView only when it runs, so if another press
			// replaced the view first, both posts focus the newer view.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mFocusView.requestFocus();
				}
			});
			
		}
	}
	
	private class ShortCutKeyActionPageDown extends ShortCutKeyAction {
		public ShortCutKeyActionPageDown(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}
		
		private Handler mHandler;
		private View mFocusView;
		
		{
			mHandler = new Handler(Looper.getMainLooper());
		}
		
		@Override
		public void onAction() {
			PreferenceScrollView.this.pageScroll(View.FOCUS_DOWN);
			ArrayList<View> visibleViews = findVisibleItemPosition();
			// As with page up, focus stays when no item's top lies in the range.
			if (visibleViews.isEmpty()) {
				return;
			}
			// In child order, the last item is the lowest one whose top is in view.
			mFocusView = visibleViews.get(visibleViews.size() - 1);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mFocusView.requestFocus();
				}
			});
			
		}
	}
}
