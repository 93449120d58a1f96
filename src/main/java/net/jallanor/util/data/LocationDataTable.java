/*
 * Defines the location table's schema on top of TimeBaseTable by adding integer latitude and
 * longitude columns after the inherited ones, fixing the table name and sorting by time.
 * Subclasses supply the row mapping for their own LocationData type.
 */
package net.jallanor.util.data;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public abstract class LocationDataTable<T extends LocationData> extends TimeBaseTable<T> {

    public static final String TABLE = "location_table";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_LATITUDE = "latitude";

    public LocationDataTable(SQLiteOpenHelper helper) {
        super(helper);
    }

    @Override
    protected void addColumnDefinitions(ArrayList<String> columns) {
        // The super call comes first so that the inherited columns, including time, come before
        // latitude and longitude. addColumnNames keeps the same order.
        super.addColumnDefinitions(columns);

        final String[] PROJECTION = {
                COLUMN_LATITUDE + " integer",
                COLUMN_LONGITUDE + " integer"
        };

        for (String str : PROJECTION) {
            columns.add(str);
        }
    }

    @Override
    protected void addColumnNames(ArrayList<String> columns) {
        super.addColumnNames(columns);

        final String[] PROJECTION = {
                COLUMN_LATITUDE,
                COLUMN_LONGITUDE
        };

        for (String str : PROJECTION) {
            columns.add(str);
        }
    }

    @Override
    protected String getSortColumn() {
        return COLUMN_TIME;
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }
}
