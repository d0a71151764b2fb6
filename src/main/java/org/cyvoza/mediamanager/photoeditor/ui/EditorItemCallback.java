/*
 * Sends item events back to an EditCanvasView. A changed item is committed to the canvas's
 * EditorState, an invalidation redraws the canvas, and a press does nothing.
 */
package org.cyvoza.mediamanager.photoeditor.ui;

import kotlin.jvm.internal.Intrinsics;

import items.ItemBase;
import items.ItemCallback;

public final class EditorItemCallback implements ItemCallback {
    final EditCanvasView canvas;

    EditorItemCallback(EditCanvasView canvas) {
        this.canvas = canvas;
    }

    @Override
    public void onItemPressed(ItemBase item) {
        Intrinsics.checkNotNullParameter(item, "item");
    }

    @Override
    public void onItemChanged(ItemBase item) {
        Intrinsics.checkNotNullParameter(item, "item");
        EditCanvasView.editorStateOf(canvas).commitItem(item);
    }

    @Override
    public void onInvalidated() {
        canvas.invalidate();
    }
}
