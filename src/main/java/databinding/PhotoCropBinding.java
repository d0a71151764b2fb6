/*
 * Holds the crop screen's views and the crop fragment showing them: the caller inflates the layout
 * and passes its root to bind, which looks up the background, title, toolbar, cancel and done
 * buttons and progress view once, then hands over the fragment with setFragment.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.cyvoza.mediamanager.R;

import app.photoedit.PhotoCropFragment;

/** Views of layout fragment_photo_crop, and the fragment it shows. */
public final class PhotoCropBinding {
    public final View root;
    public final View backgroundView;
    public final TextView titleText;
    public final View toolbar;
    public final ImageView cancelButton;
    public final ImageView doneButton;
    public final View progressView;
    private PhotoCropFragment fragment;

    private PhotoCropBinding(View root) {
        this.root = root;
        backgroundView = root.findViewById(R.id.background_view);
        titleText = root.findViewById(R.id.title_text);
        toolbar = root.findViewById(R.id.toolbar);
        cancelButton = root.findViewById(R.id.cancel_button);
        doneButton = root.findViewById(R.id.done_button);
        progressView = root.findViewById(R.id.progress_view);
    }

    public static PhotoCropBinding bind(View view) {
        return new PhotoCropBinding(view);
    }

    /**
     * Replaces any fragment set before; the binding keeps a strong reference to it until it is
     * replaced.
     */
    public void setFragment(PhotoCropFragment fragment) {
        this.fragment = fragment;
    }
}
