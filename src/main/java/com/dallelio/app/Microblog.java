/*
 * Exposes native Android helpers to the web layer as the "Prisalor" Capacitor plugin, with no
 * state shared between calls; each method resolves or rejects its own call. Three methods report
 * on the running app: the result of CertificateChecker.validate, the installer package name, and
 * whether a debugger is attached. openLink opens a URL in a Custom Tab. openMediaPicker cleans up
 * its options and starts AttachmentActivity; its result comes back to onMediaPickerResult, which
 * parses the returned file list and adds image size and type read by getPictureDetails.
 * removeMediPickerTempFiles deletes edited files through MediaManager.
 */
package com.dallelio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Debug;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.util.WebColor;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.cyvoza.mediamanager.AttachmentActivity;

import app.media.MediaManager;

import integrity.CertificateChecker;
import integrity.ValidationResult;

@CapacitorPlugin(name="Prisalor")
public class Microblog extends Plugin {

    /**
     * Reads an image's width, height and MIME type without decoding its pixels. With
     * inJustDecodeBounds set, decodeStream returns no bitmap and only fills the options. If the
     * data can't be decoded, outWidth and outHeight stay -1 and outMimeType stays null, so callers
     * must check them. A URI that can't be opened throws from openInputStream.
     */
    private JSObject getPictureDetails(String imagePath) throws IOException {
        Uri uri = Uri.parse(imagePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        JSObject resp = new JSObject();
        resp.put("width", options.outWidth);
        resp.put("height", options.outHeight);
        resp.put("type", options.outMimeType);

        return resp;
    }

    @PluginMethod
    public void check(PluginCall call) throws PackageManager.NameNotFoundException {
        String value = call.getString("value");
        // A missing "value" option reaches the validator as null.
        ValidationResult result = CertificateChecker.validate(getContext(), value);

        String resultString = "";
        switch(result) {
            case VALID:
                resultString = "valid";
                break;

            case INVALID:
                resultString = "invalid";
                break;

            // Any other result constant is reported as "unknown".
            default:
                resultString = "unknown";
                break;
        }


        JSObject resp = new JSObject();
        resp.put("value", resultString);
        call.resolve(resp);
    }

    @PluginMethod
    public void getInstallerPackageName(PluginCall call) {
        Context context = getContext();
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();

        // This can be null, for example when no installer is recorded for the package.
        String installerPackageName = packageManager.getInstallerPackageName(packageName);

        JSObject resp = new JSObject();
        resp.put("packageName", installerPackageName);
        call.resolve(resp);
    }

    @PluginMethod
    public void isDebugging(PluginCall call) {
        // True when a debugger is attached or the process is waiting for one to attach.
        boolean value = Debug.isDebuggerConnected() || Debug.waitingForDebugger();

        JSObject resp = new JSObject();
        resp.put("value", value);
        call.resolve(resp);
    }

    @ActivityCallback
    public void onMediaPickerResult(PluginCall call, ActivityResult result) {
        Log.d("MediaPicker", "Getting result");

        JSObject resp = new JSObject();

        if(result.getResultCode() == Activity.RESULT_OK) {

            try {
                // A missing intent or "data" extra throws here, and the outer catch turns that
                // into an empty list.
                String files_str = result.getData().getStringExtra("data");

                JSONArray files = new JSArray(files_str);
                JSONArray respFiles = new JSArray();

                int l = files.length();

                for (int i = 0; i < l; i++) {

                    JSONObject content;
                    JSObject file;

                    content = files.getJSONObject(i);
                    file = new JSObject();
                    // Each entry needs "uri", "path" and "mimeType". One missing key throws a
                    // JSONException that drops the whole list, not just this entry.
                    String uri = content.getString("uri");
                    file.put("uri", uri);
                    file.put("path", content.getString("path"));
                    file.put("mimeType", content.getString("mimeType"));

                    // try to get more details from picture
                    try {

                        // A failure to open or decode this URI only skips the extra details, so
                        // the entry keeps the picker's own fields.
                        JSObject pictureDetails = getPictureDetails(uri);

                        String mimeType = pictureDetails.getString("type");

                        try {

                            Integer width = pictureDetails.getInteger("width");
                            Integer height = pictureDetails.getInteger("height");

                            // The decoder's MIME type replaces the one from the picker whenever it
                            // could be read.
                            if(mimeType != null) {
                                file.put("mimeType", mimeType);
                            }

                            // A failed decode leaves -1, so this check omits it. A video URI
                            // therefore usually gets no width or height.
                            if(width != null && width > 0) {
                                file.put("width", width);
                            }

                            if(height != null && height > 0) {
                                file.put("height", height);
                            }

                        } catch (Exception e) {
                        }
                    } catch (Exception e) {}

                    // Writing at index i keeps each output entry at the same position as its input
                    // entry.
                    respFiles.put(i, file);
                }

                resp.put("files", respFiles);
                call.resolve(resp);
            } catch (Exception e) {
                // Back!
                Log.d("MediaPicker", "Back");
                // Resolving with an empty list lets the caller treat this case like "nothing
                // picked".
                JSArray emptyFiles = new JSArray();
                resp.put("files", emptyFiles);
                call.resolve(resp);
            }
        } else {
            Log.d("MediaPicker", "Error");
            call.reject("Error");
        }
    }

    @PluginMethod
    public void openLink(PluginCall call) {
        String url = call.getString("url");
        Integer toolbarColor = null;

        if (url == null) {
            call.reject("url is required");
            return;
        }

        Uri uriUrl;
        try {
            // The null case was already rejected above, so this catch only covers other parse
            // errors.
            uriUrl = Uri.parse(url);
        } catch (Exception e) {
            call.reject("can not parse url");
            return;
        }

        String colorScheme = call.getString("colorScheme");
        if (colorScheme == null) {
            colorScheme = "system";
        }

        int colorSchemeNum = CustomTabsIntent.COLOR_SCHEME_SYSTEM;

        if(colorScheme.equals("dark")) {
            colorSchemeNum = CustomTabsIntent.COLOR_SCHEME_DARK;
        } else if(colorScheme.equals("light")) {
            colorSchemeNum = CustomTabsIntent.COLOR_SCHEME_LIGHT;
        }

        String toolbarColor_ = call.getString("toolbarColor");
        if(toolbarColor_ != null) {
            try {
                toolbarColor = WebColor.parseColor(toolbarColor_);
            } catch(IllegalArgumentException e) {
                Logger.error(getLogTag(), "Invalid color provided for toolbarColor. Using default", null);
            }
        }

        // The builder keeps its defaults, and the color extras are then written straight onto the
        // built intent.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.putExtra(CustomTabsIntent.EXTRA_COLOR_SCHEME, colorSchemeNum);

        if(toolbarColor != null) {
            customTabsIntent.intent.putExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, toolbarColor);
        }

        customTabsIntent.launchUrl(getContext(), uriUrl);

        call.resolve();
    }

