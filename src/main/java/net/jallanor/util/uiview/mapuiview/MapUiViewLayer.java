/*
 * Base for map layers: it holds the zoom level and tile pixel size and turns tile coordinates into
 * one long index. Subclasses implement drawing callbacks that receive tile numbers, tile size, a
 * canvas and a target rectangle. Zoom changes reach subclasses through onZoomChanged.
 */
package net.jallanor.util.uiview.mapuiview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import net.jallanor.util.map.tile.MapTile;
import net.jallanor.util.map.util.MapPoint;
import net.jallanor.util.util.DpDx;

public abstract class MapUiViewLayer
{
	private Context	mContext	= null;
	private DpDx	mDpDx		= null;

	private long	mZoomLevel	= 17;		// ズームレベル （一辺が 1 << mZoomLevel タイルに別れる。0オリジン)

	private int mTilePixelSize = 256;




	public MapUiViewLayer(final Context context)
	{
		mContext = context;
		mDpDx = new DpDx(context);
	}



	protected int dpToDx(final int dp)
	{
		return mDpDx.dpToDx(dp);
	}



	protected Context getContext()
	{
		return mContext;
	}



	protected int getTilesPerSide()
	{
		// The shift is done in int, so zoom 3 gives 8 tiles per side, and only levels up to 30
		// give a positive count.
		return (1 << mZoomLevel);
	}



	protected long computeIndex(final long tileX, final long tileY, final long zoomLevel)
	{
		// Row-major index: zoom 2 has 4 tiles per side, so tile (1,2) maps to 1 + 2 * 4 = 9.
		return (tileX + tileY * (1 << zoomLevel));
	}



	protected long computeTileIndex(final MapTile mapTile)
	{
		return (mapTile.getX() + (long) mapTile.getY() * (1 << mapTile.getZoomLevel()));
	}



	public int getTilePixelSize()
	{
		return mTilePixelSize;
	}



	public long getZoomLevel()
	{
		return mZoomLevel;
	}



	/**
	 * Touch hooks return false by default; a subclass returns true when it handled the touch.
	 */
	public boolean onTouchDown(final MotionEvent ev, final MapPoint mapPoint)
	{
		return false;
	}



	public boolean onTouchMove(final MotionEvent ev, final MapPoint mapPoint)
	{
		return false;
	}



	public boolean onTouchUp(final MotionEvent ev, final MapPoint mapPoint)
	{
		return false;
	}



	protected abstract void onZoomChanged(final long zoomLevel);

	public abstract void onDrawStart(final int tileX, final int tileY, final int tileSize, final int tileNumX, final int tileNumY, final Canvas canvas);

	public abstract void onDrawing(final int tileNumX, final int tileNumY, final int tileSize, final Canvas canvas, final Rect rect);

	public abstract void onDrawStop(final int tileNumX, final int tileNumY, final int tileSize, final Canvas canvas, final Rect rect);

	public abstract void onCenter(final MapPoint mapPoint);




	public String getCopyRight()
	{
		return null;
	}



	public void setTilePixelSize(final int tileSize)
	{
		mTilePixelSize = tileSize;
	}



	/**
	 * The field is updated before onZoomChanged runs, so a subclass that reads getZoomLevel there
	 * sees the new level; setting the same level again does nothing more.
	 */
	public void setZoomLevel(final long zoomLevel)
	{
		final boolean changed = (mZoomLevel != zoomLevel);

		mZoomLevel = zoomLevel;

		if (changed)
		{
			onZoomChanged(zoomLevel);
		}
	}
}
