/*
 * Shows a bottom-sheet picker with a horizontal category strip and a sticker grid, switching
 * between masks and emoji. Data comes from StickerViewModel's live data: the sticker list feeds
 * both adapters and rebuilds the grid, and the loading flag fades a loading view in or out.
 * Scrolling the grid highlights the matching category, and tapping a category scrolls the grid to
 * it. Both links go through the shared layoutManager field. Picks are passed on to whichever
 * SelectionListener was set last, or dropped when none is set.
 */
package app.emoji

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.transition.Fade
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import databinding.FragmentStickerPickerBinding
import org.cyvoza.mediamanager.component.CustomImageView
import org.cyvoza.mediamanager.ui.layoutmanager.LTRGridLayoutManager
import resources.DrawableIds
import util.DimensionUtils
import util.ThemeColors
import decoration.GridSpacingDecoration

class StickerPickerFragment : BottomSheetDialogFragment() {

    companion object Factory {
        fun create() = StickerPickerFragment()
    }

    /**
     * The factory wraps a new EmojiRepository built from requireContext(), so the first access
     * must come after the fragment is attached.
     */
    private val viewModel by viewModels<StickerViewModel> { createViewModelFactory() }
    private val stickerAdapter by lazy { createStickerAdapter() }
    /**
     * The tap callback reads layoutManager when it runs, so it needs setupRecycler to have run
     * first and follows each grid rebuild.
     */
    private val categoryAdapter by lazy { createCategoryAdapter() }

    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private lateinit var layoutManager: LTRGridLayoutManager

    interface SelectionListener {
        fun onEmojiPicked(emoji: String)
        fun onStickerPicked(sticker: Bitmap)
    }

    private var listener: SelectionListener? = null

    fun setSelectionListener(delegate: SelectionListener) {
        listener = delegate
    }

    // Mode 0 shows masks, any other mode shows emoji.
    private fun switchMode(newMode: Int) {
        viewModel.setMode(newMode)
        val viewsToDisable = listOf(binding.civEmoji, binding.civMask)
        viewsToDisable.forEach { it.applyDisabledTint() }

        if (newMode == 0) {
            binding.civMask.applyThemeTint()
        } else {
            binding.civEmoji.applyThemeTint()
        }
    }

    private fun onSwitchToStickerClicked(view: View) {
        switchMode(0)
    }

    private fun onSwitchToEmojiClicked(view: View) {
        switchMode(1)
    }

    private fun setupToggleListeners() {
        binding.civEmoji.setOnClickListener(::onSwitchToEmojiClicked)
        binding.civMask.setOnClickListener(::onSwitchToStickerClicked)
    }

