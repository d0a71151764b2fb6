/*
 * Binds the sticker picker screen: inflate builds the layout unattached, optionally adds it to
 * parent, and passes the root to bind, whose constructor looks up the two image views, both lists,
 * the container and the loading view once.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import org.cyvoza.mediamanager.R;
import org.cyvoza.mediamanager.component.CustomImageView;

/** Views of layout fragment_sticker_picker. */
public final class FragmentStickerPickerBinding {
    public final ConstraintLayout root;
    public final CustomImageView civEmoji;
    public final CustomImageView civMask;
    public final RecyclerView categoryList;
    public final RecyclerView stickerList;
    public final View container;
    public final View loadingView;
    /** Owner of the screen's lifecycle; the layout binds no data, so nothing else reads it. */
    public LifecycleOwner lifecycleOwner;

    private FragmentStickerPickerBinding(View root) {
        // The cast throws ClassCastException unless the given view is a ConstraintLayout, so bind
        // must get the layout's top view and not one of its children.
        this.root = (ConstraintLayout) root;
        civEmoji = root.findViewById(R.id.civ_emoji);
        civMask = root.findViewById(R.id.civ_mask);
        categoryList = root.findViewById(R.id.category_list);
        stickerList = root.findViewById(R.id.sticker_list);
        container = root.findViewById(R.id.container);
        loadingView = root.findViewById(R.id.loading_view);
    }

    public static FragmentStickerPickerBinding bind(View view) {
        return new FragmentStickerPickerBinding(view);
    }

    public static FragmentStickerPickerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating unattached returns the layout root itself even when attaching is wanted;
        // parent still supplies the layout params.
        View root = inflater.inflate(R.layout.fragment_sticker_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
