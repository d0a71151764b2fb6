/*
 * Shows a live camera preview in a full-size TextureView and owns the CameraSession behind it.
 * Construction refreshes CameraManager's camera list and opens a camera at once, so a device
 * without one makes the constructor throw. The preview starts from whichever happens second:
 * openCamera when the surface already exists, or onSurfaceTextureAvailable when the session
 * already exists. switchCamera and release close the session, and each opening reaches the
 * Delegate through a post to the view's message queue.
 */
package app.photoedit.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The camera preview. It opens a camera facing the asked way (or the first one) as soon as it is
 * made, throwing when the device has none, and tells its Delegate once it is open. The preview
 * runs while the texture's surface exists.
 */
public class CameraView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public interface Delegate {
        void onCameraReady();

        void onCameraOpened(Camera camera);
    }

    private final TextureView textureView;
    private SurfaceTexture surface;
    private CameraSession session;
    private Delegate delegate;
    /**
     * The facing to ask for; after an opening it matches the camera actually opened.
     */
    private boolean front;

    public CameraView(Context context, boolean front) {
        super(context);
        this.front = front;
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Refreshes the list synchronously so that openCamera below can find a camera id.
        CameraManager.getInstance().initialize(null, context);
        openCamera();
    }

    private void openCamera() {
        CameraManager manager = CameraManager.getInstance();
        int id = manager.findCamera(front);
        if (id < 0) {
            throw new IllegalStateException("no camera");
        }
        Camera camera = Camera.open(id);
        final CameraSession opened = new CameraSession(getContext(), id, camera, manager.getCameraInfo(id));
        session = opened;
        // findCamera may fall back to the first camera, so front is reset from what was opened;
        // e.g. a back-only device asked for front ends with front false.
        front = opened.isFront();
        camera.setDisplayOrientation(displayOrientation(opened.info));
        if (surface != null) {
            opened.startPreview(surface);
        }
        // Posted so a delegate set right after the constructor still hears of the first opening;
        // the session check drops the report when the camera was switched or closed in between.
        post(() -> {
            if (delegate != null && session == opened) {
                delegate.onCameraOpened(opened.camera);
                delegate.onCameraReady();
            }
        });
    }

    private int displayOrientation(Camera.CameraInfo info) {
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras mirror the preview, so the sum is negated; e.g. orientation 270 at
            // rotation 0 gives (360 - 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: sensor angle minus display rotation, kept in 0..359; e.g. orientation 90
        // gives 0 at rotation 90 and 90 at rotation 0.
        return (info.orientation - degrees + 360) % 360;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public boolean isReady() {
        return session != null;
    }

    public boolean isFrontCamera() {
        return front;
    }

    public boolean isSwitchAvailable() {
        return CameraManager.getInstance().hasBothFacings();
    }

    public CameraSession getCameraSession() {
        return session;
    }

    /** Closes the current camera and opens the one facing the other way. */
    public void switchCamera() {
        closeSession();
        // With only one facing present, findCamera falls back to id 0 and the same camera is
        // reopened.
        front = !front;
        openCamera();
    }

    /** Closes the camera, first dropping a running recording when stopRecording is set; then runs after, when given. */
    public void release(boolean stopRecording, Runnable after) {
        if (stopRecording && session != null) {
            // abandon is true here, so a running recording's file is deleted and no
            // VideoTakeCallback is told.
            CameraManager.getInstance().stopVideoRecording(getContext(), session, true);
        }
        closeSession();
        if (after != null) {
            after.run();
        }
    }

    private void closeSession() {
        if (session != null) {
            session.release();
            session = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Kept so that a camera opened later, as by switchCamera, can start its preview at once.
        surface = surfaceTexture;
        if (session != null) {
            session.startPreview(surfaceTexture);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        surface = null;
        if (session != null) {
            session.camera.stopPreview();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
