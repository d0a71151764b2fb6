/*
 * Common base of the dropdown entries, marking which one is chosen.
 */
package model

import app.media.model.MediaSource

/** An entry of the album dropdown; the selected one fills the grid. */
abstract class PreparedMedia : MediaSource {
    var isSelected: Boolean = false
}
