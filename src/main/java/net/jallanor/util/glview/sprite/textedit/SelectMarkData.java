package net.jallanor.util.glview.sprite.textedit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A selection handle: the character it belongs to, and the bitmap drawn with its top-left
 * corner at mDrawPoint.
 */
public class SelectMarkData {
	public VisibleDrawableLineData mVisibleDrawableLineData;
	public PointF mDrawPoint;
	public Bitmap mBitmap;
	public Paint mPaint;

	public SelectMarkData(VisibleDrawableLineData vdlData, PointF drawPoint, Bitmap bitmap, Paint paint) {
		mVisibleDrawableLineData = vdlData;
		mDrawPoint = drawPoint;
		mBitmap = bitmap;
		mPaint = paint;
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, mDrawPoint.x, mDrawPoint.y, mPaint);
	}

	public RectF getRect() {
		return new RectF(mDrawPoint.x, mDrawPoint.y, mDrawPoint.x + mBitmap.getWidth(), mDrawPoint.y + mBitmap.getHeight());
	}
}
