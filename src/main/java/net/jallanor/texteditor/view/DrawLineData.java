/*
 * Pairs a line index with its rectangle; setRect keeps the caller's RectF object itself, so later
 * changes to it show through getRect.
 */
package net.jallanor.texteditor.view;

import android.graphics.RectF;

public class DrawLineData {

	private int mLinePosition;
	private RectF mRect = new RectF();

	public int getLinePosition() {
		return mLinePosition;
	}

	public RectF getRect() {
		return mRect;
	}

	public void setLinePosition(int linePosition) {
		mLinePosition = linePosition;
	}

	public void setRect(RectF rect) {
		mRect = rect;
	}
}
