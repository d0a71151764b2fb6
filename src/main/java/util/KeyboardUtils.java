/*
 * Asks InputMethodManager to close the soft keyboard for an activity's window.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Hides the soft keyboard. */
public final class KeyboardUtils {
    private KeyboardUtils() {
    }

    public static void hide(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Any view of the window carries its token, so the decor view stands in when nothing has
        // focus.
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
