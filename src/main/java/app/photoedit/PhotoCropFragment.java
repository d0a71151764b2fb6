package app.photoedit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import databinding.PhotoCropBinding;

import lc.g_2;
import lc.m_2;

import resources.ContainerRes;
import resources.Layouts;

import java.io.File;
import java.util.UUID;

import sa.h_2;
import sa.j_2;
import sa.k_2;

import util.CacheDirHelper;
import util.FontUtils;
import util.ThemeColors;

/**
 * Hosts a crop fragment built from h_2 in crop_container. It reports on PHOTO_CROPPER_REQUEST_KEY:
 * on success, MEDIA_ID plus the cropped file path; on cancel or back, NAVIGATE_BACK_RESULT.
 */
public final class PhotoCropFragment extends Fragment implements k_2 {
    public static final Factory FACTORY = new Factory(null);
    private PhotoCropBinding binding;
    private j_2 cropFragment;

    public static final class Factory {
        public Factory(g_2 marker) {
            this();
        }

        /**
         * A ratio side of 0 gives free-style cropping. Only cropperShape "circle" changes the
         * options; any other value is treated like "rectangle".
         */
        public final PhotoCropFragment newInstance(int mediaId, String source, int ratioWidth, int ratioHeight, String cropperShape) {
            m_2.e(source, "source");
            m_2.e(cropperShape, "cropperShape");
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
     * Only posts the back result. The back callback pops the screen afterwards.
     */
    public static final void onBackPressed(PhotoCropFragment this$0) {
        this$0.sendNavigateBackResult();
    }

    private static final void onCancelClick(PhotoCropFragment this$0, View view) {
        m_2.e(this$0, "this$0");
        this$0.sendNavigateBackResult();
        this$0.popBackStack();
    }

    private static final void onDoneClick(PhotoCropFragment this$0, View view) {
        m_2.e(this$0, "this$0");
        j_2 cropFragment = this$0.cropFragment;
        if (cropFragment == null) {
            m_2.o("uCropFragment");
            cropFragment = null;
        }
        cropFragment.b2();
    }

    /**
     * Cancel and back post the same key as a successful crop. Listeners tell them apart by
     * NAVIGATE_BACK_RESULT versus PHOTO_CROPPER_RESULT.
     */
    private final void sendNavigateBackResult() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("NAVIGATE_BACK_RESULT", true);
        requireActivity().getSupportFragmentManager().setFragmentResult("PHOTO_CROPPER_REQUEST_KEY", bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        m_2.e(inflater, "inflater");
        return inflater.inflate(Layouts.fragment_photo_crop, group, false);
    }

    @Override
    public void onPause() {
        Activity activity = getActivity();
        if (activity != null) {
            // -1 (unspecified) releases the portrait lock taken in onResume, so the screen shown
            // next can rotate.
            activity.setRequestedOrientation(-1);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            // 1 locks portrait while cropping is visible.
            activity.setRequestedOrientation(1);
        }
    }

    public final void popBackStack() {
        // Pops through the fragment returned by M() when there is one. Otherwise it uses the
        // activity's support fragment manager.
        Fragment fragment = M();
        if (fragment != null) {
            fragment.x().a1();
            return;
        }
        requireActivity().getSupportFragmentManager().a1();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        m_2.e(view, "view");
        super.onViewCreated(view, bundle);
        PhotoCropBinding bind = PhotoCropBinding.bind(view);
        bind.setFragment(this);
        this.binding = bind;
        bind.backgroundView.setBackgroundColor(ThemeColors.INSTANCE.backgroundColor());
        PhotoCropBinding photoCropBinding3 = this.binding;
        if (photoCropBinding3 == null) {
            m_2.o("binding");
            photoCropBinding3 = null;
        }
        photoCropBinding3.titleText.setTextColor(ThemeColors.INSTANCE.textColor());
        PhotoCropBinding photoCropBinding4 = this.binding;
        if (photoCropBinding4 == null) {
            m_2.o("binding");
            photoCropBinding4 = null;
        }
        TextView textView = photoCropBinding4.titleText;
        Context mContext = requireContext();
        m_2.d(mContext, "requireContext(...)");
        textView.setTypeface(FontUtils.getTypeface(mContext));
        PhotoCropBinding photoCropBinding5 = this.binding;
        if (photoCropBinding5 == null) {
            m_2.o("binding");
            photoCropBinding5 = null;
        }
        photoCropBinding5.toolbar.setBackgroundColor(ThemeColors.INSTANCE.backgroundColor());
        PhotoCropBinding photoCropBinding6 = this.binding;
        if (photoCropBinding6 == null) {
            m_2.o("binding");
            photoCropBinding6 = null;
        }
        ImageView imageView = photoCropBinding6.cancelButton;
        int textColor = ThemeColors.INSTANCE.textColor();
        PorterDuff.Mode srcIn = PorterDuff.Mode.SRC_IN;
        imageView.setColorFilter(new PorterDuffColorFilter(textColor, srcIn));
        PhotoCropBinding photoCropBinding7 = this.binding;
        if (photoCropBinding7 == null) {
            m_2.o("binding");
            photoCropBinding7 = null;
        }
        ImageView imageView2 = photoCropBinding7.doneButton;
        int textColor2 = ThemeColors.INSTANCE.textColor();
        PorterDuff.Mode srcIn2 = PorterDuff.Mode.SRC_IN;
        imageView2.setColorFilter(new PorterDuffColorFilter(textColor2, srcIn2));
        PhotoCropBinding photoCropBinding8 = this.binding;
        if (photoCropBinding8 == null) {
            m_2.o("binding");
            photoCropBinding8 = null;
        }
        photoCropBinding8.cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PhotoCropFragment.onCancelClick(PhotoCropFragment.this, view);
            }
        });
        PhotoCropBinding photoCropBinding9 = this.binding;
        if (photoCropBinding9 == null) {
            m_2.o("binding");
            photoCropBinding9 = null;
        }
        photoCropBinding9.doneButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                PhotoCropFragment.onDoneClick(PhotoCropFragment.this, view);
            }
        });
        Bundle arguments = requireArguments();
        String source = arguments.getString("SOURCE");
        m_2.b(source);
        // SOURCE must be a local file path; newInstance always sets it.
        File file = new File(source);
        String extension = ic.j_2.m(file);
        Uri sourceUri = Uri.fromFile(file);
        File cacheFDir = CacheDirHelper.get(requireContext()).cacheDir(4);
        // A random UUID name keeps every crop's output separate in the cache directory, e.g.
        // "<uuid>.png" for a png source.
        String destinationFileCameraUri = (new StringBuilder()).append(UUID.randomUUID().toString()).append(".").append(extension).toString();
        Uri destinationUri = Uri.fromFile(new File(cacheFDir, destinationFileCameraUri));
        h_2 ucrop = h_2.e(sourceUri, destinationUri);
        int ratioWidth = arguments.getInt("aspectRatioWidth", 0);
        int ratioHeight = arguments.getInt("aspectRatioHeight", 0);
        // Free-style cropping unless both aspect ratio sides are given.
        boolean freeStyleCrop = ratioWidth == 0 || ratioHeight == 0;
        h_2.a_2 options = new h_2.a_2();
        options.f(freeStyleCrop);
        options.b(ThemeColors.INSTANCE.toolbarColor());
        options.g(ThemeColors.INSTANCE.backgroundColor());
        if (!freeStyleCrop) {
            ua.a_2[] aspectRatios = new ua.a_2[1];
            // A single fixed ratio, labelled "16:9" for 16 and 9.
            aspectRatios[0] = new ua.a_2(ratioWidth + ":" + ratioHeight, ratioWidth, ratioHeight);
            options.c(0, aspectRatios);
        }
        if (m_2.a(arguments.getString("cropperShape", "rectangle"), "circle")) {
            options.d(true);
        }
        // PNG output only for a png extension; everything else, including no extension, is written
        // as JPEG.
        if (uc.h_2.u("png", extension, true)) {
            options.e(Bitmap.CompressFormat.PNG);
        } else {
            options.e(Bitmap.CompressFormat.JPEG);
        }
        ucrop.f(options);
        this.cropFragment = ucrop.b(ucrop.c(requireContext()).getExtras());
        FragmentTransaction transaction = x().beginTransaction();
        int containerId = ContainerRes.crop_container;
        j_2 uCropFragment = this.cropFragment;
        if (uCropFragment == null) {
            m_2.o("uCropFragment");
            uCropFragment = null;
        }
        transaction.b(containerId, uCropFragment, "UCropFragment").h();
    }

    @Override
    public void c(j_2.i_2 outcome) {
        Uri output;
        m_2.e(outcome, "result");
        // A result is posted only for code -1 with a non-null output URI. The screen is popped in
        // every case, so a failed crop ends without a result.
        if (outcome.a == -1 && (output = h_2.d(outcome.b)) != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("MEDIA_ID", requireArguments().getInt("MEDIA_ID"));
            // The path of a file URI is the plain path of the cached output file.
            bundle.putString("PHOTO_CROPPER_RESULT", output.getPath());
            requireActivity().getSupportFragmentManager().setFragmentResult("PHOTO_CROPPER_REQUEST_KEY", bundle);
        }
        popBackStack();
    }

    @Override
    public void f(boolean isLoading) {
        if (isLoading) {
            // While loading, the progress view is shown and done is hidden (8 is GONE), so done
            // cannot be pressed again until loading ends.
            PhotoCropBinding photoCropBinding = this.binding;
            PhotoCropBinding photoCropBinding2 = null;
            if (photoCropBinding == null) {
                m_2.o("binding");
                photoCropBinding = null;
            }
            photoCropBinding.progressView.setVisibility(0);
            PhotoCropBinding photoCropBinding3 = this.binding;
            if (photoCropBinding3 == null) {
                m_2.o("binding");
            } else {
                photoCropBinding2 = photoCropBinding3;
            }
            photoCropBinding2.doneButton.setVisibility(8);
            return;
        }
        PhotoCropBinding photoCropBinding = this.binding;
        PhotoCropBinding photoCropBinding2 = null;
        if (photoCropBinding == null) {
            m_2.o("binding");
            photoCropBinding = null;
        }
        // Loading finished: progress is hidden and done is visible again (0 is VISIBLE).
        photoCropBinding.progressView.setVisibility(8);
        PhotoCropBinding photoCropBinding4 = this.binding;
        if (photoCropBinding4 == null) {
            m_2.o("binding");
        } else {
            photoCropBinding2 = photoCropBinding4;
        }
        photoCropBinding2.doneButton.setVisibility(0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registered with this fragment as lifecycle owner, so it intercepts back only while the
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
