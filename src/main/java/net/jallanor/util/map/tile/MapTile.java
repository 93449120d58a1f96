package net.jallanor.util.map.tile;

import android.graphics.Bitmap;

import java.util.Date;

import net.jallanor.util.develop.Debug;

public class MapTile {

	private int mX;
	private int mY;
	private int mZoomLevel;

	private Bitmap mXYTitleBitmap;

	private Date mExpires;

	/**
	 * タイルオブジェクトコンストラクタ
	 * @param x X座標
	 * @param y Y座標
	 * @param zoom ズームレベル
	 */
	public MapTile(int x, int y, int zoom) {
		mX = x;
		mY = y;
		mZoomLevel = zoom;
	}

	/**
	 * Recycles the bitmap. Any holder of the same Bitmap object can no longer draw it.
	 */
	public void cleanUp() {
		synchronized (this) {
			if (mXYTitleBitmap != null) {
				mXYTitleBitmap.recycle();
				mXYTitleBitmap = null;
			}
		}
	}

	/**
	 * コピーコンストラクタ
	 * @param xytile オリジナルのタイル
	 */
	public MapTile(MapTile xytile) {
		this.mX = xytile.mX;
		this.mY = xytile.mY;
		this.mZoomLevel = xytile.mZoomLevel;

		// Null when the source has already been cleaned up. Otherwise a mutable copy is taken, so
		// cleanUp on either tile leaves the other intact.
		Bitmap bitmap = xytile.mXYTitleBitmap;
		if (bitmap == null) {
			Debug.Develop("ビットマップ解放済み");
			mXYTitleBitmap = null;
		}
		else {
			mXYTitleBitmap = bitmap.copy(bitmap.getConfig(), true);
		}
	}

	/**
	 * タイルの同一性を判定
	 * @param obj 比較するタイル
	 * @return		同一タイルの場合: true
	 * 				異なる: false
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if ((obj instanceof MapTile) == false) {
			return false;
		}
		MapTile xytile = (MapTile) obj;

		boolean result = false;
		// Only zoom, x and y take part. Bitmap and expiry are ignored.
		if (mZoomLevel == xytile.mZoomLevel && mX == xytile.mX && mY == xytile.mY) {
			result = true;
		}
		return result;
	}

	/**
	 * タイルの有効期限を取得
	 * @return date タイルの保持期限
	 */
	public Date getExpires() {
		// Null until setExpires is called.
		return mExpires;
	}

	/**
	 * X座標を取得
	 * @return X座標
	 */
	public int getX() {
		return mX;
	}

	/**
	 * タイルの画像(Bitmap形式)を取得
	 * @return タイルの画像
	 */
	public Bitmap getXYTileBitmap() {
		synchronized (this) {
			return mXYTitleBitmap;
		}
	}

	/**
	 * Y座標を取得
	 * @return Y座標
	 */
	public int getY() {
		return mY;
	}

	/**
	 * ズームレベルを取得
	 * @return ズームレベル
	 */
	public int getZoomLevel() {
		return mZoomLevel;
	}

	/**
	 * hash値を計算して取得
	 * @return
	 */
	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal tiles hash alike. For example, 0/0/0
		// gives 37 * 17 * 37 * 37 = 861101.
		return (mZoomLevel + 37) * 17 * (mX + 37) * (mY + 37);
	}

	/**
	 * タイルの有効期限を設定します
	 * @param date タイルの有効期限
	 */
	public void setExpires(Date date) {
		this.mExpires = date;
	}

	/**
	 * タイルの画像を設定します(Bitmap形式)
	 * @param xyTitleBitmap タイルの画像
	 */
	public void setXYTileBitmap(Bitmap xyTitleBitmap) {
		synchronized (this) {
			this.mXYTitleBitmap = xyTitleBitmap;
		}
	}

	/**
	 * タイルを文字列にして取得
	 * @return タイルを文字列にしたもの = "/:ズームレベル/:X座標/:Y座標"
	 */
	@Override
	public String toString() {
		// For example, "/3/2/5" for zoom 3, x 2, y 5.
		return "/" + mZoomLevel + "/" + mX + "/" + mY;
	}
}
