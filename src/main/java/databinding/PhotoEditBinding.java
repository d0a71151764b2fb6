package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.cyvoza.mediamanager.R;
import org.cyvoza.mediamanager.component.CustomNumericalCheckBox;
import org.cyvoza.mediamanager.component.Squarely;

/** Views of the photo edit screen (layout photo_edit_image). */
public final class PhotoEditBinding {
    public final View root;
    public final Squarely toolsToggle;
    public final Squarely cropButton;
    public final Squarely filterButton;
    public final Squarely painterButton;
    public final Squarely selectButton;
    public final CustomNumericalCheckBox aspectCheckbox;
    public final View saveButton;
    public final ImageView ivPhoto;

    private PhotoEditBinding(View root) {
        this.root = root;
        toolsToggle = root.findViewById(R.id.tools_toggle);
        cropButton = root.findViewById(R.id.crop_button);
        filterButton = root.findViewById(R.id.filter_button);
        painterButton = root.findViewById(R.id.painter_button);
        selectButton = root.findViewById(R.id.select_button);
        aspectCheckbox = root.findViewById(R.id.aspect_checkbox);
        saveButton = root.findViewById(R.id.save_button);
        ivPhoto = root.findViewById(R.id.iv_photo);
    }

    public static PhotoEditBinding bind(View view) {
        return new PhotoEditBinding(view);
    }

    public static PhotoEditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.photo_edit_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
