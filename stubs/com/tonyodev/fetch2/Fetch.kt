// Stand-in for Fetch2 (com.tonyodev.fetch2), which no registry here serves: the members this app
// calls, written from its callers. Downloads really run, through the configured Downloader
// (OkHttp), on a thread pool; their records are kept per namespace in SharedPreferences, and
// listeners hear every download of the namespace on the main thread.
package com.tonyodev.fetch2

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.Func2
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

enum class Status { NONE, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED, ADDED }

enum class Error(val value: Int) { UNKNOWN(-1), NONE(0), REQUEST_NOT_SUCCESSFUL(33) }

enum class EnqueueAction { UPDATE_ACCORDINGLY, REPLACE_EXISTING }

class Request(val url: String, val file: String) {
    constructor(url: String, fileUri: Uri) : this(url, fileUri.toString())

    /** Same url and file, same id. */
    val id: Int = url.hashCode() * 31 + file.hashCode()
    var tag: String? = null
    var groupId: Int = 0
    var identifier: Long = 0
    var enqueueAction: EnqueueAction = EnqueueAction.UPDATE_ACCORDINGLY
    /** Retries after a failure; 0 takes the configuration's number. */
    var autoRetryMaxAttempts: Int = 0
}

interface Download {
    fun getId(): Int
    fun getStatus(): Status
    fun getTag(): String?
    fun getGroup(): Int
    /** 0..100, or -1 while the size is unknown. */
    fun getProgress(): Int
    fun getIdentifier(): Long
    fun getError(): Error
    /** The file as the request named it (a "file://" string for a Uri request). */
    fun getFile(): String
    fun getFileUri(): Uri
}

interface FetchListener {
    fun onAdded(download: Download)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onWaitingNetwork(download: Download)
    fun onCompleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onPaused(download: Download)
    fun onResumed(download: Download)
    fun onCancelled(download: Download)
    fun onRemoved(download: Download)
    fun onDeleted(download: Download)
}

class FetchConfiguration private constructor(
    val context: Context,
    val namespace: String,
    val downloader: Downloader,
    val autoRetryMaxAttempts: Int,
    val progressReportingIntervalMillis: Long,
    val concurrentLimit: Int,
    val autoStart: Boolean,
    val loggingEnabled: Boolean,
) {
    class Builder(context: Context) {
        private val context = context.applicationContext
        private var namespace = "LibGlobalFetchLib"
        private var downloader: Downloader? = null
        private var autoRetryMaxAttempts = 0
        private var progressInterval = 2000L
        private var concurrentLimit = 1
        private var autoStart = true
        private var logging = false

        fun setNamespace(namespace: String) = apply { this.namespace = namespace }
        fun setHttpDownloader(downloader: Downloader) = apply { this.downloader = downloader }
        fun setAutoRetryMaxAttempts(attempts: Int) = apply { autoRetryMaxAttempts = attempts }
        fun setProgressReportingInterval(millis: Long) = apply { progressInterval = millis }
        fun setDownloadConcurrentLimit(limit: Int) = apply { concurrentLimit = limit }
        /** Starts again, when the namespace is first opened, the downloads a former run left queued. */
        fun enableAutoStart(enabled: Boolean) = apply { autoStart = enabled }
        fun enableLogging(enabled: Boolean) = apply { logging = enabled }

        fun build() = FetchConfiguration(
            context, namespace, downloader ?: OkHttpDownloader(OkHttpClient()), autoRetryMaxAttempts,
            progressInterval, concurrentLimit, autoStart, logging
        )
    }
}

interface Fetch {
    fun addListener(listener: FetchListener): Fetch
    fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?): Fetch
    /** Hands the download with this id, or null, to func2 on the main thread. */
    fun getDownload(id: Int, func2: Func2<Download>): Fetch
    fun pause(id: Int): Fetch
    fun resume(id: Int): Fetch
    fun remove(id: Int): Fetch

    companion object Impl {
        private val handlers = HashMap<String, FetchHandler>()

        /** Instances of one namespace share its downloads and its listeners. */
        @JvmStatic
        fun getInstance(configuration: FetchConfiguration): Fetch = synchronized(handlers) {
            FetchImpl(handlers.getOrPut(configuration.namespace) { FetchHandler(configuration) })
        }
    }
}

private class DownloadInfo(
    private val id: Int,
    val url: String,
    private val file: String,
    private val group: Int,
    private val identifier: Long,
    private val tag: String?,
    val retries: Int,
) : Download {
    @Volatile var state = Status.NONE
    var failure = Error.NONE
    @Volatile var downloaded = 0L
    @Volatile var total = -1L

    override fun getId() = id
    override fun getStatus() = state
    override fun getTag() = tag
    override fun getGroup() = group
    override fun getProgress() = if (total > 0) (downloaded * 100 / total).toInt() else -1
    override fun getIdentifier() = identifier
    override fun getError() = failure
    override fun getFile() = file
    override fun getFileUri(): Uri = if (Uri.parse(file).scheme != null) Uri.parse(file) else Uri.fromFile(File(file))
    fun localFile() = File(getFileUri().path!!)

    fun toJson(): String = JSONObject().put("id", id).put("url", url).put("file", file).put("group", group)
        .put("identifier", identifier).put("tag", tag).put("retries", retries).put("status", state.name)
        .put("error", failure.name).put("downloaded", downloaded).put("total", total).toString()

    companion object {
        fun fromJson(text: String) = JSONObject(text).let { o ->
            DownloadInfo(
                o.getInt("id"), o.getString("url"), o.getString("file"), o.getInt("group"), o.getLong("identifier"),
                o.optString("tag").takeIf { o.has("tag") }, o.getInt("retries")
            ).apply {
                state = Status.valueOf(o.getString("status"))
                failure = Error.valueOf(o.getString("error"))
                downloaded = o.getLong("downloaded")
                total = o.getLong("total")
            }
        }
    }
}

