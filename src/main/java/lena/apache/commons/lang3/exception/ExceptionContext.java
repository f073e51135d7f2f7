package lena.apache.commons.lang3.exception;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>The interface for context information that can be added to exceptions.</p>
 */
public interface ExceptionContext {

    /**
     * Adds information helpful to a developer in diagnosing and correcting the problem.
     * For the information to be meaningful, the value passed should have a reasonable
     * toString() implementation.
     * Different value can be added with the same label multiple times.
     *
     * @param label  a textual label associated with information, may not be null
     * @param value  information needed to understand exception, may be null
     * @return {@code this}, for method chaining, not null
     */
    ExceptionContext addContextValue(String label, Object value);

    /**
     * Sets information helpful to a developer in diagnosing and correcting the problem.
     * For the information to be meaningful, the value passed should have a reasonable
     * toString() implementation.
     * Any other values with the same label are removed before the new one is added.
     *
     * @param label  a textual label associated with information, may not be null
     * @param value  information needed to understand exception, may be null
     * @return {@code this}, for method chaining, not null
     */
    ExceptionContext setContextValue(String label, Object value);

    /**
     * Gets the values associated with the label specified.
     * All the contextual data values whose label matches the label specified will
     * be returned, in the order they were added to this {@code ExceptionContext}.
     *
     * @param label  the label of interest, may be null
     * @return the contextual data values associated with the label, never null
     */
    List<Object> getContextValues(String label);

    /**
     * Gets the first value associated with the label specified.
     *
     * @param label  the label of interest
     * @return the first contextual data value associated with the label, may be null
     */
    Object getFirstContextValue(String label);

    /**
     * Gets the set of labels recorded.
     * The set of labels for which contextual data is held by this {@code ExceptionContext}.
     * @return the set of labels, never null
     */
    Set<String> getContextLabels();

    /**
     * Gets the full set of context entries held by this {@code ExceptionContext}.
     *
     * @return the list of contextual data values, never null
     */
    List<Pair<String, Object>> getContextEntries();

    /**
     * Gets the formatted and enriched exception message.
     *
     * @param baseMessage  the base exception message <b>without</b> context information appended, may be null
     * @return  the <b>exception</b> message with the context information appended,
     *           including label/value pairs, never null
     */
    String getFormattedExceptionMessage(String baseMessage);
}
