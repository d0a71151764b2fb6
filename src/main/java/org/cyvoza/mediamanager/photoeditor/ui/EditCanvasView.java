/*
 * Keeps a list of editor items in an EditorState, draws them on a transparent layer and routes
 * single-pointer touches to them. On a down touch the state is hit-tested. A hit item becomes the
 * selection. A miss clears the selection and, if shape creation is enabled, adds a new shape built
 * from the current shape type, brush size and color, and makes it the active shape. Down, move and
 * up then go to the selected item or, failing that, the active shape. On up, a complete active
 * shape is committed. Stickers and text share lazily built delete and rotate icons and one item
 * callback.
 */
package org.cyvoza.mediamanager.photoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.graphics.drawable.DrawableKt;

import emoji.EmojiRenderer;

import java.util.Iterator;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import resources.DrawableIds;

import state.EditorState;

import items.ArrowItem;
import items.BrushItem;
import items.EditorItem;
import items.ItemBase;
import items.LineItem;
import items.OvalItem;
import items.RectangleItem;
import items.ShapeItem;
import items.ShapeType;
import items.StickerItem;
import items.TextEditListener;
import items.TextItem;

import util.DimensionUtils;

public final class EditCanvasView extends FrameLayout {
    private TextEditListener textEditListener;
    /**
     * The icon holders decode their drawables on first use only. Every sticker and text item then
     * receives the same two bitmaps.
     */
    private final Lazy deleteIcon;
    private final Lazy rotateIcon;
    /**
     * One EditorState per view, created on first access. It holds the item list, the selection and
     * the shape currently being drawn.
     */
    private final Lazy editorState = LazyKt.lazy(new Function0() {
        @Override
        public final Object invoke() {
            return EditCanvasView.createEditorState();
        }
    });
    /**
     * The brush size and color are read only when createPaint builds a new Paint. Changing them
     * affects shapes started afterwards, not shapes already on the canvas.
     */
    private float brushSize = 5.0f;
    private int brushColor = Color.BLACK;
    private ShapeType shapeType = ShapeType.BRUSH;
    /**
     * When false, a touch on empty space creates nothing. Move and up events then reach only a
     * selected item.
     */
    private boolean createShapeEnabled = true;
    /**
     * A single callback instance shared by all stickers and text items, so their change and redraw
     * events reach this view's state.
     */
    private final Lazy itemCallback = LazyKt.lazy(new Function0() {
        @Override
        public final Object invoke() {
            return EditCanvasView.createItemCallback(EditCanvasView.this);
        }
    });

    private final EditorState getEditorState() {
        return (EditorState) this.editorState.getValue();
    }

    /**
     * Static accessor that lets EditorItemCallback reach the private, lazily created state.
     */
    public static final EditorState editorStateOf(EditCanvasView view) {
        return view.getEditorState();
    }

