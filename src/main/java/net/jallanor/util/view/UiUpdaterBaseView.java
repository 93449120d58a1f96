/*
 * Extends the UiView base view so the UiView tree can ask for a redraw. The root it creates holds
 * this view as its UiViewUpdater, and invalidateUiView posts invalidate to the main thread. The
 * root also reports rect changes to the onRectChanged hook, once per distinct rect.
 */
package net.jallanor.util.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import net.jallanor.util.uiview.UiView;
import net.jallanor.util.uiview.UiViewUpdater;

public class UiUpdaterBaseView extends UiBaseView implements UiViewUpdater {

	//region メンバ変数
	private UiRootView mUiRootView;
	private Handler mHandler;
	//endregion

	//region コンストラクタ
	public UiUpdaterBaseView(Context context) {
		super(context);
	}

	public UiUpdaterBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UiUpdaterBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public UiUpdaterBaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	//endregion

	//region 継承メソッド
	@Override
	protected UiView createRootUiView(Context context) {
		mUiRootView = new UiRootView();
		mUiRootView.setUiViewUpdater(this);
		return mUiRootView;
	}

	@Override
	protected void initRootView() {
		super.initRootView();
		// The handler is created only after the root, so invalidateUiView works only once
		// initRootView has run.
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void invalidateUiView() {
		// Posting puts the invalidate call on the main thread's queue, whatever thread calls this.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	// ルートビューの矩形が変わったときに呼ばれる
	protected void onRectChanged(int left, int top, int right, int bottom) {
	}
	//endregion

	//region クラス　UiRootView
	class UiRootView extends UiView {
		//region メンバ変数
		int left = -1;
		/**
		 * -1 starts every side off as unseen, so the first real rect, e.g. (0, 0, 300, 500),
		 * always reaches the hook.
		 */
		int top = -1;
		int right = -1;
		int bottom = -1;
		//endregion

		//region 継承メソッド
		@Override
		protected void onRectChanged(int left, int top, int right, int bottom) {
			super.onRectChanged(left, top, right, bottom);

			// The hook runs before the stored sides are updated, and it is skipped when the same
			// rect is set again.
			if (this.left != left || this.top != top || this.right != right || this.bottom != bottom) {
				UiUpdaterBaseView.this.onRectChanged(left, top, right, bottom);
				this.left = left;
				this.top = top;
				this.right = right;
				this.bottom = bottom;
			}
		}
		//endregion

		//region メソッド
		@Override
		public void setUiViewUpdater(UiViewUpdater updater) {
			super.setUiViewUpdater(updater);
		}
		//endregion
	}
	//endregion
}
