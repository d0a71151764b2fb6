/*
 * Wraps one sticker list item: its root and the image view, looked up once when bind or inflate
 * builds the binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.cyvoza.mediamanager.R;
import org.cyvoza.mediamanager.component.CustomImageView;

/** Views of layout item_sticker. */
public final class ItemStickerBinding {
    public final View root;
    public final CustomImageView image;

    private ItemStickerBinding(View root) {
        this.root = root;
        image = root.findViewById(R.id.image);
    }

    public static ItemStickerBinding bind(View view) {
        return new ItemStickerBinding(view);
    }

    public static ItemStickerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating unattached means root is always the item's own view, whether or not it is then
        // added to parent, which must be non-null in that case.
        View root = inflater.inflate(R.layout.item_sticker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
