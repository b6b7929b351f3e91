/*
 * Shows a full-screen WebView over the splash activity, loads a bundled HTML page into it and
 * drives the page's progress display by evaluating JavaScript calls. The page calls back through a
 * bridge exposed as SCB to start, to read the app version or to open a link. The single WebView,
 * the component counters and the start callback are shared state. mostrar must run first, because
 * every script call is dropped while no WebView exists, and cerrar removes and destroys it.
 * Progress follows empiezaInstalacion, then any number of detalle and componenteListo calls, and
 * error can be called at any point.
 */
package com.renlalin.fcl.sc

import android.graphics.Color
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.renlalin.fcl.activity.SplashActivity
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Pantalla de bienvenida SC en un WebView por encima del contenido de la
 * SplashActivity, con el progreso de la instalación sobre el mismo fondo.
 */
object ScBienvenida {

    /** Interruptor del arranque con fondo SC. */
    const val ACTIVO = true

    private const val URL = "file:///android_asset/sc_ui/bienvenida.html"

    private var webView: WebView? = null
    @Volatile
    private var total = 0
    private val hechos = AtomicInteger(0)

    @Volatile
    private var alEmpezar: (() -> Unit)? = null

    /**
     * Muestra el fondo SC por encima del contenido. [empezar] se llama cuando
     * la página pide empezar.
     */
    @JvmStatic
    fun mostrar(activity: SplashActivity, empezar: () -> Unit) {
        // The callback is replaced even when the view already exists, so a second call only
        // changes what empezar runs.
        alEmpezar = empezar
        if (webView != null) return
        val wv = WebView(activity)
        wv.setBackgroundColor(Color.parseColor("#B22839"))
        wv.settings.javaScriptEnabled = true
        wv.settings.allowFileAccess = false
        wv.settings.allowContentAccess = false
        wv.settings.textZoom = 100
        wv.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation, so URLs outside sc_ui are neither shown nor
            // handed elsewhere. Outside links go through abrir instead.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Solo se navega dentro de los assets de sc_ui; lo demás se bloquea.
                return !request.url.toString().startsWith("file:///android_asset/sc_ui/")
            }
        }
        wv.addJavascriptInterface(Puente(activity), "SCB")
        // Se añade al root a pantalla completa, por encima del resto.
        activity.binding.root.addView(wv, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The high elevation together with bringToFront keeps the view drawn above siblings that
        // have their own elevation.
        wv.elevation = 1000f
        wv.bringToFront()
        wv.loadUrl(URL)
        webView = wv
    }

    @JvmStatic
    fun visible(): Boolean = webView != null

    @JvmStatic
    fun permiso() = js("scBienvenida.permiso()")

    // --- cadena de instalación (progreso sobre el fondo) --------------------

    /** Reinicia el progreso para [componentes] componentes. */
    @JvmStatic
    fun empiezaInstalacion(componentes: Int) {
        total = componentes
        hechos.set(0)
        js("scBienvenida.esperando(); scBienvenida.progreso(0, $componentes, '')")
    }

    /** Detalle de la tarea en curso. */
    @JvmStatic
    fun detalle(texto: String) {
        // The text is cut to 60 characters and JSON-quoted, so it becomes a valid string literal
        // in the script even if it contains quotes or newlines.
        js("scBienvenida.progreso(${hechos.get()}, $total, ${JSONObject.quote(texto.take(60))})")
    }

    /** Un componente terminó de instalarse. */
    @JvmStatic
    fun componenteListo() {
        val n = hechos.incrementAndGet()
        js("scBienvenida.progreso($n, $total, '')")
        // With a total of 3, the third call sends progreso(3, 3, '') and then listo(). With a
        // total of 0, the first call already reaches listo.
        if (n >= total) js("scBienvenida.listo()")
    }

    @JvmStatic
    fun error(texto: String) = js("scBienvenida.error(${JSONObject.quote(texto.take(160))})")

    /** Quita el fondo. */
    @JvmStatic
    fun cerrar() {
        webView?.let { wv ->
            (wv.parent as? ViewGroup)?.removeView(wv)
            wv.destroy()
        }
        // After this, visible() returns false and js calls do nothing until mostrar runs again.
        webView = null
    }

    private fun js(codigo: String) {
        // post runs the script on the view's UI thread, and the inner null check skips it if
        // cerrar ran in between. The window.scBienvenida guard skips the call while the page's
        // object is not yet defined.
        webView?.post { webView?.evaluateJavascript("window.scBienvenida && $codigo", null) }
    }

    private class Puente(private val activity: SplashActivity) {

        @JavascriptInterface
        fun empezar() = activity.runOnUiThread { alEmpezar?.invoke() }

        @JavascriptInterface
        fun version(): String = runCatching {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        }.getOrDefault("")

        @JavascriptInterface
        fun abrir(url: String) {
            val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
            // Only https links to the two listed hosts open in an external activity. Anything else
            // is ignored without notice.
            if (uri.scheme == "https" && uri.host in setOf("juegos.example", "github.com")) {
                activity.runOnUiThread {
                    // runCatching absorbs a failure such as no app being able to handle the link.
                    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                }
            }
        }
    }
}
