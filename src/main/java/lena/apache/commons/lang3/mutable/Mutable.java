package lena.apache.commons.lang3.mutable;

/**
 * A mutable wrapper interface.
 *
 * @param <T>
 *        the type of the value wrapped by this instance
 */
public interface Mutable<T> {

    /**
     * Returns the value of this mutable.
     *
     * @return the value returned by the getValue method
     */
    T getValue();

    /**
     * Sets this mutable to the specified value.
     *
     * @param value
     *        the value to set
     */
    void setValue(T value);
}
