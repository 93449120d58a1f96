/*
 * Splits a millisecond count into hours, minutes, seconds and milliseconds, and sums such fields
 * back into milliseconds.
 */
package net.jallanor.util.util;

public class TimeHHMMSSmm {
	public int mHours;
	public int mMinutes;
	public int mSeconds;
	public int mMillisecond;

	public TimeHHMMSSmm() {

	}

	public TimeHHMMSSmm(int hours, int minutes, int seconds, int msec) {
		mHours = hours;
		mMinutes = minutes;
		mSeconds = seconds;
		mMillisecond = msec;
	}

	/**
	 * Each step divides by the next unit and keeps the remainder: 3723004 ms gives 3723 s and 4
	 * ms, then 62 min and 3 s, then 1 h and 2 min. Hours have no 24 cap, and a negative input
	 * gives negative fields because Java division truncates toward zero.
	 */
	public static TimeHHMMSSmm getTimeString(int millisecond) {
		TimeHHMMSSmm rtnValue = new TimeHHMMSSmm();
		rtnValue.mMillisecond = millisecond;
		rtnValue.mSeconds = rtnValue.mMillisecond / 1000;
		rtnValue.mMillisecond = rtnValue.mMillisecond - rtnValue.mSeconds * 1000;
		rtnValue.mMinutes = rtnValue.mSeconds / 60;
		rtnValue.mSeconds = rtnValue.mSeconds - rtnValue.mMinutes * 60;
		rtnValue.mHours = rtnValue.mMinutes / 60;
		rtnValue.mMinutes = rtnValue.mMinutes - rtnValue.mHours * 60;
		return rtnValue;
	}

	public int getMillisecond() {
		// Reverses getTimeString; the int result overflows beyond about 596 hours.
		return (mHours * 60 + mMinutes) * 60 * 1000 + mSeconds * 1000 + mMillisecond;
	}
}
