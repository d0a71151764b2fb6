/*
 * Conversions read Resources.getSystem(), so they follow the device density rather than an
 * activity's configuration. A single main-looper Handler carries every posted, delayed and removed
 * task. screenDimens is shared mutable state that only refreshScreenDimens fills. createOutputFile
 * and getHeicCacheDir both place files under the public Pictures folder.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;

import resources.Strings;

/** Sizes in dp, main-thread tasks, orientation locks and output files shared by the screens. */
public final class DimensionUtils {
    private DimensionUtils() {
    }

    /**
     * Bound to the main looper, so everything posted through it runs on the main thread, whichever
     * thread posts. removeCallbacks only cancels tasks posted through this same handler.
     */
    private static final Handler taskHandler = new Handler(Looper.getMainLooper());

    /** dp to whole pixels, rounded up (0 stays 0). */
    public static int dp(float value) {
        // Only exact zero takes this shortcut. Negative values go through the ceiling, so -1 at
        // density 2.625 gives -2.
        if (value == 0) {
            return 0;
        }
        // At density 2.625, 10 dp gives 26.25, which ceil makes 27, while dpToPx(10) rounds it to
        // 26.
        return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
    }

    /** dp to whole pixels, rounded up when roundUp is set, else to the nearest pixel. */
    public static int dpToPx(float value, boolean roundUp) {
        float px = Resources.getSystem().getDisplayMetrics().density * value;
        return roundUp ? (int) Math.ceil(px) : Math.round(px);
    }

    /** Runs task on the main thread. */
    public static void post(Runnable task) {
        taskHandler.post(task);
    }

    /** dp to whole pixels, rounded to the nearest pixel. */
    public static int dpToPx(float value) {
        return Math.round(Resources.getSystem().getDisplayMetrics().density * value);
    }

    /** Pixels to dp, rounded to the nearest dp. */
    public static int pxToDp(int value) {
        // At density 3, 100 px gives 33.33, which rounds to 33 dp. Converting back gives 99 px, so
        // a round trip can lose a pixel.
        return Math.round(value / Resources.getSystem().getDisplayMetrics().density);
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    /** A copy of the drawable tinted with color, or pressedColor while pressed. */
    public static Drawable getTintedDrawable(Context context, int id, int color, int pressedColor) {
        // mutate gives this drawable its own state, so the tint does not change other drawables
        // loaded from the same id.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, id).mutate());
        // The pressed entry comes first because a ColorStateList takes the first matching state
        // set, and the empty set matches every state.
        DrawableCompat.setTintList(drawable, new android.content.res.ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressedColor, color}));
        return drawable;
    }

    /** The app's private folder for downloaded files. */
    public static File getAppDir(Context context) {
        return context.getFilesDir();
    }

    public static void runOnUiThread(Runnable task) {
        // On the main thread the task runs at once, before this method returns. From any other
        // thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            taskHandler.post(task);
        }
    }

    /** Runs task on the main thread after delayMs. */
    public static void postDelayed(Runnable task, long delayMs) {
        taskHandler.postDelayed(task, delayMs);
    }

    /** Drops task if it is still waiting to run. */
    public static void removeCallbacks(Runnable task) {
        taskHandler.removeCallbacks(task);
    }

    /** Keeps the activity in its current orientation. */
    public static void lockOrientation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    /** Lets the activity follow the device orientation again. */
    public static void unlockOrientation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /** Makes the file at path known to the media store. */
    public static void scanFile(Context context, String path) {
        // No MIME types or callback are given, so the scanner infers the type from the file name
        // and callers are not told when the scan ends.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /** A new photo file, named by the current time, in Pictures/<output folder> (else Pictures). */
    public static File createOutputFile(Context context) {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File dir = new File(picturesDir, context.getApplicationContext().getString(Strings.OUTPUT_FOLDER));
        // If the app folder is missing and cannot be made, files go straight into Pictures.
        if (!dir.exists() && !dir.mkdirs()) {
            dir = picturesDir;
            dir.mkdirs();
        }
        return new File(dir, System.currentTimeMillis() + ".jpg");
    }

    /** The screen's size in pixels, as last read by refreshScreenDimens. */
    public static final Point screenDimens = new Point();

    /** Reads the screen's current size in pixels into screenDimens. */
    public static void refreshScreenDimens(Activity activity) {
        // Reads the activity's own resources, so the size follows its current configuration and
        // orientation. screenDimens stays (0, 0) until this has run once.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenDimens.set(metrics.widthPixels, metrics.heightPixels);
    }

    public static void showToast(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * The folder that converted HEIC pictures are written to: the edited photos' shared folder, where
     * the media store knows them (the result is built from its rows) and the temp-file removal clears them.
     */
    public static File getHeicCacheDir(Context context) {
        return CacheDirHelper.get(context).cacheDir(CacheDirHelper.EDITED_PHOTO);
    }
}