private class FetchHandler(private val config: FetchConfiguration) {
    private val store = config.context.getSharedPreferences("fetch2_${config.namespace}", Context.MODE_PRIVATE)
    private val downloads = ConcurrentHashMap<Int, DownloadInfo>()
    private val executor: ExecutorService = Executors.newFixedThreadPool(config.concurrentLimit.coerceAtLeast(1))
    private val main = Handler(Looper.getMainLooper())
    val listeners = CopyOnWriteArraySet<FetchListener>()

    init {
        store.all.values.forEach { value ->
            val info = DownloadInfo.fromJson(value as String)
            downloads[info.getId()] = info
        }
        if (config.autoStart) {
            downloads.values.filter { it.state in listOf(Status.ADDED, Status.QUEUED, Status.DOWNLOADING) }
                .forEach { start(it) }
        }
    }

    private fun save(info: DownloadInfo) {
        store.edit().putString(info.getId().toString(), info.toJson()).apply()
    }

    private fun notify(info: DownloadInfo, event: String, call: (FetchListener) -> Unit) {
        if (config.loggingEnabled) Log.d("Fetch2", "$event ${info.getId()} ${info.url}")
        main.post { listeners.forEach(call) }
    }

    fun enqueue(request: Request, func: Func<Request>?) {
        val existing = downloads[request.id]
        val keep = existing != null && request.enqueueAction == EnqueueAction.UPDATE_ACCORDINGLY &&
            (existing.state != Status.COMPLETED || existing.localFile().exists()) &&
            existing.state != Status.FAILED && existing.state != Status.CANCELLED
        if (!keep) {
            val info = DownloadInfo(
                request.id, request.url, request.file, request.groupId, request.identifier, request.tag,
                if (request.autoRetryMaxAttempts > 0) request.autoRetryMaxAttempts else config.autoRetryMaxAttempts
            )
            info.localFile().delete()
            info.state = Status.ADDED
            downloads[info.getId()] = info
            save(info)
            notify(info, "added") { it.onAdded(info) }
            start(info)
        }
        main.post { func?.call(request) }
    }

    private fun start(info: DownloadInfo) {
        info.state = Status.QUEUED
        save(info)
        // waitingOnNetwork is always false and onWaitingNetwork is never called, because this stub
        // does not watch the network, while Fetch holds downloads while the network is off.
        notify(info, "queued") { it.onQueued(info, false) }
        executor.execute { run(info) }
    }

    private fun run(info: DownloadInfo) {
        if (info.state != Status.QUEUED) return
        info.state = Status.DOWNLOADING
        save(info)
        notify(info, "started") { it.onStarted(info, emptyList(), 1) }
        var failures = 0
        var lastReport = 0L
        while (true) {
            try {
                val file = info.localFile()
                file.parentFile?.mkdirs()
                val done = config.downloader.execute(info.url, file, if (file.exists()) file.length() else 0L) { written, total ->
                    info.downloaded = written
                    info.total = total
                    val now = System.currentTimeMillis()
                    if (now - lastReport >= config.progressReportingIntervalMillis) {
                        lastReport = now
                        // The eta and speed passed here are always -1, whereas Fetch reports
                        // estimates of both.
                        notify(info, "progress") { it.onProgress(info, -1, -1) }
                    }
                    info.state == Status.DOWNLOADING
                }
                if (done && info.state == Status.DOWNLOADING) {
                    info.state = Status.COMPLETED
                    save(info)
                    notify(info, "completed") { it.onCompleted(info) }
                }
                return
            } catch (e: Exception) {
                if (info.state != Status.DOWNLOADING) return
                if (failures++ < info.retries) continue
                info.state = Status.FAILED
                info.failure = Error.REQUEST_NOT_SUCCESSFUL
                save(info)
                notify(info, "failed") { it.onError(info, info.failure, e) }
                return
            }
        }
    }

    fun get(id: Int, func2: Func2<Download>) {
        main.post { func2.call(downloads[id]) }
    }

    fun pause(id: Int) {
        val info = downloads[id] ?: return
        if (info.state == Status.QUEUED || info.state == Status.DOWNLOADING) {
            info.state = Status.PAUSED
            save(info)
            notify(info, "paused") { it.onPaused(info) }
        }
    }

    fun resume(id: Int) {
        val info = downloads[id] ?: return
        if (info.state == Status.PAUSED) {
            notify(info, "resumed") { it.onResumed(info) }
            start(info)
        }
    }

    fun remove(id: Int) {
        val info = downloads.remove(id) ?: return
        info.state = Status.REMOVED
        store.edit().remove(id.toString()).apply()
        notify(info, "removed") { it.onRemoved(info) }
    }
}

private class FetchImpl(private val handler: FetchHandler) : Fetch {
    override fun addListener(listener: FetchListener) = apply { handler.listeners.add(listener) }
    /**
     * func2 is ignored, so enqueue never reports a failure, whereas Fetch calls it with the error.
     */
    override fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?) = apply { handler.enqueue(request, func) }
    override fun getDownload(id: Int, func2: Func2<Download>) = apply { handler.get(id, func2) }
    override fun pause(id: Int) = apply { handler.pause(id) }
    override fun resume(id: Int) = apply { handler.resume(id) }
    override fun remove(id: Int) = apply { handler.remove(id) }
}
