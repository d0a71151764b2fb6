/*
 * Builds the chain of reflection handlers that androidx.webkit walks to reach WebView features:
 * the factory handler hands out a converter handler, and the converter wraps each WebSettings in a
 * settings handler. Every handler forwards a call to the public method with the same name and
 * parameter types on its plain Kotlin object. Java passes null args for a call with no arguments,
 * so an empty array is used instead. A call with no matching method throws NoSuchMethodException.
 */
@file:Suppress("DEPRECATION")

package org.chromium.support_lib_glue

import android.webkit.WebSettings
import java.lang.reflect.InvocationHandler

/**
 * Test stand-in for the WebView APK's support-library glue, which androidx.webkit looks up by this
 * name in the WebView class loader: it reports FORCE_DARK as supported and applies it to the
 * settings, as a current WebView does. (Robolectric's WebView has no glue, so every feature check fails.)
 */
object SupportLibReflectionUtil {
    /** Answers each boundary-interface call with the delegate's method of the same name. */
    private fun createInvocationHandlerFor(delegate: Any) = InvocationHandler { _, method, args ->
        delegate.javaClass.getMethod(method.name, *method.parameterTypes).invoke(delegate, *(args ?: emptyArray()))
    }

    @JvmStatic
    fun createWebViewProviderFactory() = createInvocationHandlerFor(Factory())

    class Factory {
        fun getSupportedFeatures() = arrayOf("FORCE_DARK")
        fun getWebkitToCompatConverter() = createInvocationHandlerFor(Converter())
    }

    class Converter {
        fun convertSettings(settings: WebSettings) = createInvocationHandlerFor(Settings(settings))
    }

    class Settings(private val settings: WebSettings) {
        fun setForceDark(mode: Int) { settings.forceDark = mode }
        fun getForceDark() = settings.forceDark
    }
}
