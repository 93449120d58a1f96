/*
 * Adds time-based queries to BaseTable for rows that have a time column: ranges, exact match,
 * nearest row before or after, and range counts. Each query locks the table object, opens the
 * database through BaseTable, maps rows with fromCursor, and releases the database in finally.
 * Failures go to Debug and are swallowed, so callers get an empty list, null or 0 instead of an
 * exception.
 */
package net.jallanor.util.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.jallanor.util.develop.Debug;

public abstract class TimeBaseTable<T extends TimeData> extends BaseTable<T> {
	public static final String COLUMN_TIME = "time";

	public TimeBaseTable(SQLiteOpenHelper sqliteOpenHelper) {
		super(sqliteOpenHelper);
	}

	/**
	 * BETWEEN includes both ends of the range; desc returns the newest rows first, and otherwise
	 * the oldest come first.
	 */
	public ArrayList<T> getDataByDate(long startTime, long endTime, boolean desc) {
		ArrayList<T> list = new ArrayList<T>();
		// Locking this keeps queries on the same table object from running at the same time.
		synchronized (this) {
			String TABLE = getTableName();
			SQLiteDatabase db = null;
			try {
				db = openDatabase();
				Cursor cursor = db.query(TABLE, getProjection(),
										 COLUMN_TIME + " BETWEEN ? AND ?",
										 new String[] {
											 String.valueOf(startTime),
											 String.valueOf(endTime)
										 },
										 null, null, COLUMN_TIME + " " + (desc ? "desc" : "ASC"));
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							T data = fromCursor(cursor);
							list.add(data);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			} catch (Exception e) {
				Debug.Exception(e);
			} finally {
				// db is still null when openDatabase threw, and then there is nothing to release.
				if (db != null) {
					releaseDatabase(db);
				}
			}
		}
		return list;
	}

	public ArrayList<T> getDataByDate(long startTime, long endTime) {
		return getDataByDate(startTime, endTime, false);
	}

	public T getDataNearTime(long time, boolean older) {
		T data = null;
		synchronized (this) {
			String TABLE = getTableName();
			// The strict comparison leaves out a row at exactly this time. With older set it finds
			// the latest earlier row, and otherwise the earliest later row, with limit 1. The time
			// is written straight into the SQL, and every column is selected instead of the
			// projection.
			String sql = older ? "select * from " + TABLE + " where " + COLUMN_TIME + " < " + time + " order by " + COLUMN_TIME + " desc limit 1;" :
						 "select * from " + TABLE + " where " + COLUMN_TIME + " > " + time + " order by " + COLUMN_TIME + " asc limit 1;";
			SQLiteDatabase db = null;
			try {
				db = openDatabase();
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						data = fromCursor(cursor);
					}
					cursor.close();
				}
			} catch (Exception e) {
				Debug.Exception(e);
			} finally {
				if (db != null) {
					releaseDatabase(db);
				}
			}
		}
		return data;
	}

	public T getDataByTime(long time) {
		T data = null;
		synchronized (this) {
			String TABLE = getTableName();
			SQLiteDatabase db = null;
			try {
				db = openDatabase();
				Cursor cursor = db.query(TABLE, getProjection(),
										 COLUMN_TIME + " = ?",
										 new String[] {
											 String.valueOf(time)
										 },
										 null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						data = fromCursor(cursor);
					}
					cursor.close();
				}
			} catch (Exception e) {
				Debug.Exception(e);
			} finally {
				if (db != null) {
					releaseDatabase(db);
				}
			}
		}
		return data;
	}

	public int getDataCountByDate(long startTime, long endTime) {
		int count = 0;
		synchronized (this) {
			String TABLE = getTableName();
			SQLiteDatabase db = null;
			try {
				db = openDatabase();
				Cursor cursor = db.query(TABLE, getProjection(),
										 COLUMN_TIME + " BETWEEN ? AND ?",
										 new String[] {
											 String.valueOf(startTime),
											 String.valueOf(endTime)
										 },
										 null, null, "time asc");
				if (cursor != null) {
					cursor.moveToFirst();
					// The count is the cursor's row count over the same inclusive range rather
					// than a COUNT query.
					count = cursor.getCount();
					cursor.close();
				}
			} catch (Exception e) {
				Debug.Exception(e);
			} finally {
				if (db != null) {
					releaseDatabase(db);
				}
			}
		}
		return count;
	}

	public T getDataNextTime(long time) {
		return getDataNearTime(time, false);
	}

	public T getDataPreTime(long time) {
		return getDataNearTime(time, true);
	}

	@Override
	protected void addColumnDefinitions(ArrayList<String> columns) {
		super.addColumnDefinitions(columns);

		// SQLite gives the type name LONG numeric affinity.
		final String[] PROJECTION = {
			COLUMN_TIME + " LONG"
		};

		for (String str : PROJECTION) {
			columns.add(str);
		}
	}

	@Override
	protected void addColumnNames(ArrayList<String> columns) {
		super.addColumnNames(columns);

		final String[] PROJECTION = {
			COLUMN_TIME
		};

		for (String str : PROJECTION) {
			columns.add(str);
		}
	}
}
