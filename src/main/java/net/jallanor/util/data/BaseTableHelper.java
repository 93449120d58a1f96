/*
 * SQLiteOpenHelper that drives the schema of the BaseTable objects a subclass registers. onCreate
 * creates each table, and onUpgrade drops and recreates each one. registerTables runs inside this
 * constructor, before the subclass constructor body, so subclass fields are not yet set when it is
 * called.
 */
package net.jallanor.util.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

public abstract class BaseTableHelper extends SQLiteOpenHelper {
    ArrayList<BaseTable> tables=new ArrayList<BaseTable>();
    private Context mContext;

    protected abstract void registerTables(ArrayList<BaseTable> tables);

    public BaseTableHelper(Context context, int rev, String databaseName) {
        super(context, databaseName, null, rev);
        this.mContext=context;
        registerTables(tables);
    }

    public BaseTableHelper(Context context, String path, int rev, String databaseName) {
        super(context, path + File.separator + databaseName, null, rev);
        this.mContext=context;
        File db = new File(path + File.separator + databaseName);
        // An existing file is made writable before the helper first opens it.
        if (db.exists())
            db.setWritable(true);
        registerTables(tables);
    }

    public void deleteDatabase() {
        mContext.deleteDatabase(getDatabaseName());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created in the order they were registered.
        for (int i=0;i<tables.size();i++)
            tables.get(i).create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each table drops itself on upgrade and is created again.
        for (int i=0;i<tables.size();i++)
            tables.get(i).upgrade(db, oldVersion, newVersion);
    }
}
