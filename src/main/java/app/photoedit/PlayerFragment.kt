/*
 * Plays one video described by a PlaybackRequest taken from the fragment arguments, building an
 * ExoPlayer in onResume and releasing it in onPause. The request carries the URI, the autoplay,
 * repeat and controller options and optional clip bounds in milliseconds. setClipStart, setClipEnd
 * and seekTo turn fractions of totalDuration into those bounds and positions. PlayerEventListener
 * keeps the shared playing flag, totalDuration and keep-screen-on flag up to date, and it starts
 * or stops progressUpdater, which reports progress to the PlayerListener. startPlayback releases,
 * resets and rebuilds the player for a new request.
 */
package app.photoedit

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import databinding.FragmentPhotoEditBinding
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import resources.DrawableIds
import resources.Layouts
import resources.Strings
import util.DimensionUtils

/**
 * The arguments must hold a PlaybackRequest under "DATA". Without it, request stays uninitialized
 * and the first read of it throws.
 */
class PlayerFragment: Fragment(Layouts.video_player) {
    private var autoPlay: Boolean = false
    /**
     * setClipStart, setClipEnd and setUri change this object's fields in place, so later
     * prepareMediaItem calls see the new values.
     */
    private lateinit var request: PlaybackRequest
    private lateinit var binding: FragmentPhotoEditBinding
    /**
     * The resume point is written by loadPlayerState, read by prepareMediaItem and set back to the
     * unset marker by resetPlaybackState.
     */
    private var resumeWindow: Int = 0
    private var resumePosition: Long = 0
    private lateinit var activity: FragmentActivity
    /**
     * Non-null only from initializePlayer until releasePlayer.
     */
    private var player: SimpleExoPlayer? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private val audioManager by lazy {
        requireContext().getSystemService( Context.AUDIO_SERVICE) as AudioManager
    }
    /**
     * Set by onIsPlayingChanged and also from outside through setPlaying. togglePlayback and
     * progressUpdater read it.
     */
    private var playing = false
    /**
     * Duration in milliseconds as a float. It is 0f until the first STATE_READY and is used to
     * convert between positions and fractions.
     */
    private var totalDuration = 0f
    private var listener: PlayerListener? = null

    // Reports the playback progress and reschedules itself every 17 ms
    private val progressUpdater = object: Runnable {
        override fun run() {
            player?.apply {
                // totalDuration stays 0f until the first ready state sets it, and float division
                // by zero gives Infinity or NaN instead of throwing. With currentPosition = 2000,
                // totalDuration = 10000 and startPosition = 3000, progress is 0.2 + 0.3 = 0.5.
                var progress = (currentPosition.toFloat() / totalDuration.toFloat())
                if (request.startPosition > 0) {
                    progress += (request.startPosition/totalDuration)
                }
                listener?.onProgress(progress)
            }
            // Reposts only while playing, so the loop also ends when playback stops without a
            // listener to remove it; releasePlayer removes it too.
            if (playing) DimensionUtils.postDelayed(this, 17)
        }
    }


    private fun resetPlaybackState() {
        autoPlay = false
        // no saved window / position
        resumeWindow = -1
        resumePosition = -9223372036854775807L
    }

    /**
     * Copies the live player's play-when-ready flag, window index and content position into the
     * resume fields, with negative positions clamped to 0. It has no effect when player is null.
     */
    private fun loadPlayerState() {
        player?.apply {
            autoPlay = playWhenReady
            resumeWindow = currentWindowIndex
            resumePosition = contentPosition.coerceAtLeast(0L)
        }
    }

    private fun prepareMediaItem() {
        player?.apply {
            // A window of -1 is the unset marker from resetPlaybackState, so seekTo runs only for a
            // saved position. The negated flag is passed to setMediaItem as resetPosition.
            val haveResumePosition = resumeWindow != -1
            if (haveResumePosition) {
                seekTo(resumeWindow, resumePosition)
            }
            // Clip bounds of -1, the PlaybackRequest default, mean no bound, so only non-negative
            // values are applied.
            val mediaItemBuilder = MediaItem.Builder()
                .setUri(request.uri)
            if (request.startPosition >= 0) {
                mediaItemBuilder.setClipStartPositionMs(request.startPosition)
            }
            if (request.endPosition >= 0) {
                mediaItemBuilder.setClipEndPositionMs(request.endPosition)
            }
            setMediaItem(mediaItemBuilder.build(), !haveResumePosition)
            prepare()
        }
    }

