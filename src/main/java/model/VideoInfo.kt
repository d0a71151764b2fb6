/*
 * Mutable values for one video. The getters only pass stored text on, except fallbackText, which
 * formats the byte size.
 */
package model

import java.util.Locale

/**
 * What is known of one video file: size in bytes, duration in ms, frame size and rotation, the
 * short-side sizes it can be exported at ([resolutions], the original last at [originalIndex]),
 * the chosen one ([currentSetting]), and the kept range as fractions of the duration.
 */
class VideoInfo {
    var size: Long = 0
    var sizeText: String = ""
    var duration: Long = 0
    var durationText: String = ""
    var bitrate: Int = 0
    var width: Int = 0
    var height: Int = 0
    var rotation: Int = 0
    var frameCount: Int = 0
    val resolutions: MutableList<Int> = mutableListOf()
    var originalIndex: Int = 0
    var optionCount: Int = 0
    var currentSetting: Int = 0
    var startFraction: Float = 0f
    var endFraction: Float = 1f

    val defaultSetting: Int
        get() = originalIndex

    val displayText: String
        get() = sizeText

    /**
     * For example, 5,242,880 bytes gives "5.0 MB"; Locale.US keeps the decimal point whatever the
     * device language.
     */
    val fallbackText: String
        get() = String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0))

    val detailText: String
        get() = durationText

    /**
     * Stores the index as given, with no range check against resolutions.
     */
    fun select(index: Int) {
        currentSetting = index
    }

    /**
     * True while the chosen setting is the original size, which is also defaultSetting.
     */
    fun isOriginal(): Boolean = currentSetting == originalIndex
}
