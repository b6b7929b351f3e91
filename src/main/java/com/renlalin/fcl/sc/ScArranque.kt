/*
 * Tracks one game launch and shows its progress in a full-screen overlay. mostrar resets all
 * per-launch state and lays a WebView over the activity. linea feeds chunks of the game log, which
 * unaLinea scans for milestone phrases, recording elapsed milliseconds in marcas; pintar pushes
 * that state to the page as JSON. quitar fades the overlay, stamps the first frame, stores a
 * history entry and saves a pending report. The launch closes when the log reports the game ready
 * or ten minutes after the first frame, and enviarSiLento then sends SC-47 once if any threshold
 * reached 120 s.
 */
package com.renlalin.fcl.sc

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.renlalin.fclcore.util.Logging
import com.renlalin.fclcore.util.platform.MemoryUtils
import org.json.JSONObject
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level

/**
 * Cuadro de arranque: sigue el log del juego, marca cuándo llega cada etapa
 * y avisa (SC-47) si el arranque fue lento.
 */
object ScArranque {
    /**
     * Gates only the two ScAvisos.enviar calls; registrar still logs the query string when this is
     * false.
     */
    const val ACTIVO = true

    private const val URL = "file:///android_asset/sc_ui/arranque.html"
    private const val PREFS = "sc_arranque"

    private var webView: WebView? = null
    private val main = Handler(Looper.getMainLooper())
    private var contexto: Context? = null

    private var inicio = 0L
    /**
     * Monotonic start that every mark is measured against; it also identifies the launch for the
     * delayed close in quitar.
     */
    @Volatile private var inicioMono = 0L
    /**
     * Zero means the first frame has not been stamped yet, so quitar runs its bookkeeping only on
     * its first call per launch.
     */
    @JvmStatic @Volatile var primerFotograma = 0L
    @Volatile private var mods = 0
    @Volatile private var recargas = 0
    @Volatile private var primeraVez = false
    @Volatile private var enviado = false

    /** Milisegundos desde el inicio del arranque hasta cada etapa:
     *  l mods, s pantallas, k ResourceManager, e Showdown, h juego listo,
     *  d primer fotograma. Se escribe desde el hilo del log y se lee desde el de UI. */
    private val marcas = ConcurrentHashMap<String, Long>()
    /**
     * Set from outside before mostrar, which moves it into segundosPrep and zeroes it so each
     * value counts for one launch only.
     */
    @JvmStatic @Volatile var segundosPreparacion = 0L
    @Volatile private var segundosPantallas = -1.0
    /** Clave del historial: perfil y versión instalados. */
    private var claveHistorial = ""
    private var gama = "x"
    /**
     * Lo que llega sin '\n' final se acumula aquí hasta completar la línea.
     */
    private val resto = StringBuilder()

    /** Tras el primer fotograma, espera máxima antes de dar el arranque por terminado. */
    private const val ESPERA_MENU_MS = 600_000L

    /** Número de mods que anuncia el log. */
    private val RE_MODS = Regex("Loading (\\d+) mods")
    /** Segundos que tardaron las pantallas, tal como los da el log. */
    private val RE_PANTALLAS = Regex("""\[SC Menus] screens .*checked in ([0-9.]+) s""")

