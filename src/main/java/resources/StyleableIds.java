/*
 * Styleable attribute arrays and their index constants for the NumericalCheckBox and
 * ImageEditorView custom views, read from the app module's R class.
 */
package resources;

/** Styleable arrays and attribute indices of the media screens' custom views. */
public final class StyleableIds {
    private StyleableIds() {
    }

    /**
     * The int[] is passed to obtainStyledAttributes, and each index field is that attribute's
     * position in the returned TypedArray. For example, NumericalCheckBox_checked selects the
     * checked attribute.
     */
    public static final int[] NumericalCheckBox = org.cyvoza.mediamanager.R.styleable.NumericalCheckBox;
    public static final int NumericalCheckBox_backgroundColor = org.cyvoza.mediamanager.R.styleable.NumericalCheckBox_backgroundColor;
    public static final int NumericalCheckBox_number = org.cyvoza.mediamanager.R.styleable.NumericalCheckBox_number;
    public static final int NumericalCheckBox_checked = org.cyvoza.mediamanager.R.styleable.NumericalCheckBox_checked;
    public static final int[] ImageEditorView = org.cyvoza.mediamanager.R.styleable.ImageEditorView;
    public static final int ImageEditorView_image = org.cyvoza.mediamanager.R.styleable.ImageEditorView_image;
}