    /**
     * Builds a player only when none exists, so repeated onResume calls keep the current one.
     */
    private fun initializePlayer() {
        if (player == null) {
            val factory = DefaultDataSourceFactory(
                requireContext(),
                Util.getUserAgent(requireContext(), getString(Strings.appName))
            )
            player = SimpleExoPlayer.Builder(activity)
                .setMediaSourceFactory(DefaultMediaSourceFactory(factory))
                .build()
                .apply {
                    addListener(PlayerEventListener())
                    setPlayWhenReady(autoPlay)
                    if (request.repeatOne) {
                        // repeat the current item
                        setRepeatMode(Player.REPEAT_MODE_ONE)
                    }
                }

            // prepareMediaItem works on player, so it must run after the assignment above.
            prepareMediaItem()

            binding.playerView.apply {
                setPlayer(this@PlayerFragment.player)
                if (request.controllerHidden) {
                    setUseController(false)
                    hideController()
                }
                DimensionUtils.post {  }
            }
        }
    }

    private fun mute() {
        // Acts only when the music stream is not already muted. It then swaps the button icon and
        // mutes the device-wide music stream.
        val isMute = audioManager.isStreamMute(AudioManager.STREAM_MUSIC)

        if (!isMute) {
            // 무음화
            binding.muteButton.setImageResource(DrawableIds.ic_volume_off)
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
        }
    }

    private fun unmute() {
        val isMute = audioManager.isStreamMute(AudioManager.STREAM_MUSIC)

        if (isMute) {
            // 해제
            binding.muteButton.setImageResource(DrawableIds.ic_volume_on)
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
        }
    }

    private fun startPlayback(playbackRequest: PlaybackRequest) {
        // Order matters: the old player is dropped first. resetPlaybackState clears autoPlay, so
        // the request's value must be restored before initializePlayer hands it to setPlayWhenReady.
        releasePlayer()
        resetPlaybackState()
        request = playbackRequest
        autoPlay = playbackRequest.autoPlay
        initializePlayer()
        // The size fields are zeroed after the new player is built. The next onVideoSizeChanged
        // fills them again.
        videoWidth = 0
        videoHeight = 0
    }


    private fun onPlayerClick(v: View) {
        listener?.onPlayClick()
    }

    private fun onControllerVisibilityChanged(visibility: Int) {
        // With the controller hidden, hideController() is called again each time visibility
        // changes instead of forwarding the change.
        if (request.controllerHidden) {
            binding.playerView.hideController()
        } else {
            listener?.onControllerVisibilityChanged(visibility)
        }
    }


    private fun onMuteClick(v: View) {
        toggleMute()
    }



    fun setListener(listener: PlayerListener?) {
        this.listener = listener
    }

    fun setPlaying(playing: Boolean) {
        this.playing = playing
    }

    /**
     * The return value is the new state: true when this call muted the stream and false when it
     * unmuted it, judged from the stream state before the call.
     */
    fun toggleMute(): Boolean {
        val isMute = audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
        if (isMute) {
            unmute()
            return false
        } else {
            mute()
            return true
        }
    }

    /**
     * Decides from the playing flag, not by asking the player, so a value set through setPlaying
     * steers the choice.
     */
    fun togglePlayback() {
        if (playing) {
            pause()
        } else {
            play()
        }
    }

    /**
     * The player is already released in onPause, which runs before this, so only the view is
     * paused here.
     */
    override fun onDestroyView() {
        binding.playerView.onPause()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // After onPause the player is null, so this changes nothing and the resume fields keep
        // whatever loadPlayerState last stored.
        loadPlayerState()
        // Creates a new player after onPause released the old one, reusing the current request and
        // resume fields.
        initializePlayer()
        binding.playerView.onResume()
    }

