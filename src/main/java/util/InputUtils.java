/*
 * Takes focus from an EditText, then asks InputMethodManager to hide the soft keyboard for the
 * field's window. Flag 0 requests no special hiding behaviour.
 */
package util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Focus of text fields. */
public final class InputUtils {
    private InputUtils() {
    }

    /** Takes the focus from the field and closes the keyboard it opened. */
    public static void clearFocus(EditText editText) {
        editText.clearFocus();
        InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
