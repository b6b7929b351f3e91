package com.renlalin.fcl

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric's WebView runs no JavaScript: this shadow (robolectric.properties) records every
 * script the app evaluates and plays the page's part in answering, through [answer].
 */
@Implements(WebView::class)
class PageRecorder : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        onScript?.invoke(script)
        super.evaluateJavascript(script, callback)
        callback?.onReceiveValue(answer(script))
    }

    companion object {
        @JvmField
        val scripts = CopyOnWriteArrayList<String>()

        @JvmField
        var answer: (String) -> String = { "null" }

        /** Told of each script as it is evaluated (the start command prints them). */
        @JvmField
        var onScript: ((String) -> Unit)? = null
    }
}
