package net.jallanor.util.map.util;

import android.graphics.Point;

/**
 * ピクセル座標(ローカル座標)
 */
public class MapPixelPoint {

	Point tileXY;
	Point offsetXY;

	/**
	 * コンストラクタ
	 * @param tileX タイルX
	 * @param tileY タイルY
	 * @param offsetX タイル内のX
	 * @param offsetY タイル内のY
	 */
	public MapPixelPoint(int tileX, int tileY, int offsetX, int offsetY) {
		tileXY = new Point(tileX, tileY);
		offsetXY = new Point(offsetX, offsetY);
	}

	/**
	 * コンストラクタ
	 * @param t タイルXY
	 * @param o タイル内のXY
	 */
	public MapPixelPoint(Point t, Point o) {
		tileXY = new Point(t.x, t.y);
		offsetXY = new Point(o.x, o.y);
	}

	/**
	 * 地図の緯度経度を教えてくれる
	 * @param mapzoom ズーム
	 * @param tileSize タイルのピクセルサイズ
	 * @return 緯度経度
	 */
	public MapPoint getMapPoint(int mapzoom, int tileSize) {

		double lat, lon;
		double n = Math.PI;
		// This gives a fractional tile coordinate: tile 3 with offset 128 at tileSize 256 gives
		// 3.5.
		double x = (double) tileXY.x
				+ (double) offsetXY.x / (double) tileSize;
		double y = (double) tileXY.y
				+ (double) offsetXY.y / (double) tileSize;
		// This is the number of tiles per axis; zoom must stay below 31 or the shift overflows.
		double zz = (1 << mapzoom);
		lon = x * 360 / zz - 180;
		// This is the inverse Web Mercator formula, atan(sinh(π − 2πy/zz)); y = zz/2 gives
		// latitude 0.
		lat = Math.atan(0.5 * (Math.exp(n - y * 2 * n / zz) - Math.exp(-(n - y
				* 2 * n / zz))));
		lat = lat * 180 / n;
		return new MapPoint(lat, lon);
	}

	public Point getOffsetXY() {
		return (offsetXY);

	}

	public Point getTileXY() {
		return (tileXY);
	}

}
