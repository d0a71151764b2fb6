/*
 * Parses the asset on the first call and keeps the result in a volatile field, which later calls
 * return without reading the asset again.
 */
package app.emoji

import android.content.Context
import org.cyvoza.mediamanager.util.asset.AssetDownloader

/**
 * The built-in emoji, read once from the bundled asset emojis/emojis.txt: a line per group, the
 * emojis of a group separated by spaces.
 */
object EmojiData {
    @Volatile
    private var groups: List<Array<String>>? = null

    fun emojis(context: Context): List<Array<String>> = groups
        ?: AssetDownloader.getInstance(context).openEmoji("emojis.txt").bufferedReader().use { reader ->
            reader.readLines().filter { it.isNotBlank() }.map { line -> line.trim().split(" ").toTypedArray() }
        }.also { groups = it }
}
