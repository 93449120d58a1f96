/*
 * Renders a tree of UiView objects with ordinary View drawing and passes touches to it. The root
 * comes from createRootUiView, which subclasses can override, and is created in onFinishInflate or
 * supplied through setRootUiView. onLayout keeps the root's rect equal to the view's size in local
 * coordinates, and onTouch sends each gesture to whichever UiView took the down event.
 */
package net.jallanor.util.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.jallanor.util.uiview.UiView;

public class UiBaseView extends View implements View.OnTouchListener {
	// メンバ変数
	private Rect mRect = new Rect();
	private UiView mRootUiView;
	private UiView mTouchActionBefore;
	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

	// コンストラクタ
	public UiBaseView(Context context) {
		super(context);
	}
	public UiBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public UiBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	@TargetApi(21)
	public UiBaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	// メソッド

	// 矩形設定
	private void setBackViewRect(Rect rect){
		mRootUiView.setRect(rect);
	}

	/**
	 * Factory hook called by initRootView; override it to supply a different root.
	 */
	protected UiView createRootUiView(Context context) {
		return new UiView();
	}

	protected void initRootView(){
		mRootUiView = createRootUiView(getContext());
		setOnTouchListener(this);
	}

	public UiView getRootUiView(){
		return mRootUiView;
	}



// コールバック --------------------------------------------------

	@Override
	protected void onDraw(Canvas canvas){
		// onDraw and onLayout need a root, from inflation or setRootUiView, before they run.
		super.onDraw(canvas);
		mRootUiView.onDrawGroup(canvas);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initRootView();
	}

	/**
	 * The rect is relative to the view: e.g. left 100 and right 400 give a width of 300 and
	 * Rect(0, 0, 300, height).
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mRect = new Rect(0, 0, right - left, bottom - top);
		setBackViewRect(mRect);
	}

	/**
	 * Uses the spec sizes whatever the mode, so wrap_content gets all the space the parent offers.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(widthSize, heightSize);
	}


	/**
	 * Move, up and cancel go straight to the UiView that took the down, not through the root, so
	 * it keeps the gesture after the finger leaves it; any other action goes through the root
	 * again. Returning false when nothing is tracked leaves the event to the view's own handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = true;
		UiView tempView;

		switch(event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				mTouchActionBefore = mRootUiView.onTouchEventGroup(event);
				// 何にも触れなかったら終了
				if (mTouchActionBefore == null) {
					ret = false;
				}
				break;

			case MotionEvent.ACTION_MOVE:

				if (mTouchActionBefore != null) {
					mTouchActionBefore.onTouchEventGroup(event);
				} else {
					ret = false;
				}
				break;

			case MotionEvent.ACTION_UP:

				if (mTouchActionBefore != null) {
					mTouchActionBefore.onTouchEventGroup(event);
					ret = true;
				} else {
					ret = false;
				}

				mTouchActionBefore = null;
				break;

			case MotionEvent.ACTION_CANCEL:
				if (mTouchActionBefore != null) {
					mTouchActionBefore.onTouchEventGroup(event);
					ret = true;
				} else {
					ret = false;
				}
				mTouchActionBefore = null;
				break;

			default:
				tempView = mRootUiView.onTouchEventGroup(event);
				// 何にも触れなかったら終了
				if (tempView == null) {
					ret = false;
				}
				break;
		}
		return ret;
	}

	/**
	 * Before the first layout the width and height are 0, so the rect is Rect(0, 0, 0, 0) until
	 * onLayout sets the real size.
	 */
	public void setRootUiView(UiView rootUiView){
		mRootUiView = rootUiView;
		setOnTouchListener(this);
		setBackViewRect(new Rect(0, 0, getWidth(), getHeight()));
	}

}
