/*
 * Caches one Typeface in a static field. getTypeface is synchronized, so concurrent first calls
 * create it only once. The context argument is not used.
 */
package util;

import android.content.Context;
import android.graphics.Typeface;

/** The typeface of the media screens' texts. */
public class FontUtils {
    private static Typeface typeface;

    /** The medium-weight sans-serif face, made once. */
    public static synchronized Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return typeface;
    }
}
