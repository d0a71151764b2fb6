package app.serialization;

import java.util.Map;

import yb.l0_2;

public abstract class DefaultSerializersModule {
    private static final SerializersModuleScope defaultModule;

    public static final SerializersModuleScope getDefaultModule() {
        return defaultModule;
    }

    static {
        Map emptyMap = l0_2.e();
        Map emptyMap2 = l0_2.e();
        Map emptyMap3 = l0_2.e();
        Map emptyMap4 = l0_2.e();
        Map emptyMap5 = l0_2.e();
        // The module is built once, from five l0_2.e() maps, and getDefaultModule returns this
        // same instance to every caller.
        defaultModule = new DefaultScope(emptyMap, emptyMap2, emptyMap3, emptyMap4, emptyMap5);
    }
}
