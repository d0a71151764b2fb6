/*
 * Final error for a field index with no known field; index 5 reads An unknown field for index 5.
 */
package serialization;

public final class UnknownFieldException extends SerializationException {
    public UnknownFieldException(String s) {
        super(s);
    }
    public UnknownFieldException(int index) {
        this("An unknown field for index " + index);
    }
}
