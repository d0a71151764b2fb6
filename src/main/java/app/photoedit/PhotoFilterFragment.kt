/*
 * Shows one image in a PhotoEditor view, lets the user pick a filter from a FilterListAdapter row,
 * and saves the filtered image into the app's cache. The calls run in fragment order: onCreate
 * reads the media id and source path and hooks Back, and onCreateView inflates the binding. Then
 * onViewCreated styles the views, starts decoding the source, and wires the filter list and
 * buttons. The progress bar's visibility serves as the busy state shared by loading and saving. A
 * successful save posts the new path and the media id as a fragment result on the activity and
 * pops this fragment.
 */
package app.photoedit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import adapter.FilterListAdapter
import app.permissions.PermissionHelper
import databinding.FragmentPhotoEditBinding
import imaging.ImageLoader
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import resources.AnimRes
import util.CacheDirHelper
import util.ThemeColors
import util.FontUtils
import util.ToastHelper
import java.io.File
import java.util.UUID

class PhotoFilterFragment : Fragment() {

    /**
     * Built on first use, which must come after onCreateView has assigned binding; touching editor
     * earlier fails on the uninitialized binding.
     */
    private val editor: PhotoEditor by lazy {
        PhotoEditor
            .Builder(requireContext(), binding.photoEditorView)
            .build()
    }