    @JvmStatic
    fun mostrar(activity: Activity) {
        // A repeated call for the same activity keeps the running launch; any other activity
        // starts a new one.
        if (webView?.context === activity) return
        webView = null
        primerFotograma = 0L
        segundosHastaFotograma = 0L
        inicio = System.currentTimeMillis()
        inicioMono = SystemClock.elapsedRealtime()
        contexto = activity.applicationContext
        marcas.clear()
        segundosPantallas = -1.0
        recargas = 0
        primeraVez = false
        mods = 0
        enviado = false
        synchronized(resto) { resto.setLength(0) }
        // Runs before this launch can write its own pending entry, so a report left by the
        // previous launch goes out first.
        enviarPendiente(activity.applicationContext)
        segundosPrep = segundosPreparacion
        segundosPreparacion = 0L
        // Example: profile "p" with no installed version gives "h_p_x"; any exception gives "h_x".
        claveHistorial = try {
            "h_${ScPack.installedProfile(activity)}_${ScPack.installedVersion(activity) ?: "x"}"
        } catch (_: Throwable) { "h_x" }
        gama = try { ScAuto.gama(activity) } catch (_: Throwable) { "x" }
        siguiendo = true

        val wv = WebView(activity).apply {
            setBackgroundColor(Color.parseColor("#6E1B2C"))
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.textZoom = 100
            webViewClient = object : WebViewClient() {
                // Pushes state as soon as the page is loaded, since earlier pintar calls may
                // arrive before the page script exists.
                override fun onPageFinished(view: WebView, url: String?) = pintar()
                // El cuadro no navega a ninguna parte
                override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean = true
            }
            // El cuadro de carga se traga todos los toques.
            setOnTouchListener { _, _ -> true }
        }
        activity.findViewById<ViewGroup>(android.R.id.content)
            .addView(wv, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The high elevation and bringToFront keep the overlay above views the activity adds
        // later.
        wv.elevation = 3000f
        wv.bringToFront()
        wv.loadUrl(URL)
        webView = wv
    }

    @Volatile private var siguiendo = false

    /** Recibe un trozo del log del juego y lo procesa línea a línea. */
    @JvmStatic
    fun linea(log: String) {
        if (!siguiendo) return
        // La marca de tiempo se toma al recibir el trozo.
        val ms = SystemClock.elapsedRealtime() - inicioMono
        val troceadas: List<String>
        synchronized(resto) {
            resto.append(log)
            val cola = resto.lastIndexOf('\n')
            if (cola < 0) {
                // Sin salto no hay línea entera que leer: se espera. La guarda
                // es por si el motor deja de saltar de línea del todo.
                if (resto.length > 16 * 1024) resto.setLength(0)
                return
            }
            // Example: resto "a\nb\nc" yields lines "a" and "b", and "c" stays buffered for the
            // next chunk.
            troceadas = resto.substring(0, cola).split('\n')
            resto.delete(0, cola + 1)
        }
        for (t in troceadas) {
            // Rechecked per line because the game-ready line turns tracking off, so lines after it
            // in the same chunk are skipped.
            if (siguiendo) unaLinea(t, ms)
        }
    }

    private fun unaLinea(log: String, ms: Long) {
        var nuevo = false
        // Arranque en frío: el juego prepara los JAR.
        if (!primeraVez && "preparing JARs on first launch" in log) {
            primeraVez = true
            nuevo = true
        }
        // The cheap substring test runs before the regex; if the regex fails, the mark stays
        // absent and a later line may still set it.
        if (!marcas.containsKey("l") && " mods" in log) {
            RE_MODS.find(log)?.let {
                // The group is all digits, so toIntOrNull returns null only on overflow, which
                // gives 0.
                mods = it.groupValues[1].toIntOrNull() ?: 0
                marcas["l"] = ms
                nuevo = true
            }
        }
        if (!marcas.containsKey("s") && "[SC Menus] screens" in log) {
            marcas["s"] = ms
            // Example: "[SC Menus] screens 12 checked in 3.5 s" gives 3.5; the mark is set even
            // when the seconds are unreadable.
            segundosPantallas = RE_PANTALLAS.find(log)?.groupValues?.get(1)?.toDoubleOrNull() ?: -1.0
            nuevo = true
        }
        // Se cuentan todas las recargas; la marca es la de la primera.
        if ("Reloading ResourceManager" in log) {
            recargas++
            if (marcas.putIfAbsent("k", ms) == null) nuevo = true
        }
        if (!marcas.containsKey("e") && "Showdown has been started" in log) {
            marcas["e"] = ms
            nuevo = true
        }
        if ("seconds to start" in log && "Game took" in log) {
            marcas["h"] = ms
            // Juego listo: se deja de seguir el log y se decide si avisar.
            siguiendo = false
            registrar("menu")
            // Posted to the main thread because unaLinea runs on the thread that feeds the log.
            main.post { enviarSiLento() }
            return
        }
        if (!nuevo) return
        // Logging and repainting happen only when a milestone was newly recorded.
        registrar("tramo")
        main.post { pintar() }
    }

    /**
     * Quita el cuadro. La primera llamada de cada arranque marca el primer
     * fotograma, guarda el historial y deja el aviso pendiente.
     */
    @JvmStatic
    fun quitar() {
        if (primerFotograma == 0L) {
            primerFotograma = System.currentTimeMillis()
            marcas.putIfAbsent("d", SystemClock.elapsedRealtime() - inicioMono)
            // Wall-clock whole seconds, for example 95400 ms gives 95.
            segundosHastaFotograma = (primerFotograma - inicio) / 1000
            // History and the pending report both need the "d" mark and segundosHastaFotograma, so
            // they come after them.
            guardarHistorial()
            registrar("fotograma")
            guardarPendiente()
            // Si no empezó otro arranque entretanto, se cierra el seguimiento.
            val mio = inicioMono
            // Closes tracking if the log never reports the game ready; a newer launch changes
            // inicioMono and makes this a no-op.
            main.postDelayed({
                if (inicioMono == mio) {
                    siguiendo = false
                    enviarSiLento()
                }
            }, ESPERA_MENU_MS)
        }
        val wv = webView ?: return
        // Cleared before the fade, so pintar stops writing to it and a second call finds nothing
        // to remove.
        webView = null
        wv.animate().alpha(0f).setDuration(250).withEndAction {
            (wv.parent as? ViewGroup)?.removeView(wv)
            wv.destroy()
        }.start()
    }

    // ─── Telemetría, escalones fijos ────────────────────────────────────

    internal fun tramo(ms: Long): String {
        // Examples: 47 s gives "45", 130 s gives "120", 400 s gives "360", and 1000 s gives "900".
        val s = ms / 1000
        return when {
            s < 60 -> ((s / 5) * 5).toString()
            s < 300 -> ((s / 20) * 20).toString()
            s < 900 -> ((s / 60) * 60).toString()
            else -> "900"
        }
    }

    /**
     * Datos del aviso. El modelo sale saneado (solo [A-Za-z0-9._-], 40 chars);
     * las marcas van redondeadas con [tramo], "x" si faltan.
     */
    private fun extras(c: Context): LinkedHashMap<String, String> {
        // Example: "Pixel 7 Pro" becomes "Pixel_7_Pro".
        val modelo = Build.MODEL.replace(Regex("[^A-Za-z0-9._-]"), "_").take(40)
        // Minutes use integer division, so 150 s gives "2". The map keeps insertion order: t, u,
        // m, g, y, then l, k, d, h, e, then s, n, f. Reload counts above 9 are sent as "9".
        val lleno = mapOf(
            "t" to (segundosHastaFotograma / 60).coerceAtMost(60).toString(),   // minutos, tope 60
            "u" to (segundosPrep / 60).coerceAtMost(60).toString(),             // minutos, tope 60
            "m" to modelo,                                                      // aparato (Build.MODEL)
            "g" to gama,
            "y" to ((MemoryUtils.getTotalDeviceMemory(c) / 1024).toString())    // memoria total / 1024
        ) + listOf("l", "k", "d", "h", "e").associateWith { marca -> marcas[marca]?.let { tramo(it) } ?: "x" } +
            mapOf(
                "s" to (segundosPantallas.takeIf { it >= 0 }?.let { tramo((it * 1000).toLong()) } ?: "x"),
                "n" to recargas.coerceAtMost(9).toString(),
                "f" to if (primeraVez) "1" else "0"
            )
        return LinkedHashMap(lleno)
    }

    private fun registrar(momento: String) {
        // Without a context, meaning mostrar has not run, nothing is logged.
        val c = contexto ?: return
        try {
            // Exceptions are swallowed so logging never interrupts the log-reading thread.
            Logging.LOG.log(Level.INFO, "SC arranque: $momento ${ScAvisos.consulta(c, "SC-47", extras(c))}")
        } catch (_: Throwable) {}
    }

    // ─── SC-47: aviso de arranque lento ─────────────────────────────────

    /** Lento: 120 s o más hasta el fotograma, en la preparación o hasta el juego listo. */
    private fun lento(): Boolean =
        segundosHastaFotograma >= 120 ||
        segundosPrep >= 120 ||
        (marcas["h"] ?: 0L) >= 120_000

    private var segundosHastaFotograma = 0L
    private var segundosPrep = 0L

    private fun enviarSiLento() {
        val c = contexto ?: return
        // enviado makes one decision per launch, whichever arrives first: the game-ready line or
        // the ten-minute timer. inicio 0 means mostrar never ran.
        if (enviado || inicio == 0L) return
        enviado = true
        // The pending copy is dropped even when the launch was fast, because this launch has
        // reached its own decision.
        prefs(c).edit().remove(K_PENDIENTE).apply()
        if (!lento()) return
        if (ACTIVO) ScAvisos.enviar(c, "SC-47", extras(c))
    }

    private const val K_PENDIENTE = "sc47_pendiente"

    /** Deja el aviso guardado; el siguiente arranque lo envía si este no llegó a hacerlo. */
    private fun guardarPendiente() {
        val c = contexto ?: return
        // Saved only if the launch is already slow at the first frame and not yet decided; the "h"
        // mark is usually not known yet.
        if (enviado || !lento()) return
        try {
            prefs(c).edit()
                .putString(K_PENDIENTE, JSONObject(extras(c)).toString()).apply()
        } catch (_: Throwable) {}
    }

    private fun enviarPendiente(c: Context) {
        val crudo = prefs(c).getString(K_PENDIENTE, null) ?: return
        // Removed before parsing, so a corrupt entry is dropped instead of being retried on every
        // launch.
        prefs(c).edit().remove(K_PENDIENTE).apply()
        try {
            val json = JSONObject(crudo)
            val mapa = LinkedHashMap<String, String>()
            val claves = json.keys()
            while (claves.hasNext()) {
                val clave = claves.next()
                mapa[clave] = json.getString(clave)
            }
            if (ACTIVO) ScAvisos.enviar(c, "SC-47", mapa)
        } catch (_: Throwable) {}
    }

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Marcas del último arranque guardado (frío o caliente), o null si no hay. */
    private fun historial(c: Context, frio: Boolean): JSONObject? = try {
        // Example key: "h_p_x_frio". Entries without a positive "d" are treated as absent.
        prefs(c).getString(claveHistorial + (if (frio) "_frio" else "_caliente"), null)
            ?.let(::JSONObject)
            ?.takeIf { it.optLong("d") > 0L }
    } catch (_: Throwable) { null }

    private fun guardarHistorial() {
        val c = contexto ?: return
        // Without a first-frame mark there is nothing to compare against, so no history is
        // written.
        val fotograma = marcas["d"] ?: return    // sin fotograma no hay historial
        try {
            val foto = JSONObject()
            // solo las marcas anteriores al fotograma
            for (marca in listOf("l", "s", "k")) marcas[marca]?.takeIf { it < fotograma }?.let { foto.put(marca, it) }
            foto.put("d", fotograma)
            // primeraVez chooses the cold ("_frio") or warm ("_caliente") slot, so each kind keeps
            // only its latest launch.
            prefs(c).edit().putString(claveHistorial + (if (primeraVez) "_frio" else "_caliente"), foto.toString()).apply()
        } catch (_: Throwable) {}
    }

    // ─── El cuadro ──────────────────────────────────────────────────────

    /** Pasa el estado actual a la página del cuadro. */
    private fun pintar() {
        // Runs on the main thread, either from onPageFinished or from posted calls.
        val wv = webView ?: return
        val c = contexto ?: return
        val estado = JSONObject().apply {
            put("ahora", SystemClock.elapsedRealtime() - inicioMono)
            put("mods", mods)
            put("primera", primeraVez)
            put("marcas", JSONObject().apply {
                // A snapshot copy, since the log thread may add marks while this loop runs.
                val copia = HashMap(marcas)
                for ((marca, ms) in copia) put(marca, ms)
            })
            // Only history of the same cold or warm kind as this launch is sent.
            historial(c, primeraVez)?.let { put("hist", it) }
        }
        // The guard skips the call when the page has not yet defined window.scArranque.
        wv.evaluateJavascript("window.scArranque && window.scArranque($estado)", null)
    }
}
