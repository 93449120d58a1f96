/*
 * Base for a floating tool window drawn inside the activity's layout, which the user moves by
 * dragging its title bar and resizes by dragging a handle. create() asks the subclass for the
 * content view, root layout, title bar, title and handle, records the root's XML size and wires
 * the touch and focus listeners, so it must run before show(), requestFocus() or any drag. show()
 * reads the saved rectangle from ToolDialogPreference, and applyWindowRect() turns it into layout
 * params and an X/Y position. mWindowRect is the state all these paths share: left and top hold
 * the position, while right and bottom hold the width and height rather than edge coordinates.
 */
package net.jallanor.texteditor.screen.edit;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.jallanor.texteditor.util.PreferenceDataUtil;

public abstract class ToolDialogView {
	
	private LinearLayout mRootLinearLayout;
	private View mTitleBarView;
	private View mRootView = null;
	private View mTitleView;
	// ウィンドウの大きさを記録
	private Rect mWindowRect = new Rect(0, 0, 0, 0);
	private Activity mActivity;
	private View.OnFocusChangeListener mOnFocusChangeListener = null;
	// フォーカスを受けていたViewの記録
	private View mLastFocusedView = null;
	// ウィンドウの大きさを変更するためのImageView
	private View mDragImageView;
	/**
	 * Width and height from the root's XML layout params: a positive pixel size fixes that
	 * dimension, while WRAP_CONTENT, MATCH_PARENT or 0 lets the saved or dragged size apply.
	 */
	private int mWindowWidth;
	private int mWindowHeight;
	/**
	 * Copies of the XML size, kept so resetWindow() can restore them.
	 */
	private int mnInitWindowWidth;
	private int mInitWindowHeight;
	private ToolDialogPreference mToolDialogPreference;
	private PreferenceDataUtil mPreference;
	
	public ToolDialogView(Activity activity, String tool) {
		this.mActivity = activity;
		mToolDialogPreference = new ToolDialogPreference(activity, tool);
		mPreference = new PreferenceDataUtil(this.mActivity);
	}
	
	private ViewTreeObserver.OnGlobalFocusChangeListener mFocusListener =
			new ViewTreeObserver.OnGlobalFocusChangeListener() {
				// Runs after any focus change anywhere in the view tree and checks whether the
				// focused view lies inside this window, so a window that loses focus to another
				// window is recolored too; the focused descendant is remembered for
				// requestFocus().
				public void onGlobalFocusChanged(View oldFocus, View newFocus) {
					int titleColor;
					View view = ToolDialogView.this.getView().findFocus();
					if (view == null) {
						// 非アクティブ
						titleColor = mPreference.getColorData(PreferenceDataUtil.ColorType.WINDOW_TITLE_IN_ACTIVE).get();
						if (mOnFocusChangeListener != null) {
							mOnFocusChangeListener.onFocusChange(mRootView, false);
						}
					} else {
						// アクティブ
						mLastFocusedView = view;
						titleColor = mPreference.getColorData(PreferenceDataUtil.ColorType.WINDOW_TITLE_ACTIVE).get();
						if (mOnFocusChangeListener != null) {
							mOnFocusChangeListener.onFocusChange(mRootView, true);
						}
					}
					mTitleBarView.setBackgroundColor(titleColor);
				}
			};
	
	private RootWrapContentSetSizeRunnable mRootWrapContentSetSizeRunnable = new RootWrapContentSetSizeRunnable();
	
