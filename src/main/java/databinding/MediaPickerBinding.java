/*
 * Gives typed access to the media picker's views: the top bar with close button and album
 * dropdown, the progress indicator, the media grid, and the send area with its selected count.
 * There is no inflate, so the caller inflates the layout and passes its root to bind. Each view is
 * looked up once, so later changes to the hierarchy are not seen.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import org.cyvoza.mediamanager.R;
import org.cyvoza.mediamanager.component.Squarely;
import org.cyvoza.mediamanager.component.SquarelyTextView;

/** Views of layout media_picker. */
public final class MediaPickerBinding {
    public final View root;
    public final View topBar;
    public final ImageView closeButton;
    public final View albumSelector;
    public final TextInputLayout albumInputLayout;
    public final MaterialAutoCompleteTextView albumDropdown;
    public final ProgressBar progressIndicator;
    public final RecyclerView mediaRecyclerView;
    public final View attachmentSendContainer;
    public final View sendBackground;
    public final Squarely sendButton;
    public final SquarelyTextView selectedCount;

    private MediaPickerBinding(View root) {
        this.root = root;
        topBar = root.findViewById(R.id.top_bar);
        closeButton = root.findViewById(R.id.close_button);
        albumSelector = root.findViewById(R.id.album_selector);
        albumInputLayout = root.findViewById(R.id.album_input_layout);
        albumDropdown = root.findViewById(R.id.album_dropdown);
        progressIndicator = root.findViewById(R.id.progress_indicator);
        mediaRecyclerView = root.findViewById(R.id.media_recycler_view);
        attachmentSendContainer = root.findViewById(R.id.attachment_send_container);
        sendBackground = root.findViewById(R.id.send_background);
        sendButton = root.findViewById(R.id.send_button);
        selectedCount = root.findViewById(R.id.selected_count);
    }

    /**
     * view must be the picker layout's root; an id missing from it leaves that field null, and the
     * lookup is never repeated.
     */
    public static MediaPickerBinding bind(View view) {
        return new MediaPickerBinding(view);
    }
}
