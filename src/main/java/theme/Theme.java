/*
 * Two-value theme enum in which each constant carries a lowercase string key. Companion.findByKey
 * scans the constants in declaration order and compares keys exactly with Intrinsics.areEqual.
 * Matching is therefore case sensitive and a null key matches nothing: dark gives DARK, while Dark
 * or null gives LIGHT.
 */
package theme;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum Theme {
    LIGHT("light"),
    DARK("dark");

    public static final Companion Companion = new Companion(null);
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String value;

    public static final class Companion {
        private Companion() {
        }

        // Falls back to LIGHT when no theme has the given key.
        public final Theme findByKey(String key) {
            Theme found = null;
            for (Theme theme : Theme.values()) {
                if (Intrinsics.areEqual(theme.getValue(), key)) {
                    found = theme;
                    break;
                }
            }
            if (found == null) {
                return Theme.LIGHT;
            }
            return found;
        }

        /**
         * Delegates to the private constructor; the static Companion field is built through this
         * overload with a null marker.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    Theme(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
