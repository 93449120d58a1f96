/*
 * Draggable selection handle: an image view that follows touch drags and remembers the line and
 * char position of the text under it. On each move event it shifts itself by the finger's delta.
 * It then asks HVTextData which character lies at its own position plus the configured offset, and
 * adopts that character's line and char unless the hit is empty or EOF. Drawing and child movement
 * are left to UiImageView, and setOffset has to run before the first drag.
 */
package net.jallanor.texteditor.view.basetext;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import net.jallanor.texteditor.view.HVCharData;
import net.jallanor.texteditor.view.HVTextData;
import net.jallanor.util.uiview.UiImageView;
import net.jallanor.util.uiview.UiView;

public class SelectMarkUiView extends UiImageView
{
    /**
     * Finger position at the last handled event; each move delta is measured from it.
     */
    PointF lastTouchPoint = new PointF();
    private HVTextData mHVTextData;
    private int mLinePosition;
    private int mCharPosition;
    private PointF mOffsetPoint;

    public SelectMarkUiView(HVTextData data, int p, int s)
    {
        super();
        mHVTextData = data;
        mLinePosition = p;
        mCharPosition = s;
        // Passes this object as the touch-event view; onTouchEventView below is the handler it
        // supplies.
        setOnTouchEventView(this);
    }

    public int getCharPosition()
    {
        return mCharPosition;
    }

    public int getLinePosition()
    {
        return mLinePosition;
    }

    @Override
    public void moveChild(UiView view, int elapsedTime)
    {
        super.moveChild(view, elapsedTime);
    }

    @Override
    public void onDrawView(Canvas canvas)
    {
        super.onDrawView(canvas);
    }

    @Override
    public boolean onTouchEventView(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();

        boolean handled = false;

        int eventAction = event.getAction();
        switch (eventAction) {
            // DOWN only records the start point; the handle does not move and its positions stay
            // unchanged.
            case MotionEvent.ACTION_DOWN:
            {
                lastTouchPoint.x = x;
                lastTouchPoint.y = y;
                handled = true;
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                // Moves by the delta since the last event, then hit-tests at the view position
                // plus the offset. setOffset must be called before any move, because mOffsetPoint
                // starts null. The int cast carries fractions over: a 2.7 px move shifts the handle by 2
                // now and the remaining 0.7 px counts toward the next event.
                float offsetX = x - lastTouchPoint.x;
                float offsetY = y - lastTouchPoint.y;

                addX((int) offsetX);
                addY((int) offsetY);
                HVTextData.HitData hitData
                        = mHVTextData.measurePositionFromXY(getX() + mOffsetPoint.x, getY() + mOffsetPoint.y);
                // If the hit finds no character or the EOF marker, the handle still moves but
                // keeps its previous line and char. The selection end therefore stays on the last
                // real character reached.
                if (hitData != null) {
                    HVCharData charData = hitData.getChar();
                    if (null != charData && !charData.isEOF()) {
                        mLinePosition = hitData.getLinePosition();
                        mCharPosition = hitData.getCharPosition();
                    }
                }

                lastTouchPoint.x += (int) offsetX;
                lastTouchPoint.y += (int) offsetY;
                handled = true;
                break;
            }

            // UP is consumed with no change; any other action than DOWN, MOVE or UP returns false.
            case MotionEvent.ACTION_UP:
            {
                handled = true;
                break;
            }
        }

        return handled;
    }

    public void setCharPosition(int pos)
    {
        mCharPosition = pos;
    }

    public void setLinePosition(int pos)
    {
        mLinePosition = pos;
    }

    public void setOffset(PointF point)
    {
        mOffsetPoint = point;
    }
}
