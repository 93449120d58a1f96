/*
 * Draws a tree of UiView objects onto a SurfaceView through an offscreen bitmap. A UiDrawLooper
 * repeatedly asks for a frame, which paints the root UiView and then the callback into the
 * offscreen canvas, and for a flip, which copies that bitmap to the surface. Surface lifecycle
 * callbacks size the offscreen bitmap, start the looper once the surface exists and stop it when
 * the surface goes away. onPause and onResume stop and restart the looper only while the surface
 * is ready. Touches are routed through the root UiView, and a child that loses the touch gets a
 * cancel event.
 */
package net.jallanor.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import net.jallanor.util.uiview.UiBackView;
import net.jallanor.util.uiview.UiDrawLooper;
import net.jallanor.util.uiview.UiView;

public class SurfaceBaseView extends SurfaceView implements SurfaceHolder.Callback {
	//region メンバ変数
	private UiView mUiBackView;
	/**
	 * The child that last took part in the current gesture; cleared on up or cancel.
	 */
	private UiView mTouchActionBefore;

	private SurfaceHolder mHolder;
	/**
	 * The offscreen bitmap and its canvas are replaced together on every surface create or size
	 * change; all frame drawing goes to mOffScreen, never straight to the surface.
	 */
	private Bitmap mOffScreenBitmap;
	private Canvas mOffScreen;
	CallBack callBack;

	/**
	 * Set while the surface exists. onPause and onResume only touch the looper then.
	 */
	boolean surfaceReady = false;

	int clearColor = Color.WHITE;
	/**
	 * 0 means no frame rate is pushed to the looper, leaving its own default.
	 */
	long fps = 0;
	boolean drawLooperEnable = true;

	// View Looper
	private UiDrawLooper mUiDrawLooper;
	/**
	 * Adapter handed to every new UiDrawLooper so its frame and flip requests reach drawLooper and
	 * flipOffScreen.
	 */
	CustomUiDrawLooper customUiDrawLooper = new CustomUiDrawLooper();
	//endregion

	//region コンストラクタ
	public SurfaceBaseView(Context context) {
		this(context, null);
		init();
	}

	public SurfaceBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SurfaceBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	//endregion

	//region メソッド
	public void captionImage(ImageView iv) {
		// Gives the image view the current bitmap object; a later size change makes a new bitmap,
		// which the image view does not receive.
		iv.setImageBitmap(mOffScreenBitmap);
	}

	public boolean getOnDrawLooperEnable(){
		return drawLooperEnable;
	}

	public UiView getUiView() {
		return mUiBackView;
	}

	public void onPause() {
		if(surfaceReady) {
			stopLooper();
		}
	}

	public void onResume() {
		if(surfaceReady) {
			startLooper();
		}

	}

	/**
	 * Returns true only when some child UiView handled the event. The previously touched child
	 * receives a copied event turned into ACTION_CANCEL when the touch moves to another child or
	 * to none. Example: a down on A records A, a move onto B cancels A and records B, and the up
	 * clears the record.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		UiView touchedView;
		boolean check = false;

		// 子どものタッチイベントのチェック
		touchedView = mUiBackView.onTouchEventGroup(event);

		// 子どもが反応していたら
		if (touchedView != null) check = true;

		// View内でタッチダウンが発火した後leaveした場合、各位置に対して処理実施
		if (mTouchActionBefore != null) {
			if (mTouchActionBefore != touchedView) {
				// obtain copies the event so changing its action leaves the original untouched;
				// the copy is recycled once delivered.
				MotionEvent newMotion = MotionEvent.obtain(event);
				newMotion.setAction(MotionEvent.ACTION_CANCEL);
				mTouchActionBefore.getOnTouchEventView().onTouchEventView(newMotion);
				newMotion.recycle();
				mTouchActionBefore = touchedView;
			}
		} else {
			if (check) {
				mTouchActionBefore = touchedView;
			}

		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mTouchActionBefore = null;
		}

		return check;
	}

	/**
	 * A size change discards the old offscreen contents: the new bitmap starts filled with
	 * clearColor and is shown right away.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		createOffScreen(width, height);
		flipOffScreen();

		if (callBack != null) {
			callBack.onSurfaceChanged(holder, format, width, height);
		}
	}

	/**
	 * The root rect and the bitmap use the view's current size; startLooper ignores repeat calls
	 * while a looper runs.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		setBackViewRect(new Rect(0, 0, getWidth(), getHeight()));
		createOffScreen(getWidth(), getHeight());
		flipOffScreen();
		if (callBack != null) {
			callBack.onSurfaceCreated(holder);
		}

		startLooper();
		surfaceReady = true;
	}

	/**
	 * surfaceReady is cleared here, so later onPause and onResume calls do nothing until
	 * surfaceCreated runs again.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		flipOffScreen();
		surfaceReady = false;
		stopLooper();

		if (callBack != null) {
			callBack.onSurfaceDestroyed(holder);
		}
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	// クリア色設定
	public void setClearColor(int color) {
		clearColor = color;
	}

	/**
	 * The value is kept for loopers created later and also passed to a running one.
	 */
	public void setFps(long fps) {
		this.fps = fps;

		if (mUiDrawLooper != null) {
			mUiDrawLooper.setFps(fps);
		}
	}