    /**
     * Because the player is released on every pause, each resume builds a new one.
     */
    override fun onPause() {
        releasePlayer()
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentPhotoEditBinding.bind(view)
        val playerView = binding.playerView

        playerView.requestFocus()
        playerView.setOnClickListener(this::onPlayerClick)
        playerView.setControllerVisibilityListener(this::onControllerVisibilityChanged)

        val muteButton = binding.muteButton
        muteButton.setOnClickListener(this::onMuteClick)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the arguments are read, so the first player starts at the clip start or at
        // zero.
        resetPlaybackState()
        activity = requireActivity()

        val data = arguments
        if (data != null) {
            if (data.containsKey("DATA")) {
                // If the bundle was restored from a parcel, this object comes from CREATOR, which
                // carries only uri and autoPlay. The other fields then return to their defaults.
                request = data.getParcelable<PlaybackRequest>("DATA") as PlaybackRequest
                autoPlay = request.autoPlay
            }
        }
    }


    fun setClipEnd(fraction: Float)
    {
        player?.apply {
            // fraction is a share of totalDuration. With totalDuration = 60000 and fraction = 0.5,
            // endPosition becomes 30000. Nothing happens without a player.
            request.endPosition = (totalDuration * fraction).toLong()
            prepareMediaItem()
            play()
        }
    }

    /**
     * Works like setClipEnd but sets the clip start, which also shifts reported progress and seek
     * targets. With totalDuration = 60000 and fraction = 0.25, startPosition becomes 15000.
     */
    fun setClipStart(fraction: Float)
    {
        player?.apply {
            request.startPosition = (totalDuration * fraction).toLong()
            prepareMediaItem()
            play()
        }
    }

