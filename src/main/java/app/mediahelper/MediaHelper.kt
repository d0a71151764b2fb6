/*
 * Wraps Android media and camera APIs behind MediaHelperInterface: it reads video height, width
 * and duration, reads image height and width, grabs the first sync frame of a video as a scaled
 * Base64 JPEG, builds camera intents that some activity can handle, and looks up a content URI's
 * file path. Methods keep no state between calls. Each retriever or player is created and released
 * inside the call that needs it. scaleSize is the only helper shared between methods, used by
 * getVideoFrame.
 */
package app.mediahelper

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

class MediaHelper : MediaHelperInterface {

    /**
     * Returns height first and width second; a missing metadata key gives 0, while a non-numeric
     * value makes toInt throw after release runs.
     */
    override fun getVideoSize(activity: Activity?, uri: Uri): Pair<Int, Int> {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(activity, uri)
            val height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
            val width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
            return Pair(height, width)
        } finally {
            // Released on success and when reading the source throws.
            mmr.release()
        }
    }

    override fun getVideoDuration(activity: Activity, uri: Uri): Int {
        // MediaPlayer.create returns null when the source cannot be prepared, so the duration
        // falls back to 0; otherwise it is in milliseconds.
        val player: MediaPlayer? = MediaPlayer.create(activity, uri)
        val duration = player?.duration ?: 0
        player?.release()
        return duration
    }

    // returns Height(first) and width(second)
    override fun getImageSize(imagePath: String): Pair<Int, Int> {
        // Decodes the whole bitmap into memory only to read its dimensions.
        val image = BitmapFactory.decodeFile(imagePath)
        return Pair(image.height, image.width)
    }

    override fun canResolveIntent(activity: Activity?, intent: Intent): Boolean {
        // A null activity yields false without any resolution attempt.
        val packageManager = activity?.packageManager ?: return false
        return intent.resolveActivity(packageManager) != null
    }

    /**
     * Runs on the Default dispatcher. Any exception is printed and turned into null, and the
     * retriever is released in every case.
     */
    override suspend fun getVideoFrame(activity: Activity, uri: Uri, maxSize: Int): String? {
        return withContext(Default) {
            val retriever = MediaMetadataRetriever()
            return@withContext try {
                retriever.setDataSource(activity.applicationContext, uri)
                // getFrameAtTime may return null, which skips the let block and makes the whole
                // result null.
                val image = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                image?.let {
                    // For a 1920x1080 frame with maxSize 320, scaleSize gives 568x320, so maxSize
                    // bounds the shorter side, not the longer one.
                    val frame = scaleSize(image.width, image.height, maxSize).let { s ->
                        Bitmap.createScaledBitmap(image, s.first, s.second, false)
                    }
                    return@let ByteArrayOutputStream().use {
                        frame.compress(Bitmap.CompressFormat.JPEG, 100, it)
                        // Base64.DEFAULT wraps the output with line breaks.
                        return@use Base64.encodeToString(it.toByteArray(), Base64.DEFAULT)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } finally {
                retriever.release()
            }
        }
    }

    override fun createImageCaptureIntent(activity: Activity?, uri: Uri?): Intent? {
        if (activity == null) {
            return null
        }
        if (uri == null) {
            return null
        }
        // Returns null for a null activity or URI. Otherwise the camera app is asked to write the
        // photo to the URI and is granted write access to it.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // A null resolve means no installed activity handles image capture, so the caller gets
        // null instead of an intent that would fail to start.
        val resolve = intent.resolveActivity(activity.packageManager)
        return if (resolve != null) {
            intent
        } else {
            Log.d("IONCAMRMediaHelper", "Error: You don't have a default camera.  Your" + " device may not be CTS complaint.")
            null
        }
    }

    /**
     * Mutates and returns the caller's intent. With skipOutput true, the URI is ignored and no
     * grant flags are added; otherwise a null URI returns null.
     */
    override fun createCameraIntent(activity: Activity?, intent: Intent, uri: Uri?, skipOutput: Boolean): Intent? {
        if (activity == null) {
            return null
        }
        if (!skipOutput) {
            if (uri == null) {
                return null
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        val resolve = intent.resolveActivity(activity.packageManager)
        return if (resolve != null) {
            intent
        } else {
            Log.d("IONCAMRMediaHelper", "Error: You don't have a default camera.  Your" + " device may not be CTS complaint.")
            null
        }
    }

    /**
     * Reads the DATA column from the first row. The cursor is closed by use, an empty result gives
     * null, and a missing column throws.
     */
    override fun getRealPath(activity: Activity, uri: Uri): String? {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor? = activity.applicationContext.contentResolver.query(uri, projection, null, null, null)
        return cursor?.use {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            if (cursor.moveToFirst()) cursor.getString(column_index) else null
        }
    }


    /**
     * ratio is longer side over shorter side; the shorter side becomes maxWidth and the longer
     * side is maxWidth times ratio, truncated. Portrait 1080x1920 with 320 gives ratio 1.777…,
     * returning width 320 and height 568.
     */
    fun scaleSize(width: Int, height: Int, maxWidth: Int): Pair<Int, Int> {
        val larger = height > width
        val ratio = max(width, height).toFloat() / min(width, height)
        val width = ((if (larger) maxWidth.toFloat() else maxWidth * ratio)).toInt()
        val height = (if (larger) maxWidth * ratio else maxWidth.toFloat()).toInt()
        return Pair(width, height)
    }


    companion object {

    }
}
