package serialization;

/**
 * Implementations expose exactly one descriptor through descriptor().
 */
public interface DescriptorProvider {
    kotlinx.serialization.modules.SerializersModule descriptor();
}
