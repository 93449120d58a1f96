/*
 * Loads a rectangle of map tiles at one zoom through one MapTileLoader per tile, all sharing one
 * MapApiTaskManager, and gathers the results into a grid that goes to the GetMapListener once
 * every tile has finished. It also loads single tiles for an OnGetMapListener, using pendingTiles
 * keyed by computeIndex to skip a tile already loading. For rectangle loads the manager is itself
 * the MapTileListener, so bounds, tiles and loadedCount are shared state that getMap resets and
 * the callbacks fill under the manager's lock.
 */
package net.jallanor.util.map.tile;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.HashMap;

import net.jallanor.util.develop.Debug;
import net.jallanor.util.map.xytiledata.XYTileDataSource;
import net.jallanor.util.uiview.mapuiview.MapApiTaskManager;

/**
 * MapTileLoaderを管理するクラス
 * 複数の地図を同時読み込みして同期を取る時に使用する
 * 
 */
public class MapManager implements MapTileListener {

	private GetMapListener mGetMapListener;
	private MapApiTaskManager mApiTaskManager;
	private Context mContext;
	private XYTileDataSource mXYTileDataSource;

	int zoomLevel;
	Rect bounds;
	MapTile[][] tiles;
	private int mMaxX = 0;
	private int mMaxY = 0;

	HashMap<String, MapTile> tileMap = new HashMap<String, MapTile>();

	int loadedCount = 0;

	public MapManager(Context context, XYTileDataSource dataSource) {
		mContext = context;
		mXYTileDataSource = dataSource;
		mXYTileDataSource.getMaximumZoomLevel();
		mApiTaskManager = new MapApiTaskManager(1);
	}

	/**
	 * Counts finished tiles, successful or failed, against the rectangle's area; e.g. left 2,
	 * right 4, top 1, bottom 2 gives 3 * 2 = 6. The listener is called outside the lock, and
	 * failed tiles leave null cells in the grid.
	 */
	private void notifyResult() {
		boolean result = false;
		synchronized (this) {
			loadedCount++;
			int total = (bounds.bottom - bounds.top + 1)
					* (bounds.right - bounds.left + 1);

			if (loadedCount == total) {
				result = true;
			}
		}
		if (result == true) {
			if (mGetMapListener != null) {
				mGetMapListener.onGetMapResult(tiles);
			}
		}
	}

	/**
	 * Row-major index after all tiles of lower zoom levels. For example, zoom 3, x 2, y 5 gives
	 * 21 + 5 * 8 + 2 = 63. Indices of different zoom levels do not overlap.
	 */
	int computeIndex(int x, int y, int zoom) {
		return (int) (((1L << (2 * zoom)) - 1) / 3) + y * tileSpan(zoom) + x;
	}

	/**
	 * タイルのインデックスを計算
	 * 
	 * @param tile
	 * @return
	 */
	int indexOf(MapTile tile) {
		int x = tile.getX();
		int y = tile.getY();
		int z = tile.getZoomLevel();
		return computeIndex(x, y, z);
	}

	/**
	 * マップタイルを読み込む
	 * 
	 * @param tileRect
	 * @param zoom
	 */
	public void getMap(Rect tileRect, int zoom) {

		boolean result = true;
		int tileSpan = tileSpan(zoom);

		// An invalid rectangle is dropped without calling any listener. Edges must be below tileSpan.
		if (tileRect.left < 0 || tileSpan <= tileRect.left) {
			result = false;
		}
		if (tileRect.right < 0 || tileSpan <= tileRect.right) {
			result = false;
		}
		if (tileRect.top < 0 || tileSpan <= tileRect.top) {
			result = false;
		}
		if (tileRect.bottom < 0 || tileSpan <= tileRect.bottom) {
			result = false;
		}
		if (tileRect.left > tileRect.right) {
			result = false;
		}
		if (tileRect.top > tileRect.bottom) {
			result = false;
		}

		// Bounds and the grid must be set before any loader starts, because the callbacks index
		// into them.
		if (result == true) {
			this.zoomLevel = zoom;

			this.bounds = tileRect;
			tiles = new MapTile[tileRect.bottom - tileRect.top + 1][tileRect.right
					- tileRect.left + 1];
			loadedCount = 0;

			for (int y = bounds.top; y <= bounds.bottom; ++y) {

				for (int x = bounds.left; x <= bounds.right; ++x) {

					MapTileLoader loader = new MapTileLoader(mContext,
							mXYTileDataSource, mApiTaskManager);
					loader.setMapTileListener(this);
					loader.loadMapTile(x, y, this.zoomLevel);
				}
			}

		}
	}

	/**
	 * マップを取得後のコールバック
	 */
	@Override
	public void onMapTileLoadComplete(MapTile tile) {
		// Grid cells are offsets from the rectangle's top-left corner; e.g. tile x 3, y 2 with
		// left 2 and top 1 goes to tiles[1][1].
		int y = tile.getY() - bounds.top;
		int x = tile.getX() - bounds.left;
		synchronized (this) {
			tiles[y][x] = tile;
		}
		notifyResult();
	}

