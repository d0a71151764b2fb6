/*
 * Writes an edited bitmap to a file and reports the outcome to a SaveCallback. The coroutine
 * belongs to the ViewModel's scope, so clearing the ViewModel cancels a save in progress and no
 * callback follows.
 */
package painter

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PhotoPainterViewModel : ViewModel() {

    /**
     * Encodes the bitmap into path off the main thread (PNG for a ".png" name, else JPEG at
     * quality 95) and reports on the main thread.
     */
    fun saveImage(bitmap: Bitmap, path: String, callback: SaveCallback) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val file = File(path)
                    // The result of mkdirs is not checked. If the folder cannot be made, opening
                    // the stream below throws a FileNotFoundException, which is an IOException and
                    // so reaches onError.
                    file.parentFile?.mkdirs()
                    val format = if (file.extension.equals("png", ignoreCase = true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                    FileOutputStream(file).use { out ->
                        if (!bitmap.compress(format, 95, out)) throw IOException("Could not encode $path")
                    }
                }
                callback.onSaved(path)
            } catch (e: IOException) {
                callback.onError(e)
            }
        }
    }
}
