package app.serialization;

import java.util.List;

import kotlinx.serialization.KSerializer;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.reflect.KClass;

import kotlin.collections.CollectionsKt;

public abstract class SerializersModuleScope {
    public SerializersModuleScope(DefaultConstructorMarker marker) {
        this();
    }

    private SerializersModuleScope() {}

    public abstract void registerSerializers(SerializersCollector collector);

    public abstract KSerializer getContextual(KClass kClass, List typeArgumentsSerializers);

    /**
     * Bit value 2 in mask makes the call ignore typeArgumentsSerializers and pass an empty list
     * instead. A non-null handler throws before getContextual is reached.
     */
    public static KSerializer getContextualDefault(SerializersModuleScope scope, KClass kClass, List typeArgumentsSerializers, int mask, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getContextual");
        }
        return scope.getContextual(kClass, (mask & 2) != 0 ? CollectionsKt.emptyList() : typeArgumentsSerializers);
    }
}
