package net.jallanor.util.data;

/**
 * A row of a BaseTable: carries its SQLite row id, -1 while it is not stored.
 */
public class BaseData {
    private long mID;

    public BaseData(long id) {
        mID = id;
    }

    public long getID() {
        return mID;
    }

    public void setID(long id) {
        mID = id;
    }

    public boolean isNewData() {
        return mID < 0;
    }
}
