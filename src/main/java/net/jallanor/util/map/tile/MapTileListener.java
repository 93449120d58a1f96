package net.jallanor.util.map.tile;

/**
 * Result of one MapTileLoader load, called on the loader's worker thread.
 */
public interface MapTileListener {
	void onMapTileLoadComplete(MapTile tile);

	void onMapTileLoadFailed(MapTile tile);

	/**
	 * The tile lay outside the task manager's filter and was not loaded.
	 */
	void onMapTileLoadOut(MapTile tile);
}
