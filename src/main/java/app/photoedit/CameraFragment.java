/*
 * A full-screen camera screen that builds its views in code and either takes a photo or records a
 * video, chosen by a creation argument, then publishes the saved file's path through the static
 * resultEvents. onCreateView makes a black root frame, onViewCreated adds a CameraView beneath
 * everything, and buildViews adds the shutter, camera toggle, two overlapping flash buttons, timer
 * and hint. The shutter delegate drives capture and recording through CameraManager; on completion
 * it calls exit() and then posts the result followed by an empty Resource. The recordingActive and
 * switching flags block toggle and flash clicks while a capture or flash animation is under way,
 * and the two listener classes finish those animations.
 */
package app.photoedit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.photoedit.camera.CameraManager;
import app.photoedit.camera.CameraView;
import app.photoedit.camera.CropResult;
import app.photoedit.camera.ShutterButton;

import resources.DrawableIds;
import resources.Strings;

import util.DimensionUtils;
import util.FontUtils;
import util.LayoutUtils;
import util.Resource;

import java.io.File;

public class CameraFragment extends Fragment {
    public static String TAG = "r";

    /**
     * Argument key that newInstance writes and onCreateView reads to pick video or photo mode.
     */
    private static final String ARG_VIDEO = "IS_VIDEO";

    /**
     * Static, so it is shared by every instance and outlives this fragment. As LiveData, it would
     * hand its last value to each new observer, so a result is cleared once it has been handed out.
     */
    private static MutableLiveData<Resource<CropResult>> resultEvents = new MutableLiveData<>();

    /**
     * Read-only view of resultEvents; onPhotoTaken posts a CropResult built as (true, false, path)
     * and onRecordingFinished one built as (false, true, path).
     */
    public static LiveData<Resource<CropResult>> getResults() {
        return resultEvents;
    }

    /**
     * Stays false when the fragment has no arguments.
     */
    private boolean videoMode;

    private FrameLayout rootLayout;
    private CameraView cameraView;
    private FrameLayout controlsLayout;
    /**
     * Both buttons sit at the same spot; one shows the current flash mode while the other stays
     * invisible until onOptionClicked slides it in, so the two swap roles on every flash change.
     */
    private ImageView[] optionButtons = new ImageView[2];
    private ImageView toggleButton;
    private TextView timerText;
    private ShutterButton shutterButton;
    TextView hintText;

    /**
     * File the current capture or recording writes to; nulled after its result is posted, so a
     * repeat callback posts nothing.
     */
    private File outputFile;

    private boolean exited = false;
    /**
     * Set from capturePhoto's return value and cleared in onPhotoTaken; while true, toggle clicks
     * and shutter events are ignored.
     */
    private boolean recordingActive;
    /**
     * True during a flash-button swap animation; FadeOutListener clears it through setSwitching.
     */
    private boolean switching;
    private int elapsedSeconds;
    /**
     * Non-null only while the recording timer runs; onTimerTick stops re-posting itself once this
     * is null.
     */
    private Runnable timerTask;

    /**
     * Applied as the CameraView's X and Y translation at the end of buildViews.
     */
    private int[] offsets = new int[2];

    /**
     * These static accessors let the listener classes in this package reach private state.
     */
    static ImageView getToggleButton(CameraFragment fragment) {
        return fragment.toggleButton;
    }

    static CameraView getCameraView(CameraFragment fragment) {
        return fragment.cameraView;
    }

    static void setSwitching(CameraFragment fragment, boolean switching) {
        fragment.switching = switching;
    }

