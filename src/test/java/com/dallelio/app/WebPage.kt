/*
 * Builds the real MainActivity and talks to it the way its web page does. send posts a message to
 * the bridge's "androidBridge" interface and settles. RecordingShadowWebView keeps every script
 * the bridge evaluates, and answers and data parse the fromNative scripts back into JSON by call
 * id. Every read happens after a settle, which drains the plugin thread and then the main looper,
 * so answers already sent are recorded by then.
 */
package com.dallelio.app

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Keeps every script sent to the WebView (ShadowWebView keeps only the last), and lets
 * androidx.webkit find the test's WebView glue (org.chromium.support_lib_glue) in its class loader.
 */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    /**
     * Every evaluated script, in the order it was sent.
     */
    val scripts = mutableListOf<String>()

    companion object {
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = RecordingShadowWebView::class.java.classLoader!!
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The script is recorded, then passed on, so ShadowWebView still tracks its last script.
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/**
 * The real MainActivity driven as its web page drives it: call messages go in through the
 * bridge's JavaScript interface "androidBridge", answers come back as window.Capacitor.fromNative(...).
 * Test classes using it need @Config(shadows = [RecordingShadowWebView::class]).
 */
class WebPage : AutoCloseable {
    val controller: ActivityController<MainActivity>
    /**
     * Raised before each send, so call ids are "1", "2", … and unique within one page.
     */
    private var lastId = 0

    init {
        // A current WebView package is set before the activity and its WebView are built.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "120.0.6099.0"
        })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Lets the work queued during startup finish before any test call.
        settle()
    }

    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.bridge.webView

    /** Posts {callbackId, pluginId, methodName, options} as the page does; returns the callbackId. */
    fun send(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val id = (++lastId).toString()
        // The object Capacitor registered as the page's JavaScript interface.
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(JSONObject().put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options).toString())
        // Settles so the answer is already recorded when the id is returned.
        settle()
        return id
    }

    /** The answer message {success, data | error} to one call. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()) =
        answers(send(pluginId, methodName, options)).last()

    /** Subscribes to an event as the page's addListener does; read its events with [data]. */
    fun listen(pluginId: String, eventName: String) = send(pluginId, "addListener", JSONObject().put("eventName", eventName))

    /**
     * Parses each recorded window.Capacitor.fromNative(<json>) script into JSON and keeps those
     * with this call id, in the order sent; for example, a listener on id "3" gets one entry per
     * event.
     */
    fun answers(callbackId: String) = Shadow.extract<RecordingShadowWebView>(webView).scripts
        .filter { it.startsWith("window.Capacitor.fromNative(") }
        .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
        .filter { it.getString("callbackId") == callbackId }

    /** The payloads sent so far to a call or listener. */
    fun data(callbackId: String) = answers(callbackId).map { it.optJSONObject("data") ?: JSONObject() }

    /** Runs the plugin thread's queue, then the main thread's, where answers are sent. */
    fun settle() {
        // If the bridge is not there, only the main looper is run.
        activity.bridge?.let { bridge ->
            val done = CountDownLatch(1)
            // The latch task queues behind earlier plugin work, so its countdown means that work
            // has run; the wait gives up after 10 seconds without failing.
            bridge.execute { done.countDown() }
            done.await(10, TimeUnit.SECONDS)
        }
        // Answers go out on the main thread, so the looper is idled after the plugin thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    override fun close() {
        // Takes the activity through pause, stop and destroy.
        controller.pause().stop().destroy()
    }
}
