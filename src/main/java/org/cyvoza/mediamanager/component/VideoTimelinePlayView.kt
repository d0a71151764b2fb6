/*
 * Lets the user pick a trim range and a play position over a strip of video frames. Positions are
 * fractions; xOf and progressOf convert them to and from view x, with one handle width reserved at
 * each side. Frames are read on a background thread when a path is set or the size changes, and
 * are applied on the UI thread only if that path is still current. ACTION_DOWN picks the left
 * handle, the right handle or the playhead; moves clamp the positions and report them to the
 * delegate, and release reports the end of the drag.
 */
package org.cyvoza.mediamanager.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.concurrent.thread

/**
 * Video timeline: a strip of frames from the video, a left and a right trim handle and a playhead,
 * all positions as fractions (0..1) of the whole video. Dragging reports to the [Delegate].
 */
class VideoTimelinePlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /**
     * Receives drag start and end with the DRAG_ value, each new trim edge, and the play position
     * both as a fraction and in milliseconds.
     */
    interface Delegate {
        fun onDragStart(state: Int)
        fun onDragEnd(state: Int)
        fun onTimeChanged(time: Long)
        fun onLeftProgressChanged(position: Float)
        fun onRightProgressChanged(position: Float)
        fun onPlayProgressChanged(progress: Float)
    }

    companion object {
        const val DRAG_LEFT = 1
        const val DRAG_RIGHT = 2
        const val DRAG_PLAYHEAD = 3
        private const val NO_DRAG = 0
    }

    private val density = context.resources.displayMetrics.density
    /**
     * Handles take this width at each end; xOf, progressOf and minProgressDiff all depend on it.
     */
    private val handleWidth = 12 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var delegate: Delegate? = null
    private var leftProgress = 0f
    private var rightProgress = 1f
    private var playProgress = 0f
    /**
     * Widest trim range as a fraction; 1 allows the whole video.
     */
    private var maxProgressDiff = 1f
    private var videoPath: String? = null
    private var durationMs = 0L
    private var frames: List<Bitmap> = emptyList()
    /**
     * Path of the latest frame load, set before the thread starts; a result posted for any other
     * path is dropped.
     */
    private var loadedFor: String? = null
    private var dragState = NO_DRAG

    fun setDelegate(delegate: Delegate) {
        this.delegate = delegate
    }

    /**
     * Not clamped here; onDraw shows the playhead within the trim range.
     */
    fun setProgress(progress: Float) {
        playProgress = progress
        invalidate()
    }

    /** The widest trim range allowed, as a fraction of the video. */
    fun setMaxProgressDiff(diff: Float) {
        maxProgressDiff = diff
        // Only the right edge moves to fit the new limit.
        if (rightProgress - leftProgress > diff) rightProgress = leftProgress + diff
        invalidate()
    }

    fun setTrimRange(left: Float, right: Float) {
        leftProgress = left
        rightProgress = right
        invalidate()
    }

    /** Starts over on [path]: frames are read again and the playhead goes back to the start. */
    fun setNewVideoPath(path: String?) {
        videoPath = path
        playProgress = 0f
        loadFrames()
    }

    /** Reads the frames of [path] unless they were read for it already. */
    fun updateVideoPath(path: String) {
        videoPath = path
        if (loadedFor != path) loadFrames()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The first layout counts as a size change, so a path set earlier gets its frames once the
        // view has a size.
        if (w != oldw || h != oldh) loadFrames()
    }

    private fun loadFrames() {
        val path = videoPath ?: return
        val stripWidth = width - 2 * handleWidth
        // Before layout, or in a view narrower than two handles, nothing is read and loadedFor is
        // left as it was, so a later call tries again.
        if (stripWidth <= 0 || height <= 0) return
        loadedFor = path
        val frameHeight = height
        thread(name = "timeline-frames") {
            val retriever = MediaMetadataRetriever()
            val loaded = ArrayList<Bitmap>()
            var duration = 0L
            try {
                retriever.setDataSource(path)
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
                val first = retriever.getFrameAtTime(0)
                if (first != null && first.height > 0) {
                    // Frame width comes from the strip height and the first frame's aspect. For
                    // example, height 150 and a 1920x1080 first frame give 266 px, and a 328 px
                    // strip needs ceil(328 / 266) = 2 frames.
                    val frameWidth = maxOf(1, frameHeight * first.width / first.height)
                    val count = maxOf(1, Math.ceil((stripWidth / frameWidth).toDouble()).toInt())
                    for (i in 0 until count) {
                        // The duration is in milliseconds and getFrameAtTime takes microseconds,
                        // hence × 1000. For 10 000 ms and 2 frames, the frames are taken at 0 and
                        // 5 000 000 µs.
                        val frame = retriever.getFrameAtTime(duration * 1000 * i / count) ?: continue
                        loaded.add(Bitmap.createScaledBitmap(frame, frameWidth, frameHeight, true))
                    }
                }
            } catch (e: Exception) {
                // On a failure, the frames read so far, possibly none, are still posted, with the
                // duration read by then.
                e.printStackTrace()
            } finally {
                retriever.release()
            }
            // The fields are written only on the UI thread; the check drops a load that a newer
            // path has replaced.
            post {
                if (loadedFor == path) {
                    frames = loaded
                    durationMs = duration
                    invalidate()
                }
            }
        }
    }

    /**
     * For example, width 400 with 36 px handles leaves a 328 px strip, so progress 0.5 lands at x
     * 36 + 164 = 200.
     */
    private fun xOf(progress: Float) = handleWidth + progress * (width - 2 * handleWidth)

    /** The narrowest trim range: one handle's width, so that the handles never meet on an empty clip. */
    private val minProgressDiff get() = handleWidth / (width - 2 * handleWidth)

    /**
     * Inverse of xOf, clamped so that touches over the handles map to 0 or 1.
     */
    private fun progressOf(x: Float) = ((x - handleWidth) / (width - 2 * handleWidth)).coerceIn(0f, 1f)

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        paint.color = Color.DKGRAY
        canvas.drawRect(handleWidth, 0f, width - handleWidth, h, paint)
        var x = handleWidth
        canvas.save()
        // Frames are laid side by side from the left handle; the clip cuts the last one off at the
        // right handle.
        canvas.clipRect(handleWidth, 0f, width - handleWidth, h)
        for (frame in frames) {
            canvas.drawBitmap(frame, x, 0f, null)
            x += frame.width
        }
        canvas.restore()
        val left = xOf(leftProgress)
        val right = xOf(rightProgress)
        // Dims the parts of the strip outside the trim range.
        paint.color = 0x99000000.toInt()
        canvas.drawRect(handleWidth, 0f, left, h, paint)
        canvas.drawRect(right, 0f, width - handleWidth, h, paint)
        paint.color = Color.WHITE
        // The handles sit outside the range: the left one ends at the left edge and the right one
        // starts at the right edge.
        rect.set(left - handleWidth, 0f, left, h)
        canvas.drawRoundRect(rect, 3 * density, 3 * density, paint)
        rect.set(right, 0f, right + handleWidth, h)
        canvas.drawRoundRect(rect, 3 * density, 3 * density, paint)
        canvas.drawRect(left, 0f, right, 2 * density, paint)
        canvas.drawRect(left, h - 2 * density, right, h, paint)
        // Clamped for drawing only; playProgress itself stays as it is.
        val play = xOf(playProgress.coerceIn(leftProgress, rightProgress))
        paint.color = Color.YELLOW
        canvas.drawRect(play - density, 0f, play + density, h, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val left = xOf(leftProgress)
                val right = xOf(rightProgress)
                dragState = when {
                    // The left zone reaches two handle widths out and half a handle in. It is
                    // checked first, so where the zones overlap on a narrow range, the left handle
                    // wins.
                    x >= left - 2 * handleWidth && x <= left + handleWidth / 2 -> DRAG_LEFT
                    x >= right - handleWidth / 2 && x <= right + 2 * handleWidth -> DRAG_RIGHT
                    x in left..right -> DRAG_PLAYHEAD
                    else -> NO_DRAG
                }
                // Returning false leaves the gesture to other views.
                if (dragState == NO_DRAG) return false
                // Stops a scrolling parent from taking over the rest of the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                delegate?.onDragStart(dragState)
                if (dragState == DRAG_PLAYHEAD) movePlayhead(progressOf(x))
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val progress = progressOf(x)
                when (dragState) {
                    DRAG_LEFT -> {
                        // Keeps right minus left between minProgressDiff and maxProgressDiff. With
                        // right at 0.8 and a maximum of 0.5, left stays between 0.3 and 0.8 minus
                        // minProgressDiff. The playhead is pushed along when the edge passes it.
                        leftProgress = progress.coerceIn(maxOf(0f, rightProgress - maxProgressDiff), rightProgress - minProgressDiff)
                        if (playProgress < leftProgress) playProgress = leftProgress
                        delegate?.onLeftProgressChanged(leftProgress)
                    }
                    DRAG_RIGHT -> {
                        // Mirrors the left case, capped at 1.
                        rightProgress = progress.coerceIn(leftProgress + minProgressDiff, minOf(1f, leftProgress + maxProgressDiff))
                        if (playProgress > rightProgress) playProgress = rightProgress
                        delegate?.onRightProgressChanged(rightProgress)
                    }
                    DRAG_PLAYHEAD -> movePlayhead(progress)
                    else -> return false
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // ACTION_DOWN started nothing, so there is no end to report.
                if (dragState == NO_DRAG) return false
                delegate?.onDragEnd(dragState)
                dragState = NO_DRAG
                return true
            }
        }
        return false
    }

    private fun movePlayhead(progress: Float) {
        playProgress = progress.coerceIn(leftProgress, rightProgress)
        delegate?.onPlayProgressChanged(playProgress)
        // For example, a 10 000 ms video at progress 0.25 reports 2500 ms; the value is 0 until a
        // frame load has posted a duration.
        delegate?.onTimeChanged((durationMs * playProgress).toLong())
        invalidate()
    }
}
