/*
 * Draws a horizontal marker line along the bottom of its rectangle with a numeric label just above
 * it, and lets the user drag it vertically. The owner supplies two Y positions with the values
 * they stand for through setMinY and setMaxY. On each move the slider clamps its position, moves
 * itself and converts that position linearly into mCurrentValue, which the label shows.
 */
package net.jallanor.util.uiview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import net.jallanor.util.develop.Debug;

public class UiBarSliderView extends UiView implements
    OnTouchEventView {

  int insetLeft = 0, insetRight = 0, insetTop = 0, insetBottom = 0;

  Paint paint = new Paint ();

  UiTextView label;

  int maxY, minY, minValue, maxValue;

  public UiBarSliderView () {
    super(0, 0, 0, 0);
    onInit ();
  }

  public UiBarSliderView (int x, int y, int width, int height) {
    super (x, y, width, height);
    onInit ();
  }

  private void onInit () {

    this.setOnTouchEventView (this);
    this.setForceReceiveOnTouchEvent (true);

    label = new UiTextView();
    label.setTextColor(Color.BLACK);
    addChild (label);

    paint.setColor (Color.RED);
  }

  @Override
  protected void onRectChanged (int x, int y, int width, int height) {
    // label is still null for calls made before onInit creates it.
    if(label == null){
      return;
    }
    float textHeight = label.getTextHeight();
    // Puts the label's bottom edge on the top of the marker line.
    label.setRect (x, (int)(y + height - lineHeight - textHeight), width, (int)textHeight);
  }

  @Override
  public void onDrawView (Canvas canvas) {
    Rect bounds = getRect ();
    bounds.bottom -= insetBottom;
    // Only a strip lineHeight tall at the bottom is filled, in red.
    bounds.top = bounds.bottom - lineHeight;
    bounds.left += insetLeft;
    bounds.right -= insetRight;
    canvas.drawRect (bounds, paint);
  }

  float touchStartY = 0;
  boolean ignoreNextMove = false;

  @Override
  public boolean onTouchEventView (MotionEvent event) {
    switch (event.getAction ()) {
      case MotionEvent.ACTION_DOWN: {
        // Holds the view's Y, not the touch Y, so the first move's delta would be off; that move
        // is skipped below and only resets touchStartY.
        touchStartY = getY ();
        ignoreNextMove = true;
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        int currentY = getY ();
        int moveY = currentY;
        // Delta since the previous move event; touchStartY is then advanced so deltas do not add
        // up twice.
        int addY = (int) (event.getY () - touchStartY);
        Debug.Develop ("TouchEvent getAction()ACTION_MOVE addY=" + addY);
        moveY += addY;
        touchStartY = event.getY ();

        // Both clamps keep the bottom edge between minY and maxY.
        if (moveY < minY - getHeight()) {
          moveY = minY - getHeight();
        }
        if (maxY < moveY + getHeight()) {
          moveY = maxY - getHeight();
        }

        // 最初のMoveは無視
        if(ignoreNextMove){
          ignoreNextMove = false;
          break;
        }

        setY (moveY);
        int diffY = (maxY - minY);
        // Distance of the bottom edge above maxY, scaled over maxY - minY: maxY 316, minY 100,
        // height 30 and moveY 178 give 108 * 100 / 216 + 0 = 50.
        int currentDiffY = (maxY - getHeight() - moveY);
        mCurrentValue = currentDiffY*(maxValue - minValue)/diffY + minValue;

        label.setText (mCurrentValue + "");
        Debug.Develop ("TouchEvent getAction()ACTION_MOVE mCurrentValue=" + mCurrentValue);
        break;
      }
      default:
        break;
    }
    // Every event is reported as consumed.
    return true;
  }

  public void setMaxY (int maxY, int maxValue) {
    this.maxY = maxY;
    this.maxValue = maxValue;
  }

  public void setMinY (int minY, int minValue) {
    this.minY = minY;
    this.minValue = minValue;
  }

  int mCurrentValue = 0;
  int lineHeight = 10;

  public void setCurrentValue(int value){
    // Does not move the view; the owner positions it from this value.
    mCurrentValue = value;
    label.setText (mCurrentValue + "");
  }

  public int getCurrentValue(){
    return mCurrentValue;
  }

  public void setLineHeight (int height) {
    lineHeight = height;
    notifyRectChanged();
  }

  public void setTextSize(int size){
    label.setTextSize(size);
  }
}
