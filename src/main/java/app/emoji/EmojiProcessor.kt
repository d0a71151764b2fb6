/*
 * Walks a text one code point at a time and asks emojiEnd how far an emoji sequence reaches from
 * each point. Every sequence found is covered with an image span of a square drawable and counted,
 * and text that is not an emoji is left untouched in the copy. The code point ranges tested here
 * are the whole notion of emoji in this file.
 */
package app.emoji

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import emoji.EmojiRenderer

/** The text with its emojis drawn as images, and how many emojis it holds. */
class EmojiResult(val count: Int, val text: CharSequence)

/** Finds the emojis in a text and replaces each with an image span drawn by EmojiRenderer. */
object EmojiProcessor {

    /**
     * Told, with the text view, when an emoji image of its text changes after being set. The images
     * here are drawn from the system font at once, so they never do.
     */
    fun interface Callback {
        fun onEmojiChanged(view: View)
    }

    /** Emoji images are twice the text size when large is set, else the text size. */
    @JvmStatic
    fun process(context: Context, view: TextView, text: CharSequence, paint: TextPaint, large: Boolean, callback: Callback): EmojiResult {
        // With a 40 px text size this gives 80 px images when large is set, and 40 px otherwise.
        val size = (paint.textSize * if (large) 2 else 1).toInt()
        // Spans are set on a copy; the passed text is only read.
        val builder = SpannableStringBuilder(text)
        var count = 0
        var index = 0
        while (index < text.length) {
            val end = emojiEnd(text, index)
            if (end > index) {
                val drawable = EmojiRenderer.render(context, text.substring(index, end), view, size)
                drawable.setBounds(0, 0, size, size)
                builder.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                count++
                index = end
            } else {
                // A non-emoji step is one whole code point, so a surrogate pair is never split.
                index += Character.charCount(Character.codePointAt(text, index))
            }
        }
        return EmojiResult(count, builder)
    }

    private fun isEmoji(codePoint: Int) = codePoint in 0x1F000..0x1FAFF || codePoint in 0x2600..0x27BF ||
        codePoint in 0x2B00..0x2BFF || codePoint == 0x00A9 || codePoint == 0x00AE || codePoint in 0x2190..0x21FF

    /** Modifiers that belong to the emoji before them: variation selector, skin tones, keycap, tags. */
    private fun isModifier(codePoint: Int) = codePoint == 0xFE0F || codePoint in 0x1F3FB..0x1F3FF ||
        codePoint == 0x20E3 || codePoint in 0xE0020..0xE007F

    /**
     * End of the emoji starting at start (start itself when there is none): one pictograph with its
     * modifiers, further pictographs joined by zero-width joiners, or a pair of regional flags.
     */
    private fun emojiEnd(text: CharSequence, start: Int): Int {
        var index = start
        val first = Character.codePointAt(text, index)
        // A keycap is a digit, # or * followed by U+FE0F and U+20E3; for "1" it spans exactly
        // three chars.
        val keycap = (first in '0'.code..'9'.code || first == '#'.code || first == '*'.code) &&
            text.length > index + 2 && text[index + 1].code == 0xFE0F && text[index + 2].code == 0x20E3
        if (keycap) return index + 3
        if (!isEmoji(first)) return start
        index += Character.charCount(first)
        // Two regional indicators form one flag: each is two chars, so the sequence ends four
        // chars after start.
        if (first in 0x1F1E6..0x1F1FF && index < text.length) {
            val second = Character.codePointAt(text, index)
            if (second in 0x1F1E6..0x1F1FF) return index + Character.charCount(second)
        }
        while (index < text.length) {
            val next = Character.codePointAt(text, index)
            if (isModifier(next)) {
                index += Character.charCount(next)
            } else if (next == 0x200D && index + 1 < text.length && isEmoji(Character.codePointAt(text, index + 1))) {
                index += 1 + Character.charCount(Character.codePointAt(text, index + 1))
            } else {
                break
            }
        }
        return index
    }
}
