package lena.apache.commons.lang3.time;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>Interface for printing datetime objects.</p>
 */
public interface DatePrinter {

    // Accessors
    /**
     * <p>Gets the pattern used by this formatter.</p>
     *
     * @return the pattern, {@link java.text.SimpleDateFormat} compatible
     */
    public String getPattern();

    /**
     * <p>Gets the time zone used by this formatter.</p>
     *
     * <p>This zone is always used for <code>Date</code> formatting.</p>
     *
     * @return the time zone
     */
    public TimeZone getTimeZone();

    /**
     * <p>Gets the locale used by this formatter.</p>
     *
     * @return the locale
     */
    public Locale getLocale();

    // Printing

    /**
     * <p>Formats a <code>Date</code> or a <code>Calendar</code>
     * object, which is a shortcut for {@link DatePrinter#format(Calendar)}
     * or {@link DatePrinter#format(Date)}</p>
     * 
     * <p>Performs the formatting by appending the date to the provided {@link StringBuffer}.
     * parameter.</p>
     *
     * @param obj The {@link Date} or {@link Calendar} to format.
     * @param toAppendTo The buffer to append to. Cannot be null.
     * @param fieldPosition Should use {@link FieldPosition#FieldPosition(int)} with any integer constant,
     * cannot be null.
     * @return The same instance as the toAppendTo parameter. Cannot be null.
     */
    public StringBuffer format (Object obj, StringBuffer toAppendTo, FieldPosition fieldPosition);

    /**
     * <p>Formats a Date to produce a string.</p>
     *
     * @param obj The date to format.
     * @return The formatted value.
     */
    public String format (Date obj);

    /**
     * <p>Formats a Calendar to produce a string.</p>
     *
     * @param obj The calendar to format.
     * @return The formatted value.
     */
    public String format (Calendar obj);

    /**
     * <p>Formats a long milliseconds to produce a string.</p>
     *
     * @param millis The millis to format.
     * @return The formatted value.
     */
    public String format (long millis);

    /**
     * Formats a Date to produce a string.
     *
     * @param obj The date to format.
     * @param buf The buffer into which to place the output.
     * @return The buffer.
     */
    public StringBuffer format (Date obj, StringBuffer buf);

    /**
     * Formats a Calendar to produce a string.
     *
     * @param obj The calendar to format.
     * @param buf The buffer into which to place the output.
     * @return The buffer.
     */
    public StringBuffer format (Calendar obj, StringBuffer buf);

    /**
     * Formats a milliseconds value to produce a string.
     *
     * @param millis The millis value to format.
     * @param buf The buffer into which to place the output.
     * @return The buffer.
     */
    public StringBuffer format (long millis, StringBuffer buf);

}
