/*
 * Does the same mark placement, cursor measuring and scrolling for vertical text, where each line
 * is a column one padded text width wide and columns run leftward from the canvas's right edge. A
 * change of canvas size rewraps every line and puts the current cursor back on the same character
 * of its logical line, doing that work while holding the monitor of the line list.
 */
package net.jallanor.util.glview.sprite.textedit;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.LinkedList;

public class TextEditControlVertical extends TextEditControl {

	public TextEditControlVertical(TextEditConfig config) {
		super(config);
	}
	
	@Override
	public void changeSelectStartFromSelectStop() {
		// Uses the character at mSelectStop's position, the mark being moved. x moves right by the
		// end bitmap's width plus the character's width. y moves up by the character's height and
		// is recentred from half the end bitmap's height to half the start bitmap's height. With a 24x24 character and both bitmaps 16x32, the point
		// moves by (+40, -24).
		VisibleDrawableLineData vdlDataStart =  mSelectStop.mVisibleDrawableLineData;
		CharData  prevCharData = vdlDataStart.mDrawableLineData.getCharData(vdlDataStart.mCharDataPosition);
		mSelectStop.mDrawPoint.x = mSelectStop.mDrawPoint.x + mConfig.mBitmapSelectEnd.getWidth() + prevCharData.getWidth();
		mSelectStop.mDrawPoint.y = mSelectStop.mDrawPoint.y - prevCharData.getHeight() +  mConfig.mBitmapSelectEnd.getHeight() / 2 - mConfig.mBitmapSelectStart.getHeight() / 2;
		
		mSelectStop.mBitmap = mConfig.mBitmapSelectStart;
		// Both fields now refer to one object, so a change through either shows in both.
		mSelectStart = mSelectStop;
	}

	@Override
	public void changeSelectStopFromSelectStart() {
		// This reverses changeSelectStartFromSelectStop, using the character at mSelectStart: x
		// moves left by the character width plus the end bitmap width and y moves down, so a 24x24
		// character with 16x32 bitmaps gives (-40, +24).
		VisibleDrawableLineData vdlData =  mSelectStart.mVisibleDrawableLineData;
		CharData  prevCharData = vdlData.mDrawableLineData.getCharData(vdlData.mCharDataPosition);

		mSelectStart.mDrawPoint.x = mSelectStart.mDrawPoint.x - prevCharData.getWidth() - mConfig.mBitmapSelectEnd.getWidth();
		mSelectStart.mDrawPoint.y = mSelectStart.mDrawPoint.y + mConfig.mBitmapSelectStart.getHeight() / 2 + prevCharData.getHeight() - mConfig.mBitmapSelectEnd.getHeight() / 2;

		mSelectStart.mBitmap =  mConfig.mBitmapSelectEnd;
		mSelectStop = mSelectStart;
	}
	@Override
	public void createSelectStart(PointF drawPoint, CharData charData, VisibleDrawableLineData vdlData) {
		// 縦書きの始点は下返しにするので、始点のドロー座標から対象文字の座標数値で横分がタッチ点が右端になる。
		float x = drawPoint.x + charData.getWidth();
		// y centres the start bitmap on the character's top edge; with drawPoint (100,200), a
		// 24-wide character and a 16x32 bitmap the mark is at (124,184).
		float y = drawPoint.y - mConfig.mBitmapSelectStart.getHeight() / 2;
		PointF point = new PointF(x, y);
		mSelectStart = new SelectMarkData(new VisibleDrawableLineData(vdlData), point, mConfig.mBitmapSelectStart, mConfig.mPaintSelectStart);
	}

	
	@Override
	public void createSelectStartFromCurrentCursor() {
		// 縦書きの始点は下返しにするので、始点のドロー座標から対象文字の座標数値で横分がタッチ点が右端になる。
		float x = mCurrentCursor.mDrawPoint.x + mCurrentCharData.getWidth();
		float y = mCurrentCursor.mDrawPoint.y - mConfig.mBitmapSelectStart.getHeight() / 2;
		PointF point = new PointF(x, y);
		mSelectStart = new SelectMarkData(new VisibleDrawableLineData(mCurrentCursor), point, mConfig.mBitmapSelectStart, mConfig.mPaintSelectStart);
	}

	@Override
	public void createSelectStop(PointF drawPoint, CharData charData, VisibleDrawableLineData vdlData) {
		// The end mark sits wholly left of the character and is centred on its bottom edge; with
		// drawPoint (100,200), a 24x24 character and a 16x32 bitmap it is at (84,208).
		float x = drawPoint.x - mConfig.mBitmapSelectEnd.getWidth();
		float y = drawPoint.y + charData.getHeight() - mConfig.mBitmapSelectEnd.getHeight() / 2;
		PointF point = new PointF(x, y);
		mSelectStop = new SelectMarkData(new VisibleDrawableLineData(vdlData), point, mConfig.mBitmapSelectEnd, mConfig.mPaintSelectEnd);
	}

	
	@Override
	public void createSelectStopFromCurrentCursor() {
		// Same placement as createSelectStop, taken from the current cursor and mCurrentCharData.
		float x = mCurrentCursor.mDrawPoint.x - mConfig.mBitmapSelectEnd.getWidth();
		float y = mCurrentCursor.mDrawPoint.y  + mCurrentCharData.getHeight() - mConfig.mBitmapSelectEnd.getHeight() / 2;
		PointF point = new PointF(x, y);
		mSelectStop = new SelectMarkData(new VisibleDrawableLineData(mCurrentCursor), point, mConfig.mBitmapSelectEnd, mConfig.mPaintSelectEnd);
	}

