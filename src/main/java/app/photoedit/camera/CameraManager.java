/*
 * Keeps one process-wide record of the device's cameras and drives photo capture and video
 * recording on a CameraSession that is already open. initialize fills the camera list, which
 * findCamera, getCameraInfo and hasBothFacings read under the instance lock; a list index is also
 * the camera id passed to Camera.open. Recording state (recorder, file, start time, callback)
 * lives in this singleton, so only one recording runs at a time, and stopVideoRecording acts only
 * after a successful startVideoRecording. Results reach callers through posts to a main-looper
 * Handler.
 */
package app.photoedit.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's cameras (android.hardware.Camera): which ones exist, taking a photo into a file and
 * recording a video into a file with MediaRecorder. Callbacks run on the main thread.
 */
public final class CameraManager {
    /**
     * Built eagerly; every caller shares the camera list and any recording in progress.
     */
    private static final CameraManager instance = new CameraManager();

    /** Told the recorded file and its length in ms once a recording has stopped. */
    public interface VideoTakeCallback {
        void onFinishVideoRecording(String path, long duration);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Entry i holds the info for camera id i, because initialize adds them in id order.
     */
    private final List<Camera.CameraInfo> cameras = new ArrayList<>();
    /**
     * Non-null exactly while a started recording has not been stopped; it also blocks a second
     * start.
     */
    private MediaRecorder recorder;
    private File recordingFile;
    /**
     * Taken from elapsedRealtime, so the reported duration is unaffected by wall-clock changes.
     */
    private long recordingStart;
    private VideoTakeCallback videoCallback;

    private CameraManager() {
    }

    public static CameraManager getInstance() {
        return instance;
    }

    /** True once the cameras were read and there is at least one. */
    public synchronized boolean isReady() {
        return !cameras.isEmpty();
    }

    /** Reads the list of cameras; onReady, when given, runs afterwards. */
    public synchronized void initialize(Runnable onReady, Context context) {
        // Cleared first so that repeated initialize calls, one per new CameraView, rebuild the
        // list instead of appending duplicates.
        cameras.clear();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            cameras.add(info);
        }
        if (onReady != null) {
            onReady.run();
        }
    }

    /** The id of a camera facing the given way, else of the first camera, else -1. */
    synchronized int findCamera(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // The first match in id order wins; e.g. with [back, front] and front set the result is 1,
        // while a back-only device asked for front gets 0 below.
        for (int i = 0; i < cameras.size(); i++) {
            if (cameras.get(i).facing == facing) {
                return i;
            }
        }
        return cameras.isEmpty() ? -1 : 0;
    }

    synchronized Camera.CameraInfo getCameraInfo(int id) {
        // ArrayList.get throws IndexOutOfBoundsException for an id outside the list, so ids should
        // come from findCamera.
        return cameras.get(id);
    }

    /** True when there is both a front and a back camera. */
    synchronized boolean hasBothFacings() {
        boolean front = false;
        boolean back = false;
        for (Camera.CameraInfo info : cameras) {
            front |= info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            back |= info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        return front && back;
    }

    /**
     * Takes a picture and writes the JPEG to file, makes it known to the media scanner, then runs
     * onTaken. Returns false when the picture could not be started.
     */
    public boolean capturePhoto(Context context, File file, CameraSession session, Runnable onTaken) {
        if (session == null || file == null) {
            return false;
        }
        final Context appContext = context.getApplicationContext();
        try {
            // Sets the JPEG rotation to the sensor's mounting angle before the shot, so the saved
            // image carries that rotation.
            Camera.Parameters parameters = session.camera.getParameters();
            parameters.setRotation(session.info.orientation);
            session.camera.setParameters(parameters);
            // Only the JPEG callback, the third argument, is given; it receives the encoded bytes.
            session.camera.takePicture(null, null, (data, camera) -> {
                // A failed write is only logged; the scan, preview restart and onTaken still run.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                MediaScannerConnection.scanFile(appContext, new String[]{file.getAbsolutePath()}, null, null);
                // The camera stops its preview after takePicture, so it is restarted here to keep
                // the viewfinder live.
                camera.startPreview();
                mainHandler.post(onTaken);
            });
            // True only means the capture was requested; the file is written later in the
            // callback.
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts recording the session's camera (video and microphone) into file. onFinished gets the
     * file once stopVideoRecording stops it; onStarted, when given, runs once recording runs.
     */
    public void startVideoRecording(Context context, CameraSession session, File file, VideoTakeCallback onFinished, Runnable onStarted) {
        // A second start while recording returns silently and leaves the running recording
        // untouched.
        if (session == null || recorder != null) {
            return;
        }
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            // The camera must be unlocked before MediaRecorder can take it over; reconnect takes
            // it back afterwards.
            session.camera.unlock();
            mediaRecorder.setCamera(session.camera);
            // MediaRecorder needs this order: sources, output format, encoders and settings,
            // output file, prepare, start; a setter called out of order throws.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            Camera.Size size = session.camera.getParameters().getPreviewSize();
            if (size != null) {
                mediaRecorder.setVideoSize(size.width, size.height);
            }
            // 3,500,000 bits per second at 30 frames per second.
            mediaRecorder.setVideoEncodingBitRate(3_500_000);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setOrientationHint(session.info.orientation);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            mediaRecorder.release();
            reconnect(session);
            return;
        }
        recorder = mediaRecorder;
        recordingFile = file;
        recordingStart = SystemClock.elapsedRealtime();
        videoCallback = onFinished;
        if (onStarted != null) {
            mainHandler.post(onStarted);
        }
    }

    /**
     * Stops the running recording. With abandon the file is deleted and nobody is told; otherwise
     * the VideoTakeCallback gets the file and its length.
     */
    public void stopVideoRecording(Context context, CameraSession session, boolean abandon) {
        MediaRecorder mediaRecorder = recorder;
        if (mediaRecorder == null) {
            return;
        }
        // Cleared before stopping, so a repeated stop returns early and a new start is allowed.
        recorder = null;
        boolean recorded = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet
            recorded = false;
        }
        mediaRecorder.release();
        reconnect(session);
        final File file = recordingFile;
        final VideoTakeCallback callback = videoCallback;
        // e.g. started at elapsedRealtime 10000 and stopped at 14500 gives 4500 ms.
        final long duration = SystemClock.elapsedRealtime() - recordingStart;
        recordingFile = null;
        videoCallback = null;
        // The file is removed both when abandoning and when stop() threw.
        if (abandon || !recorded) {
            file.delete();
            return;
        }
        if (callback != null) {
            mainHandler.post(() -> callback.onFinishVideoRecording(file.getAbsolutePath(), duration));
        }
    }

    /**
     * Relocks the camera after every recorder use, successful or not; a reconnect IOException is
     * only logged.
     */
    private void reconnect(CameraSession session) {
        if (session == null) {
            return;
        }
        try {
            session.camera.reconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
