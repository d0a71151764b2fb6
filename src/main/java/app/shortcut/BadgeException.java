/*
 * Checked exception whose constructor only passes its message on.
 */
package app.shortcut;

/**
 * Thrown when no broadcast receiver answers a badge intent.
 */
public class BadgeException extends Exception {
    public BadgeException(String message) {
        super(message);
    }
}
