package net.jallanor.util.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date-time texts for default names.
 */
public class CalendarUtil {
	private Calendar mCalendar = Calendar.getInstance();

	/**
	 * The time of creation as one word, e.g. 20240131_235959.
	 */
	public String printOneWordString() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(mCalendar.getTime());
	}
}
