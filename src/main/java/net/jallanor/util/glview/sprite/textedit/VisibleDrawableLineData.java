/*
 * Records one character position as three indices (logical line, wrapped line within it, character
 * within that wrapped line), together with the line objects they refer to and the draw point
 * there. Its comparisons order positions by line, then wrapped line, then character.
 */
package net.jallanor.util.glview.sprite.textedit;

import android.graphics.PointF;

public class VisibleDrawableLineData {
	public VisibleDrawableLineData(
			int lineDataPosition,
			LineData lineData,
			int drawableLineDataPosition,
			LineData.DrawableLineData drawableLineData,
			int charDataPosition,
			PointF drawPoint) {
		this.mLineDataPosition = lineDataPosition;
		this.mLineData = lineData;
		this.mDrawableLineDataPosition = drawableLineDataPosition;
		this.mDrawableLineData = drawableLineData;
		this.mCharDataPosition = charDataPosition;
		// The point is copied so later changes to the caller's point, such as one advanced while
		// walking lines, do not move this position.
		this.mDrawPoint  = new PointF(drawPoint.x, drawPoint.y);
	}
	
	public void cleanUp() {
		// Copies share mLineData and mDrawableLineData, so cleaning up one instance cleans up the
		// line objects seen by every copy.
		this.mLineData.cleanUp();
		this.mDrawableLineData.cleanUp();
		this.mDrawPoint = null;
	}
	
	/**
	 * The character index is ignored, so this is true for any two positions on the same wrapped
	 * line.
	 */
	public boolean isSameVisibleDrawableLinePosition(VisibleDrawableLineData vdlData) {
		if (vdlData.mLineDataPosition == this.mLineDataPosition && 
			vdlData.mDrawableLineDataPosition == this.mDrawableLineDataPosition)
			return true;
		return false;
	}
	public boolean isSameLineDataPosition(VisibleDrawableLineData vdlData) {
		if (vdlData.mLineDataPosition == this.mLineDataPosition)
			return true;
		return false;
	}
	public boolean isSameCharPosition(VisibleDrawableLineData vdlData) {
		if (vdlData.mLineDataPosition == this.mLineDataPosition && 
			vdlData.mDrawableLineDataPosition == this.mDrawableLineDataPosition &&
			vdlData.mCharDataPosition == this.mCharDataPosition )
			return true;
		return false;
	}

	/**
	 * A strict order on the three indices: equal positions give false, and (2,0,0) is greater than
	 * (1,5,9).
	 */
	public boolean isGreaterThan(VisibleDrawableLineData vdlData) {
		if (vdlData.mLineDataPosition < this.mLineDataPosition)
			return true;
		if (vdlData.mLineDataPosition == this.mLineDataPosition) {
			if (vdlData.mDrawableLineDataPosition < this.mDrawableLineDataPosition)
				return true;
			if (vdlData.mDrawableLineDataPosition == this.mDrawableLineDataPosition) {
				if (vdlData.mCharDataPosition < this.mCharDataPosition)
					return true;
			}
		}
		return false;
	}
	public VisibleDrawableLineData(VisibleDrawableLineData vdlData) {
		this.mLineDataPosition = vdlData.mLineDataPosition;
		// Line objects are shared by reference; only the point is duplicated.
		this.mLineData = vdlData.mLineData;
		this.mDrawableLineDataPosition = vdlData.mDrawableLineDataPosition;
		this.mDrawableLineData = vdlData.mDrawableLineData;
		this.mCharDataPosition = vdlData.mCharDataPosition;
		this.mDrawPoint  = new PointF(vdlData.mDrawPoint.x, vdlData.mDrawPoint.y);
	}
	public int				mLineDataPosition = 0;
	public int				mDrawableLineDataPosition = 0;
	public int				mCharDataPosition = 0;
	
	public LineData			mLineData;
	public LineData.DrawableLineData	mDrawableLineData;
	
	public PointF			mDrawPoint;
	
}
