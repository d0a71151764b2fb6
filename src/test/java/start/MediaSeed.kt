/*
 * Test helpers that put real media behind a MediaStore content provider and build the pick intent.
 * seed() writes the pictures with ImageIO and a small MP4 built byte by byte, dates them a minute
 * apart, and inserts each path through the content resolver. settle() is the wait every test uses
 * after an action. register() must run before seed(), and seed() is meant to run once per test,
 * before any activity opens.
 */
package start

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Environment
import android.provider.MediaStore
import com.android.providers.media.MediaProvider
import org.cyvoza.mediamanager.AttachmentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

/**
 * Registers the media store stand-in and fills it with real files written here: pictures in the
 * camera bucket (DCIM/Camera) and in Pictures/Screenshots (one GIF, one HEIC-named picture) and a
 * one-frame video.
 */
object MediaSeed {
    /**
     * The written files in seeding order, so tests can reach a known file such as camera[0] or
     * video.
     */
    class Seeded(val camera: List<File>, val screenshots: List<File>, val video: File)

    /** The intent Prisalor.openMediaPicker sends for pick mode (language and pathToEdit unset). */
    fun pickIntent(context: Context, mediaType: String, maxCount: Int): Intent = Intent(context, AttachmentActivity::class.java)
        .putExtra("mode", "pick").putExtra("maxCount", maxCount as Int?).putExtra("aspectRatioWidth", 0 as Int?)
        .putExtra("aspectRatioHeight", 0 as Int?).putExtra("cropperShape", "rectangle").putExtra("theme", "light")
        .putExtra("primaryColor", "#8056E0").putExtra("mediaType", mediaType).putExtra("pathToEdit", null as String?)
        .putExtra("language", null as String?)

