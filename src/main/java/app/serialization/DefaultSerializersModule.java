package app.serialization;

import java.util.Map;

import kotlin.collections.MapsKt;

public abstract class DefaultSerializersModule {
    private static final SerializersModuleScope defaultModule;

    public static final SerializersModuleScope getDefaultModule() {
        return defaultModule;
    }

    static {
        Map emptyMap = MapsKt.emptyMap();
        Map emptyMap2 = MapsKt.emptyMap();
        Map emptyMap3 = MapsKt.emptyMap();
        Map emptyMap4 = MapsKt.emptyMap();
        Map emptyMap5 = MapsKt.emptyMap();
        // The module is built once, from five empty maps, and getDefaultModule returns this
        // same instance to every caller.
        defaultModule = new DefaultScope(emptyMap, emptyMap2, emptyMap3, emptyMap4, emptyMap5);
    }
}
