/*
 * Circle marker at a map point: a filled inner circle over a darker, larger ring. Its width and
 * height serve other code as its touch box. Touch calls are forwarded to an optional listener, and
 * cleanUp is a hook for subclasses that own bitmaps.
 */
package net.jallanor.util.uiview.mapuiview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import net.jallanor.util.map.util.MapPixelPoint;
import net.jallanor.util.map.util.MapPoint;

public class MapUiViewMarker
{
	private MapPoint						mMapPoint						= null;
	int										radius							= 10;
	private int								mWidth							= 0;
	private int								mHeight							= 0;
	private OnMapUiViewMarkerTouchListener	mOnMapUiViewMarkerTouchListener	= null;
	int										outerRadius						= 10;
	private Paint							mInDrawPaint					= new Paint();
	private Paint							mOutDrawPaint					= new Paint();


	/**
	 * The default radius of 10 gives an outer ring of 12 and a box of 24 by 24.
	 */
	public MapUiViewMarker()
	{
		setLocation(new MapPoint());
		setColor(Color.RED);
		setRadius(radius);
	}



	public void cleanUp()
	{
		// サブクラスで使用済みの Bitmap などを破棄する
	}



	public int getHeight()
	{
		return mHeight;
	}



	public MapPoint getLocation()
	{
		return mMapPoint;
	}



	public int getRadius()
	{
		return radius;
	}



	public int getWidth()
	{
		return mWidth;
	}



	public void onDraw(int tileNumX, int tileNumY, final int tileSize, final Canvas canvas, final Rect rect)
	{
		// The marker's pixel offset inside the tile at rect places both circles; the outer ring is
		// drawn first so the inner circle stays on top.
		final MapPixelPoint mapPixelPoint = mMapPoint.getMapPixelPoint(tileSize, rect.right - rect.left);

		final int x = rect.left + mapPixelPoint.getOffsetXY().x;
		final int y = rect.top + mapPixelPoint.getOffsetXY().y;

		canvas.drawCircle(x, y, outerRadius, mOutDrawPaint);
		canvas.drawCircle(x, y, radius, mInDrawPaint);

	}



	public void onTouchDown()
	{
		if (mOnMapUiViewMarkerTouchListener != null)
		{
			mOnMapUiViewMarkerTouchListener.onTouchDown(this);
		}
	}

	public void onTouchMove()
	{
		if (mOnMapUiViewMarkerTouchListener != null)
		{
			mOnMapUiViewMarkerTouchListener.onTouchMove(this);
		}
	}

	public void onTouchUp()
	{
		if (mOnMapUiViewMarkerTouchListener != null)
		{
			mOnMapUiViewMarkerTouchListener.onTouchUp(this);
		}
	}


	public void setColor(final int argb)
	{
		mInDrawPaint.setColor(argb);

		// Color.TRANSPARENT has zero RGB channels, so each ring channel is 30% of the fill, for
		// example red 200 becomes 60, and the ring is drawn fully opaque.
		final int red = (int) (0.7f * (double) Color.red(Color.TRANSPARENT) + 0.3f * (double) Color.red(argb));
		final int green = (int) (0.7f * (double) Color.green(Color.TRANSPARENT) + 0.3f * (double) Color.green(argb));
		final int blue = (int) (0.7f * (double) Color.blue(Color.TRANSPARENT) + 0.3f * (double) Color.blue(argb));

		mOutDrawPaint.setColor(Color.argb(0xFF, red, green, blue));
	}


	public void setLocation(final MapPoint mapPoint)
	{
		mMapPoint = mapPoint;
	}



	public void setOnMapUiViewMarkerTouchListener(final OnMapUiViewMarkerTouchListener l)
	{
		mOnMapUiViewMarkerTouchListener = l;
	}



	public void setRadius(final int radius)
	{
		this.radius = radius;
		// Ring radius is 1.2 times the radius and at least 2: radius 1 gives 1, which is raised to
		// 2, giving a box of 4 by 4.
		int w = (int) (radius * 1.2);
		if (w < 2)
		{
			w = 2;
		}
		outerRadius = w;
		mWidth = outerRadius * 2;
		mHeight = mWidth;
	}



	/**
	 * Replaces the box set by setRadius; whichever of the two runs last wins.
	 */
	public void setSize(final int width, final int height)
	{
		mWidth = width;
		mHeight = height;
	}
}