    /**
     * Ignored during a capture and before the camera is ready. The toggle first shrinks to zero
     * width over 100 ms, and IconSwapListener then swaps its icon and grows it back.
     */
    private void onToggleClicked(View view) {
        if (recordingActive || cameraView == null || !cameraView.isReady()) {
            return;
        }
        cameraView.switchCamera();
        // For the front camera both flash buttons are hidden and reset; otherwise button 0 shows
        // the current mode and button 1 waits invisible, the same rest state onCameraReady sets.
        if (cameraView.isFrontCamera()) {
            for (int i = 0; i < 2; i++) {
                optionButtons[i].setVisibility(View.INVISIBLE);
                optionButtons[i].setAlpha(0f);
                optionButtons[i].setTranslationY(0f);
            }
        } else {
            setFlashIcon(optionButtons[0], cameraView.getCameraSession().getFlashMode());
            for (int i = 0; i < 2; i++) {
                optionButtons[i].setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
                optionButtons[i].setAlpha(i == 0 ? 1f : 0f);
                optionButtons[i].setTranslationY(0f);
            }
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(toggleButton, "scaleX", 0f).setDuration(100);
        animator.addListener(new IconSwapListener(this));
        animator.start();
    }

    /**
     * Cycles the flash mode and does nothing if the next mode equals the current one. Over 200 ms
     * the clicked button slides down 48 dp and fades out while the other slides in from 48 dp
     * above and fades in.
     */
    private void onOptionClicked(View view) {
        if (switching || cameraView == null || !cameraView.isReady()) {
            return;
        }
        String fromMode = cameraView.getCameraSession().getFlashMode();
        String toMode = cameraView.getCameraSession().getNextFlashMode();
        if (!fromMode.equals(toMode)) {
            cameraView.getCameraSession().setFlashMode(toMode, requireContext());
            switching = true;

            // Clicking button 0 brings in button 1, and the next click, now on button 1, brings
            // back button 0.
            ImageView incoming = view == optionButtons[0] ? optionButtons[1] : optionButtons[0];
            incoming.setVisibility(View.VISIBLE);
            setFlashIcon(incoming, toMode);


            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(view, "translationY", 0f, (float) DimensionUtils.dp(48f)),
                    ObjectAnimator.ofFloat(incoming, "translationY", (float) -DimensionUtils.dp(48f), 0f),
                    ObjectAnimator.ofFloat(view, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(incoming, "alpha", 0f, 1f)
            );
            set.setDuration(200);
            set.addListener(new FadeOutListener(this, view));
            set.start();
        }
    }


    /**
     * The flag goes into the arguments Bundle, which Fragment restores when it is recreated.
     */
    public static CameraFragment newInstance(boolean isVideo) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_VIDEO, isVideo);

        CameraFragment fragment = new CameraFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Only alpha is restored, not visibility, and any pending timer tick is cancelled.
     */
    private void restoreIdleUi() {
        for (int i = 0; i < 2; i++) {
            optionButtons[i].setAlpha(1f);
        }
        toggleButton.setAlpha(1f);
        timerText.setAlpha(0f);
        DimensionUtils.removeCallbacks(timerTask);
        timerTask = null;
    }

    /**
     * A mode other than on, off or auto keeps the previous image but still makes the view visible.
     */
    private void setFlashIcon(ImageView imageView, String mode) {
        switch (mode) {
            case Camera.Parameters.FLASH_MODE_ON:
                imageView.setImageResource(DrawableIds.FLASH_ON);
                break;
            case Camera.Parameters.FLASH_MODE_OFF:
                imageView.setImageResource(DrawableIds.FLASH_OFF);
                break;
            case Camera.Parameters.FLASH_MODE_AUTO:
                imageView.setImageResource(DrawableIds.FLASH_AUTO);
                break;
        }
        imageView.setVisibility(View.VISIBLE);
    }


    /**
     * The root is clickable so touches on empty areas are consumed rather than reaching views
     * underneath; children are added later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            videoMode = getArguments().getBoolean(ARG_VIDEO, false);
        }
        rootLayout = new FrameLayout(container.getContext());
        rootLayout.setBackgroundColor(Color.BLACK);
        rootLayout.setClickable(true);
        rootLayout.setFocusable(true);
        rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        return rootLayout;
    }



    @Override
    public void onDestroyView() {
        // cameraView is nulled so the click handlers, which check for null, do nothing after the
        // view is gone. Orientation is unlocked in case onRecordStart locked it. A running
        // recording timer is stopped; nulling timerTask also ends a tick already queued.
        if (cameraView != null) {
            cameraView.release(true, null);
        }
        cameraView = null;
        DimensionUtils.removeCallbacks(timerTask);
        timerTask = null;
        DimensionUtils.unlockOrientation(getActivity());
        super.onDestroyView();
    }

    /**
     * Leaving the foreground closes the screen; the exited guard turns any later exit call into a
     * no-op.
     */
    @Override
    public void onPause() {
        super.onPause();
        exit();
    }

