/*
 * Image view that mutates any drawable set through setImageDrawable before showing it.
 */
package org.cyvoza.mediamanager.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** Image view that keeps its own copy of the drawable, so a colour filter set on it tints this view only. */
public class CustomImageView extends AppCompatImageView {
    public CustomImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Null passes through unchanged and clears the image.
        super.setImageDrawable(drawable == null ? null : drawable.mutate());
    }
}
