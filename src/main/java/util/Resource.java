/*
 * Immutable wrapper of one value, which may be null; getData returns it unchanged.
 */
package util;

/** One value handed from a screen to its observers. */
public final class Resource<T> {
    private final T data;

    public Resource(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