    /**
     * Any exception while creating the camera or the controls closes the screen instead of leaving
     * it half built.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            cameraView = new CameraView(view.getContext(), false);
            cameraView.setDelegate(new CameraView.Delegate() {
                @Override
                public void onCameraReady() {
                    // When cycling would not change the mode, both flash buttons are hidden,
                    // because onOptionClicked would have nothing to switch to.
                    if (cameraView.getCameraSession().getFlashMode().equals(cameraView.getCameraSession().getNextFlashMode())) {
                        for (int i = 0; i < 2; i++) {
                            optionButtons[i].setVisibility(View.INVISIBLE);
                            optionButtons[i].setAlpha(0f);
                            optionButtons[i].setTranslationY(0f);
                        }
                    } else {
                        setFlashIcon(optionButtons[0], cameraView.getCameraSession().getFlashMode());
                        for (int i = 0; i < 2; i++) {
                            optionButtons[i].setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
                            optionButtons[i].setAlpha(i == 0 ? 1f : 0f);
                            optionButtons[i].setTranslationY(0f);
                        }
                    }
                }
                @Override public void onCameraOpened(Camera camera) {}
            });
            // Index 0 draws the preview beneath every control added afterwards.
            rootLayout.addView(cameraView, 0, LayoutUtils.frameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            buildViews();
        } catch (Exception ignore) {
            exit();
        }
    }

    /**
     * Runs at most once per instance. When nested, it pops the parent's child back stack, on which
     * this screen was pushed. Exceptions are printed and swallowed.
     */
    public void exit() {
        if (exited) {
            return;
        }
        exited = true;
        try {
            if (getParentFragment() != null) {
                getParentFragment().getChildFragmentManager().popBackStack();
                return;
            }
            // getFragmentManager returns null once the fragment is detached, so nothing is popped
            // then.
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs cameraView to be set first, because the final lines read its camera state and set its
     * translation.
     */
    public void buildViews() {
        controlsLayout = new FrameLayout(requireContext()) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                // The layout ignores the children's gravity parameters and centres each child on a
                // computed point; the shutter always sits in the middle.
                int cx = getMeasuredWidth() / 2;
                int cy = getMeasuredHeight() / 2;
                shutterButton.layout(
                        cx - shutterButton.getMeasuredWidth() / 2,
                        cy - shutterButton.getMeasuredHeight() / 2,
                        cx + shutterButton.getMeasuredWidth() / 2,
                        cy + shutterButton.getMeasuredHeight() / 2
                );

                // Narrow layout stacks the buttons vertically, otherwise they sit beside the shutter
                int toggleX, toggleY, optionX, optionY;
                if (getMeasuredWidth() == DimensionUtils.dp(100f)) {
                    toggleX = getMeasuredWidth() / 2;
                    int quarter = cy / 2;
                    toggleY = cy + quarter + DimensionUtils.dp(17f);
                    optionX = toggleX;
                    optionY = quarter - DimensionUtils.dp(17f);
                } else {
                    // At density 1 with a width of 360, cx is 180 and quarter is 90, so the toggle
                    // is centred at 287 and the flash buttons at 73.
                    int quarter = cx / 2;
                    toggleX = cx + quarter + DimensionUtils.dp(17f);
                    toggleY = getMeasuredHeight() / 2;
                    optionX = quarter - DimensionUtils.dp(17f);
                    optionY = toggleY;
                }

                toggleButton.layout(
                        toggleX - toggleButton.getMeasuredWidth() / 2,
                        toggleY - toggleButton.getMeasuredHeight() / 2,
                        toggleX + toggleButton.getMeasuredWidth() / 2,
                        toggleY + toggleButton.getMeasuredHeight() / 2
                );

                // Both flash buttons get the same bounds, so they overlap, and their translationY
                // animations move them relative to this spot.
                for (int i = 0; i < 2; i++) {
                    optionButtons[i].layout(
                            optionX - optionButtons[i].getMeasuredWidth() / 2,
                            optionY - optionButtons[i].getMeasuredHeight() / 2,
                            optionX + optionButtons[i].getMeasuredWidth() / 2,
                            optionY + optionButtons[i].getMeasuredHeight() / 2
                    );
                }
            }
        };

        toggleButton = new ImageView(requireContext());
        toggleButton.setScaleType(ImageView.ScaleType.CENTER);
        // The gravity given here is overridden by the custom onLayout above.
        controlsLayout.addView(toggleButton, LayoutUtils.frameParamsWithGravity(48, 48, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        toggleButton.setOnClickListener(this::onToggleClicked);
        rootLayout.addView(controlsLayout, LayoutUtils.frameParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, 80f, Gravity.BOTTOM | Gravity.LEFT, 0f, 0f, 0f, 24f));

        timerText = new TextView(getContext());
        timerText.setTypeface(FontUtils.getTypeface(requireContext()));
        timerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        timerText.setTextColor(Color.WHITE);
        // The timer starts transparent and at zero; onRecordStart makes it visible.
        timerText.setText(String.format("%02d:%02d", 0, 0));
        timerText.setAlpha(0f);
        timerText.setPadding(DimensionUtils.dp(10f), DimensionUtils.dp(5f), DimensionUtils.dp(10f), DimensionUtils.dp(5f));
        rootLayout.addView(timerText, LayoutUtils.frameParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0f, 16f, 0f, 0f));

        shutterButton = new ShutterButton(getContext());
        controlsLayout.addView(shutterButton, LayoutUtils.frameParamsWithGravity(84, 84, Gravity.CENTER));

        String hint = videoMode
                ? requireContext().getResources().getString(Strings.VIDEO_LABEL)
                : requireContext().getResources().getString(Strings.PHOTO_LABEL);
        hintText = new TextView(getContext());
        hintText.setTypeface(FontUtils.getTypeface(requireContext()));
        hintText.setTextColor(Color.WHITE);
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        hintText.setText(hint);
        hintText.setVisibility(View.VISIBLE);
        hintText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        rootLayout.addView(hintText, LayoutUtils.frameParamsWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        shutterButton.setDelegate(new ShutterButton.Delegate() {
            // Re-posts itself every second while timerTask is set; at 75 elapsed seconds it shows
            // 01:15.
            private void onTimerTick() {
                if (timerTask == null) {
                    return;
                }
                elapsedSeconds++;
                timerText.setText(String.format("%02d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));
                DimensionUtils.postDelayed(timerTask, 1000L);
            }

            // Callback handed to startVideoRecording. It passes the file path to
            // DimensionUtils.scanFile, closes the screen, then posts the result followed by an
            // empty Resource.
            private void onRecordingFinished(String path, long duration) {
                if (outputFile == null) {
                    return;
                }
                DimensionUtils.scanFile(requireContext(), outputFile.getAbsolutePath());
                exit();
                resultEvents.setValue(new Resource<>(new CropResult(false, true, outputFile.getAbsolutePath())));
                resultEvents.setValue(new Resource<>(null));
                outputFile = null;
            }

            // recordingActive is cleared before the null check, so the toggle is unblocked even
            // when no file is pending.
            private void onPhotoTaken() {
                recordingActive = false;
                if (outputFile == null) {
                    return;
                }
                exit();
                resultEvents.setValue(new Resource<>(new CropResult(true, false, outputFile.getAbsolutePath())));
                resultEvents.setValue(new Resource<>(null));
                outputFile = null;
            }

            @Override
            public void onDiscard() {
                outputFile.delete();
                restoreIdleUi();
                CameraManager.getInstance().stopVideoRecording(requireContext(), cameraView.getCameraSession(), true);
            }

            @Override
            public void onRecordStart() {
                // Acts only in video mode, outside a photo capture, and while attached to an
                // activity.
                if (recordingActive) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                if (!videoMode) {
                    return;
                }

                for (int i = 0; i < 2; i++) {
                    optionButtons[i].setAlpha(0f);
                }

                // The file name is the current time in milliseconds plus .mp4, placed in the
                // folder named by OUTPUT_FOLDER under the public Movies directory; if that folder
                // neither exists nor can be created, it goes straight into Movies.
                File moviesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), requireContext().getApplicationContext().getString(Strings.OUTPUT_FOLDER));
                if (moviesDir.exists()) {
                    outputFile = new File(moviesDir, System.currentTimeMillis() + ".mp4");
                } else if (moviesDir.mkdir()) {
                    outputFile = new File(moviesDir, System.currentTimeMillis() + ".mp4");
                } else {
                    outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + System.currentTimeMillis() + ".mp4");
                }

                toggleButton.setAlpha(0f);
                timerText.setAlpha(1f);
                timerText.setText(String.format("%02d:%02d", 0, 0));
                elapsedSeconds = 0;
                timerTask = () -> onTimerTick();

                // Orientation stays locked for the recording and is unlocked only in
                // onDestroyView.
                DimensionUtils.lockOrientation(getActivity());
                CameraManager.getInstance().startVideoRecording(requireContext(), cameraView.getCameraSession(), outputFile, this::onRecordingFinished, null);
                // The first tick comes after one second, so the timer reads 00:01 one second after
                // the start.
                DimensionUtils.postDelayed(timerTask, 1000L);
                shutterButton.setState(ShutterButton.State.RECORDING, true);
            }

            @Override
            public void onRecordToggle() {
                if (recordingActive) {
                    return;
                }
                if (shutterButton.getState() == ShutterButton.State.RECORDING) {
                    restoreIdleUi();
                    CameraManager.getInstance().stopVideoRecording(requireContext(), cameraView.getCameraSession(), false);
                    shutterButton.setState(ShutterButton.State.DEFAULT, true);
                    return;
                }
                if (!videoMode) {
                    outputFile = DimensionUtils.createOutputFile(requireContext());
                    recordingActive = CameraManager.getInstance().capturePhoto(requireContext(), outputFile, cameraView.getCameraSession(), () -> onPhotoTaken());
                }
            }
        });

        // Created invisible; onCameraReady decides which one appears. Both share one click
        // handler.
        for (int i = 0; i < 2; i++) {
            optionButtons[i] = new ImageView(requireContext());
            optionButtons[i].setScaleType(ImageView.ScaleType.CENTER);
            optionButtons[i].setVisibility(View.INVISIBLE);
            controlsLayout.addView(optionButtons[i], LayoutUtils.frameParamsWithGravity(48, 48, Gravity.LEFT | Gravity.TOP));
            optionButtons[i].setOnClickListener(this::onOptionClicked);
        }

        // The icon reflects the active camera, and the toggle is hidden when the camera cannot be
        // switched.
        toggleButton.setImageResource(cameraView.isFrontCamera() ? DrawableIds.TOGGLE_ICON_FRONT : DrawableIds.TOGGLE_ICON_BACK);
        toggleButton.setVisibility(cameraView.isSwitchAvailable() ? View.VISIBLE : View.INVISIBLE);
        cameraView.setTranslationX(offsets[0]);
        cameraView.setTranslationY(offsets[1]);
    }

    /**
     * A back press closes the screen through exit; passing this fragment ties the callback to its
     * lifecycle.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exit();
            }
        });
    }

    /**
     * Because this is an inner class, subclasses must pass an enclosing CameraFragment, which is
     * why they call fragment.super(); they supply only onAnimationEnd.
     */
    public abstract class NoOpAnimatorListener extends AnimatorListenerAdapter {
        @Override public void onAnimationStart(Animator animator) {}
        @Override public void onAnimationCancel(Animator animator) {}
        @Override public void onAnimationRepeat(Animator animator) {}
        @Override public void onAnimationPause(Animator animator) {}
        @Override public void onAnimationResume(Animator animator) {}
    }

}
