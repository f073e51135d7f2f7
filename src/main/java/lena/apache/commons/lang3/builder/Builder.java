package lena.apache.commons.lang3.builder;

/**
 * The Builder interface facilitates implementation of the builder design pattern
 * by enabling the separation of the construction of a complex object from its
 * representation. Different variants of the object can be built by the {@link Builder}
 * implementations, using the same process.
 * 
 * @param <T>
 *            The type being built.
 */
public interface Builder<T> {
    /**
     * <p>
     * Builds the object built by this builder.
     * </p>
     * <p>
     * The build method is not expected or required to return a new instance each
     * call, depending on the nature of the object being built.
     * </p>
     * 
     * @return The object built by this builder.
     */
    T build();
}
