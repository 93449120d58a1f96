/*
 * Places and moves the selection start and end marks, finds how far the cursor's line lies outside
 * the visible area, and shifts draw points when scrolling, for text laid out in rows that stack
 * downward from (0,0). Each row is one padded text height tall, and each mark is placed from a
 * character's draw point using the configured start or end bitmap.
 */
package net.jallanor.util.glview.sprite.textedit;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.LinkedList;

public class TextEditControlLandscape extends TextEditControl {
	
	public TextEditControlLandscape(TextEditConfig config) {
		super(config);
	}
	
	@Override
	public void changeSelectStartFromSelectStop() {
		// Moves the point from the end mark's spot to the start mark's spot: left by half of each
		// bitmap's width and up by both heights, so with both bitmaps 16x32 it moves by (-16,
		// -64).
		mSelectStop.mDrawPoint.x = mSelectStop.mDrawPoint.x - mConfig.mBitmapSelectEnd.getWidth() / 2 - mConfig.mBitmapSelectStart.getWidth() / 2;
		mSelectStop.mDrawPoint.y = mSelectStop.mDrawPoint.y - mConfig.mBitmapSelectEnd.getHeight() - mConfig.mBitmapSelectStart.getHeight();
		mSelectStop.mBitmap = mConfig.mBitmapSelectStart;
		
		// Both fields now refer to the same SelectMarkData object, so a later change made through
		// either one shows in both.
		mSelectStart = mSelectStop;
		
	}

	@Override
	public void changeSelectStopFromSelectStart() {
		mSelectStart.mDrawPoint.x = mSelectStart.mDrawPoint.x + mConfig.mBitmapSelectStart.getWidth() / 2 + mConfig.mBitmapSelectEnd.getWidth() / 2;
		mSelectStart.mDrawPoint.y = mSelectStart.mDrawPoint.y + mConfig.mBitmapSelectStart.getHeight() + mConfig.mBitmapSelectEnd.getHeight();
		mSelectStart.mBitmap = mConfig.mBitmapSelectEnd;
		
		mSelectStop = mSelectStart;
		
	}

	@Override
	public void createSelectStart(PointF drawPoint, CharData charData, VisibleDrawableLineData vdlData) {
		// カーソルの左下を０にしてタッチ座標の左下
		float x = drawPoint.x - mConfig.mBitmapSelectStart.getWidth() / 2;
		// Centres the start bitmap on x and puts it fully above y; with drawPoint (100,200) and a
		// 16x32 bitmap the mark is at (92,168).
		float y = drawPoint.y - mConfig.mBitmapSelectStart.getHeight();
		PointF point = new PointF(x, y);
		// The position is copied so the mark keeps its own indices and point if vdlData changes
		// later.
		mSelectStart = new SelectMarkData(new VisibleDrawableLineData(vdlData), point, mConfig.mBitmapSelectStart, mConfig.mPaintSelectStart);
	}

	
	@Override
	public void createSelectStartFromCurrentCursor() {
		PointF point = new PointF(
				mCurrentCursor.mDrawPoint.x - mConfig.mBitmapSelectStart.getWidth() / 2,
				mCurrentCursor.mDrawPoint.y - mConfig.mBitmapSelectStart.getHeight());
		mSelectStart = new SelectMarkData(
				new VisibleDrawableLineData(mCurrentCursor),
				point,
				mConfig.mBitmapSelectStart,
				mConfig.mPaintSelectStart);
	}

	/**
	 * Centres the end mark on the character's right edge and hangs it below the character; with
	 * drawPoint (100,200), a 24x24 character and a 16x32 bitmap it sits at (116,224).
	 */
	@Override
	public void createSelectStop(PointF drawPoint, CharData charData, VisibleDrawableLineData vdlData) {
		// カーソルの左下が０なので、カーソル横幅をたして右下する
		float x = drawPoint.x + charData.getWidth()  - mConfig.mBitmapSelectEnd.getWidth() / 2;
		float y = drawPoint.y + charData.getHeight();
		PointF point = new PointF(x, y);
		mSelectStop = new SelectMarkData(new VisibleDrawableLineData(vdlData), point, mConfig.mBitmapSelectEnd, mConfig.mPaintSelectEnd);
	}

