/*
 * Keeps markers in buckets by the tile they fall in at the current zoom, so drawing and touch
 * tests only look at one tile's bucket. Two maps stay in step: one maps a tile index to a marker
 * list, the other maps a marker's hashCode to MarkerData holding its current index. updateMarker
 * moves a marker between buckets, and onZoomChanged rebuilds every bucket for the new level.
 * Removal and clearing use MarkerData to find the bucket, and every change holds the instance
 * lock.
 */
package net.jallanor.util.uiview.mapuiview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.jallanor.util.map.util.MapPixelPoint;
import net.jallanor.util.map.util.MapPoint;

public class MapUiViewMarkerLayer extends MapUiViewLayer
{
	/**
	 * Pixel size passed where only the tile number of a location is used, not its offset.
	 */
	private static final int							DUMMY_MAP_SIZE					= 256;

	private HashMap<Long, ArrayList<MapUiViewMarker>>	mMarkerDataMappingDataList		= new HashMap<Long, ArrayList<MapUiViewMarker>>();

	/**
	 * Last marker found under a touch in onTouchDown.
	 */
	private MapUiViewMarker								mDownMapUiViewMarker			= null;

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

	/**
	 * Maps a marker's hashCode to its MarkerData, which gives the bucket to search on removal.
	 */
	private HashMap<Integer, MarkerData> mMarkerDataList = new HashMap<Integer, MarkerData>();




	public MapUiViewMarkerLayer(final Context context)
	{
		super(context);
	}



	/**
	 * Index of the tile that holds the marker at the layer's current zoom level, in the same form
	 * as the keys of the bucket map.
	 */
	private long getIndex(final MapUiViewMarker mapUiViewMarker)
	{
		// ズームレベルごとのインデックスを作成
		final MapPoint mapPoint = mapUiViewMarker.getLocation();
		final int zoomLevel = (int) getZoomLevel();
		final MapPixelPoint mapPixelPoint = mapPoint.getMapPixelPoint(zoomLevel, DUMMY_MAP_SIZE);
		final long index = computeIndex(mapPixelPoint.getTileXY().x, mapPixelPoint.getTileXY().y, zoomLevel);

		return index;
	}



