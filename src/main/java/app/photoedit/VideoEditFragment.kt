/*
 * Shows one video for trimming, muting and playback, then reports the outcome to the hosting
 * screen through fragment results before popping itself. onCreate resolves the media from the
 * arguments (a gallery id or a file path) through the shared GalleryViewModel and hands it to the
 * fragment-scoped EditViewModel. onViewCreated then wires the views in a fixed order. Trim
 * fractions and the mute flag live in EditViewModel; they drive the player's clip bounds, the size
 * and duration label, and hasChanges. Confirm, or back with changes, hides the panel and launches
 * a save. Export results are recorded from processedLive, and the savedLive or doneLive observers
 * then move the media and close the page.
 */
package app.photoedit

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.videothumb.GalleryViewModel
import app.videothumb.EditViewModel
import databinding.FragmentPhotoEditBinding
import drawable.DrawableBuilder
import model.VideoInfo
import org.cyvoza.mediamanager.component.VideoTimelinePlayView
import resources.AnimRes
import resources.DrawableIds
import resources.ContainerRes
import resources.Layouts
import resources.Strings
import result.EditResult
import util.CoroutineLauncher
import util.DimensionUtils
import util.FontUtils
import util.ThemeColors

/**
 * 视频编辑页面：主界面。
 *
 * 本页面负责展示视频编辑界面，管理视频播放器，并处理时间轴相关操作。
 */
class VideoEditFragment : Fragment() {

    /**
     * Argument keys shared by both factories and by the readers in onCreate, isEditMode,
     * getMaxCount and restoreSelection.
     */
    companion object {
        private const val ARG_MEDIA_ID = "MEDIA_ID"
        private const val ARG_FILE_PATH = "FILE_PATH"
        private const val ARG_MAX_COUNT = "maxCount"
        private const val ARG_IS_EDIT_MODE = "IS_EDIT_MODE"
        private const val ARG_IS_SELECTED = "IS_SELECTED"

        /**
         * Builds the page for media already in the gallery; no FILE_PATH or IS_EDIT_MODE is
         * stored, so isEditMode() returns false for this instance.
         */
        fun newInstance(
            mediaId: Int,
            maxCount: Int = 1,
            isSelected: Boolean = false
        ): VideoEditFragment {
            return VideoEditFragment().apply {
                arguments = bundleOf(
                    ARG_MEDIA_ID to mediaId,
                    ARG_MAX_COUNT to maxCount,
                    ARG_IS_SELECTED to isSelected
                )
            }
        }

        /**
         * Builds the page for a file on disk; MEDIA_ID is not stored, so onCreate's getInt yields
         * 0 and tries findMedia(0) before importing the path.
         */
        fun newInstanceForPath(
            filePath: String,
            maxCount: Int = 1,
            isEditMode: Boolean = false,
            isSelected: Boolean = false
        ): VideoEditFragment {
            return VideoEditFragment().apply {
                arguments = bundleOf(
                    ARG_FILE_PATH to filePath,
                    ARG_MAX_COUNT to maxCount,
                    ARG_IS_EDIT_MODE to isEditMode,
                    ARG_IS_SELECTED to isSelected
                )
            }
        }
    }

    /**
     * Assigned in onViewCreated; popBackStack reads it, so calling that method before the view
     * exists throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentPhotoEditBinding
    /**
     * Created once in setupPreviewPlayer and never reset in onDestroyView, so a recreated view
     * keeps using the same player.
     */
    private var player: PlayerFragment? = null
    /**
     * Starts true, so the edit and mute buttons are visible on first layout; toggleControls flips
     * it.
     */
    private var controlsVisible = true
    /**
     * Set only by the filter result listener so that the next media emission in loadPreviewMedia
     * reloads the player; cleared right after that reload.
     */
    private var pendingLoad = false
    /**
     * Byte size of the current file, scaled by the trim span in updateInfoLabel.
     */
    private var fileSize = 0L
    /**
     * Both this and exportedPath must be non-null before observeSaved or observeDone will call
     * moveMedia; they are set together on EditResult.Success.
     */
    private var exportedInfo: VideoInfo? = null
    private var exportedPath: String? = null
    /**
     * Used as the 1dp stroke colour of the action bar background built in applyTheme.
     */
    private val disabledColor = Color.parseColor("#D1D1D1")
    /**
     * Loaded on first use and reused on every later toggle instead of being reloaded each time.
     */
    private val pressInAnimation by lazy {
        AnimationUtils.loadAnimation(context, AnimRes.press_in)
    }
    private val pressOutAnimation by lazy {
        AnimationUtils.loadAnimation(context, AnimRes.press_out)
    }

