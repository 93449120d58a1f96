/*
 * Layer that holds a list of polygons and draws them all from onDrawStop, while onDrawing and the
 * zoom hook do nothing. Each polygon appears at most once, compared by identity, and changes to
 * the list hold the instance lock.
 */
package net.jallanor.util.uiview.mapuiview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;

import net.jallanor.util.map.util.MapPoint;

public class MapUiViewPolygonLayer extends MapUiViewLayer
{
	private static final int		DUMMY_MAP_SIZE	= 256;
	private ArrayList<MapUiViewPolygon>	mPolygonList	= new ArrayList<MapUiViewPolygon>();

	class MarkerData
	{
		MapUiViewMarker	marker	= null;
		long			index	= 0;


		public MarkerData(final long index, final MapUiViewMarker mapUiViewMarker)
		{
			this.index = index;
			this.marker = mapUiViewMarker;
		}
	};


	public MapUiViewPolygonLayer(final Context context)
	{
		super(context);
	}



	@Override
	protected void onZoomChanged(final long zoomLevel)
	{
		synchronized (this)
		{
			// ズーム時に特殊処理はいまのところ不要
		}
	}



	@Override
	public void onDrawStart(final int dummyTileNumX, final int dummyTileNumY, final int tileSize, final int dummyTileNumX2, final int dummyTileNumY2, final Canvas dummyCanvas)
	{
		// いまのところ何もしない
	}



	@Override
	public void onDrawing(final int tileNumX, final int tileNumY, final int tileSize, final Canvas canvas, final Rect rect)
	{
		// 何もしない
	}



	@Override
	public void onDrawStop(final int tileNumX, final int tileNumY, final int tileSize, final Canvas canvas, final Rect rect)
	{
		// Polygons are drawn in list order, so later ones paint over earlier ones.
		for (int i = 0; i < mPolygonList.size(); i++)
		{
			mPolygonList.get(i).onDraw(tileNumX, tileNumY, tileSize, canvas, rect);
		}
	}



	@Override
	public void onCenter(final MapPoint mapPoint)
	{
		// いまのところ何もしない
	}



	/**
	 * Drops every polygon from the layer without touching the polygons' own point lists.
	 */
	public void clearPolygon()
	{
		mPolygonList.clear();
	}



	public void removePolygon(final MapUiViewPolygon mapUiViewMarker)
	{
		removeData(mapUiViewMarker);
	}



	public void setPolygon(final MapUiViewPolygon mapUiViewMarker)
	{
		updatePolygon(mapUiViewMarker);
	}



	/**
	 * Removing first keeps one entry per polygon and moves an updated polygon to the end of the
	 * list, so it is drawn last.
	 */
	public void updatePolygon(final MapUiViewPolygon convertMapUiViewMarker)
	{
		removeData(convertMapUiViewMarker);

		synchronized (this)
		{
			mPolygonList.add(convertMapUiViewMarker);
		}
	}



	/**
	 * Identity search; a polygon not in the list leaves the list unchanged.
	 */
	private void removeData(final MapUiViewPolygon mapUiViewPolygon)
	{
		synchronized (this)
		{
			for (int i = 0; i < mPolygonList.size(); i++)
			{
				if (mPolygonList.get(i) == mapUiViewPolygon)
				{
					mPolygonList.remove(i);
					break;
				}
			}
		}

	}
}
