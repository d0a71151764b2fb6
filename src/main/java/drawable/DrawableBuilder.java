/*
 * Collects drawable settings in fields and turns them into a new GradientDrawable on each build,
 * so one builder can make several drawables and later setter calls affect only later builds.
 * solidColor switches the fill back to solid and gradient switches it to a gradient, so whichever
 * is called last wins. A centerColor, once set, cannot be cleared.
 */
package drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Builds a GradientDrawable step by step: shape, corners, a solid fill or a linear gradient of
 * two or three colours, and a stroke. Sizes are in pixels; the angle is in degrees.
 */
public final class DrawableBuilder {
    private int shape = GradientDrawable.RECTANGLE;
    private int cornerRadius;
    private boolean roundedCorners = true;
    private boolean gradient;
    private int angle;
    private int startColor;
    private Integer centerColor;
    private int endColor;
    private int solidColor;
    private int strokeColor;
    private int strokeWidth;

    public DrawableBuilder rectangle() {
        shape = GradientDrawable.RECTANGLE;
        return this;
    }

    public DrawableBuilder cornerRadius(int radius) {
        cornerRadius = radius;
        return this;
    }

    /** With false the corners stay square whatever the radius. */
    public DrawableBuilder roundedCorners(boolean rounded) {
        roundedCorners = rounded;
        return this;
    }

    public DrawableBuilder gradient() {
        gradient = true;
        return this;
    }

    public DrawableBuilder angle(int degrees) {
        angle = degrees;
        return this;
    }

    public DrawableBuilder startColor(int color) {
        startColor = color;
        return this;
    }

    public DrawableBuilder centerColor(int color) {
        centerColor = color;
        return this;
    }

    public DrawableBuilder endColor(int color) {
        endColor = color;
        return this;
    }

    public DrawableBuilder solidColor(int color) {
        solidColor = color;
        gradient = false;
        return this;
    }

    public DrawableBuilder strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public DrawableBuilder strokeWidth(int width) {
        strokeWidth = width;
        return this;
    }

    public Drawable build() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        if (roundedCorners) {
            drawable.setCornerRadius(cornerRadius);
        }
        if (gradient) {
            drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            drawable.setOrientation(orientation(angle));
            // A center colour gives a three-stop gradient; without one only start and end are
            // used. Start or end colours that were never set are 0, fully transparent.
            drawable.setColors(centerColor == null
                    ? new int[]{startColor, endColor}
                    : new int[]{startColor, centerColor, endColor});
        } else {
            // A solid fill is also used when gradient() was never called; solidColor defaults to
            // 0, transparent.
            drawable.setColor(solidColor);
        }
        // A width of 0 or less draws no stroke, whatever strokeColor is.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /** The gradient direction for an angle, counter-clockwise from left-to-right, in steps of 45 degrees. */
    private static GradientDrawable.Orientation orientation(int degrees) {
        // The double modulo brings negative angles into 0 to 359 before dividing: -90 gives 270,
        // step 6, TOP_BOTTOM; 100 gives step 2, BOTTOM_TOP, since angles round down to the step
        // below.
        switch (((degrees % 360) + 360) % 360 / 45) {
            case 1: return GradientDrawable.Orientation.BL_TR;
            case 2: return GradientDrawable.Orientation.BOTTOM_TOP;
            case 3: return GradientDrawable.Orientation.BR_TL;
            case 4: return GradientDrawable.Orientation.RIGHT_LEFT;
            case 5: return GradientDrawable.Orientation.TR_BL;
            case 6: return GradientDrawable.Orientation.TOP_BOTTOM;
            case 7: return GradientDrawable.Orientation.TL_BR;
            // Only step 0, angles 0 to 44 after wrapping, reaches this.
            default: return GradientDrawable.Orientation.LEFT_RIGHT;
        }
    }
}
