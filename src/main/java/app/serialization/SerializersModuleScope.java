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
     * Bit value 2 in mask makes the call ignore list and pass o_2.j() instead. Any non-null o
     * throws before getContextual is reached.
     */
    public static KSerializer getContextualDefault(SerializersModuleScope scope, KClass kClass, List list, int mask, Object o) {
        if (o != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getContextual");
        }
        return scope.getContextual(kClass, (mask & 2) != 0 ? CollectionsKt.emptyList() : list);
    }
}
