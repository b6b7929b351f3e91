/*
 * The app's language setting. Filled by the settings issue.
 */
package com.renlalin.fcllibrary.util

import android.content.Context

object LocaleUtils {
    @JvmStatic fun getLanguage(context: Context): Int = throw UnsupportedOperationException("language: owed by the settings issue")
    @JvmStatic fun changeLanguage(context: Context, language: Int): Unit = throw UnsupportedOperationException("language: owed by the settings issue")
}
