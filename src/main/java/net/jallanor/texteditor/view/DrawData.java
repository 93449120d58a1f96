/*
 * Mutable holder for where drawing starts: a line index and an x, y point, and setStartPosition
 * writes into the same PointF that getStartPosition returns.
 */
package net.jallanor.texteditor.view;

import android.graphics.PointF;

public class DrawData {

	private int mDrawLinePosition = 0;
	private PointF mDrawStartPosition = new PointF();

	public int getLinePosition() {
		return mDrawLinePosition;
	}

	public PointF getStartPosition() {
		return mDrawStartPosition;
	}

	public void setLinePosition(int linePosition) {
		mDrawLinePosition = linePosition;
	}

	public void setStartPosition(float x, float y) {
		mDrawStartPosition.x = x;
		mDrawStartPosition.y = y;
	}
}
