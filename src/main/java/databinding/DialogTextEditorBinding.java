/*
 * Gives typed access to the text editor dialog's edit field and confirm button; inflate builds the
 * layout, optionally attaches it, and hands the root to bind, which looks both views up once.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.cyvoza.mediamanager.R;

/** Views of layout dialog_text_editor. */
public final class DialogTextEditorBinding {
    public final View root;
    public final EditText editText;
    public final View confirmButton;

    private DialogTextEditorBinding(View root) {
        this.root = root;
        editText = root.findViewById(R.id.edit_text);
        confirmButton = root.findViewById(R.id.confirm_button);
    }

    public static DialogTextEditorBinding bind(View view) {
        return new DialogTextEditorBinding(view);
    }

    public static DialogTextEditorBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating unattached keeps the returned view the layout root; parent, needed non-null
        // only when attachToParent is true, still supplies the layout params.
        View root = inflater.inflate(R.layout.dialog_text_editor, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
