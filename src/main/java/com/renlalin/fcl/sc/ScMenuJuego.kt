/*
 * Shows an in-game menu built from bundled HTML in one WebView laid over the activity content, and
 * bridges its JavaScript calls to GameMenu. abrir creates the WebView on first use and keeps it in
 * a static field until its activity is destroyed (soltar). Later calls from that activity only
 * reshow and refresh it, and cerrar only hides it. The page
 * reaches Kotlin through the "SCM" object, whose methods run off the UI thread. State reads block
 * briefly on the UI thread, while actions are posted and any error is swallowed.
 */
package com.renlalin.fcl.sc

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.renlalin.fcl.control.GameMenu
import com.renlalin.fclauncher.utils.FCLPath
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Menu dentro de la partida (HTML+CSS+JS) en un WebView sobre el contenido de la
 * actividad. Las acciones se pasan a GameMenu.scAccion.
 */
object ScMenuJuego {

    /** Indica si el menu HTML esta activo. */
    const val ACTIVO = true

    private const val URL = "file:///android_asset/sc_ui/menu-juego.html"
    /**
     * Once created, this view is reused for every later abrir call until soltar releases it.
     */
    private var webView: WebView? = null

    @JvmStatic
    fun abrir(activity: Activity, menu: GameMenu) {
        webView?.let { existente ->
            existente.visibility = View.VISIBLE
            existente.bringToFront()
            // Se repinta por si el estado cambio desde la ultima vez.
            existente.evaluateJavascript("window.scMenu && scMenu.refrescar()", null)
            return
        }
        val wv = WebView(activity)
        wv.setBackgroundColor(Color.TRANSPARENT)
        wv.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            textZoom = 100
        }
        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Returning true cancels navigation to anything outside the bundled sc_ui folder.
                // Pages inside it load normally.
                return !url.startsWith("file:///android_asset/sc_ui/")
            }
        }
        // The page calls these methods as window.SCM.*.
        wv.addJavascriptInterface(Puente(activity, menu), "SCM")
        val raiz = activity.findViewById<ViewGroup>(android.R.id.content)
        raiz.addView(wv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
        // Elevacion alta para quedar por encima de las demas vistas del contenido.
        wv.elevation = 2000f
        wv.bringToFront()
        wv.loadUrl(URL)
        // Stored only after loading starts, so the early return above applies from the second call
        // onward.
        webView = wv
    }

    /** La actividad se destruye: se suelta su WebView y el siguiente abrir crea otro. */
    @JvmStatic
    fun soltar(activity: Activity) {
        if (webView?.context === activity) webView = null
    }

    @JvmStatic
    fun cerrar() {
        // Posted to the view's own thread because callers may be on the JavaScript bridge thread.
        // Does nothing if abrir was never called.
        webView?.post { webView?.visibility = View.GONE }
    }

    /** Puente JS->Kotlin. Las llamadas de JS llegan fuera del hilo de UI. */
    private class Puente(private val activity: Activity, private val menu: GameMenu) {

        private fun enUi(f: () -> Unit) {
            // An exception in a menu action is dropped rather than crashing the UI thread.
            activity.runOnUiThread { runCatching { f() } }
        }

        /** Pide el estado al menu en el hilo de UI y espera hasta 2 s. */
        @JavascriptInterface
        fun estado(): String {
            var json = "{}"
            val listo = CountDownLatch(1)
            activity.runOnUiThread {
                json = runCatching { menu.scEstado() }.getOrDefault("{}")
                listo.countDown()
            }
            // If the UI thread has not answered within 2 s, the method returns "{}" without
            // waiting any longer.
            listo.await(2, TimeUnit.SECONDS)
            return json
        }

        @JavascriptInterface
        fun accion(clase: String, tipo: String, tag: String, valor: String) {
            enUi { menu.scAccion(clase, tipo, tag, valor) }
        }

        /** Cerrar = solo ocultar la vista. */
        @JavascriptInterface
        fun cerrar() = ScMenuJuego.cerrar()

        /** Cierra el panel y activa el modo edicion de controles. */
        @JavascriptInterface
        fun editar() {
            enUi {
                ScMenuJuego.cerrar()
                menu.scAccion("izq", "switch", "EDIT_MODE", "1")
            }
        }

        /** Cierra el panel y abre las opciones avanzadas. */
        @JavascriptInterface
        fun avanzadas() {
            enUi {
                ScMenuJuego.cerrar()
                menu.scAbrirAvanzadas()
            }
        }

        /**
         * Restaura los controles por defecto sin confirmacion: guarda el actual como
         * .anterior y escribe el nuevo a traves de un fichero temporal.
         */
        @JavascriptInterface
        fun restaurar(): Boolean = runCatching {
            val dir = FCLPath.CONTROLLER_DIR
            val destino = java.io.File(dir, "00000000.json")
            // A missing resource makes !! throw, and runCatching turns that into false.
            val origen = ScMenuJuego::class.java.getResourceAsStream(
                "/assets/controllers/00000000.json")!!
            val contenido = origen.bufferedReader().use { it.readText() }
            // Copia de seguridad antes de sobrescribir.
            if (destino.isFile) destino.copyTo(
                java.io.File(destino.parentFile, "00000000.json.anterior"), overwrite = true)
            val tmp = java.io.File(destino.parentFile, "00000000.json.sc-tmp")
            tmp.writeText(contenido)
            // The result is whether the rename succeeded. Any exception along the way also yields
            // false.
            tmp.renameTo(destino)
        }.getOrDefault(false)

        /** Sale de la partida terminando el proceso. */
        @JavascriptInterface
        fun salir() {
            enUi {
                // Runs on the UI thread and ends the whole app process, not just the activity.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }
}
