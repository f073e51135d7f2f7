package lena.license.common.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Date helpers for license dates, which are kept as strings in the given format (yyyyMMdd).
 */
public class DateUtil {

	private static final String DEFAULT_FORMAT = "yyyyMMdd";

	public static String getDate(long timeMillis, String format) {
		return DateFormatUtils.format(timeMillis, format);
	}

	public static String getCurrentDate(String format) {
		return getDate(System.currentTimeMillis(), format);
	}

	/**
	 * Last day of a period of the given days starting on date (date itself counts as day 1).
	 */
	public static String getExpireDateByDays(String date, String format, int days) {
		return format(parse(date, format).plusDays(days - 1L), format);
	}

	/**
	 * Last day of a period of the given months starting at timeMillis.
	 */
	public static String getExpireDateByMonths(long timeMillis, String format, int months) {
		LocalDate start = parse(getDate(timeMillis, DEFAULT_FORMAT), DEFAULT_FORMAT);
		return format(start.plusMonths(months).minusDays(1), format);
	}

	public static String getDateAfterDays(String date, String format, int days) {
		return format(parse(date, format).plusDays(days), format);
	}

	public static String getDateBeforeMonths(String date, String format, int months) {
		return format(parse(date, format).minusMonths(months), format);
	}

	/**
	 * @return whole days from fromDate to toDate (yyyyMMdd), negative when toDate is earlier
	 */
	public static int getDaysBetween(String fromDate, String toDate) {
		return (int) ChronoUnit.DAYS.between(parse(fromDate, DEFAULT_FORMAT), parse(toDate, DEFAULT_FORMAT));
	}

	/**
	 * @return whole months from fromDate to toDate (yyyyMMdd), negative when toDate is earlier
	 */
	public static int getMonthsBetween(String fromDate, String toDate) {
		return (int) ChronoUnit.MONTHS.between(parse(fromDate, DEFAULT_FORMAT), parse(toDate, DEFAULT_FORMAT));
	}

	private static LocalDate parse(String date, String format) {
		return LocalDate.parse(date, DateTimeFormatter.ofPattern(format));
	}

	private static String format(LocalDate date, String format) {
		return date.format(DateTimeFormatter.ofPattern(format));
	}
}
