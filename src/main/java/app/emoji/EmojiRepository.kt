/*
 * Loads the sticker sheet's groups in one of two modes and publishes them through itemsLiveData
 * and loadingLiveData. Mode 0 reads seven mask directories from AssetDownloader, and mode 1 builds
 * a single text group from the first line of EmojiData. Each load runs in CoroutineLauncher and
 * posts its result, while refresh and setMode set the loading flag first. Both modes pad their
 * entries with nulls to a multiple of the column count, which is computed from the screen width
 * with the same cell widths that columns reports.
 */
package app.emoji

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import kotlin.math.ceil
import org.cyvoza.mediamanager.util.asset.AssetDownloader
import resources.DrawableIds
import util.CoroutineLauncher
import util.DimensionUtils
import util.ThemeColors

class EmojiRepository(private val context: Context) {
    /**
     * Gets a freshly built list after each load; observers see the whole list replaced.
     */
    val itemsLiveData = MutableLiveData<List<EmojiGroup>>()
    /**
     * Starts true; the two loaders decide when it turns false.
     */
    val loadingLiveData = MutableLiveData<Boolean>().apply { value = true }

    private var mode = 0 // 0: image groups from assets, 1: built-in group
    /**
     * One tinted icon, used as the tab icon of the built-in text group.
     */
    private lateinit var emojiIcons: Array<Drawable>
    val columns: Int
        get() = calcColumns(mode == 1)

	/**
	 * Screen width in dp divided by the cell width: 40 dp for compact text cells and 66 dp for
	 * image cells. For example, a 360 dp screen gives 9 or 5 columns.
	 */
	private fun calcColumns(compact: Boolean): Int {
        return DimensionUtils.pxToDp(DimensionUtils.screenDimens.x) / if (compact) 40 else 66
    }

    init {
        // This runs before any load, so emojiIcons is set by the time loadEmojis reads it.
        initEmojiIcons()
        loadGroups()
    }

    fun setMode(newMode: Int) {
        // Setting the mode it already has skips the reload.
        if (mode == newMode) return
        mode = newMode
        refresh()
    }

    fun refresh() {
        // This uses setValue, so refresh and setMode must be called on the main thread.
        loadingLiveData.value = true
        if (mode == 0) {
            loadGroups()
        } else {
            loadEmojis()
        }
    }

    private fun initEmojiIcons() {
        // The icon is built once per repository, and later calls keep it.
        if (!::emojiIcons.isInitialized) {
            emojiIcons = Array(1) {
                DimensionUtils.getTintedDrawable(
                    context.applicationContext,
                    DrawableIds.emojiIcon,
                    ThemeColors.primaryColor(),
                    ThemeColors.secondaryColor()
                )
            }
        }
    }

    fun loadGroups() {
        // A call made while in the other mode does nothing. Init therefore loads groups only in
        // mode 0.
        if (mode != 0) return
        // When the masks are missing a sync is requested, and groups are then built from whatever
        // mask files getMaskFile finds.
        if (!AssetDownloader.getInstance(context).hasMasks()) {
            AssetDownloader.getInstance(context).syncMasks()
        }

        CoroutineLauncher.launch {
            val items = buildList<EmojiGroup> {
                // Each group is built on its own. A failure is printed and that group is dropped,
                // while the other groups are still added.
                fun loadGroup(iconRes: Int, assetDir: String) {
                    try {
                        add(buildGroup(iconRes, assetDir))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Groups are added in this order, so a dropped group shifts the later ones to
                // lower tab indexes.
                loadGroup(DrawableIds.groupIcon1, "1")
                loadGroup(DrawableIds.groupIcon2, "2")
                loadGroup(DrawableIds.groupIcon3, "3")
                loadGroup(DrawableIds.groupIcon4, "4")
                loadGroup(DrawableIds.groupIcon5, "5")
                loadGroup(DrawableIds.groupIcon6, "6")
                loadGroup(DrawableIds.groupIcon7, "7")
            }

            // postValue is used because the list is built inside the launched coroutine; observers
            // get it on the main thread.
            itemsLiveData.postValue(items)
            
            CoroutineLauncher.launchMain {
                // Simple check if we have data
                val hasData = items.any { group ->
                    group.images?.any { paths ->
                        paths != null && paths.isNotEmpty()
                    } == true
                }
                // The loading flag changes here only when at least one group has a non-empty path.
                // If every group comes back empty, it is left as it was.
                if (hasData) {
                    loadingLiveData.postValue(false)
                }
            }
        }
    }

    private fun buildGroup(iconRes: Int, assetDirName: String): EmojiGroup {
        val emojiPaths = buildList<String> {
            val maskFile =
                AssetDownloader.getInstance(context).getMaskFile(assetDirName)
            // With no mask file, or a directory listing that returns null, the group is built from
            // zero paths.
            if (maskFile != null) {
                maskFile.listFiles()?.forEach { f ->
                    add(Uri.fromFile(f).toString())
                }
            }
        }

        // Skip excluded mask images
        val processedPaths = emojiPaths.filter { path ->
            MASK_PATHS.any { exclude -> path.contains(exclude) }.not()
        }

        // Pad to fill grid
        val cols = calcColumns(false)
        // Rows round up so every group fills whole rows. With 22 paths and 5 columns, rows is 5
        // and the array holds 25 slots, the last 3 being null.
        val rows = ceil(processedPaths.size.toFloat() / cols).toInt()
        val paddedSize = rows * cols

        val paths = Array(paddedSize) { i -> processedPaths.getOrNull(i) }
        val iconDrawable = DimensionUtils.getDrawable(context.applicationContext, iconRes)

        return EmojiGroup(
            isImageGroup = true,
            images = paths,
            icon = iconDrawable
        )
    }

    private fun loadEmojis() {
        if (mode != 1) return

        CoroutineLauncher.launch {
            val items = buildList<EmojiGroup> {
                // Only the first line of the emoji asset becomes the text group.
                val emojis = EmojiData.emojis(context)[0]
                if (emojis != null) {
                    try {
                        val cols = calcColumns(true)

                        // Text cells use the compact width. A 360 dp screen gives 9 columns, so
                        // 100 emojis make 12 rows and 108 slots.
                        val rows = ceil(emojis.size.toFloat() / cols).toInt()
                        val paddedSize = rows * cols

                        // Slots past the last emoji hold null to complete the final row.
                        val paths = Array(paddedSize) { i -> emojis.getOrNull(i) }

                        val iconDrawable = emojiIcons[0]

                        add(
                            EmojiGroup(
                                isTextGroup = true,
                                images = paths,
                                icon = iconDrawable
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            itemsLiveData.postValue(items)
            // Unlike loadGroups, this mode turns the loading flag off even when the group list is
            // empty.
            loadingLiveData.postValue(false)
        }
    }

    companion object {
        /**
         * These are matched as substrings of each mask URI, so every URI that contains one of them
         * is left out of its group.
         */
        private val MASK_PATHS: List<String> = arrayOf(
            "masks/4/95.png",
            "masks/4/96.png",
            "masks/4/94.png",
            "masks/4/99.png",
            "masks/4/104.png"
        ).toList()
    }
}
