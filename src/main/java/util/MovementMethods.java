/*
 * Returns LinkMovementMethod's single shared instance, typed as MovementMethod, so every call
 * gives the same object.
 */
package util;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/** The movement method that lets links in a text view be tapped. */
public final class MovementMethods {
    private MovementMethods() {
    }

    public static MovementMethod getInstance() {
        return LinkMovementMethod.getInstance();
    }
}
