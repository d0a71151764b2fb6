// Stand-in for uCrop (com.yalantis.ucrop), which no registry serves: only the members the app
// calls, written from its callers. Shows the source image with a crop rectangle (fixed ratio, or
// free style with corners to drag; round when the circle layer is on), and cropAndSaveImage() crops
// the bitmap to it and writes the destination file in the chosen format.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropFragment extends Fragment {
    private UCropFragmentCallback callback;
    private CropView cropView;

    public static UCropFragment newInstance(Bundle uCrop) {
        UCropFragment fragment = new UCropFragment();
        fragment.setArguments(uCrop);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof UCropFragmentCallback) {
            callback = (UCropFragmentCallback) getParentFragment();
        } else if (context instanceof UCropFragmentCallback) {
            callback = (UCropFragmentCallback) context;
        } else {
            throw new IllegalArgumentException(context + " must implement UCropFragmentCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        cropView = new CropView(requireContext(), args);
        cropView.setBackgroundColor(args.getInt(UCrop.Options.ROOT_BACKGROUND, Color.BLACK));
        try {
            // Decodes the full-size image on the main thread; uCrop's fragment loads it on a
            // background task and downsamples it to fit a maximum bitmap size.
            cropView.setBitmap(decode(args.getParcelable(UCrop.EXTRA_INPUT_URI)));
        } catch (Exception e) {
            callback.onCropFinish(new UCropResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e)));
        }
        return cropView;
    }

    /** Decodes the source, turned upright by its EXIF orientation. */
    private Bitmap decode(Uri uri) throws Exception {
        Bitmap bitmap;
        int orientation;
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) throw new IllegalArgumentException("Cannot decode " + uri);
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        // Only the three rotations are undone here; uCrop also mirrors images whose EXIF
        // orientation is a flip, transpose or transverse.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Crops on a worker thread; the callback hears loadingProgress(true), then onCropFinish with
     * RESULT_OK and the output URI (or RESULT_ERROR), then loadingProgress(false).
     */
    public void cropAndSaveImage() {
        callback.loadingProgress(true);
        Bundle args = requireArguments();
        Context context = requireContext().getApplicationContext();
        Bitmap bitmap = cropView.bitmap;
        RectF rect = new RectF(cropView.crop);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            UCropResult result;
            try {
                Uri output = args.getParcelable(UCrop.EXTRA_OUTPUT_URI);
                Bitmap cropped = crop(bitmap, rect, args.getBoolean(UCrop.Options.CIRCLE));
                Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(
                        args.getString(UCrop.Options.FORMAT, Bitmap.CompressFormat.JPEG.name()));
                try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                        : context.getContentResolver().openOutputStream(output)) {
                    cropped.compress(format, 90, out);
                }
                // The result carries only the output URI; uCrop's result also holds the crop's
                // aspect ratio, width, height and x and y offsets.
                result = new UCropResult(Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
            } catch (Exception e) {
                result = new UCropResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
            }
            UCropResult finished = result;
            main.post(() -> {
                callback.onCropFinish(finished);
                callback.loadingProgress(false);
            });
        }).start();
    }

    /** The pixels of source inside rect (bitmap coordinates); with circle, only those in its oval. */
    static Bitmap crop(Bitmap source, RectF rect, boolean circle) {
        int x = Math.round(rect.left), y = Math.round(rect.top);
        int w = Math.min(Math.round(rect.width()), source.getWidth() - x);
        int h = Math.min(Math.round(rect.height()), source.getHeight() - y);
        Bitmap cropped = Bitmap.createBitmap(source, x, y, w, h);
        // uCrop's circle layer only dims the view around a round frame and saves the rectangular
        // crop; this stub also clears the pixels outside the oval.
        if (!circle) return cropped;
        Bitmap round = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(round);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, w, h), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(cropped, 0, 0, paint);
        return round;
    }

    public static class UCropResult {
        public int mResultCode;
        public Intent mResultData;

        public UCropResult(int resultCode, Intent data) {
            mResultCode = resultCode;
            mResultData = data;
        }
    }

    /** The image fitted in the view, the crop rectangle over it; the rectangle is kept in bitmap pixels. */
    static final class CropView extends View {
        final RectF crop = new RectF();
        Bitmap bitmap;
        private final float ratio;
        private final boolean freeStyle;
        private final boolean circle;
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dimPaint = new Paint();
        private final RectF shown = new RectF();
        private final RectF viewCrop = new RectF();
        private final Path path = new Path();
        private float scale = 1f;
        private int corner = -1;
        private float lastX;
        private float lastY;

        CropView(Context context, Bundle args) {
            super(context);
            float x = args.getFloat(UCrop.Options.RATIO_X), y = args.getFloat(UCrop.Options.RATIO_Y);
            freeStyle = args.getBoolean(UCrop.Options.FREE_STYLE);
            ratio = freeStyle || x <= 0 || y <= 0 ? 0f : x / y;
            circle = args.getBoolean(UCrop.Options.CIRCLE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
            // The frame takes the active controls colour here; in uCrop that colour tints the
            // bottom controls, and the frame has its own crop frame colour option.
            framePaint.setColor(args.getInt(UCrop.Options.CONTROLS_COLOR, Color.WHITE));
            dimPaint.setColor(0x99000000);
        }

        /** Starts with the largest centred rectangle of the ratio, or the whole image. */
        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            if (ratio > 0) {
                if (w / h > ratio) w = h * ratio; else h = w / ratio;
            }
            crop.set((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2,
                    (bitmap.getWidth() + w) / 2, (bitmap.getHeight() + h) / 2);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null) return;
            scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            float left = (getWidth() - bitmap.getWidth() * scale) / 2, top = (getHeight() - bitmap.getHeight() * scale) / 2;
            shown.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
            canvas.drawBitmap(bitmap, null, shown, null);
            viewCrop.set(left + crop.left * scale, top + crop.top * scale, left + crop.right * scale, top + crop.bottom * scale);
            path.reset();
            if (circle) path.addOval(viewCrop, Path.Direction.CW); else path.addRect(viewCrop, Path.Direction.CW);
            path.setFillType(Path.FillType.INVERSE_WINDING);
            canvas.save();
            canvas.clipRect(shown);
            canvas.drawPath(path, dimPaint);
            canvas.restore();
            canvas.drawRect(viewCrop, framePaint);
        }

        /** Dragging inside moves the rectangle; in free style a corner resizes it. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the rectangle moves here, even with a fixed ratio; uCrop keeps a fixed-ratio
            // frame still and pans, pinch-zooms and rotates the image under it, and its frame
            // answers touch only in free style.
            if (bitmap == null) return false;
            float x = event.getX(), y = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float slop = 24 * getResources().getDisplayMetrics().density;
                corner = -1;
                float[] cx = {viewCrop.left, viewCrop.right, viewCrop.left, viewCrop.right};
                float[] cy = {viewCrop.top, viewCrop.top, viewCrop.bottom, viewCrop.bottom};
                for (int i = 0; freeStyle && i < 4; i++) {
                    if (Math.abs(x - cx[i]) < slop && Math.abs(y - cy[i]) < slop) corner = i;
                }
                if (corner < 0 && !viewCrop.contains(x, y)) return false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float dx = (x - lastX) / scale, dy = (y - lastY) / scale;
                if (corner < 0) {
                    dx = Math.max(-crop.left, Math.min(dx, bitmap.getWidth() - crop.right));
                    dy = Math.max(-crop.top, Math.min(dy, bitmap.getHeight() - crop.bottom));
                    crop.offset(dx, dy);
                } else {
                    float min = 32;
                    if (corner % 2 == 0) crop.left = Math.max(0, Math.min(crop.left + dx, crop.right - min));
                    else crop.right = Math.min(bitmap.getWidth(), Math.max(crop.right + dx, crop.left + min));
                    if (corner < 2) crop.top = Math.max(0, Math.min(crop.top + dy, crop.bottom - min));
                    else crop.bottom = Math.min(bitmap.getHeight(), Math.max(crop.bottom + dy, crop.top + min));
                }
                invalidate();
            }
            lastX = x;
            lastY = y;
            return true;
        }
    }
}
