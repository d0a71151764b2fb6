/*
 * Shows a small check box that, when checked, displays a number on a tinted background; its
 * initial tint, number and checked state are read from XML attributes. The number and checked
 * setters do nothing when the value is unchanged, and otherwise refresh only the affected views.
 * Checking shows the number text and tints the background with the theme's checked color.
 * Unchecking hides the text while keeping its space and restores the default tint.
 */
package org.cyvoza.mediamanager.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import resources.StyleableIds;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import databinding.CustomNumericalCheckBoxBinding;

import util.FontUtils;
import util.ThemeColors;

public final class CustomNumericalCheckBox extends FrameLayout {
    public static final NumericalCheckBoxCompanion Companion = new NumericalCheckBoxCompanion(null);
    private final CustomNumericalCheckBoxBinding binding;
    private boolean checked;
    /**
     * Nullable; null is shown as empty text.
     */
    private Integer number;
    private Integer backgroundColor;

    public CustomNumericalCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
        CustomNumericalCheckBoxBinding inflatedBinding =
                CustomNumericalCheckBoxBinding.inflate(LayoutInflater.from(context), this, true);
        Intrinsics.checkNotNullExpressionValue(inflatedBinding, "inflate(...)");
        this.binding = inflatedBinding;
        inflatedBinding.numberText.setTypeface(FontUtils.getTypeface(context));
        // The try/catch recycles the TypedArray on both the normal and the exception path before
        // rethrowing.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attributeSet, StyleableIds.NumericalCheckBox, 0, 0);
        try {
            // The order matters, because checked is applied last and so overrides this tint when
            // true. When the attribute is false the field is already false, so updateCheckedState
            // is not called and the text keeps the visibility set by the inflated layout.
            setBackgroundColorCustomNumericalCheckBox(Integer.valueOf(attributes.getColor(StyleableIds.NumericalCheckBox_backgroundColor, 536870912)));
            // The number defaults to 1 when the attribute is absent.
            setNumberCustomNumericalCheckBox(Integer.valueOf(attributes.getInt(StyleableIds.NumericalCheckBox_number, 1)));
            setCheckedCustomNumericalCheckBox(attributes.getBoolean(StyleableIds.NumericalCheckBox_checked, false));
            attributes.recycle();
        } catch (Throwable th) {
            attributes.recycle();
            throw th;
        }
    }

    private final int getCheckedBackgroundColor() {
        return ThemeColors.INSTANCE.getCheckedColor();
    }

    private final void setBackgroundColorCustomNumericalCheckBox(Integer color) {
        this.backgroundColor = color;
        this.binding.background.setBackgroundTintSquarely(color);
    }

    private final void updateCheckedState() {
        // INVISIBLE rather than GONE, so the box keeps its size whether or not the number shows.
        binding.numberText.setVisibility(this.checked ? View.VISIBLE : View.INVISIBLE);
        // Unchecked always returns to the same value that serves as the attribute default.
        setBackgroundColorCustomNumericalCheckBox(this.checked ? Integer.valueOf(getCheckedBackgroundColor()) : Integer.valueOf(536870912));
    }

    private final void updateNumberText() {
        TextView textView = this.binding.numberText;
        Integer num = this.number;
        String string;
        // Null gives an empty string, which clears the text.
        if (num == null || (string = num.toString()) == null) {
            string = "";
        }
        textView.setText(string);
    }

    public final boolean getCheckedCustomNumericalCheckBox() {
        return this.checked;
    }

    public final Integer getNumberCustomNumericalCheckBox() {
        return this.number;
    }

    public final void setCheckedCustomNumericalCheckBox(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            updateCheckedState();
        }
    }

    public final void setNumberCustomNumericalCheckBox(Integer num) {
        // areEqual handles null, so setting null twice also does nothing.
        if (Intrinsics.areEqual(this.number, num)) {
            return;
        }
        this.number = num;
        updateNumberText();
    }

    public final void toggle() {
        // Goes through the setter, so every toggle refreshes the text visibility and the tint.
        setCheckedCustomNumericalCheckBox(!this.checked);
    }

    /**
     * Has no members beyond its constructors.
     */
    public static final class NumericalCheckBoxCompanion {
        private NumericalCheckBoxCompanion() {
        }

        public NumericalCheckBoxCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
