/*
 * Groups the views of the photo edit screen and the video quality screen under one binding, so
 * code must read only the fields of the layout it bound. The constructor looks up every id once in
 * the root it gets. inflate always builds the photo edit layout, so the video quality layout must
 * be inflated by the caller and given to bind. The lifecycle owner is only kept for callers.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.lifecycle.LifecycleOwner;
import org.cyvoza.mediamanager.R;
import org.cyvoza.mediamanager.component.CustomNumericalCheckBox;
import org.cyvoza.mediamanager.component.RadialProgressView;
import org.cyvoza.mediamanager.component.Squarely;

/**
 * Views of the layouts bound under this name: the photo edit screen (photo_edit_image) and the
 * video quality screen (video_preview). A view that the bound layout lacks is null.
 */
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
    public final View headerView;
    public final View qualityPanel;
    public final TextView titleText;
    public final TextView qualityText;
    public final TextView videoInfoText;
    public final View applyButton;
    public final TextView closeButton;
    public final TextView backButton;
    public final View playButton;
    public final ViewGroup qualityContainer;
    public final CustomNumericalCheckBox selectCheckBox;
    public final ImageView previewImage;
    public final RadialProgressView progressView;
    /**
     * Kept only to be returned by getLifecycleOwner; no view here is bound to it.
     */
    private LifecycleOwner lifecycleOwner;
    /**
     * The fields are final and set only here, so a view swapped into the hierarchy later is never
     * picked up.
     */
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
        headerView = root.findViewById(R.id.header_view);
        qualityPanel = root.findViewById(R.id.quality_panel);
        titleText = root.findViewById(R.id.title_text);
        qualityText = root.findViewById(R.id.quality_text);
        videoInfoText = root.findViewById(R.id.video_info_text);
        applyButton = root.findViewById(R.id.apply_button);
        closeButton = root.findViewById(R.id.close_button);
        backButton = root.findViewById(R.id.back_button);
        playButton = root.findViewById(R.id.play_button);
        qualityContainer = root.findViewById(R.id.quality_container);
        selectCheckBox = root.findViewById(R.id.select_check_box);
        previewImage = root.findViewById(R.id.preview_image);
        progressView = root.findViewById(R.id.progress_view);
    }

    /**
     * Only wraps view without inflating; this is how the video quality layout gets bound.
     */
    public static PhotoEditBinding bind(View view) {
        return new PhotoEditBinding(view);
    }

    public static PhotoEditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always the photo edit layout; unattached inflation keeps root the layout's top view and
        // still takes layout params from parent, which must be non-null when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.photo_edit_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }
}
