package app.serialization;

import java.util.List;

import kotlinx.serialization.KSerializer;

import lc.g_2;

import sc.b_2;

import yb.o_2;

public abstract class SerializersModuleScope {
    public SerializersModuleScope(g_2 marker) {
        this();
    }

    private SerializersModuleScope() {}

    public abstract void registerSerializers(SerializersCollector collector);

    public abstract KSerializer getContextual(b_2 kClass, List typeArgumentsSerializers);

    /**
     * Bit value 2 in mask makes the call ignore list and pass o_2.j() instead. Any non-null o
     * throws before getContextual is reached.
     */
    public static KSerializer getContextualDefault(SerializersModuleScope scope, b_2 kClass, List list, int mask, Object o) {
        if (o != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getContextual");
        }
        return scope.getContextual(kClass, (mask & 2) != 0 ? o_2.j() : list);
    }
}
