/*
 * Outcome of a save: the written path, or the exception that stopped it.
 */
package painter

interface SaveCallback {
    fun onSaved(imagePath: String)
    fun onError(e: Exception)
}
