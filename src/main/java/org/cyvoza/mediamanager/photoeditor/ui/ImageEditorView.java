/*
 * Stacks an ImageView holding the base picture under a same-size transparent EditCanvasView. It
 * forwards the editing calls to that canvas: brush, shape type, text, stickers, emoji and
 * clearing. The picture comes from the image style attribute or from setImageDrawable.
 * exportBitmap clears the selection and draws the whole view, picture and overlay together, into a
 * new bitmap.
 */
package org.cyvoza.mediamanager.photoeditor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import resources.StyleableIds;

import items.EditorItem;
import items.ShapeType;
import items.TextEditListener;

import util.DimensionUtils;

public final class ImageEditorView extends FrameLayout {
    public static final Companion Companion = new Companion(null);
    /**
     * 32dp converted to pixels once, when the class loads. EditCanvasView uses it as the size of
     * every new text item.
     */
    private static final float defaultSize = DimensionUtils.dpToPx(32.0f);
    private final EditCanvasView editCanvas;
    private final ImageView imageView;

    /**
     * Exposes the same default size as the static getDefaultSize, for callers that go through the
     * companion object.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final float getDefaultSize() {
            return ImageEditorView.defaultSize;
        }
    }

    public static float getDefaultSize() {
        return defaultSize;
    }

    /**
     * Fills omitted arguments from the mask. Bit 4 centres x, bit 8 centres y, and bit 16 uses
     * the current brush color. The centre comes from the measured size, so a 1080x720 canvas gives
     * (540, 360), and before the first measure pass it gives (0, 0). marker is ignored.
     */
    public static void addTextWithDefaults(ImageEditorView imageEditorView, Context context, String text, int x, int y, int textColor, int mask, Object marker) {
        if ((mask & 4) != 0) {
            x = imageEditorView.editCanvas.getMeasuredWidth() / 2;
        }
        if ((mask & 8) != 0) {
            y = imageEditorView.editCanvas.getMeasuredHeight() / 2;
        }
        if ((mask & 16) != 0) {
            textColor = imageEditorView.getBrushColor();
        }
        imageEditorView.addText(context, text, x, y, textColor);
    }

    /** Adds the text at the centre, in the brush color (the defaults of addTextWithDefaults). */
    public final void addText(Context context, String text) {
        // A mask of 28 is 4 + 8 + 16, so the zero placeholders for x, y and color are all
        // replaced.
        addTextWithDefaults(this, context, text, 0, 0, 0, 28, null);
    }

    public final void addEmoji(String emoji) {
        Intrinsics.checkNotNullParameter(emoji, "emoji");
        this.editCanvas.addEmoji(emoji);
    }

    public final void addSticker(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        this.editCanvas.addSticker(bitmap);
    }

    public final void addText(Context context, String text, int x, int y, int textColor) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(text, "text");
        this.editCanvas.addText(context, text, x, y, textColor);
    }

    /**
     * getWidth and getHeight are zero before layout, and Bitmap.createBitmap rejects a zero
     * dimension. So this must run after the view has been laid out.
     */
    public final Bitmap exportBitmap() {
        this.editCanvas.deselect();
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
        Canvas canvas = new Canvas(bitmap);
        // Drawing the parent renders its children in order: the picture first, then the item
        // overlay.
        draw(canvas);
        return bitmap;
    }

    public final int getBrushColor() {
        return this.editCanvas.getBrushColor();
    }

    public final float getBrushSize() {
        return this.editCanvas.getBrushSize();
    }

    public final ShapeType getShapeType() {
        return this.editCanvas.getShapeType();
    }

    public final void setBrushColor(int color) {
        this.editCanvas.setBrushColor(color);
    }

    public final void setBrushSize(float size) {
        this.editCanvas.setBrushSize(size);
    }

    public final void setCreateShapeEnabled(boolean enabled) {
        this.editCanvas.setCreateShapeEnabled(enabled);
    }

    /**
     * Only text added after this call receives the listener, because each text item takes it when
     * it is created.
     */
    public final void setOnTextEditListener(TextEditListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.editCanvas.setOnTextEditListener(listener);
    }

    public final void setShapeType(ShapeType value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.editCanvas.setShapeType(value);
    }

    public final void setImageDrawable(Drawable drawable) {
        this.imageView.setImageDrawable(drawable);
    }

    public ImageEditorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
        ImageView imageView = new ImageView(context);
        // Lets the ImageView resize its bounds to keep the picture's aspect ratio.
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.imageView = imageView;
        EditCanvasView editCanvasView = new EditCanvasView(context, null);
        editCanvasView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.editCanvas = editCanvasView;
        // The canvas is added second, so it sits above the picture and is the first to receive
        // touches.
        addView(imageView);
        addView(editCanvasView);
        // Reads the optional image attribute from the XML attributes. The TypedArray must be
        // recycled after use, as is done below.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attributeSet, StyleableIds.ImageEditorView, 0, 0);
        Drawable drawable = attributes.getDrawable(StyleableIds.ImageEditorView_image);
        if (drawable != null) {
            setImageDrawable(drawable);
        }
        attributes.recycle();
    }

    public final void clearAll() {
        this.editCanvas.clearAll();
    }

    public final void addItem(EditorItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        this.editCanvas.addItem(item);
    }

    public final void deselectAll() {
        this.editCanvas.deselectAll();
    }
}
