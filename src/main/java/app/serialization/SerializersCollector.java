package app.serialization;

import kc.l_2;

import kotlinx.serialization.KSerializer;

import sc.b_2;

/**
 * Receives each registration that a module reports through registerSerializers.
 */
public interface SerializersCollector {
    void registerPolymorphic(b_2 baseClass, b_2 actualClass, KSerializer serializer);

    void registerContextual(b_2 kClass, l_2 provider);

    void registerPolymorphicDefault(b_2 baseClass, l_2 defaultSerializerProvider);
}