    /**
     * An inner class, so its callbacks read and write the fragment's fields directly.
     */
    private inner class PlayerEventListener: Player.Listener {
        /**
         * Saves the resume point only when the player holds an error at the time of the
         * discontinuity.
         */
        override fun onPositionDiscontinuity(reason: Int) {
            player?.apply {
                if (playerError != null) {
                    loadPlayerState()
                }
            }
        }
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // keep the screen on unless playback ended or is idle
            when (playbackState) {
                Player.STATE_ENDED, Player.STATE_IDLE -> try {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                else -> try {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            when(playbackState) {
                Player.STATE_ENDED -> listener?.onPlaybackEnded()
                // The ready state hides the loading view and records the duration.
                Player.STATE_READY -> {
                    binding.loadingView.visibility = View.INVISIBLE
                    // setUseController(true) runs whenever playback is wanted, even for a
                    // hidden-controller request. In that case onControllerVisibilityChanged then
                    // hides the controller.
                    if(playWhenReady) {
                        binding.playerView.setUseController(true)
                    }
                    player?.apply {
                        // Captured while still 0f or while the item is not clipped, so a clip's
                        // shorter duration never replaces the whole video's, and a new video set
                        // through setUri before any clip gets its own.
                        if (totalDuration == 0f || (request.startPosition < 0 && request.endPosition < 0)) {
                            totalDuration = getDuration().toFloat()
                        }
                    }
                }
            }
        }
        /**
         * Every error reports the request's uri. An exception thrown by the listener is printed
         * and not rethrown.
         */
        override fun onPlayerError(e: PlaybackException) {
            try {
                listener?.onUriError(request.uri)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        /**
         * playing is always updated. The progress loop starts or stops only when a listener is set
         * and request.ready is true, and this class never sets ready, which defaults to false.
         */
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playing = isPlaying
            listener?.let{ l->
                if(request.ready) {
                    l.onPlayingChanged(isPlaying)
                    if (isPlaying) {
                        DimensionUtils.post(progressUpdater)
                    }
                    else {
                        DimensionUtils.removeCallbacks(progressUpdater)
                    }
                }
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoWidth = videoSize.width
            videoHeight = videoSize.height
        }
    }

    fun getListener(): PlayerListener? {
        return listener
    }

    fun getUri(): Uri {
        return request.uri
    }

    fun isPlaying(): Boolean {
        return playing
    }

    /**
     * Reuses the same request, so its clip bounds, repeat and controller options carry over to the
     * new uri, and autoPlay is read from it again.
     */
    fun setUri(uri: Uri) {
        request.uri = uri
        startPlayback(request)
    }

    fun play() {
        player?.play()
    }

    fun pause() {
        player?.pause()
    }

    /**
     * Rebuilds the media item from the current request and resume fields, then plays. Both steps
     * do nothing without a player.
     */
    fun reloadAndPlay() {
        prepareMediaItem()
        play()
    }

    fun seekTo(fraction: Float) {
        if (request.startPosition >= 0) {
            // This undoes the offset that progress adds. With fraction = 0.5, totalDuration = 60000
            // and startPosition = 10000, the seek target is 20000.
            player?.seekTo((fraction * totalDuration - request.startPosition).toLong())
        } else {
            // Without a clip start, the fraction maps straight to a position: 0.5 of 60000 gives
            // 30000.
            player?.seekTo((fraction * totalDuration).toLong())
        }
    }

    /**
     * onProgress comes from progressUpdater, and onPlayClick and onControllerVisibilityChanged
     * come from view listeners. The rest come from PlayerEventListener.
     */
    interface PlayerListener {
        fun onProgress(progress: Float)
        fun onUriError(uri: Uri)
        fun onControllerVisibilityChanged(visibility: Int)
        fun onPlaybackEnded()

        fun onPlayClick()

        fun onPlayingChanged(isPlaying: Boolean)
    }

    /**
     * Called by startPlayback and onPause. With no player it still removes progressUpdater and
     * clears the keep-screen-on flag. Playback is stopped and items are cleared before release,
     * and the view is detached before the reference is dropped.
     */
    fun releasePlayer() {
        player?.apply {
            stop()
            clearMediaItems()
            release()
            binding.playerView.setPlayer(null)
            player = null
        }
        DimensionUtils.removeCallbacks(progressUpdater)
        try {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Positions are in milliseconds, with -1 meaning unset. Only uri and autoPlay are parcelled,
     * compared in equals and hashed, so two requests that differ only in clip bounds or flags
     * count as equal.
     */
    class PlaybackRequest(var uri: Uri, var autoPlay: Boolean):
                                                Parcelable {
        var ready = false
        var controllerHidden = false
        var repeatOne = false
        var startPosition = -1L
        var endPosition = -1L

        /**
         * Writes uri and then autoPlay as 1 or 0. createFromParcel reads them back in that order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(uri, flags)
            dest.writeInt(if (autoPlay) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun toString(): String {
            return "Builder(uri=$uri, startAutoPlay=$autoPlay)"
        }

        override fun equals(other: Any?): Boolean {
            if(other === this) {
                return true
            }
            if(other !is PlaybackRequest) {
                return false
            }
            if(uri != other.uri) {
                return false
            }
            if(autoPlay != other.autoPlay) {
                return false
            }
            return true
        }


        override fun hashCode(): Int {
            // Uses the same two fields as equals, so equal requests always get equal hashes.
            var result = uri.hashCode()
            result = 31*result + autoPlay.hashCode()
            return result
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<PlaybackRequest> = PlaybackRequestCreator()

        }

        class PlaybackRequestCreator: Parcelable.Creator<PlaybackRequest> {
            override fun createFromParcel(parcel: Parcel): PlaybackRequest {
                // The !! throws if the parcel held a null uri.
                return PlaybackRequest(
                    parcel.readParcelable<Uri?>(PlaybackRequest::class.java.getClassLoader())!!,
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<PlaybackRequest?> {
                return arrayOfNulls<PlaybackRequest?>(size)
            }
        }
    }


    companion object {
        fun newInstance(playbackRequest: PlaybackRequest) : PlayerFragment {
            val args = Bundle()
            // Stores the request under "DATA", the key onCreate reads.
            args.putParcelable("DATA", playbackRequest)

            val fragment = PlayerFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
