/*
 * Wraps one emoji list item: its root and the emoji view, found once when bind or inflate builds
 * the binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.cyvoza.mediamanager.R;
import org.cyvoza.mediamanager.component.EmojiTextView;

/** Views of layout item_emoji. */
public final class ItemEmojiBinding {
    public final View root;
    public final EmojiTextView emojiView;

    private ItemEmojiBinding(View root) {
        this.root = root;
        emojiView = root.findViewById(R.id.emoji_view);
    }

    public static ItemEmojiBinding bind(View view) {
        return new ItemEmojiBinding(view);
    }

    public static ItemEmojiBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent false the item is left for its parent, such as a list, to attach;
        // root is the item view either way.
        View root = inflater.inflate(R.layout.item_emoji, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
