// Stand-in for Fetch2's fetch2core (com.tonyodev.fetch2core), which no registry here serves:
// only the members this app calls, written from its callers.
package com.tonyodev.fetch2core

import java.io.File

/** Moves the bytes of one download from the server into a file. */
interface Downloader {
    enum class FileDownloaderType { SEQUENTIAL, PARALLEL }

    /**
     * Writes url into file, continuing after the first offset bytes when the server serves a
     * range. progress gets (bytes in the file, total or -1) per chunk and returns false to stop.
     * Returns true once the whole body is written, false when stopped; throws on a failed request.
     */
    fun execute(url: String, file: File, offset: Long, progress: (Long, Long) -> Boolean): Boolean
}

/** A part of a download that is fetched on its own. */
interface DownloadBlock

fun interface Func<R> {
    fun call(result: R)
}

fun interface Func2<R> {
    fun call(result: R?)
}