    private lateinit var binding: FragmentStickerPickerBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentStickerPickerBinding.inflate(inflater, container, false).apply {
            // Binds the layout to the view lifecycle so bound live data stops updating once the
            // view is destroyed.
            lifecycleOwner = viewLifecycleOwner
        }
        return binding.root
    }


    private fun CustomImageView.applyDisabledTint() {
        drawable.colorFilter = PorterDuffColorFilter(0xFFAAAFB3.toInt(), PorterDuff.Mode.SRC_IN)
    }

    private fun CustomImageView.applyThemeTint() {
        drawable.colorFilter =
            PorterDuffColorFilter(ThemeColors.tintColor(), PorterDuff.Mode.SRC_IN)
    }

    private fun loadIcons() {
        binding.civMask.setImageDrawable(
            DimensionUtils.getDrawable(requireContext().applicationContext, DrawableIds.maskIcon)
        )

        binding.civEmoji.setImageDrawable(
            DimensionUtils.getDrawable(requireContext().applicationContext, DrawableIds.emojiIcon)
        )
    }

    private fun setupCategoryList() {
        binding.categoryList.setBackgroundColor(ThemeColors.backgroundColor())
        binding.categoryList.adapter = categoryAdapter
        // Keeps the strip out of nested scrolling with the bottom sheet.
        ViewCompat.setNestedScrollingEnabled(binding.categoryList, false)
        (binding.categoryList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    private fun setupViews() {
        loadIcons()
        // Keeps the sheet at least half the screen height, for example 960 px on a 1920 px tall
        // screen.
        binding.root.minHeight = DimensionUtils.screenDimens.y / 2
        binding.root.setBackgroundColor(ThemeColors.backgroundColor())
        binding.container.setBackgroundColor(ThemeColors.backgroundColor())

        setupCategoryList()
        setupRecycler()

        viewModel.stickers.observe(viewLifecycleOwner) { stickers ->
            categoryAdapter.setItems(stickers)
            stickerAdapter.setSources(stickers!!)
            refreshGrid()
        }
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            val transition = Fade().apply {
                duration = 500
                addTarget(binding.loadingView.id)
            }
            TransitionManager.beginDelayedTransition(binding.root, transition)
            if (loading) {
                // While loading, both lists are emptied so stale categories and stickers are not
                // shown beside the indicator.
                categoryAdapter.reset()

                stickerAdapter.clearItems()

                binding.loadingView.visibility = View.VISIBLE
            } else {
                binding.loadingView.visibility = View.GONE
            }
        }

    }

    private fun refreshGrid() {
        val spanCount = viewModel.spanCount
        // A new layout manager replaces the old one in the shared field, so the scroll listener
        // and the category callback use it from then on.
        layoutManager = LTRGridLayoutManager(requireActivity(), spanCount)
        binding.stickerList.layoutManager = layoutManager

        // Removes the old decoration before adding the new one, so spacing does not stack with
        // each rebuild.
        if (itemDecoration != null) binding.stickerList.removeItemDecoration(itemDecoration!!)

        itemDecoration = GridSpacingDecoration(spanCount, 10, true)
        binding.stickerList.addItemDecoration(itemDecoration!!)
    }

    private fun setupRecycler() {
        binding.stickerList.adapter = stickerAdapter
        val spanCount = viewModel.spanCount
        layoutManager = LTRGridLayoutManager(requireActivity(), spanCount)
        binding.stickerList.layoutManager = layoutManager

        binding.stickerList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // This returns RecyclerView.NO_POSITION (-1) when no item is fully visible, and
                // that value is passed on as it is.
                val firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
                val sourceIndex = stickerAdapter.getSourceIndexForPosition(firstVisible)

                categoryAdapter.setSelectedPosition(sourceIndex)

                val catLayoutManager = binding.categoryList.layoutManager as LinearLayoutManager
                val visibleCatRange =
                    catLayoutManager.findFirstVisibleItemPosition()..catLayoutManager.findLastVisibleItemPosition()
                // The strip moves only when the active category is off screen. For example, with
                // categories 2..5 visible and sourceIndex 7, it scrolls to 7, while sourceIndex 4
                // leaves it where it is.
                if (sourceIndex !in visibleCatRange) {
                    binding.categoryList.scrollToPosition(sourceIndex)
                }
            }
        })
    }

    private fun onSelectedEmoji(emoji: String) {
        listener?.onEmojiPicked(emoji)
    }

    private fun onSelectedSticker(sticker: Bitmap?) {
        // A null bitmap is ignored, so the listener only ever gets a real sticker.
        sticker?.let {
            listener?.onStickerPicked(it)
        }
    }

    private fun createStickerAdapter(): StickerAdapter {
        return StickerAdapter(
            requireContext(),
            ::onSelectedSticker,
            ::onSelectedEmoji
        )
    }

    private fun createCategoryAdapter(): CategoryAdapter {
        return CategoryAdapter(requireContext()) { sourceIndex ->
            layoutManager.scrollToPositionWithOffset(stickerAdapter.getSourceOffset(sourceIndex), 0)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToggleListeners()
        // The views must be set up before switchMode, because switchMode tints the drawables that
        // loadIcons installs. Mask mode is the default.
        setupViews()
        switchMode(0)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Asks the repository to refresh after a configuration change. Any new sticker list then
        // reaches the observer, which rebuilds the grid with the current span count.
        viewModel.onConfigChanged()
    }

    private fun createViewModelFactory(): StickerViewModel.StickerViewModelFactory {
        return StickerViewModel.StickerViewModelFactory(
            EmojiRepository(
                requireContext()
            )
        )
    }
}
