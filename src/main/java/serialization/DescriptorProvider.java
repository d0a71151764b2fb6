package serialization;

/**
 * Implementations expose exactly one descriptor through descriptor().
 */
public interface DescriptorProvider {
    nd.b_2 descriptor();
}
