// Stand-in for LightCompressor's CompressionListener (LightCompressor is served by no registry here).
package com.abedelazizshe.lightcompressorlibrary

interface CompressionListener {
    fun onStart(id: Int)
    fun onSuccess(id: Int, size: Long, path: String)
    fun onFailure(id: Int, failureMessage: String)
    fun onProgress(id: Int, progress: Float)
    fun onCancelled(id: Int)
}