    private val fadeInAnimation by lazy {
        AnimationUtils.loadAnimation(context, AnimRes.fade_in)
    }

    private val fadeOutAnimation by lazy {
        AnimationUtils.loadAnimation(context, AnimRes.fade_out)
    }

    /**
     * This view model is shared with the parent fragment (the picker) and its other children,
     * such as the preview page; in edit mode, with the activity.
     */
    private val mediaViewModel: GalleryViewModel by viewModels(
        ownerProducer = { parentFragment ?: requireActivity() }
    )
    /**
     * Scoped to this fragment, so the trim range and mute flag outlive a configuration change but
     * not removal of the fragment.
     */
    private val timelineViewModel: EditViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Only inflates; the binding is created from this view in onViewCreated.
        return inflater.inflate(Layouts.video_edit, container, false)
    }

    /**
     * Stops any running edit and pauses the player before the view goes away, since the player
     * fragment itself outlives the view.
     */
    override fun onDestroyView() {
        timelineViewModel.cancelEditing()
        pausePlayer()
        super.onDestroyView()
    }

    /**
     * Order matters: the player is created before loadPreviewMedia reads its URI, and
     * restoreSelection runs last. If any step throws, a toast is shown and closeOnError is handed
     * to DimensionUtils.post instead of being called inside the catch block.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentPhotoEditBinding.bind(view)
        binding.lifecycleOwner = this
        try {
            setupInputHandlers()
            applyTheme()
            setupSelectionCheckBox()
            setupPreviewPlayer()
            setupTimelineEditor()
            updateControlsVisibility()
            setupButtons()
            loadPreviewMedia()
            collectEvents()
            observeTaskResult()
            resetProgress()
            registerFilterResultListener()
            observeSaved()
            observeDone()
            restoreSelection()

        } catch (e: Throwable) {
            DimensionUtils.showToast(requireContext(), Strings.load_failed)
            DimensionUtils.post {
                closeOnError()
            }
        }
    }

    /**
     * 供外部 Fragment 调用的返回逻辑
     */
    fun popBackStack() {
        // Back is ignored while an export is loading, so the back callback swallows the press.
        if (timelineViewModel.loadingState.value) return
        // The check box's state is read even when setupSelectionCheckBox hid it. A checked item
        // with edits is saved first, and the observers close the page once saving finishes.
        if (binding.selectionCheckBox.getCheckedCustomNumericalCheckBox() && hasChanges()) {
            player?.pause()
            hideControlsPanel()
            timelineViewModel.launchSaveForBack(requireContext())
            return
        }
        // An unchecked item is removed from the selection before leaving without saving.
        if (!binding.selectionCheckBox.getCheckedCustomNumericalCheckBox()) {
            mediaViewModel.currentMedia?.let { media ->
                mediaViewModel.deleteMedia(media.id)
            }
        }
        sendNavigateBackResult()
        popBackStackFragment()
    }


    /**
     * Runs before the view exists; the shared view model is reachable here because its owner is
     * the parent fragment or the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 处理传入的 MEDIA_ID 或 FILE_PATH
        requireArguments().let { args ->
            args.getInt(ARG_MEDIA_ID).let { mediaId ->
                mediaViewModel.findMedia(mediaId)?.let { media ->
                    mediaViewModel.currentMedia = media
                }
            }
            // A path import runs after the id lookup and replaces whatever media the id produced,
            // if the new id is found.
            args.getString(ARG_FILE_PATH)?.let { path ->
                val newId = mediaViewModel.importFile(path, true, requireContext())
                mediaViewModel.findMedia(newId)?.let { media ->
                    mediaViewModel.currentMedia = media
                }
            }
        }


        // Seeds EditViewModel.media, which setupPreviewPlayer and loadPreviewMedia read; if
        // neither lookup succeeded, the timeline stays empty.
        mediaViewModel.currentMedia?.let { media ->
            timelineViewModel.addMedia(media)
        }
    }

    /**
     * Adds the item through updateMedia only when hasMedia reports it absent, the same guard used
     * after trimming and muting.
     */
    private fun onConfirmClicked() {
        mediaViewModel.currentMedia?.let { currentMedia ->
            if (!mediaViewModel.hasMedia(currentMedia.id)) {
                mediaViewModel.updateMedia(currentMedia)
            }
        }
        player?.pause()
        // Nothing edited: the send result is posted and the page pops without exporting.
        if (!hasChanges()) {
            sendSendResult()
            return
        }
        hideControlsPanel()
        timelineViewModel.launchSave(requireContext())
    }

    private fun hideControlsPanel() {
        // The panel is set GONE immediately after starting its exit animation, so it disappears as
        // the animation plays.
        binding.controlsPanel.startAnimation(AnimationUtils.loadAnimation(requireContext(), AnimRes.panel_out))
        binding.controlsPanel.visibility = View.GONE
    }

    private fun resetProgress() {
        // Playhead at the start, with the allowed range spanning the whole clip.
        binding.timelineView.setProgress(0f)
        binding.timelineView.setMaxProgressDiff(1f)
    }

    /**
     * Absent key reads as false, which is always the case for newInstance.
     */
    private fun isEditMode(): Boolean =
        requireArguments().getBoolean(ARG_IS_EDIT_MODE)

    // 路径、裁剪范围或声音设置任一改变即视为已修改
    private fun hasChanges(): Boolean {
        // Example: same path, start 0, end 0.75, not muted gives true through endFraction. After a
        // filter result the timeline media's path differs from currentMedia's, which also counts
        // as a change.
        return timelineViewModel.media.value?.path != mediaViewModel.currentMedia?.path ||
                timelineViewModel.startFraction != 0f ||
                timelineViewModel.endFraction != 1f ||
                timelineViewModel.muted
    }

    private fun popBackStackFragment() {
        // Old-file cleanup runs before popping. The pop targets the parent's child manager when
        // nested, otherwise the activity's manager.
        mediaViewModel.cleanupOldFile(requireContext())
        if (parentFragment != null) {
            parentFragment?.childFragmentManager?.popBackStack()
        } else {
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    private fun closeOnError() {
        // Leaves the same way as an unedited back press, but without touching the selection.
        sendNavigateBackResult()
        popBackStackFragment()
    }

     private fun sendNavigateBackResult() {
            val result = Bundle().apply {
                putBoolean("NAVIGATE_BACK_RESULT", true)
            }
            // Posted on the activity's fragment manager under REQUEST_BACK_KEY; requireActivity
            // throws if detached, whereas sendSendResult skips the post via activity?.
            requireActivity().supportFragmentManager.setFragmentResult("REQUEST_BACK_KEY", result)
        }

    private fun sendSendResult() {
        val result = Bundle().apply { putBoolean("REQUEST_SEND_CLICKED", true) }
        // The page pops right after posting, so any listener on REQUEST_SEND_KEY runs after this
        // fragment is leaving.
        activity?.supportFragmentManager?.setFragmentResult("REQUEST_SEND_KEY", result)
        popBackStackFragment()
    }


    private fun observeDone() {
        // Mirrors observeSaved, except that a recorded export is moved without posting a send
        // result. Note that its update guard requires hasMedia to be true, the opposite of the
        // other handlers.
        timelineViewModel.doneLive.observe(viewLifecycleOwner) { done ->
            if (!done) return@observe
            if (exportedInfo != null && exportedPath != null) {
                mediaViewModel.currentMedia?.let { selected ->
                    mediaViewModel.moveMedia(selected.id, exportedPath!!, exportedInfo!!)
                }
                popBackStackFragment()
                return@observe
            }
            mediaViewModel.currentMedia?.let { selected ->
                if (mediaViewModel.hasMedia(selected.id)) {
                    mediaViewModel.updateMedia(selected)
                }
            }
            popBackStackFragment()
        }
    }



     /**
      * Every click handler delegates to a named method.
      */
     private fun setupButtons(){
         // 控制面板显隐切换
         binding.controlsToggleButton.setOnClickListener { toggleControls() }

         binding.editButton.setOnClickListener { onEditClick() }


         binding.muteButton.setOnClickListener { onMuteClick() }

         binding.playButton.setOnClickListener { onPlayButtonClick() }

         binding.doneButton.setOnClickListener { onConfirmClick() }
     }

    private fun toggleControls() {
        // Visibility is applied before the animation so the buttons' final state matches the flag
        // even if the animation is skipped.
        controlsVisible = !controlsVisible
        updateControlsVisibility()
        animateControlsToggle()
    }

    private fun onEditClick() {
        // Opening the preview while an export runs is refused with a toast.
        if (timelineViewModel.loadingState.value) {
            DimensionUtils.showToast(requireContext(), Strings.processing_in_progress)
            return
        }
        val media = mediaViewModel.currentMedia ?: return
        val info = media.videoInfo ?: return
        // A single-frame video cannot be edited; only a frameCount above 1 opens the preview,
        // which receives the same maxCount as this page.
        if (info.frameCount > 1) {
            player?.pause()
            (parentFragment?.childFragmentManager ?: parentFragmentManager).beginTransaction()
                .replace(
                    ContainerRes.fragmentContainer,
                    VideoPreviewFragment.FACTORY.create(getMaxCount()),
                    VideoPreviewFragment::class.java.simpleName
                )
                .addToBackStack(VideoPreviewFragment::class.java.simpleName)
                .commit()
            return
        }
        DimensionUtils.showToast(requireContext(), Strings.video_too_short)
    }

    private fun onMuteClick() {
        // A muted player sets the muted flag, which by itself counts as a change in
        // hasChanges.
        if (player?.toggleMute() == true) {
            // toggleMute's return value is taken as the new muted state; the icon and the view
            // model flag both follow it.
            binding.muteButton.setIconSquarely(DimensionUtils.getDrawable(requireActivity(), DrawableIds.ic_volume_off))
            timelineViewModel.muted = true
        } else {
            binding.muteButton.setIconSquarely(DimensionUtils.getDrawable(requireActivity(), DrawableIds.ic_volume_on))
            timelineViewModel.muted = false
        }
        mediaViewModel.currentMedia?.let { currentMedia ->
            if (!mediaViewModel.hasMedia(currentMedia.id)) {
                mediaViewModel.updateMedia(currentMedia)
            }
        }
    }

    private fun onPlayButtonClick() {
        player?.togglePlayback()
    }

    private fun onConfirmClick() {
        onConfirmClicked()
    }
    /**
     * 加载媒体条目到播放器。
     */
    private fun loadPreviewMedia() {
       // Runs for the initial media seeded in onCreate and for each media added by the filter
       // result. Missing video info is read here and stored on the media object itself.
       timelineViewModel.media.observe(viewLifecycleOwner) { media ->
            // 缺少视频信息时先读取
            if (media.videoInfo == null) {
                media.videoInfo = timelineViewModel.loadVideoInfo(media.path, requireContext())
            }
            media.videoInfo?.let { info ->
                fileSize = info.size
                updateInfoLabel()
                binding.timelineView.updateVideoPath(media.path)

                // Captured before any reload, so it holds the file the player was showing. It is
                // null when no player exists.
                val previousPath = player
                    ?.getUri()
                    ?.path

                // The URI and clip bounds are replaced only after a filter result; the first
                // emission keeps the URI the player was built with.
                if (pendingLoad) {
                    val newUri = Uri.parse(media.path)
                    player?.setUri(newUri)
                    player?.setClipStart( timelineViewModel.startFraction)
                    player?.setClipEnd(timelineViewModel.endFraction)

                    pendingLoad = false
                }
                // Example: player on /a.mp4 and a new media at /b.mp4 causes /a.mp4 to be passed
                // for cleanup. With no player, null is passed.
                if (previousPath != media.path ) {
                    mediaViewModel.cleanupOldFile(requireContext(), previousPath)
                }
            }
        }
    }

    private fun forEachSideButton(action: (View) -> Unit) {
        // Only the edit and mute buttons; the toggle button itself always stays visible.
        for (button in listOf(binding.editButton, binding.muteButton)) {
            action(button)
        }
    }

    private fun updateControlsVisibility() {
        forEachSideButton {
            // INVISIBLE rather than GONE keeps their layout space, so other views don't shift when
            // toggling.
            it.visibility = if (controlsVisible) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun animateControlsToggle() {
        if (controlsVisible) {
            forEachSideButton {
                it.startAnimation(fadeInAnimation)
                it.isClickable = true
            }
            binding.controlsToggleButton.startAnimation(pressInAnimation)
            return
        }
        forEachSideButton {
            // Clickability is cut before fading out and restored on fade-in, so the buttons ignore
            // taps while they are hidden or fading.
            it.isClickable = false
            it.startAnimation(fadeOutAnimation)
        }
        binding.controlsToggleButton.startAnimation(pressOutAnimation)
    }

    private fun setupTimelineEditor() {
        // Restores the handles from the view model, so a trim survives view recreation.
        binding.timelineView.setTrimRange(timelineViewModel.startFraction, timelineViewModel.endFraction)
        binding.timelineView.setDelegate(object : VideoTimelinePlayView.Delegate {
            // Remembers that a playhead drag paused playback, so only that pause is undone on drag
            // end.
            private var wasPlayingBeforeScrub = false

            override fun onDragEnd(state: Int) {
                if (wasPlayingBeforeScrub) {
                    wasPlayingBeforeScrub = false
                    player?.togglePlayback()
                }


            }
            override fun onTimeChanged(time: Long) {
            }


            // Moving the right handle updates the stored end fraction, the player's clip end and
            // the label together, which keeps hasChanges and the estimate in step.
            override fun onRightProgressChanged(position: Float) {

                timelineViewModel.endFraction = position

                player?.setClipEnd(position)

                updateInfoLabel()

                mediaViewModel.currentMedia?.let { currentMedia ->
                    if (!mediaViewModel.hasMedia(currentMedia.id)) {
                        mediaViewModel.updateMedia(currentMedia)
                    }
                }
            }

            override fun onLeftProgressChanged(position: Float) {
               timelineViewModel.startFraction = position
                player?.setClipStart( position)

                updateInfoLabel()

                mediaViewModel.currentMedia?.let { currentMedia ->
                    if (!mediaViewModel.hasMedia(currentMedia.id)) {
                        mediaViewModel.updateMedia(currentMedia)
                    }
                }
            }

            // Progress is a fraction of the clip, passed straight to the player.
            override fun onPlayProgressChanged(progress: Float) {

                player?.seekTo(progress)
            }

            override fun onDragStart(state: Int) {
                // Only playhead drags pause playback; trim handle drags leave it running.
                if (state == VideoTimelinePlayView.DRAG_PLAYHEAD) {
                    player?.let { playback ->
                        if (playback.isPlaying()) {
                            wasPlayingBeforeScrub = true
                            player?.togglePlayback()
                        }
                    }
                }
            }
        })
    }

    private fun updateInfoLabel() {
        val currentMedia = timelineViewModel.media.value
        val info = currentMedia?.videoInfo ?: return
        fileSize = info.size
        // Example: 10,000,000 bytes and 60,000 ms with start 0.25 and end 0.75 give a span of 0.5,
        // so the label shows 0:30 and about 5,000,000 bytes. These are linear estimates, not
        // measured output.
        val estimatedSize = fileSize *
                (timelineViewModel.endFraction - (timelineViewModel.startFraction))
        val estimatedDuration = info.duration * (timelineViewModel.endFraction - (timelineViewModel.startFraction))
        binding.infoText.text = String.format(
            "%sx%s,  %s  ~  %s",
            info.width,
            info.height,
            formatDuration(estimatedDuration.toLong()),
            Formatter.formatFileSize(requireContext(), estimatedSize.toLong())
        )
    }


    /**
     * Example: 3,725,000 ms gives 3725 s, that is 1 h 2 m 5 s, shown as "1:02:05"; 65,000 ms shows
     * as "1:05". Hours wrap at 24, so 25 h shows as 1.
     */
    private fun formatDuration(durationMs: Long): String {
        val totalSeconds = durationMs / 1000
        val hours = totalSeconds / 3600 % 24
        val minutes = totalSeconds / 60 % 60
        val seconds = totalSeconds % 60
        return if (hours == 0L) {
            String.format("%d:%02d", minutes, seconds)
        } else {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        }
    }

    private fun getMaxCount(): Int {
        // Falls back to 1 when the key is absent.
        return requireArguments().getInt(ARG_MAX_COUNT, 1)
    }

    private fun setupPreviewPlayer() {
        // Skipped whenever a player already exists, so the timeline path, listener and info
        // refresh below are set up once per fragment instance.
        if (player == null) {
            val filePath = timelineViewModel.media.value?.path

        //配置时间轴预览
            binding.timelineView.setNewVideoPath(filePath)
            // With no timeline media, Uri.parse(null) throws, which lands in onViewCreated's catch
            // and closes the page.
            val playbackRequest = PlayerFragment.PlaybackRequest(
                Uri.parse(filePath),
                false
            ).apply {
                ready = true
                controllerHidden = true
            }
            player = PlayerFragment.newInstance(playbackRequest)
            player?.let { created ->
                childFragmentManager.beginTransaction()
                    .add(ContainerRes.player_container, created, PlayerFragment::class.simpleName)
                    .commit()
            }

            // The listener is attached right after commit, before the player fragment is
            // necessarily added; later callbacks reach the current binding because that field is
            // reassigned on each new view.
            player?.setListener(object : PlayerFragment.PlayerListener {
                override fun onProgress(progress: Float) {
                    binding.timelineView.setProgress(progress)
                }

                override fun onUriError(uri: Uri) {}
                override fun onPlayingChanged(isPlaying: Boolean) {}
                override fun onPlaybackEnded() {
                    // Loops playback by reloading when the end is reached.
                    player?.reloadAndPlay()
                }

                override fun onPlayClick() {
                    player?.togglePlayback()
                }

                override fun onControllerVisibilityChanged(visibility: Int) {
                    // The standalone play button is shown only while the player's own controller
                    // is hidden.
                    binding.playButton.visibility =
                        if (visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
                }
            })
            CoroutineLauncher.launch {
                // Refreshes the stored video info for this media id from its file.
                timelineViewModel.media.value?.let { media ->
                    mediaViewModel.updateVideoInfo(
                        media.id,
                        timelineViewModel.loadVideoInfo(media.path, requireContext())
                    )
                }
            }
        }
    }

    /**
     * 监听处理完成：回传结果或关闭页面。
     */
    private fun observeSaved() {
        // With an export recorded, the selected entry is moved to the exported file and the send
        // result closes the page. Without one, the entry is updated only when already selected and
        // the page pops without a send result.
        timelineViewModel.savedLive.observe(viewLifecycleOwner) { saved ->
            if (!saved) return@observe
            if (exportedInfo != null && exportedPath != null) {
                mediaViewModel.currentMedia?.let { selected ->
                    mediaViewModel.moveMedia(selected.id, exportedPath!!, exportedInfo!!)
                }
                sendSendResult()
            } else {
                mediaViewModel.currentMedia?.let { selected ->
                    if (mediaViewModel.hasMedia(selected.id)) {
                        mediaViewModel.updateMedia(selected)
                    }
                }
                popBackStackFragment()
            }
        }
    }

   private fun applyTheme(){
       binding.headerBackground.setBackgroundColor(ThemeColors.surfaceColor())
       binding.infoText.typeface = FontUtils.getTypeface(requireContext())
       listOf(binding.backButton, binding.infoText).forEach { it.setTextColor(ThemeColors.textColor()) }
       // 18dp corners with a 1dp stroke, converted to pixels inside createBackground.
       binding.actionBar.background = createBackground(18f, ThemeColors.surfaceColor(), 1f, disabledColor)
       // The mute icon reflects the saved flag, so it matches after view recreation.
       binding.muteButton.setIconSquarely(
           if (timelineViewModel.muted) {
               DimensionUtils.getDrawable(requireActivity(), DrawableIds.ic_volume_off)
           } else {
               DimensionUtils.getDrawable(requireActivity(), DrawableIds.ic_volume_on)
           }
       )
       listOf(binding.controlsToggleButton, binding.muteButton, binding.editButton).forEach { fab ->
           fab.setBackgroundTintSquarely(ThemeColors.surfaceColor())
           fab.setIconTintSquarely(ThemeColors.accentColor())
       }
       binding.doneButton.setBackgroundTintSquarely(ThemeColors.accentColor())

    }
    /**
     * 监听导出事件：失败时提示，完成时记录输出路径与视频信息。
     */
    private fun observeTaskResult() {
        // Progress is ignored; Start shows the spinner. Finished for a different media id is
        // dropped. A cancelled Finished only clears loading; any other Finished is reported as an
        // export failure. Success clears loading and records the output, which the saved and done
        // observers use.
        timelineViewModel.processedLive.observe(viewLifecycleOwner) { result ->
            when (result) {
                is EditResult.Progress -> {}
                is EditResult.Finished -> {
                    val media = timelineViewModel.media.value
                    if (media == null || result.id != media.id) return@observe
                    timelineViewModel.loadingState.value = false
                    if (result.cancelled) return@observe
                    DimensionUtils.showToast(requireContext(), Strings.export_failed)
                }
                is EditResult.Start -> {
                    showLoading()
                }
                is EditResult.Success -> {
                    timelineViewModel.loadingState.value = false
                    result.path?.let { path ->
                        exportedPath = path
                        exportedInfo = timelineViewModel.loadVideoInfo(path, requireContext())
                    }
                }
            }
        }
    }

    /**
     * 多选模式下同步选中状态与序号，否则隐藏选择框。
     */
    private fun setupSelectionCheckBox() {
        val maxCount = getMaxCount()
        // With a single-item limit or in edit mode, the check box is hidden, though popBackStack
        // still reads its state.
        if (maxCount == 1 || isEditMode()) {
            binding.selectionCheckBox.visibility = View.GONE
        } else {
            mediaViewModel.currentMedia?.let { media ->
                mediaViewModel.observeContains(media.id).observe(viewLifecycleOwner) { added ->
                    binding.selectionCheckBox.setCheckedCustomNumericalCheckBox(added ?: false)
                }
                mediaViewModel.observeItemIndex(media.id).observe(viewLifecycleOwner) { index ->
                    index?.let { binding.selectionCheckBox.setNumberCustomNumericalCheckBox(it) }
                }

                binding.selectionCheckBox.setOnClickListener {
                    // Tapping the check box calls updateMedia on the item; the observers above
                    // then redraw it.
                    mediaViewModel.updateMedia(media)
                }
            }
        }
    }

    private fun createBackground(
        cornerRadius: Float,
        fillColor: Int,
        strokeWidth: Float,
        strokeColor: Int
    ): Drawable {
        return DrawableBuilder()
            .rectangle()
            .cornerRadius(DimensionUtils.dpToPx(cornerRadius))
            .solidColor(fillColor)
            .strokeColor(strokeColor)
            .strokeWidth(DimensionUtils.dpToPx(strokeWidth))
            .build()
    }

    private fun restoreSelection() {
        // When opened for an item already selected, that item is removed from the selection on
        // every view creation.
        val selected = requireArguments().getBoolean(ARG_IS_SELECTED, false)
        if (selected) {
            mediaViewModel.currentMedia?.let { media ->
                mediaViewModel.deleteMedia(media.id)
            }
        }
    }


    private fun collectEvents() {
        // launchWhenStarted suspends the collector while the view is below STARTED, so the spinner
        // and play button update only when visible.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // The loading state drives the progress bar and play button for as long as the
            // view's lifecycle scope lives.
            timelineViewModel.loadingState.collect { loading ->
               if(loading)showLoading()
                else{
                   showPreview()
               }
            }
        }
    }

    private fun showPreview() {
            binding.playButton.visibility = View.VISIBLE
        binding.progressBar.visibility = View.GONE

    }

    private fun showLoading() {
        binding.playButton.visibility = View.GONE
        // Export progress isn't shown as a number, so the bar spins indeterminately.
        binding.progressBar.isIndeterminate  = true
        binding.progressBar.visibility = View.VISIBLE
    }

    private fun pausePlayer() {
        player?.pause()
    }

    /**
     * 注册按键与返回行为。
     */
    private fun setupInputHandlers() {
        // Bound to the view's lifecycle and always enabled, so system back goes through
        // popBackStack for as long as the view exists.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    popBackStack()
                }
            }
        )
        binding.backButton.setOnClickListener {
           popBackStack()
        }
    }


    /**
     * 监听滤镜页面返回结果。
     */
    private fun registerFilterResultListener() {
        // Registered on the activity's manager with this fragment as owner, so a result posted
        // while the page is stopped is delivered once it restarts. A missing id reads as 0.
        requireActivity().supportFragmentManager.setFragmentResultListener("NewVideoFilterFragment", this) { _, bundle ->
            val resultId = bundle.getInt("RESULT_MEDIA_ID")
            mediaViewModel.findMedia(resultId)?.let { result ->
                pendingLoad = true
                timelineViewModel.addMedia(result)

                // 仅在尚未标记为已选时写回更新
                mediaViewModel.currentMedia?.let { selected ->
                    if (!mediaViewModel.hasMedia(selected.id)) {
                        mediaViewModel.updateMedia(selected)
                    }
                }

            }

        }
    }
}
