// Stand-in for uCrop (com.yalantis.ucrop), which no registry serves: only the members the app
// calls, written from its callers. Builds the arguments of a UCropFragment (source, destination,
// options) and reads the output URI back from a result.
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.yalantis.ucrop.model.AspectRatio;

public class UCrop {
    public static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    public static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
    public static final int RESULT_ERROR = 96;

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.getOptionBundle());
        return this;
    }

    public Intent getIntent(Context context) {
        // This intent names no activity, unlike uCrop, whose getIntent targets its own crop
        // activity.
        return new Intent().putExtras(extras);
    }

    public UCropFragment getFragment(Bundle bundle) {
        return UCropFragment.newInstance(bundle);
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static class Options {
        static final String FREE_STYLE = "com.yalantis.ucrop.FreeStyleCrop";
        static final String CONTROLS_COLOR = "com.yalantis.ucrop.UcropColorControlsWidgetActive";
        static final String ROOT_BACKGROUND = "com.yalantis.ucrop.UcropRootViewBackgroundColor";
        static final String RATIO_X = "com.yalantis.ucrop.AspectRatioX";
        static final String RATIO_Y = "com.yalantis.ucrop.AspectRatioY";
        static final String CIRCLE = "com.yalantis.ucrop.CircleDimmedLayer";
        static final String FORMAT = "com.yalantis.ucrop.CompressionFormatName";

        private final Bundle bundle = new Bundle();

        public Bundle getOptionBundle() { return bundle; }

        public void setFreeStyleCropEnabled(boolean enabled) { bundle.putBoolean(FREE_STYLE, enabled); }

        /** Colour of the crop frame and its corner handles. */
        public void setActiveControlsWidgetColor(int color) { bundle.putInt(CONTROLS_COLOR, color); }

        public void setRootViewBackgroundColor(int color) { bundle.putInt(ROOT_BACKGROUND, color); }

        /** The option at selectedByDefault fixes the ratio of the crop rectangle. */
        public void setAspectRatioOptions(int selectedByDefault, AspectRatio... ratios) {
            // Only the selected ratio is kept, and a bad index throws
            // ArrayIndexOutOfBoundsException; uCrop checks the index with an
            // IllegalArgumentException and stores the whole list so the user can switch ratios.
            bundle.putFloat(RATIO_X, ratios[selectedByDefault].getAspectRatioX());
            bundle.putFloat(RATIO_Y, ratios[selectedByDefault].getAspectRatioY());
        }

        /** Shows a round crop area; the output keeps only the pixels inside it. */
        public void setCircleDimmedLayer(boolean circle) { bundle.putBoolean(CIRCLE, circle); }

        public void setCompressionFormat(Bitmap.CompressFormat format) { bundle.putString(FORMAT, format.name()); }
    }
}
