package util

import android.graphics.Color
import theme.Theme

/**
 * The theme that the attachment screen was opened with, and the colours the screens draw with.
 */
object ThemeColors {
    var theme: Theme = Theme.LIGHT

    private val dark: Boolean
        get() = theme == Theme.DARK

    fun backgroundColor(): Int = if (dark) 0xFF121212.toInt() else Color.WHITE

    /** The app's primary colour that AttachmentActivity passes on; blue until then. */
    var primary: Int = 0xFF1E88E5.toInt()

    fun primaryColor(): Int = primary

    fun accentColor(): Int = primary

    fun getCheckedColor(): Int = primary

    /** The primary colour at half strength, for second-rank marks. */
    fun secondaryColor(): Int = (primary and 0x00FFFFFF) or 0x80000000.toInt()

    fun tintColor(): Int = primary

    fun surfaceColor(): Int = if (dark) 0xFF2A2A2A.toInt() else 0xFFEDEDED.toInt()
}
