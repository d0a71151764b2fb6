/*
 * Unchecked serialization error that can carry a cause. As an IllegalArgumentException, it is also
 * caught by existing catches of that type.
 */
package serialization;

public class SerializationException extends IllegalArgumentException {
    public SerializationException(String s) {
        super(s);
    }

    public SerializationException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
