/*
 * Turns touch events into down, up and cancel callbacks on one optional OnClickListener. The view
 * registers itself as its own touch handler at construction, so subclasses that override
 * onTouchEventView and call super still get the notifications.
 */
package net.jallanor.util.uiview;

import android.view.MotionEvent;

public class UiClickableView extends UiView implements
    OnTouchEventView {

  /** イベント通知用 */
  private OnClickListener mOnClickListener;

  public UiClickableView () {
    init ();
  }

  private void init () {
    setOnTouchEventView (this);
  }

  /** OnClickListenerを設定します。 */
  public void setOnClickListener (OnClickListener listener) {
    mOnClickListener = listener;
  }

  /** 押下のイベントを通知します。 */
  protected void notifyDown () {
    // With no listener, each notify method does nothing.
    if (mOnClickListener != null) {
      mOnClickListener.onUiViewDown (this);
    }
  }

  /** 押上のイベントを通知します。 */
  protected void notifyUp () {
    if (mOnClickListener != null) {
      mOnClickListener.onUiViewUp (this);
    }
  }

  /** タッチのキャンセルイベントを通知します。 */
  protected void notifyCancel () {
    if (mOnClickListener != null) {
      mOnClickListener.onUiViewCancel (this);
    }
  }

  boolean clickEnabled = true;

  public void enableClick (boolean enable) {
    clickEnabled = enable;
  }

  @Override
  public boolean onTouchEventView (MotionEvent event) {
    // クリック無効時もイベントは通知し、戻り値だけを変える
    boolean consumed = clickEnabled;
    // Move events are consumed without a callback, and any other action returns false.
    switch (event.getAction ()) {
      case MotionEvent.ACTION_MOVE: {
        break;
      }
      case MotionEvent.ACTION_DOWN: {
        notifyDown ();
        break;
      }
      case MotionEvent.ACTION_UP: {
        notifyUp ();
        break;
      }
      case MotionEvent.ACTION_CANCEL: {
        notifyCancel ();
        break;
      }
      default:
        consumed = false;
        break;
    }
    return consumed;
  }

}
