package serialization;

/**
 * Turns an instance into a String using the given Serializer.
 */
public interface SerialStringifier extends DescriptorProvider {
    String format(Serializer serializer, Object instance);
}
