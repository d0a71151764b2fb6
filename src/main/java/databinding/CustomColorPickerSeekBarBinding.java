/*
 * Inflates the colour picker seek bar layout and looks up its three child views once, exposing
 * them as final fields. inflate never lets the inflater attach the root; it adds the root to
 * parent itself when asked, so parent may be null only when attachToParent is false.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.cyvoza.mediamanager.R;
import org.cyvoza.mediamanager.component.CustomColorSeekBar;

/** Views of the colour picker seek bar (layout custom_color_picker_seek_bar). */
public final class CustomColorPickerSeekBarBinding {
    public final View root;
    public final CustomColorSeekBar seekBar;
    public final View thumb;
    public final FrameLayout thumbContainer;

    private CustomColorPickerSeekBarBinding(View root) {
        this.root = root;
        seekBar = root.findViewById(R.id.seek_bar);
        thumb = root.findViewById(R.id.thumb);
        thumbContainer = root.findViewById(R.id.thumb_container);
    }

    public static CustomColorPickerSeekBarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false the inflater returns the layout's own root rather than parent.
        View root = inflater.inflate(R.layout.custom_color_picker_seek_bar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new CustomColorPickerSeekBarBinding(root);
    }
}
