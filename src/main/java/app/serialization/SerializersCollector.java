/*
 * Receives three kinds of serializer registration: polymorphic subclass serializers, contextual
 * providers by class, and polymorphic default providers by base class.
 */
package app.serialization;

import kotlin.jvm.functions.Function1;

import kotlinx.serialization.KSerializer;

import kotlin.reflect.KClass;

public interface SerializersCollector {
    void registerPolymorphic(KClass baseClass, KClass actualClass, KSerializer serializer);

    void registerContextual(KClass kClass, Function1 provider);

    void registerPolymorphicDefault(KClass baseClass, Function1 defaultSerializerProvider);
}
