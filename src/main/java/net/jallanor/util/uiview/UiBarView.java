/*
 * Fills part of its inset rectangle in proportion to currentCount over max, growing from the edge
 * chosen by barType; setCount and setMax keep the count from exceeding max.
 */
package net.jallanor.util.uiview;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * 最大値に対する現在値の割合でバーを描画します。<br>
 */
public class UiBarView extends UiView {

  int max = 100;
  int currentCount = 100;
  int insetLeft = 0, insetRight = 0, insetTop = 0, insetBottom = 0;

  Type barType = Type.Vertical_Up;

  public static enum Type {
    Vertical_Up, Vertical_Down, Horizontal_Right, Horizontal_Left
  };

  public UiBarView () {
    super (0, 0, 0, 0);
  }

  public UiBarView (int x, int y, int width, int height) {
    super (x, y, width, height);
  }

  @Override
  public void onDrawView (Canvas canvas) {
    Rect bounds = getRect ();
    bounds.top += insetTop;
    bounds.bottom -= insetBottom;
    bounds.left += insetLeft;
    bounds.right -= insetRight;
    float count = currentCount;
    // Float division keeps the fraction: a Vertical_Up bar 200 px tall with count 50 of 100 gets
    // its top set to bottom minus 100.
    float p = count / max;
    if (barType == Type.Vertical_Up) {
      bounds.top = bounds.bottom - (int)((bounds.bottom - bounds.top)*p);
    }
    else if (barType == Type.Vertical_Down) {
      bounds.bottom = bounds.top + (int)((bounds.bottom - bounds.top)*p);
    }
    else if (barType == Type.Horizontal_Right) {
      bounds.right = bounds.left + (int)((bounds.right - bounds.left)*p);
    }
    else if (barType == Type.Horizontal_Left) {
      bounds.left = bounds.right - (int)((bounds.right - bounds.left)*p);
    }
    canvas.drawRect (bounds, getPaint ());
  }

  public int getCount () {
    return currentCount;
  }

  public void setMax (int max) {
    // Lowering max also lowers a count above it.
    this.max = max;
    if (currentCount > max) {
      currentCount = max;
    }
  }

  public int getMax () {
    return max;
  }

  public void setCount (int count) {
    // Counts above max are stored as max; lower values, negatives included, are kept as given.
    if (count < max) {
      currentCount = count;
    }
    else {
      currentCount = max;
    }
  }

}
