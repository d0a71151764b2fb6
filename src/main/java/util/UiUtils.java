package util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

/**
 * Toasts, drawables and main-thread posts for the media screens.
 */
public final class UiUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UiUtils() {}

    public static void showToast(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }

    public static void postToMain(Runnable task) {
        mainHandler.post(task);
    }

    public static Drawable getDrawable(Activity activity, int drawableRes) {
        return ContextCompat.getDrawable(activity, drawableRes);
    }

    /** dp in pixels, rounded to the nearest pixel. */
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
