/*
 * Collects the views of several editing and playback screens under one binding, so callers must
 * read only the fields of the layout they actually bound. The constructor looks every id up once
 * in the root it is given. inflate always builds the photo filter layout, so a player or video
 * editor layout has to be inflated by the caller and passed to bind. The lifecycle owner is only
 * stored and handed back.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.exoplayer2.ui.PlayerView;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import org.cyvoza.mediamanager.R;
import org.cyvoza.mediamanager.component.CustomNumericalCheckBox;
import org.cyvoza.mediamanager.component.Squarely;
import org.cyvoza.mediamanager.component.VideoTimelinePlayView;

/**
 * Views of the layouts bound under this name: the filter screen (photo_filter), the player
 * (video_player) and the video editor (video_edit). A view that the bound layout lacks is null.
 */
public final class FragmentPhotoEditBinding {
    public final View root;
    public final PhotoEditorView photoEditorView;
    public final TextView titleText;
    public final ProgressBar progressBar;
    public final View toolbar;
    public final RecyclerView filterList;
    public final TextView saveButton;
    public final TextView closeButton;
    public final PlayerView playerView;
    public final Squarely muteButton;
    public final View loadingView;
    public final CustomNumericalCheckBox selectionCheckBox;
    public final View controlsPanel;
    public final VideoTimelinePlayView timelineView;
    public final Squarely controlsToggleButton;
    public final Squarely editButton;
    public final Squarely doneButton;
    public final View playButton;
    public final TextView infoText;
    public final View headerBackground;
    public final View actionBar;
    public final TextView backButton;
    /**
     * Kept only for getLifecycleOwner to return; no view in this binding is tied to it, so setting
     * it changes nothing on screen.
     */
    private LifecycleOwner lifecycleOwner;
    /**
     * The fields are final and set only here, so a view removed or replaced in the hierarchy later
     * is never reflected in them.
     */
    private FragmentPhotoEditBinding(View root) {
        this.root = root;
        photoEditorView = root.findViewById(R.id.photo_editor_view);
        titleText = root.findViewById(R.id.title_text);
        progressBar = root.findViewById(R.id.progress_bar);
        toolbar = root.findViewById(R.id.toolbar);
        filterList = root.findViewById(R.id.filter_list);
        saveButton = root.findViewById(R.id.save_button);
        closeButton = root.findViewById(R.id.close_button);
        playerView = root.findViewById(R.id.player_view);
        muteButton = root.findViewById(R.id.mute_button);
        loadingView = root.findViewById(R.id.loading_view);
        selectionCheckBox = root.findViewById(R.id.selection_check_box);
        controlsPanel = root.findViewById(R.id.controls_panel);
        timelineView = root.findViewById(R.id.timeline_view);
        controlsToggleButton = root.findViewById(R.id.controls_toggle_button);
        editButton = root.findViewById(R.id.edit_button);
        doneButton = root.findViewById(R.id.done_button);
        playButton = root.findViewById(R.id.play_button);
        infoText = root.findViewById(R.id.info_text);
        headerBackground = root.findViewById(R.id.header_background);
        actionBar = root.findViewById(R.id.action_bar);
        backButton = root.findViewById(R.id.back_button);
    }

    /**
     * Does no inflating: view must already be an inflated root, and this is the way to wrap the
     * player or video editor layouts, which inflate never builds.
     */
    public static FragmentPhotoEditBinding bind(View view) {
        return new FragmentPhotoEditBinding(view);
    }

    public static FragmentPhotoEditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always the photo filter layout; inflating unattached keeps root the layout's own top
        // view, while parent still supplies its layout params.
        View root = inflater.inflate(R.layout.photo_filter, parent, false);
        if (attachToParent) {
            // parent must be non-null on this path; the root is appended as its last child.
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
