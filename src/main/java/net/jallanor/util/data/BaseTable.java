/*
 * Base for one SQLite table whose rows map to BaseData objects. Subclasses give the table name,
 * sort column and conversions to and from rows, and they extend the column hooks. Each read or
 * write locks its table object, opens the writable database through the helper, logs and swallows
 * any exception, and releases the handle in finally. A static counter shared by every table closes
 * the database when the last open handle is released. The schema is built from the column
 * definitions and is dropped and rebuilt on upgrade.
 */
package net.jallanor.util.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.jallanor.util.develop.Debug;

public abstract class BaseTable<T extends BaseData> {
    /**
     * Primary key column. The base hooks add it before any subclass columns.
     */
    public static final String COLUMN_ID = "_id";
    private final static String SQL_CREATE_TABLE_HEAD = "create table ";
    private SQLiteOpenHelper mSQLiteOpenHelper;
    // Number of currently open database handles; the database is closed when it drops to zero
    static Integer openCount = new Integer(0);
    /**
     * All tables share openCount, so one static lock guards it for every instance.
     */
    private static final Object sOpenCountLock = new Object();
    public BaseTable(SQLiteOpenHelper helperParam) {
        mSQLiteOpenHelper=helperParam;
    }

    /**
     * Reads the current row. getData supplies the getProjection columns, while getAllData supplies
     * every column through SELECT *.
     */
    protected abstract T fromCursor(Cursor cursor);

    protected abstract ContentValues toContentValues(T data);

    /**
     * Placed as written into ORDER BY in getAllData.
     */
    protected abstract String getSortColumn();

    protected abstract String getTableName();
    /**
     * Used by both insertData and updateData: isNewData picks insert or update. On insert,
     * SQLite's row ID, or -1 if the insert fails, is stored back into data.
     */
    private void updateRouteData(T data) {
        // Locks this table object, so calls on one table run one at a time; different tables share
        // only the counter lock.
        synchronized (BaseTable.this) {
            ContentValues cv = toContentValues(data);
            String tableName = getTableName();

            SQLiteDatabase db = null;
            try {
                db = openDatabase();
                if (data.isNewData()) {
                    long id = db.insert(tableName, null, cv);
                    data.setID(id);

                } else
                    db.update(tableName, cv, COLUMN_ID + "=" + data.getID(), null);
            } catch (Exception exps) {
                // Errors are logged and not rethrown, so callers see no failure; insertData then
                // returns whatever ID data holds.
                Debug.Exception(exps);
            } finally {
                if (db != null)
                    releaseDatabase(db);
            }
        }
    }

    protected void releaseDatabase(SQLiteDatabase db) {
        synchronized (sOpenCountLock) {
            // The decrement and close share a lock with the increment in openDatabase. Example:
            // two tables open (count 2); the first release leaves 1 and the database stays open,
            // and the second reaches 0 and closes it.
            openCount--;
            if (openCount==0)
                db.close();
        }
    }

    public void create(SQLiteDatabase db) {
        db.execSQL(getCreateTableSql());
    }

    protected String[] getProjection() {
        ArrayList<String> cns = new ArrayList<String>();
        addColumnNames(cns);

        // Copies the names into an array in the order the hooks added them, with COLUMN_ID first
        // in the base.
        String[] ret = new String[cns.size()];
        for (int i = 0; i < cns.size(); i++)
            ret[i] = cns.get(i);
        return ret;
    }

    public void deleteData(T data) {
        deleteData(data.getID());
    }

    protected SQLiteOpenHelper getDatabaseHelper() {
        return mSQLiteOpenHelper;
    }

    public ArrayList<T> getAllData() {
        return getAllData(false);
    }

    public T getData(long user_id) {
        T ret = null;
        synchronized (BaseTable.this) {

            String tableName = getTableName();

            SQLiteDatabase db = null;
            try {
                db = openDatabase();
                // The ID is passed as a bound argument. Only the first matching row is converted;
                // the result is null when there is no row or an error occurs.
                Cursor cursor = db.query(tableName, getProjection(),
                        " "+COLUMN_ID+" = ?",
                        new String[]{String.valueOf(user_id)}, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        ret = fromCursor(cursor);
                    }
                    cursor.close();
                }
            } catch (Exception exps) {
                Debug.Exception(exps);
            } finally {
                if (db != null)
                    releaseDatabase(db);
            }
        }
        return ret;
    }

    protected SQLiteDatabase openDatabase() {
        synchronized (sOpenCountLock) {
            // Counts the handle before getting it. getWritableDatabase returns the helper's
            // connection, reopens it after a close, and creates or upgrades the schema on first
            // open.
            openCount++;
            return getDatabaseHelper().getWritableDatabase();
        }
    }

    protected String getCreateTableSql() {
        ArrayList<String> defs = new ArrayList<String>();
        addColumnDefinitions(defs);
        // With definitions "_id INTEGER PRIMARY KEY" and "name TEXT", the result is "create table
        // T(_id INTEGER PRIMARY KEY,name TEXT);". The closing parenthesis is added after the last
        // entry, so the list needs at least one definition.
        String conds="(";
        for (int i = 0; i < defs.size(); i++) {
            conds += defs.get(i);
            if (i < defs.size() - 1)
                conds += ",";
            else
                conds += ");";
        }
        return SQL_CREATE_TABLE_HEAD + getTableName() + conds;
    }

    /**
     * For new data this returns the row ID that the insert stored into data.
     */
    public long insertData(T data) {
        updateRouteData(data);
        return data.getID();
    }

    /**
     * Subclasses override this and call super to keep the key definition first; addColumnNames
     * supplies the matching names for the projection.
     */
    protected void addColumnDefinitions(ArrayList<String> cols) {
        String[] ret = {COLUMN_ID + " INTEGER PRIMARY KEY"};
        for (int i = 0; i < ret.length; i++)
            cols.add(ret[i]);
    }

    /**
     * Receives the version numbers for overrides; the base drops the table whatever they are.
     */
    protected void dropTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
    }

    protected void addColumnNames(ArrayList<String> cols) {
        String[] ret = {COLUMN_ID};
        for (int i = 0; i < ret.length; i++)
            cols.add(ret[i]);
    }

    public void updateData(T d) {
        updateRouteData(d);
    }

    /**
     * Dropping and recreating loses every row in this table on any version change.
     */
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTable(db, oldVersion, newVersion);
        create(db);
    }

    public void deleteData(long data_id) {
        synchronized (BaseTable.this) {

            String tableName = getTableName();

            SQLiteDatabase db = null;
            try {
                db = openDatabase();
                // An ID with no row deletes nothing and raises no error.
                db.delete(tableName, COLUMN_ID + "=" +data_id, null);
            } catch (Exception exps) {
                Debug.Exception(exps);
            } finally {
                if (db != null)
                    releaseDatabase(db);
            }
        }
    }

    public ArrayList<T> getAllData(boolean descending) {
        // Stays empty when the table has no rows or the query fails.
        ArrayList<T> list = new ArrayList<T>();

        synchronized (BaseTable.this) {
            SQLiteDatabase db = null;
            try {
                // Example: descending true gives "order by <sort column> desc".
                String order = descending ? "desc" : "ASC";
                String query = "SELECT  * FROM " + getTableName() + " order by " + getSortColumn() + " " + order;
                db = openDatabase();
                Cursor cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            T data = fromCursor(cursor);
                            list.add(data);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (Exception exps) {
                Debug.Exception(exps);
            } finally {
                if (db != null)
                    releaseDatabase(db);
            }
        }
        return list;
    }
}
