/*
 * Adds a settable long time to BaseData, and its constructors default the id to -1 and the time to
 * 0.
 */
package net.jallanor.util.data;

public class TimeData extends BaseData {
    private long mTime = 0L;

    public TimeData() {
        super(-1L);
    }
    
    public TimeData(long time) {
        this(-1L, time);
    }
    
    public TimeData(long id, long time) {
        super(id);
        setTime(time);
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }
}
