/*
 * Hosts a tree of UiView children under one root, draws the tree onto the sprite's canvas and
 * uploads it as the texture. Sprite touches are converted from vertex space into canvas pixels and
 * delivered to the tree as a MotionEvent. They are then passed, with the converted coordinates, to
 * the listener given to setOnSpriteTouchListener.
 */
package net.jallanor.util.glview.sprite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.glview.Coordinate;
import net.jallanor.util.glview.OnSpriteTouchListener;
import net.jallanor.util.uiview.UiView;

public class UiViewCanvasSprite extends CanvasSprite {
	
	private UiView mRootUiView;
	private OnSpriteTouchListener	mOnSpriteTouchListener;
	
	public UiViewCanvasSprite(GL10 gl) {
		super(gl);
		mRootUiView = new UiView();
	}
	
	public void addUiView(UiView view) {
		mRootUiView.addChild(view);
	}
	
	@Override
	public void cleanUp() {
		// Runs under the same lock as flash, so cleanup cannot happen during a draw and upload.
		synchronized (this) {
			super.cleanUp();
		}
	}
	
	private PointF convertTo2D(float x, float y) {
		RectF resRect = getVerticesXY();
		Rect viewRect = getCanvasSize();
		Coordinate coord = getMove();
		
		// Scales to canvas pixels, with y measured down from the top edge; both results are
		// truncated to whole pixels.
		x = (int)((x-coord.mX-resRect.left)*viewRect.right/(resRect.right-resRect.left));
		y = (int)((resRect.top-(y-coord.mY))*viewRect.bottom/(resRect.top-resRect.bottom));
		
		return new PointF(x, y);
	}
	
	public void drawCanvas(Canvas canvas) {
		mRootUiView.onDrawGroup(canvas);
	}
	
	@Override
	public void flash(GL10 gl) {
		flash(gl, mRootUiView, true);
	}
	
	public void removeUiView(UiView view) {
		mRootUiView.removeChild(view);
	}
	
	@Override
	public void setCanvasSize(GL10 gl, int width, int height) {
		super.setCanvasSize(gl, width, height);
		
		// Keeps the root view the same size as the canvas.
		mRootUiView.setRect(0, 0, width, height);
	}
	
	@Override
	public void setOnSpriteTouchListener(OnSpriteTouchListener listener) {
		mOnSpriteTouchListener = listener;
		// The wrapper always consumes the touch and calls the stored listener, so the listener
		// passed in must not be null.
		super.setOnSpriteTouchListener(new OnSpriteTouchListener() {
			
			@Override
			public boolean onSpriteTouchCallBack(GL10 gl, BaseSprite baseSprite, int action, int num, float[] xArray, float[] yArray) {
				
				int[] pointerIdArray = new int[num];
				float[] ux = new float[num];
				float[] uy = new float[num];
				MotionEvent.PointerCoords[] pointerCoordsArray = new MotionEvent.PointerCoords[num];
				
				for (int i=0; i<num; i++) {
					// Each pointer gets its index as id. Down time and event time are both the current time.
					pointerIdArray[i] = i;
					
					PointF pos = convertTo2D(xArray[i], yArray[i]);
					
					pointerCoordsArray[i] = new MotionEvent.PointerCoords();
					pointerCoordsArray[i].x = ux[i] = pos.x;
					pointerCoordsArray[i].y = uy[i] = pos.y;
				}
				
				MotionEvent motionEvent =
					MotionEvent.obtain(
						Calendar.getInstance().getTimeInMillis(),
						Calendar.getInstance().getTimeInMillis(),
						action,
						num,
						pointerIdArray,
						pointerCoordsArray,
						0,
						0, 0,
						0, 0, 0, 0);
				
				mRootUiView.onTouchEventGroup(motionEvent);
				// The event is recycled right after the tree handles it, so views must not keep
				// it.
				motionEvent.recycle();
				mOnSpriteTouchListener.onSpriteTouchCallBack(gl, baseSprite, action, num, ux, uy);
				return true;
			}
		});
	}
	
	/**
	 * With clear false, the tree draws over the canvas's existing content; once the sprite is
	 * cleaned up, nothing is drawn or uploaded.
	 */
	public void flash(GL10 gl, UiView uiView, boolean clear) {
		synchronized (this) {
			if (!isCleanUp()) {
				Canvas canvas = getCanvas();
				if (clear) {
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				}
				uiView.onDrawGroup(canvas);
				super.flash(gl);
			}
		}
	}
}
