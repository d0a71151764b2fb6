package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

import org.cyvoza.mediamanager.R;

/** Views of the filter screen (layout photo_filter). */
public final class FragmentPhotoEditBinding {
    public final View root;
    public final PhotoEditorView photoEditorView;
    public final TextView titleText;
    public final ProgressBar progressBar;
    public final View toolbar;
    public final RecyclerView filterList;
    public final View saveButton;
    public final View closeButton;

    private FragmentPhotoEditBinding(View root) {
        this.root = root;
        photoEditorView = root.findViewById(R.id.photo_editor_view);
        titleText = root.findViewById(R.id.title_text);
        progressBar = root.findViewById(R.id.progress_bar);
        toolbar = root.findViewById(R.id.toolbar);
        filterList = root.findViewById(R.id.filter_list);
        saveButton = root.findViewById(R.id.save_button);
        closeButton = root.findViewById(R.id.close_button);
    }

    public static FragmentPhotoEditBinding bind(View view) {
        return new FragmentPhotoEditBinding(view);
    }

    public static FragmentPhotoEditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.photo_filter, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
