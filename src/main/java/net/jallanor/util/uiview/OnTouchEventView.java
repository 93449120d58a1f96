package net.jallanor.util.uiview;

import android.view.MotionEvent;

/**
 * Touch handler of a UiView. Returns true when it consumed the event.
 */
public interface OnTouchEventView {
	boolean onTouchEventView(MotionEvent ev);
}
