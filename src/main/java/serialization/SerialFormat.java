/*
 * Java interface giving access to a format's kotlinx.serialization SerializersModule.
 */
package serialization;

/**
 * Implementations expose their serializers module through getSerializersModule().
 */
public interface SerialFormat {
    kotlinx.serialization.modules.SerializersModule getSerializersModule();
}
