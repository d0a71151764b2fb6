@file:Suppress("DEPRECATION")

package com.dallelio.app

import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class MainActivityTest {
    /**
     * Raw values compared with WebSettings.forceDark, named for its on and off states.
     */
    private val forceDarkOn = 2
    private val forceDarkOff = 0

    /**
     * Copies the app's current configuration, clears only the night bits and ORs in the given
     * night value, so the other uiMode bits stay as they were; for example, with
     * UI_MODE_NIGHT_MASK 0x30, a uiMode of 0x21 with night NIGHT_NO (0x10) becomes 0x11.
     */
    private fun uiMode(night: Int) = Configuration(RuntimeEnvironment.getApplication().resources.configuration).apply {
        uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or night
    }

    @Test
    fun startsWithTheThreePluginsAndLoadsIndexHtmlThroughCapacitor() = WebPage().use { page ->
        val bridge = page.activity.bridge
        // The plugin registered as "Prisalor" is implemented by the class Microblog.
        assertTrue(bridge.getPlugin("Prisalor").instance is Microblog)
        assertTrue(bridge.getPlugin("AudioSwitch").instance is AudioSwitchPlugin)
        assertTrue(bridge.getPlugin("TextMenu").instance is TextMenuPlugin)

        val web = page.webView
        // The WebView loads the local origin; the page content comes from request interception,
        // not from the network.
        assertEquals("https://localhost", shadowOf(web).lastLoadedUrl)
        // A minimal GET for the root of the main frame, enough for the client to decide what to
        // serve.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://localhost/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mutableMapOf<String, String>()
        }
        // The client serves index.html for the root path; the !! fails the test if it lets the
        // request through instead.
        val page1 = shadowOf(web).webViewClient.shouldInterceptRequest(web, request)!!
        assertTrue(page1.data.bufferedReader().readText().contains("<h1>Microblog</h1>"))

        assertEquals(View.OVER_SCROLL_NEVER, web.overScrollMode)
        assertEquals(WebSettings.LOAD_NO_CACHE, web.settings.cacheMode)
        assertFalse(page.activity.window.isNavigationBarContrastEnforced)
    }

    @Test
    @Config(qualifiers = "night")
    fun forceDarkFollowsNightModeOnStartResumeAndConfigurationChange() = WebPage().use { page ->
        val settings = page.webView.settings
        // Started under the "night" qualifier, so forceDark is on from the start.
        assertEquals(forceDarkOn, settings.forceDark)

        // An undefined night value leaves forceDark as it was.
        page.controller.configurationChange(uiMode(Configuration.UI_MODE_NIGHT_UNDEFINED))
        assertEquals(forceDarkOn, settings.forceDark)

        page.controller.configurationChange(uiMode(Configuration.UI_MODE_NIGHT_NO))
        assertEquals(forceDarkOff, settings.forceDark)

        // Changing the qualifier alone does not touch the settings; forceDark follows it only once
        // the activity is paused and resumed.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(forceDarkOff, settings.forceDark)
        page.controller.pause().resume()
        assertEquals(forceDarkOn, settings.forceDark)
    }
}
