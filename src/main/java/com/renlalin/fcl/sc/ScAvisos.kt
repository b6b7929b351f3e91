/*
 * Reports anonymous error codes by building a query string and sending it as a GET request to a
 * list of hosts in turn, on a single background daemon thread. A boolean preference that defaults
 * to on gates sending, and a per-code timestamp map drops repeats within a minute. consulta builds
 * the query from fixed keys plus filtered extras, and clase reduces a throwable to a class name
 * that passes the same character check.
 */
package com.renlalin.fcl.sc

import android.content.Context
import com.renlalin.fclcore.util.Logging
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.logging.Level

/**
 * Informe anónimo de errores y advisories del instalador. Solo se manda el
 * código, la versión, el perfil y campos extra saneados.
 */
object ScAvisos {

    private const val PREFS = "sc"
    private const val KEY_ENVIAR = "enviar_errores"
    private val HOSTS = listOf(
        "https://primero.juegos.example",
        "https://segundo.juegos.example"
    )

    // Códigos de advisories.
    const val INSTALAR = "SC-40"
    const val DESCARGA_PARADA = "SC-41"
    const val REPARAR = "SC-42"
    const val INESPERADO = "SC-43"
    const val SIN_ESPACIO = "SC-44"
    const val CIERRE = "SC-45"
    const val ARRANQUE_LENTO = "SC-47"

    /**
     * Allows 1 to 60 letters, digits, dots, underscores or hyphens, and is applied both to extra
     * values and to class names.
     */
    private val SANO = Regex("^[A-Za-z0-9._-]{1,60}$")

    // Dedupe local: mismo código, no mandar más de uno por minuto.
    private val enviados = ConcurrentHashMap<String, Long>()
    /**
     * A single daemon thread runs the sends in submission order and does not keep the process
     * alive.
     */
    private val fondo = Executors.newSingleThreadExecutor { r ->
        Thread(r, "SC Avisos").apply { isDaemon = true }
    }

    /**
     * A missing preference counts as enabled, so reporting is on until setActivo turns it off.
     */
    fun activo(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENVIAR, true)

    fun setActivo(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENVIAR, on).apply()
    }

    /**
     * Manda el código al servidor (best-effort, en segundo plano). Campos
     * extra solo con clave [a-z] y valor que cumpla SANO.
     */
    fun enviar(context: Context, codigo: String, extra: Map<String, String> = emptyMap()) {
        if (!activo(context)) return
        val ahora = System.currentTimeMillis()
        val previo = enviados[codigo]
        // For example, a code sent at 10 000 ms is dropped at 69 999 ms and allowed again at 70
        // 000 ms. The timestamp is stored before the request runs, so a send that fails still
        // blocks that code for a minute.
        if (previo != null && ahora - previo < 60_000L) return
        enviados[codigo] = ahora
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "0"
        val query = consulta(context, codigo, extra)
        // Hosts are tried in order. The first 200 response stops the loop, and any exception or
        // other status moves on to the next host.
        fondo.execute {
            for (host in HOSTS) {
                val ok = runCatching {
                    val con = URL("$host/launcher/informe.txt?$query")
                        .openConnection() as HttpURLConnection
                    con.connectTimeout = 5000
                    con.readTimeout = 5000
                    con.setRequestProperty("User-Agent", "SC-Launcher-Movil/$version")
                    try {
                        // The finally block disconnects whether reading the status returns or
                        // throws.
                        con.responseCode == HttpURLConnection.HTTP_OK
                    } finally {
                        con.disconnect()
                    }
                }.getOrDefault(false)
                if (ok) break
            }
            Logging.LOG.log(Level.INFO, "SC: anonymous notice $codigo sent")
        }
    }

    fun consulta(context: Context, codigo: String, extra: Map<String, String> = emptyMap()): String {
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "0"
        val perfil = when (ScPack.profile(context)) {
            "pro" -> "movilpro"
            "lite" -> "movillite"
            else -> "movil"
        }
        // linkedMapOf keeps insertion order, so the fixed keys always come first in the query.
        val pares = linkedMapOf(
            "c" to codigo,
            "v" to version,
            "p" to perfil,
            "r" to "normal",
            "a" to "android"
        )
        // A key must be one lowercase letter not already used, so c, v, p, r and a cannot be
        // overridden. For example, "e" with "IOException" is kept, while "ex", or a value
        // containing a space, is dropped.
        extra.forEach { (k, v) ->
            if (k.matches(Regex("^[a-z]$")) && k !in pares && SANO.matches(v)) pares[k] = v
        }
        // Each value is URL-encoded. Keys are single letters, so they need no encoding.
        return pares.entries.joinToString("&") { (k, v) ->
            "$k=${URLEncoder.encode(v, "UTF-8")}"
        }
    }

    /** Solo el nombre de la clase del error, nada de su mensaje. */
    fun clase(e: Throwable): String {
        val n = e.javaClass.simpleName
        // An anonymous class has an empty simpleName, which fails the one-character minimum and
        // becomes "Otro".
        return if (SANO.matches(n)) n else "Otro"
    }
}
