/*
 * Every kind other than EDITED_PHOTO gets a subfolder of the app's cache directory named by its
 * number. For example, kind 2 gives <cacheDir>/2.
 */
package util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders that the editors write into, by kind, made when asked for. Kind 4 holds the edited
 * photos: Pictures/(app name)/EditedPhoto, which the temp-file removal clears.
 */
public final class CacheDirHelper {
    public static final int EDITED_PHOTO = 4;
    private final Context context;

    private CacheDirHelper(Context context) {
        this.context = context;
    }

    public static CacheDirHelper get(Context context) {
        return new CacheDirHelper(context.getApplicationContext());
    }

    public File cacheDir(int kind) {
        File dir = kind == EDITED_PHOTO
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        context.getString(org.cyvoza.mediamanager.R.string.app_name) + "/EditedPhoto")
                : new File(context.getCacheDir(), String.valueOf(kind));
        // mkdirs also makes missing parent folders. Its result is not checked, so the File is
        // returned whether or not the folder exists.
        dir.mkdirs();
        return dir;
    }
}
