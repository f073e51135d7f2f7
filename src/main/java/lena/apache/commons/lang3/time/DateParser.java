package lena.apache.commons.lang3.time;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>Interface for date parsing objects.</p>
 */
public interface DateParser {

    // Accessors
    /**
     * <p>Gets the pattern used by this parser.</p>
     *
     * @return the pattern, {@link java.text.SimpleDateFormat} compatible
     */
    public String getPattern();

    /**
     * <p>Gets the time zone used by this parser.</p>
     *
     * <p>The default {@link java.util.TimeZone} is used to initialize the
     * {@link java.util.Calendar Calendar} used for parsing.</p>
     *
     * @return the time zone
     */
    public TimeZone getTimeZone();

    /**
     * <p>Gets the locale used by this parser.</p>
     *
     * @return the locale
     */
    public Locale getLocale();

    // Parsing

    /**
     * Parses a date/time string according to the given parsing position.
     *
     * @param source  A <code>String</code> whose beginning should be parsed.
     * @param pos  the parsing position
     * @return the parsed value
     */
    public Object parseObject (String source, ParsePosition pos);

    /**
     * Parses a date/time string according to the given parsing position.
     *
     * @param source  A <code>String</code> whose beginning should be parsed.
     * @return the parsed value
     * @throws ParseException when the beginning of the text does not match the format
     */
    public Object parseObject (String source) throws ParseException ;

    /**
     * Parses text from a string to produce a <code>Date</code>.
     *
     * @param source  A <code>String</code>, part of which should be parsed.
     * @param pos  A <code>ParsePosition</code> object with index and error index information,
     *              see {@link java.text.Format#parseObject(String, ParsePosition)}
     * @return A <code>Date</code>, or null if the input could not be parsed
     */
    public Date parse (String source, ParsePosition pos);

    /**
     * Parses text from the beginning of the given string to produce a date.
     *
     * @param source A <code>String</code> whose beginning should be parsed.
     * @return A <code>Date</code> parsed from the string.
     * @throws ParseException if the beginning of the specified string
     *            cannot be parsed.
     */
    public java.util.Date parse (String source) throws ParseException ;

}
