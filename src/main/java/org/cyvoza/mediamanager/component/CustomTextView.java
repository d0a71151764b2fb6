/*
 * Text view that turns off the input method's fullscreen extract UI as soon as it is constructed.
 */
package org.cyvoza.mediamanager.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatTextView;

import kotlin.jvm.internal.Intrinsics;

public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNull(context);
        disableFullscreenIme();
    }

    /**
     * setImeOptions replaces the whole options value, so any imeOptions from XML attributes are
     * discarded.
     */
    private final void disableFullscreenIme() {
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }
}
