package net.jallanor.util.map.util;

/**
 * 緯度経度 (degrees).
 */
public class MapPoint {
	private double mLatitude;
	private double mLongitude;

	public MapPoint() {
		this(0, 0);
	}

	public MapPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public MapPoint(MapPoint mapPoint) {
		this(mapPoint.mLatitude, mapPoint.mLongitude);
	}

	/**
	 * Web Mercator tile and pixel offset in the tile; the inverse of MapPixelPoint.getMapPoint.
	 * Returns a new object on every call.
	 */
	public MapPixelPoint getMapPixelPoint(int zoomLevel, int tileSizePx) {
		double tileCount = (1 << zoomLevel);
		double latRad = Math.toRadians(mLatitude);
		double x = (mLongitude + 180) / 360 * tileCount;
		double y = (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * tileCount;
		// The nearest pixel, so that a point made from a pixel gives that pixel back.
		long px = Math.round(x * tileSizePx);
		long py = Math.round(y * tileSizePx);
		return new MapPixelPoint((int) Math.floorDiv(px, tileSizePx), (int) Math.floorDiv(py, tileSizePx),
				Math.floorMod(px, tileSizePx), Math.floorMod(py, tileSizePx));
	}
}