	/**
	 * マップ取得失敗のコールバック
	 */
	@Override
	public void onMapTileLoadFailed(MapTile tile) {
		notifyResult();
	}

	/**
	 * A tile reported here is not counted, so onGetMapResult fires only when every tile ends in a
	 * completion or a failure.
	 */
	@Override
	public void onMapTileLoadOut(MapTile tile) {

	}

	/**
	 * マップ読み込みマネージャーのフィルターを設定する
	 * 
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setFilter(int left, int top, int right, int bottom) {
		mApiTaskManager.setFilter(left, top, right, bottom);
	}

	public interface GetMapListener {
		void onGetMapResult(MapTile[][] tiles);
	}

	/**
	 * マップ取得完了時のリスナーを指定
	 * 
	 * @param listener
	 *            リスナー
	 */
	public void setGetMapListener(GetMapListener listener) {
		mGetMapListener = listener;
	}

	/**
	 * 読み込みを中止し、保留中のタイルを破棄する
	 */
	public void stopGetMap() {
		// Clears queued API work and forgets pending single tiles, so a later request for one of
		// them starts a fresh load.
		synchronized (this) {
			mApiTaskManager.clearApi();
			pendingTiles.clear();
		}
	}

	// **************************************************
	// 単体で取得用
	// **************************************************
	public interface OnGetMapListener {
		void onGetMapSuccess(MapTile mapTile);

		void onGetMapFailed(MapTile mapTile);
	}

	/**
	 * Holds the computeIndex of each single tile still loading; the value repeats the key.
	 */
	HashMap<Integer, Integer> pendingTiles = new HashMap<Integer, Integer>();

	/**
	 * マップ読み込み単体
	 * 
	 * @param point
	 * @param zoom
	 * @param listener
	 */
	public void getMap(Point point, int zoom, OnGetMapListener listener) {

		int x = point.x;
		int y = point.y;
		getMap(x, y, zoom, listener);
	}

	/**
	 * 
	 * @param x  座標系。zoomにより変わる
	* @param y  座標系。zoomにより変わる
	* @param zoom ズーム
	* @param listener　呼び出し元へコールバック
	 */
	public void getMap(int x, int y, int zoom,
			final OnGetMapListener listener) {
		int zoomX = x;
		int zoomY = y;
		int tileSpan = tileSpan(zoom);
		// Coordinates are reduced modulo the tile span, e.g. x 10 at zoom 3 becomes 2; a negative
		// input keeps its sign under Java's % and is rejected below.
		zoomX = x % tileSpan;
		zoomY = y % tileSpan;

		boolean result = true;
		if (zoomX < 0 || tileSpan < zoomX) {
			result = false;
		}
		if (zoomY < 0 || tileSpan < zoomY) {
			result = false;
		}

		if (result == true) {
			synchronized (this) {
				int index = computeIndex(zoomX, zoomY, zoom);

				// A request for a tile already pending is dropped, so only the first caller's
				// listener hears the result.
				Integer pendingTile = pendingTiles.get(index);
				if (pendingTile == null) {
					// These locals leave the shared zoomLevel, bounds, tiles and count used by
					// the rectangle load untouched.
					int zoomLevel = zoom;

					Rect bounds = new Rect(zoomX, zoomY, zoomX, zoomY);
					MapTile[][] tiles = new MapTile[bounds.bottom - bounds.top + 1][bounds.right
							- bounds.left + 1];
					int loadedCount = 0;

					MapTileLoader loader = new MapTileLoader(mContext,
							mXYTileDataSource, mApiTaskManager);

					// Every outcome, including onMapTileLoadOut, removes the tile's pending entry
					// through indexOf so the tile can be requested again; the caller's listener
					// hears only success or failure.
					MapTileListener tileListener = new MapTileListener() {
						private void deleteList(MapTile mapTile) {
							synchronized (MapManager.this) {
								int remove = indexOf(mapTile);
								pendingTiles.remove(remove);
							}
						}

						@Override
						public void onMapTileLoadComplete(MapTile mapTile) {
							deleteList(mapTile);
							if (listener != null) {
								listener.onGetMapSuccess(mapTile);
							}
						}

						@Override
						public void onMapTileLoadFailed(MapTile mapTile) {
							Debug.Develop("onMapTileLoadFailed class="
									+ this.getClass());

							deleteList(mapTile);

							if (listener != null) {
								listener.onGetMapFailed(mapTile);
							}
						}

						@Override
						public void onMapTileLoadOut(MapTile mapTile) {
							deleteList(mapTile);
						}
					};

					loader.setMapTileListener(tileListener);
					// The entry is added inside the lock before loading starts, so another request
					// for the same tile made meanwhile sees it as pending.
					pendingTiles.put(index, index);

					loader.loadMapTile(zoomX, zoomY, zoomLevel);
				}
			}
		}
	}

	/**
	 * Tiles along one edge at a zoom; zoom 3 gives 8, so valid coordinates run from 0 to 7.
	 */
	int tileSpan(int zoom) {
		return 1 << zoom;
	}

}
