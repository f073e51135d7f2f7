package lena.apache.commons.lang3.builder;

import org.apache.commons.lang3.builder.DiffResult;

/**
 * Defines a function to return a {@link DiffResult} containing the differences
 * between two instances of the class which implements the method {@link #diff(Object)}.
 *
 * @param <T> The type of object which this instance can be diff-ed against.
 */
public interface Diffable<T> {

    /**
     * Produce a {@link DiffResult} detailing the difference between this instance
     * and the provided {@code rhs}.
     *
     * @param rhs the right-hand object & the right hand {@link DiffResult} element.
     * @return the detailed difference between this object and the right-hand object.
     */
    DiffResult diff(T rhs);
}
