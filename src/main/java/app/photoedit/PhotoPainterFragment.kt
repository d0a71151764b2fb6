/*
 * Runs a photo editor over the image whose path arrives in the "SOURCE" argument, letting the user
 * draw shapes, place emoji or stickers, and add or edit text on an ImageEditorView. After the view
 * is inflated, listeners are wired first, and initViews then enters shape mode, loads the image
 * off the main thread, resizes the editor to the image's aspect ratio and preselects the brush.
 * Three fields steer the UI: mode picks which tool buttons apply, toolsVisible says whether they
 * are shown, and textEditing stops a second text dialog from opening. Saving exports the editor
 * bitmap through the view model to a random file in a cache directory, posts the path and
 * "MEDIA_ID" as a fragment result, and pops the fragment.
 */
package app.photoedit

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.emoji.StickerPickerFragment
import app.permissions.PermissionHelper
import imaging.ImageLoader
import databinding.PhotoPainterBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.cyvoza.mediamanager.component.CustomColorPickerSeekBar
import org.cyvoza.mediamanager.component.Squarely
import org.cyvoza.mediamanager.photoeditor.ui.ImageEditorView
import resources.AnimRes
import resources.DrawableIds
import resources.Strings
import painter.PhotoPainterViewModel
import painter.SaveCallback
import items.ShapeType
import items.TextEditListener
import items.TextItem
import util.CacheDirHelper
import util.DimensionUtils
import util.FontUtils
import util.ThemeColors
import util.ToastHelper
import java.io.File
import java.util.UUID

class PhotoPainterFragment : Fragment() {

    /**
     * Set while a text dialog is open, whether for new text or for editing an existing item; both
     * paths return early while it is true and clear it on submit or cancel.
     */
    private var textEditing = false

    /**
     * Starts true, but initViews toggles it twice through setMode, so the shape buttons are
     * visible after setup; every setMode that changes the mode leaves it true.
     */
    private var toolsVisible: Boolean = true

