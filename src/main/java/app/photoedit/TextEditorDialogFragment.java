/*
 * Shows a full-screen, transparent dialog for entering or editing a text overlay. The text color
 * and paint size come from the arguments set by Factory, and the text can be prefilled. Confirm
 * hides the keyboard, passes the text and color code to the listener and dismisses. A cancel, such
 * as back or a tap outside, calls the listener's onCancel instead. The listener is set only
 * through show(manager, listener) and is not kept in the arguments.
 */
package app.photoedit;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import databinding.DialogTextEditorBinding;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import resources.Layouts;

import util.DimensionUtils;
import util.FontUtils;
import util.InputUtils;
import util.KeyboardUtils;

public final class TextEditorDialogFragment extends DialogFragment {
    public static final Factory FACTORY = new Factory(null);
    private DialogTextEditorBinding binding;
    /**
     * Read from the arguments in onViewCreated; the same value colors the text and is passed back
     * with the submitted text.
     */
    private int colorCode;
    /**
     * Not restored when the fragment is recreated, so a recreated dialog has a null listener:
     * confirm then only dismisses, and cancel reports nothing.
     */
    private TextEditorListener listener;

    public static final class Factory {
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Opens with an empty field; the text size is stored under "extra_thickness" and read back
         * from that key in onViewCreated.
         */
        public final TextEditorDialogFragment newInstance(int colorCode, float textSize) {
            Bundle bundle = new Bundle();
            bundle.putInt("extra_color_code", colorCode);
            bundle.putFloat("extra_thickness", textSize);
            TextEditorDialogFragment textEditorDialogFragment = new TextEditorDialogFragment();
            textEditorDialogFragment.setArguments(bundle);
            return textEditorDialogFragment;
        }

        /**
         * Same as newInstance, but the field is prefilled with inputText.
         */
        public final TextEditorDialogFragment newInstanceWithText(String inputText, int colorCode, float textSize) {
            Intrinsics.checkNotNullParameter(inputText, "inputText");
            Bundle bundle = new Bundle();
            bundle.putString("extra_input_text", inputText);
            bundle.putInt("extra_color_code", colorCode);
            bundle.putFloat("extra_thickness", textSize);
            TextEditorDialogFragment textEditorDialogFragment = new TextEditorDialogFragment();
            textEditorDialogFragment.setArguments(bundle);
            return textEditorDialogFragment;
        }

        private Factory() {
        }
    }

    /**
     * Hides the keyboard and clears focus before reporting. If no listener is set, the text is
     * dropped and only dismiss runs.
     */
    private static final void onConfirmClick(TextEditorDialogFragment this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        FragmentActivity activity = this$0.getActivity();
        if (activity != null) {
            KeyboardUtils.hide(activity);
        }
        DialogTextEditorBinding dialogTextEditorBinding = this$0.binding;
        if (dialogTextEditorBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            dialogTextEditorBinding = null;
        }
        // Focus is cleared before reporting so the edit field is no longer active when the
        // listener receives the text.
        InputUtils.clearFocus(dialogTextEditorBinding.editText);
        TextEditorListener textEditorListener = this$0.listener;
        if (textEditorListener != null) {
            DialogTextEditorBinding dialogTextEditorBinding2 = this$0.binding;
            if (dialogTextEditorBinding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                dialogTextEditorBinding2 = null;
            }
            textEditorListener.onTextSubmitted(dialogTextEditorBinding2.editText.getText(), this$0.colorCode);
        }
        // dismiss does not trigger onCancel, so one confirm reports only onTextSubmitted.
        this$0.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(Layouts.dialog_text_editor, group, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        DimensionUtils.refreshScreenDimens(requireActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The dialog fills the window; the transparent drawable removes the default dialog
                // background.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        DialogTextEditorBinding bind = DialogTextEditorBinding.bind(view);
        this.binding = bind;
        Bundle arguments = requireArguments();
        this.colorCode = arguments.getInt("extra_color_code");
        String inputText = arguments.getString("extra_input_text");
        if (inputText != null) {
            bind.editText.setText(inputText);
            // Puts the cursor after the prefilled text, for example at index 5 for "Hello".
            bind.editText.setSelection(inputText.length());
        }
        float textSize = arguments.getFloat("extra_thickness");
        // Paint.setTextSize takes pixels, so the value passed to the factory is used as a pixel
        // size, not converted from sp as TextView.setTextSize would do.
        bind.editText.getPaint().setTextSize(textSize);
        TextView txtEditor = bind.editText;
        txtEditor.setTextColor(this.colorCode);
        Context context = requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
        txtEditor.setTypeface(FontUtils.getTypeface(context));
        bind.confirmButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                TextEditorDialogFragment.onConfirmClick(TextEditorDialogFragment.this, view);
            }
        });
    }

    public final void show(FragmentManager fragmentManager, TextEditorListener listener) {
        Intrinsics.checkNotNullParameter(fragmentManager, "manager");
        Intrinsics.checkNotNullParameter(listener, "listener");
        // show only commits a transaction, so the listener is assigned before the dialog's view
        // exists and before confirm can be clicked.
        show(fragmentManager, "TextEditorDialogFragment");
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        // Runs for a cancel such as back or a tap outside, not for the dismiss called by confirm.
        super.onCancel(dialog);
        TextEditorListener textEditorListener = this.listener;
        if (textEditorListener != null) {
            textEditorListener.onCancel();
        }
    }

    /**
     * Receives exactly one of these calls per confirm or cancel, and only while a listener is set.
     */
    public static interface TextEditorListener {
        void onTextSubmitted(Editable text, int colorCode);

        void onCancel();
    }
}