	@Override
	public PointF measureDistanceCursorInVisibleRect(
			int lineDataPosition,
			int drawableLineDataPosition,
			PointF drawPoint,
			LineData.DrawableLineData drawableLineData,
			RectF currentTouchRect) {
		
		PointF distancePoint = new PointF(0, 0);
		// textHeight holds the padded column width here, and the right limit leaves one column so
		// only a column shown whole counts; with left 0, right 480 and width 40 the band for draw
		// x is 0 to 440.
		float textHeight =  mConfig.getTextWidthWithPadding();
		float currentDrawableRight = currentTouchRect.right - textHeight;
		float currentDrawableLeft = currentTouchRect.left;
		
		if (currentDrawableLeft <= drawPoint.x && drawPoint.x <= currentDrawableRight) {
			if (mCurrentCursor.mLineDataPosition == lineDataPosition &&
				mCurrentCursor.mDrawableLineDataPosition == drawableLineDataPosition)
				return distancePoint;
		} else {
			// For the cursor's column outside the band, x is the scroll needed to bring it in: a
			// column at -30 gives +30 and one at 470 gives -30.
			if (mCurrentCursor.mLineDataPosition == lineDataPosition &&
				mCurrentCursor.mDrawableLineDataPosition == drawableLineDataPosition) {
				if (drawPoint.x < currentDrawableLeft)
					distancePoint.x = currentDrawableLeft - drawPoint.x;
				else 
				if (drawPoint.x > currentDrawableRight)
					distancePoint.x = currentDrawableRight - drawPoint.x;
				return distancePoint;
			}
		}
		// drawPoint moves one column left only on the path that returns null, ready for the next
		// column.
		drawPoint.x -=  textHeight;
		return null;
	}

	@Override
	public void onChangeCanvasRect(LinkedList<LineData> linkedLineData, Rect canvasRect) {
		// The cached line position is set to -1 and the column length taken from the canvas bottom
		// edge before any line is rewrapped.
		mCachedLinePosition = -1;
		mConfig.setDrawableLineSize(canvasRect.bottom);

		synchronized(linkedLineData) {
			// カーソルの行内での文字位置を求め、再計算後の折り返し行に配置し直す
			LinkedList<LineData.DrawableLineData> drawableLineDataList  = mCurrentCursor.mLineData.getDrawableLineData();
			// save becomes the cursor's character offset in its whole logical line, summed over
			// the wrapped lines before it, so the position survives the rewrap.
			int save = 0;
			for (int i = 0; i < mCurrentCursor.mDrawableLineDataPosition; i++) 
				save += drawableLineDataList.get(i).getCharCount();
			save += mCurrentCursor.mCharDataPosition;
			for (int i = 0; i <  linkedLineData.size(); i++) 
				linkedLineData.get(i).calculationDrawableLineData();

			// Subtracts each new wrapped line's count until the offset fits; old wraps 10 and 10
			// with the cursor at wrap 1, char 3 give save 13, and new wraps 8, 8, 4 give wrap 1,
			// char 5.
			drawableLineDataList  = linkedLineData.get(mCurrentCursor.mLineDataPosition).getDrawableLineData();
			for (int i = 0; i <  drawableLineDataList.size(); i++) { 
				LineData.DrawableLineData drawableLineData =  drawableLineDataList.get(i);		
				// Because the test is >, an offset equal to a wrap's count stays at the end of
				// that wrap instead of moving to the start of the next.
				if ( save > drawableLineData.getCharCount()) {
					save -= drawableLineDataList.get(i).getCharCount();	
				} else {
					mCurrentCursor.mDrawableLineData  =  drawableLineData; 
					mCurrentCursor.mDrawableLineDataPosition = i; 
					mCurrentCursor.mCharDataPosition = save; 
					break;
				}
			}

		}
	}

	@Override
	public PointF onCreateDrawPoint(Rect canvasRect) {
		// The first column starts one text width in from the right edge, at the top.
		return new PointF(canvasRect.right - mConfig.getTextWidth(), 0);
	}

	@Override
	public void onScrollPrevLine(
			PointF drawPoint, PointF lineDataDrawPoint,
			PointF selectStartPoint, PointF selectStopPoint) {
		
		float textWidth =  mConfig.getTextWidthWithPadding();
		// The previous line is the column to the left, so every point shifts left one padded
		// width; null selection points are skipped.
		drawPoint.x  -=  textWidth;
		lineDataDrawPoint.x -=  textWidth;
		if (selectStartPoint != null)
			selectStartPoint.x -=  textWidth;
		if (selectStopPoint != null)
			selectStopPoint.x -=  textWidth;
	}

	@Override
	public void onScrollNextLine(
			PointF drawPoint, PointF lineDataDrawPoint,
			PointF selectStartPoint, PointF selectStopPoint) {
		
		float textWidth =  mConfig.getTextWidthWithPadding();
		drawPoint.x  +=  textWidth;
		lineDataDrawPoint.x += textWidth;
		if (selectStartPoint != null)
			selectStartPoint.x += textWidth;
		if (selectStopPoint != null)
			selectStopPoint.x += textWidth;
	}

	@Override
	public void onSetDrawableLineSize(Rect canvasRect) {
		// Column length is the canvas height.
		getConfig().setDrawableLineSize(canvasRect.bottom  - canvasRect.top);
	}
}
