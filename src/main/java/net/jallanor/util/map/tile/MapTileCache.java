/*
 * Stores tile bitmaps in an SQLite table as PNG blobs, one row per tile key and provider ID, with
 * an optional expiry in milliseconds. The constructor creates the table and closes the database;
 * load, remove and save each reopen the file, act, and close it in finally, so no connection is
 * held between calls. Errors are logged and swallowed rather than thrown, and load reports them as
 * a false result.
 */
package net.jallanor.util.map.tile;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

import net.jallanor.util.develop.Debug;

public class MapTileCache {

	public static final String TABLE_NAME = "maptitle";
	public static final String COLUMN_KEY = "key";// 紐位置XYZを8バイトlongとして記録
	public static final String COLUMN_PROVIDER = "provider";// ProviderID
	public static final String COLUMN_TILE = "tile";// 紐付けるTileをBitmapのバルデータで格納する
	public static final String COLUMN_EXPIRES = "expires";// 期限を格納する

	public static final String DATABASE_FILENAME = "cache.db";

	/**
	 * Key layout is zoom * 2^58 + y * 2^29 + x, distinct for every tile up to zoom 29.
	 */
	final static private long INDEX_SKIP = 1L << 29;
	final static String[] tileColumns = { COLUMN_TILE };// 対象のTileのColumnを設定

	/* The database containing tile information */
	protected File cacheFile;
	/**
	 * Closed at the end of the constructor; the other methods open their own local connection from
	 * cacheFile.
	 */
	protected SQLiteDatabase database;

	/**
	 * コンストラクタ
	 * @param path 保存ディレクトリパス
	 */
	public MapTileCache(String path) {
		/* データベース用ファイル */
		this.cacheFile = new File(path + File.separator + DATABASE_FILENAME);
		try {
			this.database = SQLiteDatabase.openOrCreateDatabase(this.cacheFile, null);
			// The composite primary key lets several providers cache the same tile position side
			// by side.
			this.database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ COLUMN_KEY + " INTEGER "
					+ ", " + COLUMN_PROVIDER + " TEXT"
					+ ", " + COLUMN_TILE + " BLOB"
					+ ", " + COLUMN_EXPIRES + " INTEGER"
					+ ", PRIMARY KEY (" + COLUMN_KEY + ", " + COLUMN_PROVIDER + ")"
					+ ");");
		}
		catch (final Throwable e) {
			Debug.Develop(MapTileCache.class.getSimpleName(), "SQLデータ作成エラー" + e);
		}
		finally {
			if (this.database != null) {
				this.database.close();
			}
		}
	}

	private long createIndex(MapTile xyTile) {
		int x = xyTile.getX();
		int y = xyTile.getY();
		int z = xyTile.getZoomLevel();
		// For example, z 3, y 5, x 2 gives 3 * 2^58 + 5 * 2^29 + 2. The long INDEX_SKIP widens
		// y * INDEX_SKIP to long.
		long index = (long) z * INDEX_SKIP * INDEX_SKIP + y * INDEX_SKIP + x;
		return index;
	}

	/**
	 * 地図タイルをキャッシュデータベースから読み込み
	 * @param providerID 地図の種別ID
	 * @param xytile	読み込むタイル
	 * @return 読み込んだときはtrue
	 */
	public boolean load(String providerID, MapTile xytile) {
		boolean result = false;
		SQLiteDatabase database = null;
		try {
			final String[] tileColumns = { COLUMN_TILE, COLUMN_EXPIRES };

			final long key = createIndex(xytile);
			database = SQLiteDatabase.openOrCreateDatabase(this.cacheFile, null);
			final Cursor cursor = database.query(TABLE_NAME,
					tileColumns,
					COLUMN_KEY + " = ? and " + COLUMN_PROVIDER + " = ?",
					new String[] { "" + key, providerID }, null, null, null);

			// Only the first row is read; the primary key allows at most one per key and provider.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				final byte[] value = cursor.getBlob(0);

				// Bitmapにデコード
				Bitmap bitmap = BitmapFactory.decodeByteArray(value, 0, value.length);
				xytile.setXYTileBitmap(bitmap);
				long expireMills = cursor.getLong(1);
				Date expires = new Date(expireMills);
				xytile.setExpires(expires);
				result = true;
			}
			cursor.close();
		}
		catch (final Throwable e) {
			Debug.Develop(MapTileCache.class.getSimpleName(), "キャッシュデータの取得失敗" + e);// エラーを記録;
		}
		finally {
			if (database != null) {
				database.close();// Databaseを閉じる
			}
		}
		return result;
	}

	/**
	 * 地図タイルをキャッシュデータベースから削除
	 * @param providerID　地図の種別ID
	 * @param xytile 削除するタイル
	 */
	public void remove(String providerID, MapTile xytile) {
		final long key = createIndex(xytile);
		SQLiteDatabase database = null;
		try {
			database = SQLiteDatabase.openOrCreateDatabase(this.cacheFile, null);
			database.delete(TABLE_NAME, COLUMN_KEY + "=? and " + COLUMN_PROVIDER + "=?", new String[] { "" + key, providerID });

		}
		catch (final Throwable e) {
			Debug.Develop(MapTileCache.class.getSimpleName(), "キャッシュデータの削除失敗" + e);// エラーを記録
		}
		finally {
			if (database != null) {
				database.close();// Databaseを閉じる
			}
		}
	}

	/**
	 * 地図タイルをキャッシュデータベースに保存する
	 * @param providerID 地図の種別ID
	 * @param xytile 保存するタイル
	 */
	public void save(String providerID, MapTile xytile) {

		final ContentValues values = new ContentValues();
		values.put(COLUMN_PROVIDER, providerID);

		final long key = createIndex(xytile);
		values.put(COLUMN_KEY, key);

		// タイルをバイトデータに変換
		Bitmap xyTitleBitmap = xytile.getXYTileBitmap();
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		xyTitleBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		final byte[] value = stream.toByteArray();
		values.put(COLUMN_TILE, value);

		// 有効期限をDBへ格納
		if (xytile.getExpires() != null) {
			long expireMills = xytile.getExpires().getTime();
			values.put(COLUMN_EXPIRES, expireMills);
		}

		SQLiteDatabase database = null;
		// Deleting the old row first lets the insert replace a cached tile, since a second row
		// with the same key and provider would break the primary key.
		try {
			// データーベースを開く
			database = SQLiteDatabase.openOrCreateDatabase(this.cacheFile, null);
			/* 一度キャッシュを削除 */
			database.delete(TABLE_NAME, COLUMN_KEY + "=? and " + COLUMN_PROVIDER + "=?", new String[] { "" + key, providerID });
			/* Add a new tile to the database */
			database.insert(TABLE_NAME, null, values);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (database != null) {
				database.close();// Databaseを閉じる
			}
		}
	}
}