	// WRAP_CONTENTの時、レイアウト後の子LinearLayoutの実サイズでウィンドウの大きさを決める
	private ViewTreeObserver.OnGlobalLayoutListener mRootWrapOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Looks one level under each RelativeLayout child of the root for a LinearLayout and
			// takes its laid-out size; the listener unregisters itself on the first match so the
			// size is taken once, and marking the preference used makes later applyWindowRect()
			// calls use the saved size instead of waiting on WRAP_CONTENT again.
			for (int i = 0; i < mRootLinearLayout.getChildCount(); i++) {
				View child = mRootLinearLayout.getChildAt(i);
				if (!(child instanceof RelativeLayout)) continue;
				RelativeLayout relativeLayout = (RelativeLayout) child;
				for (int j = 0; j < relativeLayout.getChildCount(); j++) {
					View grandchild = relativeLayout.getChildAt(j);
					if (!(grandchild instanceof LinearLayout)) continue;
					mRootLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mRootWrapOnGlobalLayoutListener);
					float width = grandchild.getWidth();
					float height = grandchild.getHeight();
					// The size change is posted rather than applied here, so the root's layout
					// params are not altered from inside the layout callback.
					mRootWrapContentSetSizeRunnable.setSize(width, height);
					mToolDialogPreference.setUsed(true);
				}
			}
		}
	};
	
	/**
	 * Order matters: the root layout must exist before initWindowSize() reads its XML size, and
	 * that size must be recorded before bindDragImageView() decides whether to hide the handle.
	 */
	public View create() {
		mRootView = createContentView();
		mRootView.getViewTreeObserver().addOnGlobalFocusChangeListener(mFocusListener);
		mRootLinearLayout = createRootLinearLayout(mRootView);
		// 初期サイズの変更
		initWindowSize(mRootLinearLayout);
		mTitleBarView = findTitleBarView(mRootView);
		bindTitleBarTouch(mTitleBarView);
		mTitleView = findTitleView(mRootView);
		View drawImageButton = findDragImageView(mRootView);
		bindDragImageView(drawImageButton);
		
		return mRootView;
	}
	
	public View getView() {
		return mRootView;
	}
	
	public void onUpdateTitle() {
		updateTitleView(mTitleView);
	}
	
	public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
		this.mOnFocusChangeListener = listener;
	}
	
	public abstract void setOnCloseClickListener(View.OnClickListener listener);
	
	/**
	 * True when any view inside the window, the root itself included, holds focus.
	 */
	public boolean hasFocus() {
		View v = getView().findFocus();
		if (v == null) {
			return false;
		} else {
			return true;
		}
	}
	
	protected abstract View createContentView();
	
	protected abstract LinearLayout createRootLinearLayout(View rootView);
	
	protected void updateTitleView(View titleView) {
	}
	
	protected abstract View findTitleBarView(View rootView);
	
	protected abstract View findTitleView(View rootView);
	
	protected abstract View findDragImageView(View rootView);
	
	protected abstract void requestDefaultFocus();
	
	protected void initWindowSize(View windowView) {
		// XMLで指定したサイズで初期化
		ViewGroup.LayoutParams layoutParams = windowView.getLayoutParams();
		mWindowWidth = layoutParams.width;
		mWindowHeight = layoutParams.height;
		mnInitWindowWidth = mWindowWidth;
		mInitWindowHeight = mWindowHeight;
		
		// Every touch on the window body is consumed, so it does not reach views beneath, and a
		// touch on an unfocused window brings focus back to its last focused view.
		windowView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				View v = view.findFocus();
				if (v == null) {
					requestFocus();
				}
				return true;
			}
		});
	}
	
	protected void bindTitleBarTouch(View titleBarView) {
		titleBarView.setOnTouchListener(new View.OnTouchListener() {
			float downX;
			float downY;
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = true;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downX = event.getX();
						downY = event.getY();
						break;
					case MotionEvent.ACTION_MOVE: {
						float x = event.getX();
						float y = event.getY();
						// The offset is measured from the down point, not from the previous move,
						// using coordinates relative to the touched view; for example a down at
						// x=40 followed by a move at x=55 shifts the window 15 pixels right.
						int dx = (int) (x - downX);
						int dy = (int) (y - downY);
						moveWindow(dx, dy);
						break;
					}
					case MotionEvent.ACTION_UP:
						// Stores the whole mWindowRect, position included, when the drag ends.
						saveWindowSize();
						break;
					default:
						// Other actions such as ACTION_CANCEL report the event as unhandled, yet
						// still go through the focus check below.
						result = false;
				}
				View v = view.findFocus();
				if (v == null) {
					requestFocus();
				}
				return result;
			}
		});
	}
	
	protected void bindDragImageView(View drawImageButton) {
		mDragImageView = drawImageButton;
		if (mDragImageView != null) {
			// With both dimensions fixed in XML, addWindowSize() would never change the size, so
			// the handle is hidden.
			if (mWindowWidth > 0 && mWindowHeight > 0) {
				mDragImageView.setVisibility(View.GONE);
			}
			mDragImageView.setOnTouchListener(new View.OnTouchListener() {
				float downX;
				float downY;
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					boolean result = true;
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							downX = event.getX();
							downY = event.getY();
							break;
						case MotionEvent.ACTION_MOVE: {
							float x = event.getX();
							float y = event.getY();
							int dx = (int) (x - downX);
							int dy = (int) (y - downY);
							addWindowSize(dx, dy);
							break;
						}
						case MotionEvent.ACTION_UP:
							saveWindowSize();
							break;
						default:
							result = false;
					}
					View v = view.findFocus();
					if (v == null) {
						requestFocus();
					}
					return result;
				}
			});
		}
	}
	
	/**
	 * Each dimension left free in XML grows or shrinks by the drag offset but never drops below
	 * the root's minimum; with minimum width 200, current width 250 and dx -80, the result 170 is
	 * under 200, so the width becomes 200. A fixed dimension is rewritten with its XML size.
	 */
	private void addWindowSize(int dx, int dy) {
		ViewGroup.LayoutParams layoutParams = mRootLinearLayout.getLayoutParams();
		if (mWindowWidth <= 0) {
			if (mRootLinearLayout.getMinimumWidth() >= mWindowRect.right + dx) {
				mWindowRect.right = mRootLinearLayout.getMinimumWidth();
			} else {
				mWindowRect.right += dx;
			}
			layoutParams.width = mWindowRect.right;
		} else {
			layoutParams.width = mWindowWidth;
		}
		if (mWindowHeight <= 0) {
			if (mRootLinearLayout.getMinimumHeight() >= mWindowRect.bottom + dy) {
				mWindowRect.bottom = mRootLinearLayout.getMinimumHeight();
			} else {
				mWindowRect.bottom += dy;
			}
			layoutParams.height = mWindowRect.bottom;
		} else {
			layoutParams.height = mWindowHeight;
		}
		mRootLinearLayout.setLayoutParams(layoutParams);
	}
	
	/**
	 * Persists position and size together; called at the end of each move or resize drag.
	 */
	protected void saveWindowSize() {
		mToolDialogPreference.setToolWindowSize(mWindowRect);
	}
	
	public void reset() {
		mToolDialogPreference.reset();
	}
	
	/**
	 * Restores the XML sizes and reapplies the window through show() after the stored preference
	 * data is reset.
	 */
	public void resetWindow() {
		reset();
		mWindowWidth = mnInitWindowWidth;
		mWindowHeight = mInitWindowHeight;
		show();
	}
	
	public void show(View.OnClickListener closeButtonListener) {
		setOnCloseClickListener(closeButtonListener);
		show();
	}
	
	/**
	 * When both XML dimensions are positive they override the saved size; the saved position is
	 * kept in every case.
	 */
	public void show() {
		Rect rect = mToolDialogPreference.getToolWindowSize();
		if (mWindowWidth > 0 && mWindowHeight > 0) {
			rect.right = mWindowWidth;
			rect.bottom = mWindowHeight;
		}
		applyWindowRect(rect);
	}
	
	protected void applyWindowRect(Rect rect) {
		boolean isUsed = mToolDialogPreference.isUsed();
		mWindowRect.left = rect.left;
		mWindowRect.top = rect.top;
		// Per dimension: WRAP_CONTENT takes the saved size once a measured size has been recorded
		// and otherwise keeps the WRAP_CONTENT marker for the layout listener; MATCH_PARENT and 0
		// take the saved size; a positive XML size is used as is.
		if (mWindowWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
			if (isUsed) {
				mWindowRect.right = rect.right;
			} else {
				// Runnableでサイズ変更を行う。
				mWindowRect.right = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		} else if (mWindowWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
			mWindowRect.right = rect.right;
		} else if (mWindowWidth == 0) {
			mWindowRect.right = rect.right;
		} else {
			mWindowRect.right = mWindowWidth;
		}
		if (mWindowHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
			if (isUsed) {
				mWindowRect.bottom = rect.bottom;
			} else {
				// Runnableでサイズ変更を行う。
				mWindowRect.bottom = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		} else if (mWindowHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
			mWindowRect.bottom = rect.bottom;
		} else if (mWindowHeight == 0) {
			mWindowRect.bottom = rect.bottom;
		} else {
			mWindowRect.bottom = mWindowHeight;
		}
		if (mWindowRect.right == ViewGroup.LayoutParams.WRAP_CONTENT) {
			// レイアウト後に実サイズを取得する
			mRootLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(mRootWrapOnGlobalLayoutListener);
		} else {
			// Sizes are raised to the root's minimum, so a saved width of 0 with a minimum of 300
			// becomes 300.
			if (mRootLinearLayout.getMinimumWidth() >= mWindowRect.right) {
				mWindowRect.right = mRootLinearLayout.getMinimumWidth();
			}
		}
		if (mWindowRect.bottom == ViewGroup.LayoutParams.WRAP_CONTENT) {
			// レイアウト後に実サイズを取得する
			mRootLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(mRootWrapOnGlobalLayoutListener);
		} else {
			if (mRootLinearLayout.getMinimumHeight() >= mWindowRect.bottom) {
				mWindowRect.bottom = mRootLinearLayout.getMinimumHeight();
			}
		}
		ViewGroup.LayoutParams layoutParams = mRootLinearLayout.getLayoutParams();
		layoutParams.width = mWindowRect.right;
		layoutParams.height = mWindowRect.bottom;
		mRootLinearLayout.setLayoutParams(layoutParams);
		mRootLinearLayout.setX(rect.left);
		mRootLinearLayout.setY(rect.top);
	}
	
	/**
	 * Offsets accumulate in mWindowRect so that saveWindowSize() stores the new position.
	 */
	protected void moveWindow(int dx, int dy) {
		mWindowRect.left += dx;
		mWindowRect.top += dy;
		mRootLinearLayout.setX(mWindowRect.left);
		mRootLinearLayout.setY(mWindowRect.top);
	}
	
	protected Activity getActivity() {
		return mActivity;
	}
	
	/**
	 * Returns focus to the view that last held it inside this window, or lets the subclass pick
	 * one if none has been recorded yet.
	 */
	public void requestFocus() {
		if (mLastFocusedView == null) {
			requestDefaultFocus();
		} else {
			mLastFocusedView.requestFocus();
		}
	}
	
	/**
	 * Applies a measured size on the main thread to each dimension still marked WRAP_CONTENT in
	 * mWindowRect; a dimension set by a drag or show() in the meantime is left alone.
	 */
	private class RootWrapContentSetSizeRunnable implements Runnable {
		private Handler mHandler = new Handler(Looper.getMainLooper());
		private int mWidth;
		private int mHeight;
		
		public RootWrapContentSetSizeRunnable() {
		}
		
		@Override
		public void run() {
			ViewGroup.LayoutParams layoutParams = mRootLinearLayout.getLayoutParams();
			if (mWindowRect.right == ViewGroup.LayoutParams.WRAP_CONTENT) {
				layoutParams.width = mWidth;
				mWindowRect.right = mWidth;
			}
			if (mWindowRect.bottom == ViewGroup.LayoutParams.WRAP_CONTENT) {
				layoutParams.height = mHeight;
				mWindowRect.bottom = mHeight;
			}
			mRootLinearLayout.setLayoutParams(layoutParams);
		}
		
		/**
		 * Fractional pixel sizes are truncated before the run is posted.
		 */
		public void setSize(float width, float height) {
			mWidth = (int) width;
			mHeight = (int) height;
			mHandler.post(this);
		}
	}
}
