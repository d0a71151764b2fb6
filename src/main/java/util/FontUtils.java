package util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typeface the media screens write their texts in.
 */
public class FontUtils {
    private static Typeface typeface;

    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return typeface;
    }
}
