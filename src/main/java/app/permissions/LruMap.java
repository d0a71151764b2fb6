/*
 * A LinkedHashMap in insertion order that drops its eldest entry after any put that takes the
 * count above maxSize. The size, keySet, entrySet and values methods are final and forward to the
 * plain LinkedHashMap versions through the raw accessors.
 */
package app.permissions;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/**
 * Map that drops its eldest entry once it holds more than {@code maxSize} entries.
 */
public final class LruMap extends LinkedHashMap {
    private final int maxSize;

    public LruMap(int maxSize) {
        this.maxSize = maxSize;
    }

    public Set rawEntrySet() {
        return super.entrySet();
    }

    public Set rawKeySet() {
        return super.keySet();
    }

    public int rawSize() {
        return super.size();
    }

    @Override
    public final Set entrySet() {
        return rawEntrySet();
    }

    public Collection rawValues() {
        return super.values();
    }

    @Override
    public final Set keySet() {
        return rawKeySet();
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        Intrinsics.checkNotNullParameter(eldest, "eldest");
        // LinkedHashMap calls this after each insertion. With maxSize 2, a third put makes size 3
        // > 2, so the first-inserted entry is removed.
        return size() > this.maxSize;
    }

    @Override
    public final int size() {
        return rawSize();
    }

    @Override
    public final Collection values() {
        return rawValues();
    }
}
