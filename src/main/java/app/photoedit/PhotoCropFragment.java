/*
 * Shows an image crop screen by hosting the crop library's fragment as a child in crop_container.
 * onViewCreated reads the arguments set by Factory.newInstance: it builds the source and
 * destination file URIs, picks free-style or a fixed ratio, circle or rectangle dimming, and PNG
 * or JPEG output, then adds the crop fragment or reuses a restored one. The done button asks that
 * fragment to crop and save. The fragment reports back through loadingProgress and onCropFinish,
 * because this class implements UCropFragmentCallback. Cancel, back and a finished crop each end
 * by popping this screen. onResume and onPause hold a portrait lock only while the screen is
 * visible.
 */
package app.photoedit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import databinding.PhotoCropBinding;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import resources.ContainerRes;
import resources.Layouts;

import java.io.File;
import java.util.UUID;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropFragment;
import com.yalantis.ucrop.UCropFragmentCallback;
import com.yalantis.ucrop.model.AspectRatio;

import util.CacheDirHelper;
import util.FontUtils;
import util.ThemeColors;

/**
 * Hosts a crop fragment built from UCrop in crop_container. It reports on PHOTO_CROPPER_REQUEST_KEY:
 * on success, MEDIA_ID plus the cropped file path; on cancel or back, NAVIGATE_BACK_RESULT.
 */
public final class PhotoCropFragment extends Fragment implements UCropFragmentCallback {
    /**
     * Shared entry point for creating instances with their arguments already set.
     */
    public static final Factory FACTORY = new Factory(null);
    /**
     * Assigned in onViewCreated; loadingProgress throws through
     * throwUninitializedPropertyAccessException if it runs before then.
     */
    private PhotoCropBinding binding;
    /**
     * Set in onViewCreated from either a restored child or a newly built one; the done button
     * needs it to exist.
     */
    private UCropFragment cropFragment;

    public static final class Factory {
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * A ratio side of 0 means free-style cropping. Only the exact string "circle" enables
         * circular dimming. mediaId is not used for cropping and is only echoed back in the
         * success result.
         */
        public final PhotoCropFragment newInstance(int mediaId, String source, int ratioWidth, int ratioHeight, String cropperShape) {
            Intrinsics.checkNotNullParameter(source, "source");
            Intrinsics.checkNotNullParameter(cropperShape, "cropperShape");
            Bundle bundle = new Bundle();
            bundle.putInt("MEDIA_ID", mediaId);
            bundle.putString("SOURCE", source);
            bundle.putInt("aspectRatioWidth", ratioWidth);
            bundle.putInt("aspectRatioHeight", ratioHeight);
            bundle.putString("cropperShape", cropperShape);
            PhotoCropFragment photoCropFragment = new PhotoCropFragment();
            photoCropFragment.setArguments(bundle);
            return photoCropFragment;
        }

        private Factory() {
        }
    }

    /**
     * Posts only the navigate-back result; the back callback registered in onCreate pops the
     * screen right after.
     */
    public static final void onBackPressed(PhotoCropFragment this$0) {
        this$0.sendNavigateBackResult();
    }

    /**
     * The result is posted before popping, so the listener learns about the cancel even though
     * this screen then leaves the back stack.
     */
    private static final void onCancelClick(PhotoCropFragment this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.sendNavigateBackResult();
        this$0.popBackStack();
    }

    /**
     * Starts the crop and save inside the hosted fragment; the outcome arrives later in
     * onCropFinish, and progress is reported through loadingProgress.
     */
    private static final void onDoneClick(PhotoCropFragment this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        UCropFragment cropFragment = this$0.cropFragment;
        if (cropFragment == null) {
            // Clicks can only happen after onViewCreated has set the field, so this branch throws
            // instead of continuing with null.
            Intrinsics.throwUninitializedPropertyAccessException("uCropFragment");
            cropFragment = null;
        }
        cropFragment.cropAndSaveImage();
    }

