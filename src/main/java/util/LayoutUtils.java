/*
 * Builds FrameLayout.LayoutParams for views made in code. Every size and margin passes through
 * DimensionUtils.dp, so each rounds up to whole pixels.
 */
package util;

import android.widget.FrameLayout;

/** FrameLayout.LayoutParams with sizes and margins in dp; -1 and -2 stay MATCH_PARENT and WRAP_CONTENT. */
public final class LayoutUtils {
    private LayoutUtils() {
    }

    private static int frameSize(float size) {
        // Negative sizes pass through unconverted, so -1 stays MATCH_PARENT, while 48 at density 2
        // becomes 96 px.
        return size < 0 ? (int) size : DimensionUtils.dp(size);
    }

    public static FrameLayout.LayoutParams frameParams(int width, float height) {
        return new FrameLayout.LayoutParams(frameSize(width), frameSize(height));
    }

    public static FrameLayout.LayoutParams frameParamsWithGravity(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(frameSize(width), frameSize(height), gravity);
    }

    public static FrameLayout.LayoutParams frameParamsWithMargins(int width, float height, int gravity, float left, float top, float right, float bottom) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frameSize(width), frameSize(height), gravity);
        // Margins are always converted, so a negative margin becomes negative pixels.
        params.setMargins(DimensionUtils.dp(left), DimensionUtils.dp(top), DimensionUtils.dp(right), DimensionUtils.dp(bottom));
        return params;
    }
}
