/*
 * Turns epoch milliseconds into day.month.year style text through three shared SimpleDateFormat
 * instances, which use the default time zone. It also turns a span of milliseconds into
 * clock-style duration text.
 */
package org.quavilia.taxi42.taxi.passenger.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {
	private static final SimpleDateFormat HOUR_MINUTE_FORMAT = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat DATE_MINUTE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	public static String formatHourMinute(final long time) {
		return HOUR_MINUTE_FORMAT.format(new Date(time));
	}
	
	public static String formatDateMinute(final long time) {
		return DATE_MINUTE_FORMAT.format(new Date(time));
	}

	public static String formatDateTime(final long time) {
		return DATE_TIME_FORMAT.format(new Date(time));
	}
    
    /**
     * Gives [h:]mm:ss text, with a leading minus for negatives, hours unpadded and leftover
     * milliseconds dropped. For example, -3723500 splits into 1 h, 2 min and 3.5 s, giving
     * "-1:02:03", and 59999 gives "00:59".
     */
    public static String formatDuration(final long millis) {
        StringBuilder sb = new StringBuilder();
        
        if (millis < 0) {
            sb.append("-");
        }
        
        long m = Math.abs(millis);
        long hours = m / (1000*60*60);
        
        if (hours > 0) {
            m -= hours*1000*60*60;
            sb.append(String.valueOf(hours)).append(":");
        }
        
        long minutes = m / (1000*60);
        if (minutes > 0) {
            m -= minutes*1000*60;
        }
        
        // After the subtractions, minutes and seconds are both below 60, so one padding zero is
        // enough.
        sb.append(minutes < 10 ? "0" + String.valueOf(minutes) : String.valueOf(minutes))
          .append(":");
        
        long seconds = m / 1000;
        
        sb.append(seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds));
        
        return sb.toString();
    }
}
