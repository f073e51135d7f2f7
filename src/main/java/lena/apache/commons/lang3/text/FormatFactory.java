package lena.apache.commons.lang3.text;

import java.text.Format;
import java.util.Locale;

/**
 * Creates Format instances used to format and parse Objects.
 * <p>
 * This interface allows third party libraries to implement their own ways of
 * formatting and parsing objects.
 * </p>
 * <p>
 * Instances must be stateless and thread-safe--client code is not required 
 * to perform any synchronization.
 * </p>
 */
public interface FormatFactory {

    /**
     * <p>Creates a Format instance based on the format type and style.</p>
     *
     * @param name The format type. Cannot be null.
     * @param arguments Arguments used to create the format instance.
     * @param locale The Locale used to initialize the Format instance. Cannot be null.
     * @return A Format instance. Cannot be null.
     */
    Format getFormat(String name, String arguments, Locale locale);
}