    /** Runs the main looper until the workers it waits on (media load, thumbnails) have answered. */
    fun settle() = repeat(20) {
        /**
         * Each round runs the main looper's queued work, then sleeps 50 ms so worker threads can
         * post their answers. The 20 rounds always last at least 1 s, whatever has or has not
         * finished.
         */
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    fun register() {
        // The "media" authority makes MediaStore URIs resolve to MediaProvider.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    }

    fun seed(context: Context): Seeded {
        val dcim = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").apply { mkdirs() }
        val shots = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots").apply { mkdirs() }
        // Start time in milliseconds; each dated() call stamps the current time and then adds 60
        // s. Files are stamped in source order: IMG_0001, IMG_0002, shot.png, wave.gif,
        // photo.heic, then VID_0001.mp4 at t+5 min, the newest.
        var time = 1_700_000_000_000L
        fun dated(file: File) = file.apply { setLastModified(time); time += 60_000 }
        val camera = listOf(
            dated(picture(File(dcim, "IMG_0001.jpg"), "jpg", 640, 480, Color.RED)),
            dated(picture(File(dcim, "IMG_0002.jpg"), "jpg", 480, 640, Color.BLUE))
        )
        // photo.heic holds JPEG bytes; only its name is HEIC.
        val screenshots = listOf(
            dated(picture(File(shots, "shot.png"), "png", 320, 640, Color.GREEN)),
            dated(picture(File(shots, "wave.gif"), "gif", 200, 200, Color.ORANGE)),
            dated(picture(File(shots, "photo.heic"), "jpg", 400, 300, Color.MAGENTA))
        )
        val video = dated(File(dcim, "VID_0001.mp4").apply { writeBytes(mp4(jpeg(320, 240, Color.CYAN), 320, 240, 2000)) })
        val resolver = context.contentResolver
        (camera + screenshots).forEach {
            // Pictures get only their path; the provider works out everything else from the file.
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.MediaColumns.DATA, it.path) })
        }
        // The video row is given its width, height and duration outright to match the MP4 written
        // above.
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, video.path)
            put(MediaStore.MediaColumns.WIDTH, 320)
            put(MediaStore.MediaColumns.HEIGHT, 240)
            put(MediaStore.MediaColumns.DURATION, 2000)
        })
        return Seeded(camera, screenshots, video)
    }

    private fun image(width: Int, height: Int, color: Color) = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
        // A solid fill with a white oval over the middle half.
        createGraphics().run { paint = color; fillRect(0, 0, width, height); paint = Color.WHITE; fillOval(width / 4, height / 4, width / 2, height / 2); dispose() }
    }

    /**
     * ImageIO.write returns false when it has no writer for the format, and check() then throws
     * instead of leaving an empty file.
     */
    private fun picture(file: File, format: String, width: Int, height: Int, color: Color): File =
        file.apply { check(ImageIO.write(image(width, height, color), format, this)) }

    private fun jpeg(width: Int, height: Int, color: Color): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(image(width, height, color), "jpg", it) }.toByteArray()

    /**
     * An ISO base media box: a 4-byte big-endian size that counts the 8-byte header, the
     * 4-character type, then the parts. For example, box("mdat", frame) with a 1000-byte frame is
     * 1008 bytes long.
     */
    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val size = 8 + parts.sumOf { it.size }
        return ByteBuffer.allocate(size).putInt(size).put(type.toByteArray()).apply { parts.forEach { put(it) } }.array()
    }

    /**
     * Big-endian 32-bit values, which is ByteBuffer's default byte order.
     */
    private fun ints(vararg values: Int): ByteArray = ByteBuffer.allocate(values.size * 4).apply { values.forEach { putInt(it) } }.array()

    /**
     * The nine 32-bit values of the transform matrix written into both tkhd and mvhd.
     */
    private val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)

    /** An MP4 (ISO base media) file of one motion-JPEG frame shown for [durationMs]. */
    private fun mp4(frame: ByteArray, width: Int, height: Int, durationMs: Int): ByteArray {
        val ftyp = box("ftyp", "isom".toByteArray(), ints(0x200), "isommp41".toByteArray())
        val mdat = box("mdat", frame)
        val entry = box("jpeg", ByteArray(6), byteArrayOf(0, 1), ByteArray(16), byteArrayOf((width shr 8).toByte(), width.toByte(), (height shr 8).toByte(), height.toByte()),
            ints(0x480000, 0x480000, 0), byteArrayOf(0, 1), ByteArray(32), byteArrayOf(0, 0x18, -1, -1))
        // The chunk offset points at the frame's first byte, because mdat follows ftyp directly
        // and its payload starts after an 8-byte header. The ftyp box is 8 + 4 + 4 + 8 = 24 bytes,
        // so the offset is 32.
        val stbl = box("stbl", box("stsd", ints(0, 1), entry), box("stts", ints(0, 1, 1, durationMs)),
            box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", ints(0, 0, 1, frame.size)), box("stco", ints(0, 1, ftyp.size + 8)))
        val minf = box("minf", box("vmhd", ints(1, 0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl)
        // A timescale of 1000 in mdhd and mvhd means durationMs counts directly in media units, so
        // the seeded single sample lasts 2000 units, or 2 s.
        val mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, durationMs, 0x55c40000)),
            box("hdlr", ints(0, 0), "vide".toByteArray(), ints(0, 0, 0), byteArrayOf(0)), minf)
        val tkhd = box("tkhd", ints(3, 0, 0, 1, 0, durationMs, 0, 0, 0, 0), matrix, ints(width shl 16, height shl 16))
        val mvhd = box("mvhd", ints(0, 0, 0, 1000, durationMs, 0x10000, 0x01000000, 0, 0), matrix, ints(0, 0, 0, 0, 0, 0, 2))
        // The order ftyp, mdat, moov must stay as it is, because the stco offset assumes mdat
        // comes straight after ftyp.
        return ftyp + mdat + box("moov", mvhd, box("trak", tkhd, mdia))
    }
}