	@Override
	protected void onZoomChanged(final long zoomLevel)
	{
		synchronized (this)
		{
			// A fresh map is filled and then swapped in, because indexes change with the zoom and
			// buckets cannot be updated in place.
			final HashMap<Long, ArrayList<MapUiViewMarker>> zoomedMapUiViewMarkerList = new HashMap<Long, ArrayList<MapUiViewMarker>>();
			final Collection<ArrayList<MapUiViewMarker>> markerList = mMarkerDataMappingDataList.values();

			for (final ArrayList<MapUiViewMarker> dataList : markerList)
			{
				for (int i = 0; i < dataList.size(); i++)
				{
					final MapUiViewMarker mapUiViewMarker = dataList.get(i);
					final MapPixelPoint mapPixelPoint = mapUiViewMarker.getLocation().getMapPixelPoint((int) zoomLevel, DUMMY_MAP_SIZE);
					final long index = computeIndex(mapPixelPoint.getTileXY().x, mapPixelPoint.getTileXY().y, zoomLevel);

					ArrayList<MapUiViewMarker> markerList_ = zoomedMapUiViewMarkerList.get(index);

					if (markerList_ == null)
					{
						markerList_ = new ArrayList<MapUiViewMarker>();
					}

					markerList_.add(mapUiViewMarker);

					zoomedMapUiViewMarkerList.put(index, markerList_);

					// Each marker in a bucket is expected to have a MarkerData entry; that same
					// object receives the new index.
					MarkerData markerData = mMarkerDataList.get(mapUiViewMarker.hashCode());
					markerData.index = index;
					markerData.marker = mapUiViewMarker;
					mMarkerDataList.put(mapUiViewMarker.hashCode(), markerData);
				}
			}

			mMarkerDataMappingDataList.clear();
			mMarkerDataMappingDataList = zoomedMapUiViewMarkerList;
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
		final long index = computeIndex(tileNumX, tileNumY, tileSize);

		synchronized (this)
		{
			// Tiles without markers have no bucket and draw nothing here.
			final ArrayList<MapUiViewMarker> markerList = mMarkerDataMappingDataList.get(index);

			if (markerList != null)
			{
				// マーカーの描画
				for (int i = 0; i < markerList.size(); i++)
				{
					final MapUiViewMarker mapUiViewMarker = markerList.get(i);
					mapUiViewMarker.onDraw(tileNumX, tileNumY, tileSize, canvas, rect);
				}
			}
		}
	}



	@Override
	public void onDrawStop(final int dummyTileNumX, final int dummyTileNumY, final int tileSize, final Canvas dummyCanvas, final Rect dummyRect)
	{
		// いまのところ何もしない
	}



	@Override
	public void onCenter(final MapPoint mapPoint)
	{
		// いまのところ何もしない
	}



	@Override
	public boolean onTouchDown(final MotionEvent ev, final MapPoint mapPoint)
	{
		final long zoomLevel = getZoomLevel();
		final int tileSize = getTilePixelSize();

		final MapPixelPoint mapPixelPoint = mapPoint.getMapPixelPoint((int) zoomLevel, tileSize);
		final Point offsetTouchPoint = mapPixelPoint.getOffsetXY();

		final Point tileXY = mapPixelPoint.getTileXY();

		// Only the touched tile's bucket is searched, so a marker whose box reaches into this tile
		// from a neighbour is not found.
		long index = computeIndex(tileXY.x, tileXY.y, zoomLevel);

		boolean touched = false;

		synchronized (this)
		{
			final ArrayList<MapUiViewMarker> markerList = mMarkerDataMappingDataList.get(index);

			if (markerList != null)
			{
				// タッチ位置にあるマーカーを探す
				for (int i = 0; i<markerList.size(); i++)
				{
					final MapUiViewMarker mapUiViewMarker = markerList.get(i);

					final MapPixelPoint mapPixelPoint_ = mapUiViewMarker.getLocation().getMapPixelPoint((int) zoomLevel, tileSize);

					final int halfWidth = mapUiViewMarker.getWidth() / 2;
					final int halfHeight = mapUiViewMarker.getHeight() / 2;

					final Point offsetMarkPoint = mapPixelPoint_.getOffsetXY();

					final int deltaX = offsetMarkPoint.x - offsetTouchPoint.x;
					final int deltaY = offsetMarkPoint.y - offsetTouchPoint.y;

					// Strict bounds: a marker 24 wide has halfWidth 12, so deltaX must be -11 to
					// 11. Every marker hit gets onTouchDown, and the last one hit is kept.
					if (-halfWidth < deltaX && deltaX < halfWidth && -halfHeight < deltaY && deltaY < halfHeight)
					{
						mapUiViewMarker.onTouchDown();
						touched = true;
						mDownMapUiViewMarker = mapUiViewMarker;
					}
				}
			}
		}

		return touched;
	}



	/**
	 * Calls cleanUp on the markers reached through each MarkerData's bucket, then empties both
	 * maps; a bucket shared by several markers is visited once per entry.
	 */
	public void clearMarker()
	{
		synchronized (this)
		{
			final Collection<MarkerData> markerList = mMarkerDataList.values();

			for (final MarkerData markerData : markerList)
			{
				final ArrayList<MapUiViewMarker> mappingList = mMarkerDataMappingDataList.get(markerData.index);

				for (int i = 0; i < mappingList.size(); i++)
				{
					mappingList.get(i).cleanUp();
				}
			}

			mMarkerDataMappingDataList.clear();
			mMarkerDataList.clear();
		}
	}



	/**
	 * The marker must be registered, because its MarkerData entry is used without a check; the
	 * stored marker is unlinked and then cleaned up.
	 */
	public void removeMarker(final MapUiViewMarker mapUiViewMarker)
	{
		MarkerData markerData = mMarkerDataList.get(mapUiViewMarker.hashCode());
		removeMarkerDataList(markerData.marker);
		markerData.marker.cleanUp();
	}



	/**
	 * Removes the marker by identity from its bucket and drops its MarkerData; an emptied bucket
	 * stays in the map, and for an unregistered marker the removal changes nothing.
	 */
	private void removeMarkerDataList(final MapUiViewMarker mapUiViewMarker)
	{
		synchronized (this)
		{
			final MarkerData markerData = mMarkerDataList.get(mapUiViewMarker.hashCode());

			if (markerData != null)
			{
				final ArrayList<MapUiViewMarker> markerDataList = mMarkerDataMappingDataList.get(markerData.index);

				for (int i = 0; i < markerDataList.size(); i++)
				{
					if (markerDataList.get(i) == mapUiViewMarker)
					{
						markerDataList.remove(i);
						break;
					}
				}
			}

			mMarkerDataList.remove(mapUiViewMarker.hashCode());
		}
	}



	public void setMarker(final MapUiViewMarker mapUiViewMarker)
	{
		updateMarker(mapUiViewMarker);
	}



	public void updateMarker(final MapUiViewMarker mapUiViewMarker)
	{
		// Removing first keeps a moved marker out of its old tile's bucket, so calling this again
		// after changing the location puts it in the right bucket.
		removeMarkerDataList(mapUiViewMarker);

		// ズームレベルごとのインデックスを作成
		synchronized (this)
		{
			final long index = getIndex(mapUiViewMarker);
			final MarkerData markerData = new MarkerData(index, mapUiViewMarker);

			mMarkerDataList.put(mapUiViewMarker.hashCode(), markerData);

			ArrayList<MapUiViewMarker> markerDataList = mMarkerDataMappingDataList.get(index);

			if (markerDataList == null)
			{
				markerDataList = new ArrayList<MapUiViewMarker>();
			}

			markerDataList.add(mapUiViewMarker);

			mMarkerDataMappingDataList.put(index, markerDataList);
		}
	}




}