    private static final Bitmap createDeleteIcon(Context context) {
        Intrinsics.checkNotNullParameter(context, "$context");
        Drawable drawable = DimensionUtils.getDrawable(context, DrawableIds.ic_delete);
        Intrinsics.checkNotNullExpressionValue(drawable, "getDrawable(...)");
        // Rasterises the icon at the drawable's intrinsic pixel size. A null config leaves the
        // choice of bitmap format to toBitmap.
        return DrawableKt.toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), null);
    }

    private static final Bitmap createRotateIcon(Context context) {
        Intrinsics.checkNotNullParameter(context, "$context");
        Drawable drawable = DimensionUtils.getDrawable(context, DrawableIds.ic_rotate);
        Intrinsics.checkNotNullExpressionValue(drawable, "getDrawable(...)");
        return DrawableKt.toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), null);
    }

    private static final EditorItemCallback createItemCallback(EditCanvasView view) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        return new EditorItemCallback(view);
    }

    private final void handleTouchDown(float x, float y) {
        ShapeItem itemForShape;
        ItemBase hitItem = getEditorState().findItemAt(x, y);
        if (hitItem == null || (hitItem instanceof TextItem)) {
            TextItem textItem = hitItem instanceof TextItem ? (TextItem) hitItem : null;
            if (textItem != null) {
                textItem.setText(textItem.getText());
            }
        }
        // Setting the selection before any shape is created means a miss always drops the previous
        // selection first.
        getEditorState().setSelected(hitItem);
        // A hit on an existing item never starts a shape. Only empty space does, and only while
        // creation is enabled.
        if (hitItem == null && this.createShapeEnabled) {
            itemForShape = createItemForShape();
            addNewItem(itemForShape);
            getEditorState().setActiveShape(itemForShape);
        }
        // The down event goes to the selection if there is one, otherwise to the active shape just
        // created.
        applyToTarget(new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return EditCanvasView.pressItem(x, y, (EditorItem) obj);
            }
        });
    }

    private static final Unit pressItem(float x, float y, EditorItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        item.onTouchDown(x, y);
        return Unit.INSTANCE;
    }

    private final void handleTouchMove(float x, float y) {
        applyToTarget(new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return EditCanvasView.moveItem(x, y, (EditorItem) obj);
            }
        });
    }

    private static final Unit moveItem(float x, float y, EditorItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        item.onTouchMove(x, y);
        return Unit.INSTANCE;
    }

    private final void handleTouchUp(float x, float y) {
        applyToTarget(new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return EditCanvasView.releaseItem(x, y, EditCanvasView.this, (EditorItem) obj);
            }
        });
    }

    /**
     * Runs after the target item has handled the up event. It checks the active shape whichever
     * item received the touch, and commits that shape once it reports itself complete.
     */
    private static final Unit releaseItem(float x, float y, EditCanvasView view, EditorItem item) {
        Intrinsics.checkNotNullParameter(view, "this$0");
        Intrinsics.checkNotNullParameter(item, "item");
        item.onTouchUp(x, y);
        ShapeItem activeShape = view.getEditorState().getActiveShape();
        if (activeShape != null && activeShape.isComplete()) {
            EditorState editorState = view.getEditorState();
            ShapeItem shape = view.getEditorState().getActiveShape();
            Intrinsics.checkNotNull(shape);
            editorState.commitItem(shape);
        }
        return Unit.INSTANCE;
    }

    public final void clearAll() {
        getEditorState().clearItems();
        invalidate();
    }

    /**
     * Unlike deselectAll, this does not request a redraw.
     */
    public final void deselect() {
        getEditorState().setSelected(null);
    }

    public final void deselectAll() {
        getEditorState().deselectAll();
        invalidate();
    }

    public final int getBrushColor() {
        return this.brushColor;
    }

    public final float getBrushSize() {
        return this.brushSize;
    }

    public final TextEditListener getOnTextEditListener() {
        return this.textEditListener;
    }

    public final ShapeType getShapeType() {
        return this.shapeType;
    }

    /**
     * A selected text item is recoloured at once. Shapes only pick up the new color when the next
     * one is created.
     */
    public final void setBrushColor(int brushColor) {
        this.brushColor = brushColor;
        ItemBase selected = getEditorState().getSelected();
        if (selected != null && (selected instanceof TextItem)) {
            ((TextItem) selected).setTextColor(brushColor);
        }
    }

    public final void setBrushSize(float brushSize) {
        this.brushSize = brushSize;
    }

    public final void setCreateShapeEnabled(boolean enabled) {
        this.createShapeEnabled = enabled;
    }

    public final void setOnTextEditListener(TextEditListener textEditListener) {
        this.textEditListener = textEditListener;
    }

    public final void setShapeType(ShapeType shapeType) {
        Intrinsics.checkNotNullParameter(shapeType, "<set-?>");
        this.shapeType = shapeType;
    }

    public EditCanvasView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
        this.deleteIcon = LazyKt.lazy(new Function0() {
            @Override
            public final Object invoke() {
                return EditCanvasView.createDeleteIcon(context);
            }
        });
        this.rotateIcon = LazyKt.lazy(new Function0() {
            @Override
            public final Object invoke() {
                return EditCanvasView.createRotateIcon(context);
            }
        });
        // A hardware layer: the eraser's CLEAR strokes then wipe only this view's pixels and leave
        // the image below untouched.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * The emoji is rendered into a 64dp square ARGB_8888 bitmap and then added as an ordinary
     * sticker. If the renderer returns null, checkNotNull throws.
     */
    public final void addEmoji(String emoji) {
        Intrinsics.checkNotNullParameter(emoji, "emoji");
        EmojiRenderer.EmojiDrawable drawable = EmojiRenderer.render(getContext(), emoji, this, null);
        int size = DimensionUtils.dpToPx(64.0f);
        Intrinsics.checkNotNull(drawable);
        addSticker(DrawableKt.toBitmap(drawable, size, size, Bitmap.Config.ARGB_8888));
    }

    /**
     * Commits the item directly through the state. Unlike addNewItem, it does not select the item.
     */
    public final void addItem(EditorItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        getEditorState().commitItem(item);
        invalidate();
    }

    public final void addSticker(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        // init runs before the callback is attached. The sticker is then added and selected like
        // any new item.
        StickerItem stickerItem = new StickerItem(this, bitmap, getDeleteIconBitmap(), getRotateIconBitmap());
        stickerItem.init();
        stickerItem.setItemCallback(getOnStickerTextItemCallback());
        addNewItem(stickerItem);
    }

    public final void addText(Context context, String text, int x, int y, int textColor) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(text, "text");
        // The text size is the shared default from ImageEditorView. The listener is copied at
        // creation, so a later setOnTextEditListener does not reach existing text items.
        TextItem textItem = new TextItem(x, y, getDeleteIconBitmap(), getRotateIconBitmap(), textColor, ImageEditorView.Companion.getDefaultSize(), text, context);
        textItem.init();
        textItem.setItemCallback(getOnStickerTextItemCallback());
        textItem.setTextEditListener(this.textEditListener);
        addNewItem(textItem);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        // Items are drawn in list order, so later items appear on top of earlier ones.
        Iterator it = getEditorState().getItems().iterator();
        while (it.hasNext()) {
            ((EditorItem) it.next()).draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every non-null event returns true, so the view keeps receiving the rest of the gesture.
        // Actions other than down, move and up are consumed but do nothing.
        if (event == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    handleTouchMove(x, y);
                }
            } else {
                handleTouchUp(x, y);
            }
        } else {
            handleTouchDown(x, y);
        }
        return true;
    }

    /**
     * ERASER and BRUSH both produce a BrushItem. The eraser differs only in the paint's transfer
     * mode.
     */
    private final ShapeItem createItemForShape() {
        ShapeItem shape;
        Paint paint = createPaint();
        switch (this.shapeType) {
            case ERASER:
            case BRUSH:
                shape = new BrushItem();
                break;
            case LINE:
                shape = new LineItem();
                break;
            case OVAL:
                shape = new OvalItem();
                break;
            case RECTANGLE:
                shape = new RectangleItem();
                break;
            case ARROW:
                shape = new ArrowItem();
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        shape.setPaint(paint);
        return shape;
    }

    private final Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR makes the pixels under the stroke transparent. SRC_OVER paints the brush color
        // normally.
        paint.setXfermode(this.shapeType == ShapeType.ERASER ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint.setStrokeWidth(this.brushSize);
        paint.setColor(this.brushColor);
        return paint;
    }

    private static final EditorState createEditorState() {
        return new EditorState();
    }

    private final Bitmap getDeleteIconBitmap() {
        return (Bitmap) this.deleteIcon.getValue();
    }

    private final EditorItemCallback getOnStickerTextItemCallback() {
        return (EditorItemCallback) this.itemCallback.getValue();
    }

    private final Bitmap getRotateIconBitmap() {
        return (Bitmap) this.rotateIcon.getValue();
    }

    /**
     * The selection takes priority over the active shape. A redraw is requested here only on the
     * active-shape path, and only while creation is enabled.
     */
    private final void applyToTarget(Function1 action) {
        ItemBase selected = getEditorState().getSelected();
        if (selected != null) {
            action.invoke(selected);
            return;
        }
        if (this.createShapeEnabled) {
            ShapeItem activeShape = getEditorState().getActiveShape();
            if (activeShape != null) {
                action.invoke(activeShape);
            }
            invalidate();
        }
    }

    /**
     * Adds the item to the list, makes it the selection when it is an ItemBase, and redraws.
     */
    private final void addNewItem(EditorItem item) {
        getEditorState().addItem(item);
        if (item instanceof ItemBase) {
            getEditorState().setSelected((ItemBase) item);
        }
        invalidate();
    }
}
