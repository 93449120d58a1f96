/*
 * Task manager that keeps one rectangle of tiles, guarded by the instance lock, so callers can ask
 * whether a tile lies outside the current range.
 */
package net.jallanor.util.uiview.mapuiview;

import net.jallanor.util.task.ApiTaskManager;

public class MapApiTaskManager extends ApiTaskManager
{
	private int	mMinX	= 0;
	private int	mMaxX	= 0;
	private int	mMinY	= 0;
	private int	mMaxY	= 0;


	public MapApiTaskManager(final int taskPoolNum)
	{
		super(taskPoolNum);

	}



	/**
	 * Bounds are inclusive: with x 2..5 and y 3..4, tile (5,3) returns false and (6,3) returns
	 * true.
	 */
	public boolean isFilter(final int tileX, final int tileY)
	{
		synchronized (this)
		{
			if (mMinX <= tileX && tileX <= mMaxX)
			{
				if (mMinY <= tileY && tileY <= mMaxY)
				{
					return false;
				}
			}

			return true;
		}
	}



	public void setFilter(final int minX, final int maxX, final int minY, final int maxY)
	{
		synchronized (this)
		{
			mMinX = minX;
			mMaxX = maxX;
			mMinY = minY;
			mMaxY = maxY;
		}
	}
}
