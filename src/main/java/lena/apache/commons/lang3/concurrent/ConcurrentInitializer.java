package lena.apache.commons.lang3.concurrent;

import org.apache.commons.lang3.concurrent.ConcurrentException;

/**
 * An interface similar to the {@code Callable} interface, used to make the creation
 * of lazy initialization structures easier.
 * <p>
 * The method defined here is allowed to throw an instance of
 * {@code ConcurrentException}.
 * </p>
 * 
 * @param <T>
 *            The type of the object managed by this {@code ConcurrentInitializer}
 */
public interface ConcurrentInitializer<T> {
    /**
     * Returns the object managed by this {@code ConcurrentInitializer}. This method
     * can be called at any time to obtain the wrapped object.
     * 
     * @return An object managed by this {@code ConcurrentInitializer}.
     * @throws ConcurrentException
     *             If an error occurs during the initialization of the
     *             managed object
     */
    T get() throws ConcurrentException;
}