    /**
     * The result goes to the activity's support fragment manager, so the listener must be
     * registered there under PHOTO_CROPPER_REQUEST_KEY. Success results use the same key, so
     * listeners tell the two apart by the NAVIGATE_BACK_RESULT flag.
     */
    private final void sendNavigateBackResult() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("NAVIGATE_BACK_RESULT", true);
        requireActivity().getSupportFragmentManager().setFragmentResult("PHOTO_CROPPER_REQUEST_KEY", bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(Layouts.fragment_photo_crop, group, false);
    }

    @Override
    public void onPause() {
        Activity activity = getActivity();
        if (activity != null) {
            // Unspecified releases the portrait lock taken in onResume, so the screen shown next
            // can rotate.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            // Locks portrait while cropping is visible.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public final void popBackStack() {
        // Pops through the parent fragment when there is one. Otherwise it uses the
        // activity's support fragment manager.
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            fragment.getChildFragmentManager().popBackStack();
            return;
        }
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        // setFragment hands this instance to the layout binding before the click listeners below
        // are installed.
        PhotoCropBinding bind = PhotoCropBinding.bind(view);
        bind.setFragment(this);
        this.binding = bind;
        bind.backgroundView.setBackgroundColor(ThemeColors.INSTANCE.backgroundColor());
        bind.titleText.setTextColor(ThemeColors.INSTANCE.textColor());
        Context context = requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
        bind.titleText.setTypeface(FontUtils.getTypeface(context));
        bind.toolbar.setBackgroundColor(ThemeColors.INSTANCE.backgroundColor());
        // SRC_IN tints the icon's opaque pixels with the text color and leaves its shape
        // unchanged.
        bind.cancelButton.setColorFilter(new PorterDuffColorFilter(ThemeColors.INSTANCE.textColor(), PorterDuff.Mode.SRC_IN));
        bind.doneButton.setColorFilter(new PorterDuffColorFilter(ThemeColors.INSTANCE.textColor(), PorterDuff.Mode.SRC_IN));
        bind.cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PhotoCropFragment.onCancelClick(PhotoCropFragment.this, view);
            }
        });
        bind.doneButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PhotoCropFragment.onDoneClick(PhotoCropFragment.this, view);
            }
        });
        Bundle arguments = requireArguments();
        String source = arguments.getString("SOURCE");
        // SOURCE is required; a missing path fails here with a NullPointerException before any
        // file work starts.
        Intrinsics.checkNotNull(source);
        File file = new File(source);
        // The extension is taken from the file name, for example "photo.PNG" gives "PNG". It is
        // reused for the output name and to pick the compression format.
        String extension = FilesKt.getExtension(file);
        Uri sourceUri = Uri.fromFile(file);
        File outputDir = CacheDirHelper.get(requireContext()).cacheDir(CacheDirHelper.EDITED_PHOTO);
        // A random UUID name in the edited-photo cache directory gives each crop its own output
        // file, for example "<uuid>.jpg".
        String destinationFileName = UUID.randomUUID() + "." + extension;
        Uri destinationUri = Uri.fromFile(new File(outputDir, destinationFileName));
        UCrop ucrop = UCrop.of(sourceUri, destinationUri);
        int ratioWidth = arguments.getInt("aspectRatioWidth", 0);
        int ratioHeight = arguments.getInt("aspectRatioHeight", 0);
        // Free-style cropping unless both aspect ratio sides are given.
        boolean freeStyleCrop = ratioWidth == 0 || ratioHeight == 0;
        UCrop.Options options = new UCrop.Options();
        options.setFreeStyleCropEnabled(freeStyleCrop);
        options.setActiveControlsWidgetColor(ThemeColors.INSTANCE.toolbarColor());
        options.setRootViewBackgroundColor(ThemeColors.INSTANCE.backgroundColor());
        if (!freeStyleCrop) {
            AspectRatio[] aspectRatios = new AspectRatio[1];
            // For width 16 and height 9 the single preset is labelled "16:9". Index 0 makes it the
            // selected ratio.
            aspectRatios[0] = new AspectRatio(ratioWidth + ":" + ratioHeight, ratioWidth, ratioHeight);
            options.setAspectRatioOptions(0, aspectRatios);
        }
        // A missing key falls back to "rectangle". The comparison is case-sensitive, so "Circle"
        // keeps the rectangular dimming.
        if (Intrinsics.areEqual(arguments.getString("cropperShape", "rectangle"), "circle")) {
            options.setCircleDimmedLayer(true);
        }
        // The comparison ignores case, so "png" and "PNG" give PNG output. Every other extension,
        // including an empty one, gives JPEG.
        if (StringsKt.equals("png", extension, true)) {
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        } else {
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        }
        // Options must be attached before getIntent below, because the intent's extras carry them
        // into the crop fragment.
        ucrop.withOptions(options);
        // A restored screen finds its crop fragment already restored in the child manager.
        Fragment restored = getChildFragmentManager().findFragmentByTag("UCropFragment");
        if (restored != null) {
            // Reusing the restored fragment keeps the done button tied to the fragment on screen;
            // the newly computed destination URI is not used in this case.
            this.cropFragment = (UCropFragment) restored;
            return;
        }
        // The crop fragment is built from the extras of the library's intent, which carry the
        // source URI, the destination URI and the options.
        this.cropFragment = ucrop.getFragment(ucrop.getIntent(requireContext()).getExtras());
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        int containerId = ContainerRes.crop_container;
        UCropFragment uCropFragment = this.cropFragment;
        if (uCropFragment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("uCropFragment");
            uCropFragment = null;
        }
        // The tag must match the findFragmentByTag lookup above, or a restored screen would add a
        // second crop fragment.
        transaction.add(containerId, uCropFragment, "UCropFragment").commit();
    }

    @Override
    public void onCropFinish(UCropFragment.UCropResult outcome) {
        Uri output;
        Intrinsics.checkNotNullParameter(outcome, "result");
        // A result is posted only for RESULT_OK with a non-null output URI. The screen is popped in
        // every case, so a failed crop ends without a result.
        if (outcome.mResultCode == Activity.RESULT_OK && (output = UCrop.getOutput(outcome.mResultData)) != null) {
            Bundle bundle = new Bundle();
            // MEDIA_ID is echoed from the arguments so the listener can match the cropped path to
            // the item it came from; getInt gives 0 if the key is absent.
            bundle.putInt("MEDIA_ID", requireArguments().getInt("MEDIA_ID"));
            // getPath gives a plain file path, because the destination was built with
            // Uri.fromFile.
            bundle.putString("PHOTO_CROPPER_RESULT", output.getPath());
            requireActivity().getSupportFragmentManager().setFragmentResult("PHOTO_CROPPER_REQUEST_KEY", bundle);
        }
        popBackStack();
    }

    @Override
    public void loadingProgress(boolean isLoading) {
        if (isLoading) {
            // While loading, the progress view is shown and done is hidden, so done cannot be
            // pressed again until loading ends.
            PhotoCropBinding photoCropBinding = this.binding;
            PhotoCropBinding photoCropBinding2 = null;
            if (photoCropBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                photoCropBinding = null;
            }
            photoCropBinding.progressView.setVisibility(View.VISIBLE);
            PhotoCropBinding photoCropBinding3 = this.binding;
            if (photoCropBinding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
            } else {
                photoCropBinding2 = photoCropBinding3;
            }
            photoCropBinding2.doneButton.setVisibility(View.GONE);
            return;
        }
        PhotoCropBinding photoCropBinding = this.binding;
        PhotoCropBinding photoCropBinding2 = null;
        if (photoCropBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            photoCropBinding = null;
        }
        // Loading finished: progress is hidden and done is visible again.
        photoCropBinding.progressView.setVisibility(View.GONE);
        PhotoCropBinding photoCropBinding4 = this.binding;
        if (photoCropBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            photoCropBinding2 = photoCropBinding4;
        }
        photoCropBinding2.doneButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Tying the callback to this fragment's lifecycle means it only handles back while the
        // fragment is started and is removed when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                PhotoCropFragment.onBackPressed(PhotoCropFragment.this);
                PhotoCropFragment.this.popBackStack();
            }
        });
    }
}