	@Override
	public void createSelectStopFromCurrentCursor() {
		// The character size comes from mCurrentCharData rather than a parameter.
		PointF point = new PointF(
				mCurrentCursor.mDrawPoint.x + this.mCurrentCharData.getWidth()  - mConfig.mBitmapSelectEnd.getWidth() / 2,
				mCurrentCursor.mDrawPoint.y + this.mCurrentCharData.getHeight());
		mSelectStop = new SelectMarkData(
				new VisibleDrawableLineData(mCurrentCursor),
				point,
				mConfig.mBitmapSelectEnd,
				mConfig.mPaintSelectEnd);
	}

	@Override
	public PointF measureDistanceCursorInVisibleRect(
			int lineDataPosition,
			int drawableLineDataPosition,
			PointF drawPoint,
			LineData.DrawableLineData drawableLineData,
			RectF currentTouchRect) {
		
		float textHeight =  mConfig.getTextHeightWithPadding();
		float currentDrawableTop = currentTouchRect.top;
		// The lower limit leaves room for one line, so a line counts as visible only if it fits
		// whole; with top 0, bottom 500 and a 40px line the band for draw y is 0 to 460.
		float currentDrawableBottom = currentTouchRect.bottom - textHeight;

		PointF distancePoint = null;
		if (currentDrawableTop <= drawPoint.y && drawPoint.y <= currentDrawableBottom) {
			// A result is made only for the cursor's line, matched by logical and wrapped-line
			// index; every other line gets null.
			if (mCurrentCursor.mLineDataPosition == lineDataPosition &&
				mCurrentCursor.mDrawableLineDataPosition == drawableLineDataPosition)
				distancePoint = new PointF(0, 0);
		} else {
			if (mCurrentCursor.mLineDataPosition == lineDataPosition &&
				mCurrentCursor.mDrawableLineDataPosition == drawableLineDataPosition) {
				distancePoint = new PointF(0, 0);
				// y is the scroll needed to bring the line into the band, positive above it and
				// negative below, so in the example a line at 480 gives -20.
				if (drawPoint.y < currentDrawableTop) 
					distancePoint.y = currentDrawableTop - drawPoint.y;
				else
				if (drawPoint.y > currentDrawableBottom) 
					distancePoint.y = currentDrawableBottom - drawPoint.y;
			} 
		}
		// drawPoint moves down one line whether or not a result is returned, so a caller walking
		// the lines can reuse it.
		drawPoint.y += textHeight;
		return distancePoint;
	}

	@Override
	public void onChangeCanvasRect(LinkedList<LineData> linkedLineData, Rect canvasRect) {
		// The row length is taken from the canvas right edge; linkedLineData is not used.
		mConfig.setDrawableLineSize(canvasRect.right);
	}
	
	@Override
	public void onSetDrawableLineSize(Rect canvasRect) {
		mConfig.setDrawableLineSize(canvasRect.right  - canvasRect.left);
	}
	

	@Override
	public PointF onCreateDrawPoint(Rect canvasRect) {
		return new PointF(0, 0);
	}
	

	@Override
	public void onScrollPrevLine(
			PointF drawPoint, PointF lineDataDrawPoint,
			PointF selectStartPoint, PointF selectStopPoint) {

		float textHeight =  mConfig.getTextHeightWithPadding();
		// Going to the previous line shifts every point down one line height; null selection
		// points are skipped.
		drawPoint.y  +=  textHeight;
		lineDataDrawPoint.y +=  textHeight;
		if (selectStartPoint != null)
			selectStartPoint.y +=  textHeight;
		if (selectStopPoint != null)
			selectStopPoint.y +=  textHeight;
	}

	@Override
	public void onScrollNextLine(
			PointF drawPoint, PointF lineDataDrawPoint,
			PointF selectStartPoint, PointF selectStopPoint) {

		float textHeight =  mConfig.getTextHeightWithPadding();
		drawPoint.y  -=  textHeight;
		lineDataDrawPoint.y -= textHeight;
		if (selectStartPoint != null)
			selectStartPoint.y -= textHeight;
		if (selectStopPoint != null)
			selectStopPoint.y -= textHeight;
	}

}