	public void setOnDrawLooperEnable(boolean enable){
		drawLooperEnable = enable;

		if (mUiDrawLooper != null) {
			mUiDrawLooper.setOnDrawLooperEnable(enable);
		}
	}



	public void setUiView(UiView backView) {
		mUiBackView = backView;
		setBackViewRect(new Rect(0, 0, getWidth(), getHeight()));
	}
	//endregion

	//region プライベートメソッド
	private void clearScreen(SurfaceHolder holder) {
		Canvas canvas;
		canvas = holder.lockCanvas();

		if (canvas != null) {
			canvas.drawColor(clearColor);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * ARGB_8888 uses 4 bytes per pixel, so a 1080 by 1920 surface needs about 8.3 MB for this
	 * bitmap.
	 */
	private void createOffScreen(int w, int h) {
		mOffScreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (mOffScreenBitmap != null) {
			mOffScreen = new Canvas(mOffScreenBitmap);
			mOffScreen.drawColor(clearColor);
		}
	}

	/**
	 * Paints the UiView tree first and the callback on top; the offscreen canvas is not cleared
	 * here, so anything not repainted stays from the previous frame.
	 */
	private void drawLooper() {

		mUiBackView.onDrawGroup(mOffScreen);

		if (callBack != null) {
			callBack.onDrawLooper(mOffScreen);
		}
	}

	/**
	 * Copies the whole bitmap to the surface at its top-left corner; nothing is drawn while
	 * lockCanvas returns null.
	 */
	private void flipOffScreen() {
		Canvas canvas;
		canvas = mHolder.lockCanvas();

		if (canvas != null && mOffScreenBitmap != null) {
			canvas.drawBitmap(mOffScreenBitmap, 0, 0, null);
			mHolder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Registering this view as the holder's callback is what drives surfaceCreated, surfaceChanged
	 * and surfaceDestroyed.
	 */
	private void init() {

		mUiBackView = new UiBackView();
		mHolder = getHolder();
		mHolder.addCallback(this);
		setFocusable(true);
		requestFocus();
	}


	private void setBackViewRect(Rect rect) {
		mUiBackView.setRect(rect);
	}

	/**
	 * Does nothing while a looper exists; a new looper receives the stored fps (only if nonzero)
	 * and the enable flag before start.
	 */
	void startLooper() {
		if (mUiDrawLooper == null) {
			mUiDrawLooper = new UiDrawLooper(customUiDrawLooper);

			if (fps != 0) {
				mUiDrawLooper.setFps(fps);
			}

			mUiDrawLooper.setOnDrawLooperEnable(drawLooperEnable);
			mUiDrawLooper.start();
		}
	}

	/**
	 * The looper is dropped after forceStop, so the next startLooper builds a fresh one rather
	 * than restarting this one.
	 */
	void stopLooper() {
		if (mUiDrawLooper != null) {
			mUiDrawLooper.forceStop();
			mUiDrawLooper = null;
		}

	}
	//endregion

	public interface CallBack {

		void onDrawLooper(Canvas canvas);
		void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);
		void onSurfaceCreated(SurfaceHolder holder);
		void onSurfaceDestroyed(SurfaceHolder holder);

	}

	class CustomUiDrawLooper implements UiDrawLooper.CallBack {

		@Override
		public void onDrawLooper() {
			drawLooper();
		}

		@Override
		public void onFlipOffScreen() {
			flipOffScreen();
		}
	}
}
