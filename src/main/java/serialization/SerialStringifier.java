/*
 * Adds to SerialFormat a method that renders an instance as a String through a given Serializer.
 */
package serialization;

public interface SerialStringifier extends SerialFormat {
    String format(Serializer serializer, Object instance);
}
