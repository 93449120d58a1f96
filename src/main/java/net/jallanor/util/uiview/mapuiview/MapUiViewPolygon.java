/*
 * Polyline through map points, drawn as one stroked, open path whose points are placed relative to
 * the tile currently being drawn; it defaults to red and 10 pixels wide.
 */
package net.jallanor.util.uiview.mapuiview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import net.jallanor.util.map.util.MapPixelPoint;
import net.jallanor.util.map.util.MapPoint;

public class MapUiViewPolygon
{
	private ArrayList<MapPoint>	mMapPointList	= new ArrayList<MapPoint>();
	private Paint				mDrawPaint		= new Paint();




	public MapUiViewPolygon()
	{
		mDrawPaint.setColor(Color.RED);
		mDrawPaint.setStyle(Style.STROKE);
		mDrawPaint.setStrokeWidth(10f);
	}



	/**
	 * Canvas position of a point from its tile distance to the drawn tile plus its offset: with
	 * tile width 256, point tile (5,3), offset (10,20) and drawn tile (4,3) at rect (100,0), the
	 * result is (366,20).
	 */
	private Point calculateDrawPoint(final MapPixelPoint mapPixelPoint, int tileNumX, int tileNumY, final Rect rect)
	{
		final int tileWidth = rect.right - rect.left;
		final int tileHeight = rect.bottom - rect.top;

		final int x = (mapPixelPoint.getTileXY().x - tileNumX) * tileWidth + rect.left;
		final int y = (mapPixelPoint.getTileXY().y - tileNumY) * tileHeight + rect.top;

		return new Point(x + mapPixelPoint.getOffsetXY().x, y + mapPixelPoint.getOffsetXY().y);
	}



	public void clearPolygon()
	{
		mMapPointList.clear();
	}



	public void onDraw(int tileNumX, int tileNumY, final int tileSize, final Canvas canvas, final Rect rect)
	{

		final Path path = new Path();

		// Fewer than two points draw nothing; the path is never closed, so the last point is not
		// joined to the first.
		if (mMapPointList.size() > 1)
		{
			final int tileWidth = rect.right - rect.left;

			Point point = calculateDrawPoint(mMapPointList.get(0).getMapPixelPoint(tileSize, tileWidth), tileNumX, tileNumY, rect);

			path.moveTo(point.x, point.y);

			for (int i = 1; i < mMapPointList.size(); i++)
			{
				point = calculateDrawPoint(mMapPointList.get(i).getMapPixelPoint(tileSize, tileWidth), tileNumX, tileNumY, rect);
				path.lineTo(point.x, point.y);
			}

			canvas.drawPath(path, mDrawPaint);
		}
	}



	public void setColor(final int argb)
	{
		mDrawPaint.setColor(argb);
	}



	/**
	 * The caller's list is kept by reference, so later changes to it show on the next draw, and
	 * clearPolygon empties it.
	 */
	public void setPolygon(final ArrayList<MapPoint> mapPointList)
	{
		mMapPointList = mapPointList;
	}



	public void setStrokeWidth(final int width)
	{
		mDrawPaint.setStrokeWidth(width);
	}
}