    /**
     * Assigned in onCreateView; every member that touches a view reads it, so none of them may run
     * before the view exists.
     */
    private lateinit var binding: PhotoPainterBinding
    /**
     * Loaded once on first use and reused for every later show of the tools toggle.
     */
    private val showAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(context, AnimRes.SHOW)
    }

    private val hideAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(context, AnimRes.HIDE)
    }

    /**
     * Built from the binding on first access and cached afterwards; selectShape resets exactly
     * this list, so a shape button left out would keep its highlight after another is chosen.
     */
    private val shapeButtons: List<Squarely> by lazy { collectShapeButtons() }
    private fun collectShapeButtons() = listOf(
        binding.lineShape,
        binding.ovalShape,
        binding.eraserShape,
        binding.brushShape,
        binding.rectangleShape,
        binding.arrowShape

    )


    /**
     * Unlike the lazy show and hide animations, a new enter animation is loaded on each call, so
     * each tool button gets its own Animation object.
     */
    private fun loadEnterAnimation(): Animation =
        AnimationUtils.loadAnimation(context, AnimRes.ENTER)

    private fun loadExitAnimation(): Animation =
        AnimationUtils.loadAnimation(context, AnimRes.EXIT)

    private fun animateShapeEnter(view: Squarely) {
        view.startAnimation(loadEnterAnimation())
    }

    private fun animateShapeExit(view: Squarely) {
        view.startAnimation(loadExitAnimation())
    }


    /**
     * Picks the buttons of the current mode: all six shape buttons, only the text input button in
     * text mode, and none in sticker mode or before any mode is set. Because the list follows
     * mode, setMode must hide tools before it changes mode.
     */
    private fun forEachToolButton(action: (Squarely) -> Unit) = when (mode) {
        MODE_SHAPE -> listOf(
            binding.lineShape,
            binding.brushShape,
            binding.rectangleShape,
            binding.eraserShape,
            binding.ovalShape,
            binding.arrowShape
        )

        MODE_TEXT -> listOf(binding.textInputButton)
        MODE_STICKER -> listOf()
        else -> listOf()
    }.forEach { action(it) }

    /**
     * Resets every shape button to the idle look, then highlights the tapped one and maps it to
     * its ShapeType; a button outside the when still enables shape creation but leaves the shape
     * type as it was.
     */
    private fun selectShape(button: Squarely) {
        applyTintToButtons(shapeButtons)
        applyToolColors(button)
        binding.editorView.setCreateShapeEnabled(true)
        when (button) {
            binding.lineShape -> binding.editorView.setShapeType(ShapeType.LINE)
            binding.ovalShape -> binding.editorView.setShapeType(ShapeType.OVAL)
            binding.brushShape -> binding.editorView.setShapeType(ShapeType.BRUSH)
            binding.rectangleShape -> binding.editorView.setShapeType(ShapeType.RECTANGLE)
            binding.eraserShape -> binding.editorView.setShapeType(ShapeType.ERASER)
            binding.arrowShape -> binding.editorView.setShapeType(ShapeType.ARROW)
        }
    }

    private fun applyToolVisibility() {
        forEachToolButton { updateToolVisibility(it) }
    }

    /**
     * Hidden buttons use INVISIBLE rather than GONE, so they keep their place in the layout, and
     * they also stop taking clicks.
     */
    private fun updateToolVisibility(button: Squarely) {
        if (toolsVisible) {
            button.visibility = View.VISIBLE
            button.isClickable = true
        } else {
            button.visibility = View.INVISIBLE
            button.isClickable = false
        }
    }

    /**
     * Active-tool look: accent background with a fixed icon tint, the counterpart of the idle look
     * set by applyTintToButtons.
     */
    private fun applyToolColors(button: Squarely) {
        button.setBackgroundTintSquarely(ThemeColors.accentColor())
        button.setIconTintSquarely(0xFFFAFAFA.toInt())
    }

    /**
     * Opens the new-text dialog seeded with the current brush color and the editor's default size;
     * null or blank input adds nothing, any other string is added to the editor.
     */
    private fun showTextInputDialog() {
        if (textEditing) {
            return
        }
        textEditing = true
        val dialog = TextEditorDialogFragment.FACTORY.newInstance(
            binding.editorView.getBrushColor(),
            ImageEditorView.getDefaultSize()
        )
        dialog.show(childFragmentManager, object : TextEditorDialogFragment.TextEditorListener {
            override fun onTextSubmitted(text: Editable?, textColor: Int) {
                textEditing = false
                if (text == null || text.isBlank()) {
                    return
                }
                binding.editorView.addText(requireContext(), text.toString())
            }

            override fun onCancel() {
                textEditing = false
            }

        })
    }

    /**
     * Leaves only when asked explicitly or when already in shape mode; from sticker or text mode,
     * back first returns to shape mode. The pop goes to the parent's child manager when nested,
     * else to the activity's manager, and nothing happens once the fragment is detached.
     */
    private fun exitEditor(shouldExit: Boolean = false) {
        if (!isAdded) {
            return
        }
        if (shouldExit || mode == MODE_SHAPE) {
            val parent = parentFragment
            if (parent != null) {
                parent.childFragmentManager.popBackStack()
            } else {
                requireActivity().supportFragmentManager.popBackStack()
            }
        } else {
            setMode(MODE_SHAPE)
        }
    }


    // No mode is selected until initViews switches to the shape mode
    private var mode = 0
    /**
     * Scoped to this fragment by the viewModels delegate; saveEditedImage hands the exported
     * bitmap to it.
     */
    private val viewModel: PhotoPainterViewModel by viewModels()
    /**
     * The cast holds because only the shape buttons are bound to this handler, through
     * bindShapeClickListeners.
     */
    private fun onShapeClicked(view: View) {
        selectShape(view as Squarely)
    }


    private fun bindShapeClickListeners(listener: View.OnClickListener) {
        shapeButtons.forEach { it.setOnClickListener { listener.onClick(it) } }
    }

    private fun onShapeModeClicked(view: View) = setMode(MODE_SHAPE)

    private fun onStickerModeClicked(view: View) = setMode(MODE_STICKER)

    private fun onTextModeClicked(view: View) = setMode(MODE_TEXT)

    private fun onTextInputClicked(view: View) = showTextInputDialog()

    /**
     * Each tap builds a fresh picker; whichever emoji or sticker bitmap is picked is added to the
     * editor, and the picker is then dismissed.
     */
    private fun onStickerClicked(view: View) {
        val stickerPickerFragment =
            StickerPickerFragment.create()
        stickerPickerFragment.setSelectionListener(object : StickerPickerFragment.SelectionListener {
            override fun onEmojiPicked(emoji: String) {
                binding.editorView.addEmoji(emoji)
                stickerPickerFragment.dismiss()
            }

            override fun onStickerPicked(sticker: Bitmap) {
                binding.editorView.addSticker(sticker)
                stickerPickerFragment.dismiss()
            }
        })
        stickerPickerFragment.show(childFragmentManager, StickerPickerFragment::class.java.simpleName)
    }

    /**
     * Runs before initViews, so the brush button already has its listener when
     * scheduleDefaultSelection clicks it.
     */
    private fun setupListeners() {
        binding.toolsToggle.setOnClickListener { onToggleToolsClicked(it) }
        binding.undoButton.setOnClickListener { onUndoClicked(it) }
        binding.redoButton.setOnClickListener { onRedoClicked(it) }
        bindShapeClickListeners { onShapeClicked(it) }
        binding.shapeModeButton.setOnClickListener { onShapeModeClicked(it) }
        binding.stickerModeButton.setOnClickListener { onStickerModeClicked(it) }
        binding.textModeButton.setOnClickListener { onTextModeClicked(it) }
        binding.textInputButton.setOnClickListener { onTextInputClicked(it) }
        // The seek bar reports two values: its padding becomes the brush size as a float, and its
        // color becomes the brush color.
        binding.brushSizeSeekBar
            .setOnSeekBarChangeListener(object :
                CustomColorPickerSeekBar.ColorPickerListener {
                override fun onPaddingChanged(padding: Int) {
                    binding.editorView.setBrushSize(padding.toFloat())
                }

                override fun onColorChanged(color: Int) {
                    binding.editorView.setBrushColor(color)
                }
            })
        // A view holds one click listener, so this replaces the earlier sticker-mode listener: a
        // tap now both switches to sticker mode and opens the picker.
        binding.stickerModeButton.setOnClickListener { onStickerModeClicked(it); onStickerClicked(it) }
        binding.backButton.setOnClickListener { onBackClicked(it) }
        binding.doneButton.setOnClickListener { onDoneClicked(it) }
        // Bound to the view lifecycle, so the callback goes away with the view; while it is
        // enabled, system back takes the same path as the back button.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                exitEditor()
            }
        })
    }

    private fun onBackClicked(view: View) {
        exitEditor()
    }

    /**
     * Needs the "SOURCE" argument, which the !! throws without, and storage permission; only when
     * every permission is granted is a destination built in the edited-photo cache directory. The
     * name is a random UUID plus the source extension, so "/a/b.jpg" gives "<uuid>.jpg", and a
     * source with no extension gives a name ending in a dot.
     */
    private fun onDoneClicked(view: View) {
        if (!isAdded) {
            return
        }
        val photoPath = requireArguments().getString("SOURCE")!!
        val photo = File(photoPath)
        PermissionHelper.companion.requestStorage(requireActivity())
            .enableRationale()
            .onAllGranted {
                val cacheDirHelper = CacheDirHelper.get(requireContext())
                val tempDir = cacheDirHelper.cacheDir(CacheDirHelper.EDITED_PHOTO)
                val tempFileName = "${UUID.randomUUID()}.${photo.extension}"
                val tempFile = File(tempDir, tempFileName)
                val tempFilePath = tempFile.path
                saveEditedImage(tempFilePath)
            }
            .request(requireContext())
    }

    private fun onToggleToolsClicked(view: View) {
        toggleToolsVisible()
    }

    /**
     * Bound to the undo button; the one editor call it makes is deselectAll.
     */
    private fun onUndoClicked(view: View) {
        binding.editorView.deselectAll()
    }

    /**
     * Bound to the redo button; the one editor call it makes is clearAll.
     */
    private fun onRedoClicked(view: View) {
        binding.editorView.clearAll()
    }

    /**
     * Idle look: surface background with an accent icon, applied to each button in the list.
     */
    private fun applyTintToButtons(buttons: List<Squarely>) {
        for (button in buttons) {
            button.setBackgroundTintSquarely(ThemeColors.surfaceColor())
            button.setIconTintSquarely(ThemeColors.accentColor())
        }
    }

    /**
     * The progress view is shown before export and stays up on success, since the fragment then
     * leaves; only onError hides it again. exportBitmap runs on the calling thread before the view
     * model receives the bitmap.
     */
    private fun saveEditedImage(destinationPath: String) {
        binding.progressView.visibility = View.VISIBLE
        val bitmap = binding.editorView.exportBitmap()
        viewModel.saveImage(bitmap, destinationPath, object : SaveCallback {
            override fun onSaved(imagePath: String) {
                if (!isAdded) {
                    return
                }
                // MEDIA_ID is echoed from the arguments set by create; Bundle.getInt yields 0 when
                // the key is absent.
                val bundle = Bundle().apply {
                    putInt(
                        "MEDIA_ID",
                        requireArguments().getInt("MEDIA_ID")
                    )
                    putString(
                        "PHOTO_PAINTER_RESULT",
                        imagePath
                    )
                }
                // The result goes to the activity's fragment manager, so a listener for this key
                // must be registered there.
                requireActivity().supportFragmentManager.setFragmentResult(
                    "PHOTO_PAINTER_REQUEST_KEY",
                    bundle
                )
                // Forces the pop even when the current mode is not shape.
                exitEditor(true)
            }

            override fun onError(e: Exception) {
                // Like onSaved, a failure that arrives after the fragment is detached shows nothing.
                if (!isAdded) {
                    return
                }
                // A null message skips the toast, but the progress view is still hidden.
                e.message?.let {
                    ToastHelper.show(requireContext(), it)
                }
                binding.progressView.visibility = View.GONE
            }
        })
    }

    /**
     * Gives every tool and action button the idle look at startup, including undo, redo, the
     * toggle and text input, which selectShape never resets.
     */
    private fun applyToolButtonTints() {
        applyTintToButtons(
            listOf(
                binding.arrowShape,
                binding.brushShape,
                binding.ovalShape,
                binding.lineShape,
                binding.eraserShape,
                binding.toolsToggle,
                binding.rectangleShape,
                binding.redoButton,
                binding.textInputButton,
                binding.undoButton
            )
        )
    }

    /**
     * Fits the editor view to the image's aspect ratio once. The layout listener removes itself on
     * its first call, so later layouts keep the new size; a null drawable leaves the view as laid
     * out.
     */
    private fun applySourceBackground(background: Drawable?) {
        if (background == null) {
            return
        }
        binding.editorView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                binding.editorView.removeOnLayoutChangeListener(this)
                DimensionUtils.runOnUiThread {
                    if (v != null) {
                        // The cast requires the editor view's parent to be a ConstraintLayout;
                        // other layout params would throw ClassCastException.
                        val layoutParams = v.layoutParams as ConstraintLayout.LayoutParams
                        val viewWidth = right - left
                        val viewHeight = bottom - top
                        val intrinsicWidth: Int = background.intrinsicWidth
                        val intrinsicHeight: Int = background.intrinsicHeight

                        // Integer math. For a 1080x1920 view and a 4000x3000 image,
                        // calculatedWidth is 1920*4000/3000 = 2560, not below 1080, so height
                        // becomes 3000*1080/4000 = 810. For a 1080x1200 view and a 3000x4000
                        // image, calculatedWidth is 1200*3000/4000 = 900, so width becomes 900.
                        val calculatedWidth = viewHeight * intrinsicWidth / intrinsicHeight
                        val calculatedHeight = intrinsicHeight * viewWidth / intrinsicWidth

                        if (calculatedWidth < viewWidth) {
                            // Fit to height
                            layoutParams.width = calculatedWidth
                        } else {
                            // Fit to width
                            layoutParams.height = calculatedHeight
                        }
                        v.layoutParams = layoutParams
                    }
                }
            }
        })
    }

    /**
     * Clicking the brush button runs selectShape, so the default tool gets the same highlight and
     * ShapeType as a user tap.
     */
    private fun scheduleDefaultSelection() {
        DimensionUtils.runOnUiThread {
            binding.brushShape.callOnClick()
        }
    }

    /**
     * Decoding runs on the IO dispatcher in the fragment's lifecycleScope, and only the UI updates
     * switch back to Main. The resize listener is attached before the drawable is set, so it fires
     * on the editor's next layout pass.
     */
    private fun setupEditor() {
        lifecycleScope.launch(Dispatchers.IO) {
            val builder = ImageLoader.Builder.from(requireContext())
            val path = requireArguments().getString("SOURCE")!!
            val request = builder.load(
                File(path)
            ).build()
            val backgroundDrawable = ImageLoader.decodeDrawable(request)
            withContext(Dispatchers.Main) {
                applySourceBackground(backgroundDrawable)
                binding.editorView.setImageDrawable(backgroundDrawable)
                binding.progressView.visibility = View.INVISIBLE
            }
        }
        // Tapping an existing text item reopens the dialog seeded with its text, color and size. A
        // null result changes nothing, a blank one passes the item to addItem, and any other text
        // replaces the item's text.
        binding.editorView.setOnTextEditListener(object : TextEditListener {
            override fun onTextEdit(item: TextItem, currentText: String) {
                if (textEditing) {
                    return
                }
                textEditing = true
                val dialog = TextEditorDialogFragment.FACTORY.newInstanceWithText(
                    currentText,
                    item.color,
                    item.textSize
                )
                dialog.show(childFragmentManager, object : TextEditorDialogFragment.TextEditorListener {
                    override fun onTextSubmitted(text: Editable?, textColor: Int) {
                        textEditing = false
                        if (text == null) {
                            return
                        }
                        if (text.isBlank()) {
                            binding.editorView.addItem(item)
                        } else {
                            item.text = text.toString()
                        }
                    }

                    override fun onCancel() {
                        textEditing = false
                    }
                })
            }
        })
    }

    private fun applyTypeface() {
        binding.modeLabel.typeface = FontUtils.getTypeface(requireContext())
    }

    /**
     * Order matters: setMode enters shape mode without animation, setupEditor starts the async
     * load, and the brush click comes last, when shape creation is already enabled.
     */
    private fun initViews() {
        applyTypeface()
        applyToolButtonTints()
        setMode(MODE_SHAPE, false)
        setupEditor()
        scheduleDefaultSelection()
    }

    /**
     * Returns early when the mode is unchanged. Otherwise it hides the old mode's buttons while
     * mode still names them, restores the old inactive icon, disables shape creation when leaving
     * shape mode, sets the new icon and label, and shows the new buttons; text mode also opens the
     * dialog. In initViews the mode goes from 0 to 1 without animation: the first toggle finds no
     * buttons for mode 0, and the last shows all six shape buttons.
     */
    private fun setMode(newMode: Int, animate: Boolean = true) {
        if (this.mode == newMode) {
            return
        }
        if (toolsVisible) {
            toggleToolsVisible(animate)
        }
        val oldMode = mode
        this.mode = newMode
        when (oldMode) {
            MODE_SHAPE -> {
                binding.shapeModeButton.setImageResource(DrawableIds.SHAPE_ICON)
                binding.editorView.setCreateShapeEnabled(false)
            }

            MODE_STICKER -> {
                binding.stickerModeButton.setImageResource(DrawableIds.STICKER_ICON)
            }

            MODE_TEXT -> {
                binding.textModeButton.setImageResource(DrawableIds.TEXT_ICON)
            }
        }
        when (newMode) {
            MODE_SHAPE -> {
                binding.editorView.setCreateShapeEnabled(true)
                binding.shapeModeButton.setImageResource(DrawableIds.SHAPE_ICON_ACTIVE)
                binding.modeLabel.text = getString(Strings.SHAPE_LABEL)
            }

            MODE_STICKER -> {
                binding.stickerModeButton.setImageResource(DrawableIds.STICKER_ICON_ACTIVE)
                binding.modeLabel.text = getString(Strings.STICKER_LABEL)
            }

            MODE_TEXT -> {
                binding.textModeButton.setImageResource(DrawableIds.TEXT_ICON_ACTIVE)
                binding.modeLabel.text = getString(Strings.TEXT_LABEL)
                showTextInputDialog()
            }
        }
        toggleToolsVisible(animate)
    }

    /**
     * Follows toolsVisible, which must already hold the new value; in sticker mode only the toggle
     * button animates.
     */
    private fun animateToolsVisibility() {
        if (toolsVisible) {
            forEachToolButton { animateShapeEnter(it) }
            binding.toolsToggle.startAnimation(showAnimation)
        } else {
            forEachToolButton { animateShapeExit(it) }
            binding.toolsToggle.startAnimation(hideAnimation)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = PhotoPainterBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Portrait is locked only while resumed; pausing hands orientation back to the system.
     */
    override fun onPause() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
        initViews()
    }

    /**
     * Flips the flag before touching views, so applyToolVisibility and animateToolsVisibility both
     * see the new state; with animate false only visibility changes.
     */
    private fun toggleToolsVisible(animate: Boolean = true) {
        toolsVisible = !toolsVisible
        applyToolVisibility()
        if (animate) {
            animateToolsVisibility()
        }
    }

    companion object Factory {

        /**
         * mode holds one of these three values, or 0 before the first setMode.
         */
        private const val MODE_SHAPE = 1
        private const val MODE_STICKER = 2

        private const val MODE_TEXT = 3

        /**
         * Creates a photo painter fragment for the given image.
         *
         * @param id The media identifier returned to the caller.
         * @param sourcePath Filesystem path of the source image.
         */
        fun create(id: Int, sourcePath: String): PhotoPainterFragment {
            // "SOURCE" must be set, because setupEditor and onDoneClicked read it with !!;
            // "MEDIA_ID" is only echoed back in the save result.
            val fragment = PhotoPainterFragment()
            fragment.arguments =
                Bundle().apply {
                    putInt("MEDIA_ID", id)
                    putString("SOURCE", sourcePath)
                }
            return fragment
        }
    }
}
