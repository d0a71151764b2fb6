package app.emoji

import android.graphics.drawable.Drawable

/**
 * One tab of the sticker sheet: image paths (URIs of mask files) or emoji texts, padded with
 * nulls to whole grid rows, and the tab's icon.
 */
class EmojiGroup(
    val isImageGroup: Boolean = false,
    val isTextGroup: Boolean = false,
    val images: Array<String?>? = null,
    val icon: Drawable? = null,
)
