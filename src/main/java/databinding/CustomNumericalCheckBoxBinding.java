/*
 * Holds the views of the numbered check box layout, looked up once when the binding is made;
 * inflate is the only way to get one, since the constructor is private and there is no bind
 * method.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cyvoza.mediamanager.R;
import org.cyvoza.mediamanager.component.Squarely;

/** Views of the numbered check box (layout custom_numerical_check_box). */
public final class CustomNumericalCheckBoxBinding {
    public final View root;
    public final TextView numberText;
    public final Squarely background;

    private CustomNumericalCheckBoxBinding(View root) {
        this.root = root;
        numberText = root.findViewById(R.id.number_text);
        background = root.findViewById(R.id.background);
    }

    public static CustomNumericalCheckBoxBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating unattached returns the layout's own top view rather than parent, so root is
        // right whether or not it is added below.
        View root = inflater.inflate(R.layout.custom_numerical_check_box, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new CustomNumericalCheckBoxBinding(root);
    }
}
