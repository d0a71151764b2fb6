/*
 * Writes an object into a kotlinx Encoder, its shape given by getDescriptor.
 */
package serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Encoder;

public interface Serializer {
    SerialDescriptor getDescriptor();
    void serialize(Encoder encoder, Object instance);
}
