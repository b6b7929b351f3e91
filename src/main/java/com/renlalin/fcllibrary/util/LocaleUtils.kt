/*
 * The app's language: 0 follows the system, the others are the languages the app has strings
 * for. The choice is kept in the launcher's preferences; setLanguage gives a context with it, for
 * an activity's attachBaseContext.
 */
package com.renlalin.fcllibrary.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleUtils {
    private val LANGUAGES = listOf("", "es", "en")

    private fun prefs(context: Context) = context.getSharedPreferences("launcher", Context.MODE_PRIVATE)

    @JvmStatic
    fun getLanguage(context: Context): Int = prefs(context).getInt("language", 0)

    /** An index outside the list is ignored. */
    @JvmStatic
    fun changeLanguage(context: Context, language: Int) {
        if (language in LANGUAGES.indices) prefs(context).edit().putInt("language", language).apply()
    }

    @JvmStatic
    fun setLanguage(context: Context): Context {
        val tag = LANGUAGES.getOrNull(getLanguage(context)).orEmpty()
        if (tag.isEmpty()) return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(tag))
        return context.createConfigurationContext(configuration)
    }
}