    private lateinit var binding: FragmentPhotoEditBinding
    private lateinit var sourceFile: File
    /**
     * Stays -1 until readArguments runs; Bundle.getInt gives 0, not -1, when the key is absent.
     */
    private var mediaId: Int = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is inflated without attaching; the fragment manager attaches the returned
        // root.
        binding = FragmentPhotoEditBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUi()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate comes before onCreateView, so both fields are set before any view code reads
        // them.
        readArguments()
        registerBackHandler()
    }

    private fun readArguments() {
        val args = requireArguments()
        mediaId = args.getInt(ARG_MEDIA_ID)
        // A missing source path throws here; create() is the only way to build this fragment and
        // always supplies one.
        sourceFile = File(args.getString(ARG_SOURCE)!!)
    }

    private fun registerBackHandler() {
        // Passing this as owner ties the callback to the fragment's lifecycle, and it is always
        // enabled, so Back always goes through navigateBack.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back is handled as a pop, the same as the close button, with no save.
                navigateBack()
            }
        })
    }

    private fun setupUi() {
        applyTypeface()
        loadSourceDrawable()
        setupFilters()
        setupButtons()
    }

    private fun applyTypeface() {
        binding
            .titleText
            .setTypeface(FontUtils.getTypeface(
                requireContext()
            ))
    }

    // Decodes the source image in the background, then shows it and hides the progress view.
    private fun loadSourceDrawable() {
        // The decode runs on the IO dispatcher; the fragment's lifecycle scope cancels it once the
        // fragment is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val drawable = ImageLoader
                .decodeDrawable(ImageLoader.Builder.from(requireContext()).load(sourceFile).build())
            // Views may only be touched on the main thread.
            withContext(Dispatchers.Main) {
                val source = binding
                    .photoEditorView
                    .source
                source.startAnimation(
                    AnimationUtils.loadAnimation(requireContext(), AnimRes.image_appear)
                )
                // FIT_CENTER scales the whole image to fit the view, keeping its aspect ratio.
                source.scaleType = ImageView.ScaleType.FIT_CENTER
                source.setImageDrawable(drawable)
                // Hiding the bar is what frees Save; until then isLoading is true.
                binding
                    .progressBar
                    .visibility = View.GONE
            }
        }
    }

    private fun setupFilters() {
        // The toolbar, background and header texts take their colors from the theme before the
        // list is attached.
        binding
            .toolbar
            .setBackgroundColor(
                ThemeColors.toolbarColor()
            )
        binding.root.setBackgroundColor(ThemeColors.backgroundColor())
        listOf(binding.closeButton, binding.titleText, binding.saveButton).forEach { it.setTextColor(ThemeColors.textColor()) }
        // A tap in the list applies the filter to the editor, which is built on the first tap; the
        // view exists by then.
        binding
            .filterList
            .adapter = FilterListAdapter(
                context = requireContext(),
                listener = object : FilterListAdapter.OnFilterSelectedListener {
                    override fun onFilterSelected(photoFilter: PhotoFilter) {
                        editor.setFilterEffect(photoFilter)
                    }
                }
            )
    }

    private fun setupButtons() {
        bindSaveButton()
        bindCloseButton()
    }

    private fun bindSaveButton() {
        binding
            .saveButton
            .setOnClickListener {
                // The progress bar doubles as the busy flag, so Save does nothing while the source
                // image is still decoding or an earlier save is running.
                if (!isAdded || isLoading()) {
                    return@setOnClickListener
                }
                // The save runs only when every requested storage permission is granted; a denial
                // ends the click with no save.
                PermissionHelper.companion
                    .requestStorage(requireActivity())
                    .enableRationale()
                    .onAllGranted {
                        // Saves go to the cache directory that CacheDirHelper returns for edited
                        // photos.
                        val destDir = CacheDirHelper
                            .get(requireContext())
                            .cacheDir(CacheDirHelper.EDITED_PHOTO)
                        // A random name avoids overwriting earlier saves and keeps the source's
                        // extension, e.g. "photo.jpg" gives "<uuid>.jpg"; a source without an
                        // extension yields a name ending in ".".
                        val targetFile = File(
                            destDir,
                            UUID.randomUUID().toString() + ".${sourceFile.extension}"
                        )
                        saveImage(targetFile.path)
                    }
                    .request(requireContext())
            }
    }

    private fun bindCloseButton() {
        binding
            .closeButton
            .setOnClickListener {
                // A tap after the fragment was removed is ignored.
                if (!isAdded) return@setOnClickListener
                navigateBack()
            }
    }

    private fun navigateBack() {
        // A nested fragment pops its parent's child stack; otherwise the activity's stack is
        // popped.
        parentFragment
            ?.childFragmentManager
            ?.popBackStack()
            ?: requireActivity()
                .supportFragmentManager
                .popBackStack()
    }

    private fun saveImage(imagePath: String) {
        // Repeats the busy check because the permission grant arrives asynchronously and a second
        // save may have started in the meantime.
        if (isLoading()) return
        // Showing the bar marks the save as running and blocks further saves until a callback
        // hides it. On success it is never hidden, because the fragment is popped.
        binding
            .progressBar
            .visibility = View.VISIBLE
        // saveAsFile writes the editor's current image, with its applied filter, to imagePath and
        // reports through the listener below.
        editor.saveAsFile(
            imagePath,
            object : PhotoEditor.OnSaveListener {
                override fun onFailure(exception: Exception) {
                    // As in onSuccess, a failure that arrives after the fragment is removed shows
                    // nothing.
                    if (!isAdded) return
                    val message = exception.message
                    // With no message no toast is shown, but the progress bar is still hidden so
                    // Save becomes usable again.
                    if (message != null) {
                        ToastHelper.show(requireContext(), message)
                    }
                    binding
                        .progressBar
                        .visibility = View.GONE
                }

                override fun onSuccess(imagePath: String) {
                    // The save callback can arrive after the fragment has been removed, so the
                    // result is only sent while still attached.
                    if (!isAdded) return
                    val bundle = Bundle().apply {
                        // mediaId is echoed back so the receiver can tell which item the saved
                        // file belongs to.
                        putInt(ARG_MEDIA_ID, mediaId)
                        // The saved path goes under this key, next to the media id.
                        putString("FILTER_REQUEST_RESULT", imagePath)
                    }
                    // The result goes to the activity's fragment manager under KEY_FILTER_REQUEST,
                    // whichever manager this fragment lives in, so the listener must be registered
                    // there.
                    requireActivity()
                        .supportFragmentManager
                        .setFragmentResult(KEY_FILTER_REQUEST, bundle)
                    // The fragment pops itself only after a save that succeeded; on failure it
                    // stays open.
                    navigateBack()
                }
            }
        )
    }

    private fun isLoading(): Boolean {
        return binding.progressBar.visibility == View.VISIBLE
    }

    companion object {
        /**
         * Argument keys; ARG_MEDIA_ID is also the key of the media id in the result bundle.
         */
        private const val ARG_MEDIA_ID = "MEDIA_ID"
        private const val ARG_SOURCE = "SOURCE"
        /**
         * The fragment result key that the receiver of the saved image listens on.
         */
        private const val KEY_FILTER_REQUEST = "FILTER_REQUEST_KEY"

        /**
         * Stores both values under the argument keys readArguments expects; a fragment made
         * another way has no arguments and fails in onCreate.
         */
        fun create(mediaId: Int, sourcePath: String): PhotoFilterFragment {
            val bundle = Bundle().apply {
                putInt(ARG_MEDIA_ID, mediaId)
                putString(ARG_SOURCE, sourcePath)
            }
            return PhotoFilterFragment().apply { arguments = bundle }
        }
    }
}
