/*
 * Wraps one opened android.hardware.Camera with its id and info, which CameraManager and
 * CameraView reach directly through the package-private fields. The constructor finds which of
 * off, auto and on the camera supports and restores the last chosen mode from preferences;
 * setFlashMode changes the mode, pushes it to the camera and saves it, and getNextFlashMode gives
 * the mode a toggle would pick. startPreview binds a SurfaceTexture, and release ends the session,
 * after which the camera must not be used.
 */
package app.photoedit.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One opened camera: its preview and its flash mode. The flash modes are the ones the camera
 * supports among off, auto and on; the chosen mode is kept in the "camera" preferences.
 */
public final class CameraSession {
    private static final String PREFS = "camera";
    private static final String KEY_FLASH = "flashMode";

    final int cameraId;
    final Camera camera;
    final Camera.CameraInfo info;
    /**
     * Supported modes in the fixed order off, auto, on; empty when the camera reports no flash
     * modes.
     */
    private final List<String> flashModes = new ArrayList<>();
    /**
     * Also the default read from preferences when nothing is saved yet.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;

    CameraSession(Context context, int cameraId, Camera camera, Camera.CameraInfo info) {
        this.cameraId = cameraId;
        this.camera = camera;
        this.info = info;
        List<String> supported = camera.getParameters().getSupportedFlashModes();
        if (supported != null) {
            for (String mode : new String[]{Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON}) {
                if (supported.contains(mode)) {
                    flashModes.add(mode);
                }
            }
        }
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FLASH, flashMode);
        if (flashModes.contains(saved)) {
            flashMode = saved;
            applyFlashMode();
        } else if (!flashModes.isEmpty()) {
            // A saved value that is missing or unsupported falls back to the first supported mode
            // in list order.
            flashMode = flashModes.get(0);
        }
    }

    public boolean isFront() {
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public String getFlashMode() {
        return flashMode;
    }

    /** The mode after the current one, in the order off, auto, on; the current one when it is the only mode. */
    public String getNextFlashMode() {
        if (flashModes.size() < 2) {
            return flashMode;
        }
        // e.g. modes [off, auto, on] with on current: index 2 + 1 = 3, 3 % 3 = 0, so off.
        return flashModes.get((flashModes.indexOf(flashMode) + 1) % flashModes.size());
    }

    public void setFlashMode(String mode, Context context) {
        // An unsupported mode changes, applies and saves nothing.
        if (!flashModes.contains(mode)) {
            return;
        }
        flashMode = mode;
        applyFlashMode();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_FLASH, mode).apply();
    }

    private void applyFlashMode() {
        // Parameters are read, changed and written back as a whole object.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
    }

    void startPreview(SurfaceTexture surface) {
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException e) {
            // A failed setPreviewTexture is logged and the preview is not started.
            e.printStackTrace();
        }
    }

    void release() {
        camera.stopPreview();
        camera.release();
    }
}
