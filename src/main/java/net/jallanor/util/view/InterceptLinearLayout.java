/*
 * A LinearLayout that watches every touch passing through it to report drag steps and horizontal
 * flicks, while still handing each event to its children. dispatchTouchEvent records the down
 * point, reports each move's step to the move callback and, on release, compares the total
 * horizontal travel with a threshold to choose a left or right flick. The state field makes moves
 * and the release count only after a down.
 */
package net.jallanor.util.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import net.jallanor.util.util.DpDx;

public class InterceptLinearLayout extends LinearLayout {
    public InterceptLinearLayout(Context context) {
        super(context);
        setUp();
    }

    /**
     * The down point measures total travel for a flick; the last point measures each move's step.
     */
    float downX;
    float downY;
    float lastX;
    float lastY;

    float flickThresholdX;
    float flickThresholdY;

    OnFlickCallBack flickCallBack;

    OnMoveCallBack moveCallBack;

    STATE state = STATE.OFF;

    private void setUp() {
        DpDx dpDx = new DpDx(getContext());
        // The default flick distance is 50 dp, passed through dpDx.dpToDx; setFlickRange replaces
        // it with values used as given.
        flickThresholdX = dpDx.dpToDx(50);
        flickThresholdY = dpDx.dpToDx(50);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so children receive events as usual; the tracking happens in
        // dispatchTouchEvent instead.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean res = false;
        // Other actions, such as a second finger going down, match no case and leave res false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                lastY = downY;
                state = STATE.ON;
                res = true;
                break;
            case MotionEvent.ACTION_MOVE:
                res = true;
                if (state == STATE.ON) {
                    // The step is measured from the previous move, not from the down: going from x
                    // 100 to 130 reports deltaX 30.
                    float deltaX = event.getX() - lastX;
                    float deltaY = event.getY() - lastY;
                    if (moveCallBack != null) {
                        moveCallBack.onMove(deltaX, deltaY);
                    }

                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                res = true;
                if (state == STATE.ON) {
                    state = STATE.OFF;
                    float diffX = event.getX() - downX;
                    float diffY = event.getY() - downY;

                    // Travel must exceed the threshold strictly: with a 150 px threshold, down at
                    // 100 and up at 260 is a right flick, while up at 250 is none.
                    if (diffX > flickThresholdX) {
                        if (flickCallBack != null) {
                            flickCallBack.onFlickRight();
                        }
                    } else
                    if (diffX < -1.0f * flickThresholdX) {
                        if (flickCallBack != null) {
                            flickCallBack.onFlickLeft();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                res = true;

                state = STATE.OFF;
                break;
        }

        // Children get every event whatever res is; the returned value reflects only this layout's
        // own handling.
        super.dispatchTouchEvent(event);
        return res;
    }

    public void setFlickRange(float x, float y) {
        flickThresholdX = x;
        flickThresholdY = y;
    }

    public void setOnFlickCallBack(OnFlickCallBack callBack) {
        flickCallBack = callBack;
    }

    public void setOnMoveCallBack(OnMoveCallBack callBack) {
        moveCallBack = callBack;
    }

    public interface OnFlickCallBack {
        void onFlickLeft();
        void onFlickRight();
    }

    public interface OnMoveCallBack {
        void onMove(float diffX, float diffY);
    }

    enum STATE {
        ON,
        OFF
    }

    public InterceptLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public InterceptLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InterceptLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setUp();
    }
}
