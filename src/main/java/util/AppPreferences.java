/*
 * Reads and writes string values in the private "app_preferences" SharedPreferences file. The
 * values are JSON strings that this class stores and returns as given, without parsing them.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. The asset download model (JSON) tells AssetDownloader where the mask
 * archive is served and how far its download has got.
 */
public final class AppPreferences {
    private static final String ASSET_MODELS = "asset_models";
    private static final String ASSET_DOWNLOAD_MODEL = "asset_download_model";
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    /** The platform caches the settings file, so every instance sees the same values. */
    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context.getApplicationContext());
    }

    /** JSON array of asset models kept by earlier versions; null when there is none. */
    public String getAssetModels() {
        return preferences.getString(ASSET_MODELS, null);
    }

    /**
     * Null until setAssetDownloadModel has stored a value.
     */
    public String getAssetDownloadModel() {
        return preferences.getString(ASSET_DOWNLOAD_MODEL, null);
    }

    public void setAssetDownloadModel(String json) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new JSON before it is saved.
        preferences.edit().putString(ASSET_DOWNLOAD_MODEL, json).apply();
    }

    /** Waits until the settings written so far are on disk. */
    public void commit() {
        preferences.edit().commit();
    }
}
