/*
 * Keeps an offscreen ARGB bitmap sized to the view; callers draw into it through getCanvas, and it
 * is copied onto the screen canvas at the view's position. Each rect change recycles the old
 * bitmap and makes a fresh transparent one, so drawn content does not survive a resize.
 */
package net.jallanor.util.uiview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

public class UiCanvas extends UiView {

  private Bitmap mBitmap;
  private Canvas mCanvas;

  public String mName;

  @Override
  public void onDrawView (Canvas canvas) {
    if (mBitmap == null) {
      return;
    }
    canvas.drawBitmap (mBitmap, getX (), getY (), null);
  }

  @Override
  protected void onRectChanged (int x, int y, int width, int height) {
    if (mBitmap != null) {
      mBitmap.recycle ();
    }

    // A zero width or height leaves no bitmap or canvas, and drawing then does nothing.
    if (width == 0 || height == 0) {
      mBitmap = null;
      mCanvas = null;
      return;
    }

    mBitmap = Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888);
    mCanvas = new Canvas (mBitmap);
    // Clears every pixel to fully transparent.
    mCanvas.drawColor (0x00000000, PorterDuff.Mode.CLEAR);
  }

  @Override
  public void cleanUp () {
    super.cleanUp ();
    if (mBitmap != null) {
      mBitmap.recycle ();
    }
  }

  public Bitmap getBitmap () {
    return mBitmap;
  }

  public Canvas getCanvas () {
    return mCanvas;
  }
}
