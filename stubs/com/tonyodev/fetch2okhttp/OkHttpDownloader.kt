// Stand-in for Fetch2's fetch2okhttp (com.tonyodev.fetch2okhttp), which no registry here serves:
// the OkHttp downloader, written from this app's callers.
package com.tonyodev.fetch2okhttp

import com.tonyodev.fetch2core.Downloader
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Fetches with the given OkHttp client, one stream per download whatever the type. */
class OkHttpDownloader(
    private val client: OkHttpClient,
    private val fileDownloaderType: Downloader.FileDownloaderType = Downloader.FileDownloaderType.SEQUENTIAL
) : Downloader {

    /**
     * This execute writes the file itself; Fetch2's OkHttpDownloader instead takes a server
     * request and returns a response whose stream Fetch's own file downloaders copy.
     */
    override fun execute(url: String, file: File, offset: Long, progress: (Long, Long) -> Boolean): Boolean {
        val builder = Request.Builder().url(url)
        if (offset > 0) builder.header("Range", "bytes=$offset-")
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            val body = response.body ?: throw IOException("No body for $url")
            // 206 continues the partial file, any other success starts it over.
            val start = if (response.code == 206) offset else 0L
            val total = if (body.contentLength() >= 0) start + body.contentLength() else -1L
            var written = start
            FileOutputStream(file, start > 0).use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        out.write(buffer, 0, read)
                        written += read
                        if (!progress(written, total)) return false
                    }
                }
            }
            return true
        }
    }
}
