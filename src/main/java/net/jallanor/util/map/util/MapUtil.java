/*
 * Converts between latitude/longitude and square map-tile indices with the Web Mercator tile
 * formulas, where each zoom level doubles the tiles per axis. zoomLevel must stay within 0 to 30
 * for the shift to give a positive count.
 */
package net.jallanor.util.map.util;

import android.graphics.Point;

public class MapUtil {
	public static final int MAP_SIZE = 256;

	public static MapPoint getCoordinatesFromMapTile(int tileX, int tileY,
			int zoomLevel) {
		final int tileCount = (1 << zoomLevel);// 2のzoomLevel乗がxタイル数とyタイル数になる。zoomLevel=1のとき2×2タイル。zoomLevel=2のとき4×4タイル。
		// n falls from π to -π as tileY goes from 0 to tileCount, and 0.5*(e^n - e^-n) is sinh(n).
		// For example, zoom 1 and tile (1,1) give n=0, so latitude 0 and longitude 0, the tile's
		// north-west corner.
		double n = Math.PI - (2.0 * Math.PI * tileY) / tileCount;
		double latitude = (180d / Math.PI)
				* Math.atan(0.5 * (Math.exp(n) - Math.exp(-n)));
		double longitude = (tileX * 360.0) / tileCount - 180.0;
		return new MapPoint(latitude, longitude);
	}

	public static Point getMapTileFromCoordinates(double latitude,
			double longitude, int zoomLevel) {
		int intTileX;
		int intTileY;

		final int tileCount = (1 << zoomLevel);// 2のzoomLevel乗がxタイル数とyタイル数になる。zoomLevel=1のとき2×2タイル。zoomLevel=2のとき4×4タイル。
		double ytile = (1 - (Math.log(Math.tan(Math.PI * latitude / 180.0) + 1
				/ Math.cos(Math.PI * latitude / 180.0)) / Math.PI)) / 2;
		double xtile = ((longitude + 180) / (double) 360);

		// Example: latitude 0, longitude 0 and zoom 1 give ytile = xtile = 0.5, so floor(0.5*2)=1
		// and tile (1,1), the reverse of the trace above.
		intTileX = (int) Math.floor(xtile * tileCount);
		intTileY = (int) Math.floor(ytile * tileCount);

		return new Point(intTileX, intTileY);
	}

	public static int getTileMaxCount(int zoomLevel) {
		int tileCount = (1 << zoomLevel);// 2のzoomLevel乗がxタイル数とyタイル数になる。zoomLevel=1のとき2×2タイル。zoomLevel=2のとき4×4タイル。
		return tileCount;
	}
}
