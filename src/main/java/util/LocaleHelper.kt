/*
 * Returns the context unchanged when its first locale already equals the default. Otherwise it
 * returns a new context built from a copy of the configuration with that locale. A null context
 * gives null.
 */
package util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Gives a screen's context the app's current default locale (Locale.getDefault()), which the app may change at run time. */
object LocaleHelper {
    fun wrapContext(context: Context?): Context? {
        context ?: return null
        val locale = Locale.getDefault()
        if (context.resources.configuration.locales[0] == locale) return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
