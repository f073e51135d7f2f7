package lena.apache.commons.lang3.reflect;

import java.lang.reflect.Type;

/**
 * A type wrapper interface.
 *
 * @param <T> The type wrapper to instantiate.
 */
public interface Typed<T> {
    /**
     * Gets the wrapped type.
     *
     * @return the wrapped type.
     */
    Type getType();
}
