/*
 * Rebuilds an object from a kotlinx Decoder, its shape given by getDescriptor.
 */
package serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;

public interface Deserializer {
    SerialDescriptor getDescriptor();
    Object deserialize(Decoder decoder);
}