    @PluginMethod
    public void openMediaPicker(PluginCall call) {

        String mode = call.getString("mode");
        if(mode == null || (!mode.equals("pick") && !mode.equals("edit") )) {
            mode = "pick";
        }

        Integer maxCount = call.getInt("maxCount");
        if(maxCount == null || maxCount < 1) {
            maxCount = 1;
        }

        Integer aspectRatioWidth = call.getInt("aspectRatioWidth");
        if(aspectRatioWidth == null || aspectRatioWidth < 0) {
            aspectRatioWidth = 0;
        }

        Integer aspectRatioHeight = call.getInt("aspectRatioHeight");
        if(aspectRatioHeight == null || aspectRatioHeight < 0) {
            aspectRatioHeight = 0;
        }

        String cropperShape = call.getString("cropperShape");
        if( cropperShape == null || (!cropperShape.equals("circle") && !cropperShape.equals("rectangle")) ) {
            cropperShape = "rectangle";
        }

        String theme = call.getString("theme");
        if( theme == null || (!theme.equals("dark") && !theme.equals("light")) ) {
            theme = "light";
        }

        String primaryColor = call.getString("primaryColor");
        if(primaryColor != null) {
            try {
                // The parsed value is thrown away because this only checks the color. A valid
                // string such as "#ff0000" is forwarded unchanged, and an invalid one is sent as
                // null.
                WebColor.parseColor(primaryColor);
                // valid color, just ignore it
            } catch (IllegalArgumentException e) {
                primaryColor = null;
            }
        }

        String mediaType = call.getString("mediaType");
        if( mediaType == null || (!mediaType.equals("video") && !mediaType.equals("image")))  {
            mediaType = "image";
        }

        String pathToEdit = call.getString("pathToEdit");

        String language = call.getString("language");

        Intent mediaPickerActivity = new Intent(getContext(), AttachmentActivity.class);

        mediaPickerActivity.putExtra("mode", mode);
        mediaPickerActivity.putExtra("maxCount", maxCount);
        mediaPickerActivity.putExtra("aspectRatioWidth", aspectRatioWidth);
        mediaPickerActivity.putExtra("aspectRatioHeight", aspectRatioHeight);
        mediaPickerActivity.putExtra("cropperShape", cropperShape);
        mediaPickerActivity.putExtra("theme", theme);
        mediaPickerActivity.putExtra("primaryColor", primaryColor);
        mediaPickerActivity.putExtra("mediaType", mediaType);
        mediaPickerActivity.putExtra("pathToEdit", pathToEdit);
        mediaPickerActivity.putExtra("language", language);

        // The callback name must match the @ActivityCallback method exactly, or the result is
        // never delivered.
        startActivityForResult(call, mediaPickerActivity, "onMediaPickerResult");
    }

    @PluginMethod
    public void removeMediPickerTempFiles(PluginCall call) {

        String path = call.getString("path");

        try {
            // With no path every edited file is deleted. Otherwise only that path is handed to
            // deleteEditedFile.
            if(path == null) {
                MediaManager.INSTANCE.deleteAllEditedFiles(getContext());
            } else {
                MediaManager.INSTANCE.deleteEditedFile(getContext(), path);
            }

            call.resolve();
        } catch (Exception e) {
            // The message comes straight from the exception and may be null.
            call.reject(e.getMessage());
        }
    }
}
