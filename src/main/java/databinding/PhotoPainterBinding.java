/*
 * Binds the painter screen: the shape tool buttons, undo and redo, the editor view, the shape,
 * sticker and text mode buttons, the brush size seek bar, back and done, the progress view and the
 * mode label. inflate builds the layout unattached, optionally adds it to parent, and hands its
 * root to bind. The constructor then looks up each view once, so the fields keep whatever views
 * existed at that moment.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import org.cyvoza.mediamanager.R;
import org.cyvoza.mediamanager.component.CustomColorPickerSeekBar;
import org.cyvoza.mediamanager.component.Squarely;
import org.cyvoza.mediamanager.photoeditor.ui.ImageEditorView;

/** Views of layout photo_painter. */
public final class PhotoPainterBinding {
    public final ConstraintLayout root;
    public final Squarely lineShape;
    public final Squarely ovalShape;
    public final Squarely eraserShape;
    public final Squarely brushShape;
    public final Squarely rectangleShape;
    public final Squarely arrowShape;
    public final Squarely textInputButton;
    public final Squarely toolsToggle;
    public final Squarely undoButton;
    public final Squarely redoButton;
    public final ImageEditorView editorView;
    public final ImageView shapeModeButton;
    public final ImageView stickerModeButton;
    public final ImageView textModeButton;
    public final CustomColorPickerSeekBar brushSizeSeekBar;
    public final View backButton;
    public final View doneButton;
    public final View progressView;
    public final TextView modeLabel;

    private PhotoPainterBinding(View root) {
        // Casting first makes a wrong root fail at once with ClassCastException; the layout's top
        // view must be a ConstraintLayout, and the fields below are searched from it.
        this.root = (ConstraintLayout) root;
        lineShape = root.findViewById(R.id.line_shape);
        ovalShape = root.findViewById(R.id.oval_shape);
        eraserShape = root.findViewById(R.id.eraser_shape);
        brushShape = root.findViewById(R.id.brush_shape);
        rectangleShape = root.findViewById(R.id.rectangle_shape);
        arrowShape = root.findViewById(R.id.arrow_shape);
        textInputButton = root.findViewById(R.id.text_input_button);
        toolsToggle = root.findViewById(R.id.tools_toggle);
        undoButton = root.findViewById(R.id.undo_button);
        redoButton = root.findViewById(R.id.redo_button);
        editorView = root.findViewById(R.id.editor_view);
        shapeModeButton = root.findViewById(R.id.shape_mode_button);
        stickerModeButton = root.findViewById(R.id.sticker_mode_button);
        textModeButton = root.findViewById(R.id.text_mode_button);
        brushSizeSeekBar = root.findViewById(R.id.brush_size_seek_bar);
        backButton = root.findViewById(R.id.back_button);
        doneButton = root.findViewById(R.id.done_button);
        progressView = root.findViewById(R.id.progress_view);
        modeLabel = root.findViewById(R.id.mode_label);
    }

    public static PhotoPainterBinding bind(View view) {
        return new PhotoPainterBinding(view);
    }

    public static PhotoPainterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching returns the layout root rather than parent, so root stays
        // right when attachToParent is true; parent must then be non-null.
        View root = inflater.inflate(R.layout.photo_painter, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
