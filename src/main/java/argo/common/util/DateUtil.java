/*
 * Turns epoch milliseconds into counts of local days, hours, ten-minute spans or minutes by adding
 * the time zone offset before integer division. It also wraps parsing and formatting helpers,
 * mostly by delegating to DateFormatUtil.
 */
package argo.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

public class DateUtil {
	public static final long MILLIS_PER_SECOND = 1000L;
	public static final long MILLIS_PER_MINUTE = MILLIS_PER_SECOND*60;
	public static final long MILLIS_PER_FIVE_MINUTE = MILLIS_PER_MINUTE * 5;
	public static final long MILLIS_PER_TEN_MINUTE = MILLIS_PER_MINUTE * 10;
	public static final long MILLIS_PER_HOUR = MILLIS_PER_MINUTE*60;
	public static final long MILLIS_PER_DAY = MILLIS_PER_HOUR*24;
	public static final long SECONDS_PER_DAY = 60*60*24;
	/**
	 * Read once at class load, so later changes to the JVM default zone are not seen here.
	 */
	private static TimeZone tz = TimeZone.getDefault();
	
	public static long getTimeUnit(long time) {
		return time + tz.getOffset(time);
	}
	public static long getDateUnit(long time) {
        // With a +9h offset, 15:00 UTC on day 0 is 54,000,000 + 32,400,000 = 86,400,000 ms, which
        // gives day unit 1, the next local date.
        return (time + tz.getOffset(time))/MILLIS_PER_DAY;
    }
    public static long getTenMinUnit(long time) {
        return (time + tz.getOffset(time))/MILLIS_PER_TEN_MINUTE;
    }
    public static long getMinUnit(long time) {
        return (time + tz.getOffset(time))/MILLIS_PER_MINUTE;
    }
    public static long getHourUnit(long time) {
        return (time + tz.getOffset(time))/MILLIS_PER_HOUR;
    }
    public static long reverseHourUnit(long unit) {
    	// Inverts getHourUnit: unit 9 with a +9h offset gives 32,400,000 - 32,400,000 = 0 ms.
    	return unit*MILLIS_PER_HOUR -tz.getOffset(unit*MILLIS_PER_HOUR);
    }
    
    public static long getDateUnit() {
        return getDateUnit(System.currentTimeMillis());
    }
    
    public static long getDateMillis(long time) {
    	// Gives the milliseconds since local midnight: with a +9h offset, time 0 has day unit 0,
    	// so 0 - (0 - 32,400,000) = 32,400,000, which is 09:00 local.
    	return time - (getDateUnit(time)*MILLIS_PER_DAY-tz.getOffset(time));
    }
    
    
	/**
     * Format current time
     */
    public static String yyyymmdd() {
    	return DateFormatUtil.yyyymmdd();
    }
    
    public static long getTime(String date, String pattern) {
    	try {
    		return DateUtils.parseDate(date, pattern).getTime();
    	} catch (ParseException e) {
    		// Text that does not match the pattern yields 0 instead of an exception.
    		return 0;
    	}
    }
    
    public static String yyyymmdd(long time) {
    	return DateFormatUtil.yyyymmdd(time); 
    }
    
    public static String timestamp(long time) {
    	return DateFormatUtil.timestamp(time);
    }
    
    public static String timestamp() {
        return DateFormatUtil.timestamp(System.currentTimeMillis());
    }
    
    public static String getFormattedDate(String date, String oldformat, String newFormat) throws Exception {
    	String result = "";
    	SimpleDateFormat format1 = new SimpleDateFormat(oldformat);
		SimpleDateFormat format2 = new SimpleDateFormat(newFormat);
		// If date does not match oldformat, a ParseException reaches the caller.
		Date nDate = format1.parse(date);
		result = format2.format(nDate);
		return result;
    }
}
