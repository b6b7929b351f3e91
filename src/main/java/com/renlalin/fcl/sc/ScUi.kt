/*
 * Keeps one full-screen WebView that shows the bundled sc_ui page over MainActivity's root layout
 * and exposes ScBridge to it as SC. attach must run first. show, hide, js and onBack do nothing or
 * return false while no view is stored, and detach destroys the view and clears the reference.
 */
package com.renlalin.fcl.sc

import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.renlalin.fcl.activity.MainActivity

/**
 * Los menús: un WebView con el HTML de assets (sc_ui) puesto encima de la Home del
 * MainActivity, que habla con la app por el puente "SC".
 */
object ScUi {
    private const val START_URL = "file:///android_asset/sc_ui/index.html"

    private var webView: WebView? = null

    @JvmStatic
    fun attach(activity: MainActivity) {
        // En builds depurables se puede inspeccionar con chrome://inspect.
        if (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            WebView.setWebContentsDebuggingEnabled(true)
        val wv = WebView(activity)
        wv.setBackgroundColor(Color.parseColor("#B22839"))
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Sin acceso a archivos ni a content:// más allá de assets.
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = true
            textZoom = 100 // la escala la marca el html, no Android
        }
        wv.webViewClient = object : WebViewClient() {
            // Returning true cancels the load, so only URLs under the sc_ui asset folder navigate.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                // Todo se queda en la app: cualquier enlace fuera de sc_ui se ignora,
                // jamás abre un navegador afuera.
                !request.url.toString().startsWith("file:///android_asset/sc_ui/")
        }
        // Registered before loadUrl so that SC exists when the page's scripts first run.
        wv.addJavascriptInterface(ScBridge(activity, wv), "SC")
        wv.isVerticalScrollBarEnabled = false
        wv.isHorizontalScrollBarEnabled = false
        // A pantalla completa sobre la raíz del layout del MainActivity.
        activity.binding.root.addView(wv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Elevado para quedar por encima de las demás vistas de la raíz.
        wv.elevation = 1000f
        // An elevation of 1000 plus bringToFront keeps the menu drawn above the other root
        // children.
        wv.translationZ = 1000f
        wv.bringToFront()
        wv.loadUrl(START_URL)
        webView = wv
    }

    @JvmStatic
    fun isShowing(): Boolean = webView?.visibility == View.VISIBLE

    @JvmStatic
    fun show() {
        webView?.apply {
            visibility = View.VISIBLE
            bringToFront()
            // Que la página refresque su estado al volver a mostrarse.
            evaluateJavascript("window.scApp && scApp.refrescar()", null)
        }
    }

    @JvmStatic
    fun hide() {
        webView?.visibility = View.GONE
    }

    @JvmStatic
    fun js(code: String) {
        // post moves the call onto the view's thread, so background threads can use it. webView is
        // read again inside the runnable, so a detach in between makes it a no-op.
        webView?.post { webView?.evaluateJavascript(code, null) }
    }

    /**
     * Botón físico Atrás. Si la página ya tiene una subvista, la baja UN nivel (paneles) en vez
     * de salir; si ya está en la raíz, recién entonces devuelve el control. Devuelve true si se
     * consumió el evento. [onPageDidNotHandle] se llama cuando la página no tenía nada adonde
     * bajar, para que el host cierre el menú.
     */
    @JvmStatic
    fun onBack(activity: MainActivity, onPageDidNotHandle: () -> Unit): Boolean {
        val wv = webView ?: return false
        // The page answers asynchronously as a JSON string, so true is returned immediately. Only
        // the literal 'true' counts as handled; anything else, including 'false' when scApp is
        // absent, calls onPageDidNotHandle.
        if (isShowing()) {
            // Se pregunta a la página antes de decidir: si consumió el back (bajó un panel),
            // no se sale de la Home.
            wv.evaluateJavascript("window.scApp ? scApp.atras() : false") { handled ->
                if (handled != "true") onPageDidNotHandle()
            }
            return true
        }
        // With the menu hidden, back on Home reopens it. Elsewhere, false lets the activity handle
        // back itself.
        if (activity.scIsOnHome()) {
            show() // en la Home con el menú oculto: se vuelve a mostrar
            return true
        }
        return false
    }

    /** El host se destruye: soltar el WebView para no filtrar toda la activity. */
    @JvmStatic
    fun detach() {
        ScMicrosoft.cancel()
        // After destroy and null, later calls to show, js or onBack find no view and do nothing.
        webView?.destroy()
        webView = null
    }
}
