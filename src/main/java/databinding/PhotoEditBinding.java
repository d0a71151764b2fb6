package databinding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import org.cyvoza.mediamanager.R;
import org.cyvoza.mediamanager.component.CustomNumericalCheckBox;
import org.cyvoza.mediamanager.component.RadialProgressView;

/**
 * Views of the layouts bound under this name, among them the video quality screen
 * (video_preview). A view that the bound layout lacks is null.
 */
public final class PhotoEditBinding {
    public final View headerView;
    public final View qualityPanel;
    public final TextView titleText;
    public final TextView qualityText;
    public final TextView videoInfoText;
    public final View applyButton;
    public final View closeButton;
    public final View backButton;
    public final View playButton;
    public final ViewGroup qualityContainer;
    public final CustomNumericalCheckBox selectCheckBox;
    public final ImageView previewImage;
    public final RadialProgressView progressView;
    private LifecycleOwner lifecycleOwner;

    private PhotoEditBinding(View root) {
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

    public static PhotoEditBinding bind(View view) {
        return new PhotoEditBinding(view);
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }
}
