/*
 * Process-wide theme state: applyColor sets the theme and the accent, and every colour getter
 * recomputes from them on each call, so a change shows in later reads.
 */
package util

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import theme.Theme

/**
 * The theme that the attachment screen was opened with, and the colours the screens draw with.
 */
object ThemeColors {
    var theme: Theme = Theme.LIGHT

    /**
     * Derived from theme on every read rather than stored, so it never lags a theme change.
     */
    private val dark: Boolean
        get() = theme == Theme.DARK

    /** Sets the theme and the accent colour ("#RRGGBB" or "#AARRGGBB") the attachment screen was opened with. */
    fun applyColor(color: String, theme: Theme) {
        // The theme is set before parsing. A string that Color.parseColor rejects therefore throws
        // after the theme has already changed, leaving the old accent in place.
        this.theme = theme
        accent = Color.parseColor(color)
    }

    fun backgroundColor(): Int = if (dark) 0xFF121212.toInt() else Color.WHITE

    fun textColor(): Int = if (dark) Color.WHITE else 0xFF212121.toInt()

    fun toolbarColor(): Int = if (dark) 0xFF1F1F1F.toInt() else 0xFFF2F2F2.toInt()

    val iconTint: Int
        get() = if (dark) Color.WHITE else 0xFF212121.toInt()

    val backgroundTint: Int
        get() = if (dark) 0x66000000 else 0x66FFFFFF

    /** The highlight of selections and of the main action. */
    var accent: Int = 0xFF2196F3.toInt()

    /** The accent, or, where it would not stand out on the background, the accent halfway to the text colour. */
    @JvmName("getAccentColor")
    fun accentColor(): Int =
        if (ColorUtils.calculateContrast(accent, backgroundColor()) >= 3) accent else ColorUtils.blendARGB(accent, textColor(), 0.5f)

    /**
     * Gives the same value as toolbarColor in both themes.
     */
    fun surfaceColor(): Int = if (dark) 0xFF1F1F1F.toInt() else 0xFFF2F2F2.toInt()

    /** The app's primary colour that AttachmentActivity passes on, faint over the background: panels that carry the text colour and the accent. */
    @JvmName("getPrimaryColor")
    fun primaryColor(): Int = ColorUtils.blendARGB(backgroundColor(), accent, 0.15f)

    /**
     * getCheckedColor and tintColor return the accent as it is, without the contrast check that
     * accentColor applies.
     */
    fun getCheckedColor(): Int = accent

    /** The primary colour at half strength, for second-rank marks. */
    fun secondaryColor(): Int = (accent and 0x00FFFFFF) or 0x80000000.toInt()

    fun tintColor(): Int = accent
}
