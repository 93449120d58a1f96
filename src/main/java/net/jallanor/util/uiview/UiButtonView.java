/*
 * Button that draws one of two bitmaps chosen by its ON/OFF state, switching to ON on touch down
 * and back to OFF on up or cancel. Listener calls and the consumed result come from
 * UiClickableView, whose handler runs before the state change.
 */
package net.jallanor.util.uiview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * 状態ごとのビットマップを表示するボタンです。<br>
 */
public class UiButtonView extends UiClickableView {

  STATE currentState;
  Bitmap[] stateBitmaps;

  public static enum STATE {
    ON, OFF
  };

  public UiButtonView () {
    // One slot per STATE ordinal; a state without a bitmap draws nothing.
    stateBitmaps = new Bitmap[STATE.values ().length];
    currentState = STATE.OFF;
  }

  public void setState (STATE state) {
    this.currentState = state;
  }

  public STATE getState () {
    return currentState;
  }

  public void setBitmap (Context context, int resId, STATE state) {
    Bitmap resBitmap = BitmapFactory.decodeResource (context.getResources (), resId);
    setBitmap (resBitmap, state);
  }

  /**
   * Null bitmaps are ignored, which also covers a failed resource decode. Each accepted bitmap
   * resizes the view to its own size, so the last one set decides the size.
   */
  public void setBitmap (Bitmap bitmap, STATE state) {
    if (bitmap != null) {
      int bitmapWidth = bitmap.getWidth ();
      int bitmapHeight = bitmap.getHeight ();
      this.setWidth (bitmapWidth);
      this.setHeight (bitmapHeight);
      this.stateBitmaps[state.ordinal ()] = bitmap;
    }
  }

  @Override
  public void onDrawView (Canvas canvas) {
    Bitmap bitmap = this.stateBitmaps[this.currentState.ordinal ()];
    if (bitmap != null) {
      // Drawn unscaled at the view's origin, with no paint.
      canvas.drawBitmap (bitmap, getX (), getY (), null);
    }
  }

  @Override
  public boolean onTouchEventView (MotionEvent event) {
    boolean consumed = super.onTouchEventView (event);
    switch (event.getAction ()) {
      case MotionEvent.ACTION_MOVE: {
        break;
      }
      case MotionEvent.ACTION_DOWN: {
        currentState = STATE.ON;
        break;
      }
      case MotionEvent.ACTION_UP: {
        currentState = STATE.OFF;
        break;
      }
      case MotionEvent.ACTION_CANCEL: {
        currentState = STATE.OFF;
        break;
      }
      default:
        // Actions other than the four handled are reported as not consumed.
        consumed = false;
        break;
    }
    return consumed;
  }

}
