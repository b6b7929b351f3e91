/*
 * Handles a game exit with an error. It reads the end of the log and picks a cause by matching
 * regex groups in a fixed priority. The result is stored as a JSON record in the "sc" preferences,
 * ScAuto is told the cause, and ScReabrir is started as the root of a fresh task. pendiente is the
 * reading side: it returns that record once and then removes it.
 */
package com.renlalin.fcl.sc

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream

/**
 * SC — el cierre con error: cuando el juego termina con error, se lee la cola del log,
 * se clasifica la causa, se guarda y se abre la pantalla ScReabrir.
 */
object ScCierre {

    private const val PREFS = "sc"
    private const val KEY = "cierre_pendiente"

    /** El juego terminó con error. Lee la cola del log, clasifica la causa y muestra la pantalla. */
    @JvmStatic
    fun alSalir(activity: Activity, exitCode: Int, logPath: String?) {
        // A null path, a missing file or any read failure becomes an empty log, which makes the
        // cause fall through to "otro".
        val cola = runCatching { logPath?.let { File(it).let { f -> if (f.isFile) leerCola(f) else null } } }.getOrNull() ?: ""
        val (causa, texto) = causa(cola, exitCode)
        // detalles keeps only the last 14 non-blank lines of the tail that was read.
        val json = JSONObject()
            .put("codigo", exitCode)
            .put("causa", causa)
            .put("texto", texto)
            .put(
                "detalles", cola.lines()
                    .filter { it.isNotBlank() }
                    .takeLast(14).joinToString("\n")
            )
        // commit writes synchronously, so the record is stored before ScReabrir is launched.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, json.toString()).commit()
        // Avisa a ScAuto del cierre con error y su causa.
        ScAuto.cierreConError(activity, causa)
        // NEW_TASK together with CLEAR_TASK clears any existing activities in the target task, so
        // ScReabrir becomes its root.
        activity.startActivity(
            Intent(activity, ScReabrir::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    /** Devuelve el cierre pendiente guardado (o "") y lo borra, una sola vez. */
    fun pendiente(c: Context): String {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // When nothing is stored, it returns "" without touching the preferences.
        val v = p.getString(KEY, null) ?: return ""
        // apply writes asynchronously, but the in-memory preferences drop the key at once, so a
        // second call returns "".
        p.edit().remove(KEY).apply()
        return v
    }

    /**
     * Reads at most the last 65 536 bytes; for example, a 100 000-byte file skips 34 464 bytes
     * first.
     */
    private fun leerCola(f: File): String {
        FileInputStream(f).use { fis ->
            if (f.length() > 64 * 1024) fis.skip(f.length() - 64 * 1024)
            return String(fis.readBytes(), Charsets.UTF_8)
        }
    }

    /** Identifica la causa probable y la traduce a un mensaje humano + pista. */
    private fun causa(log: String, exitCode: Int): Pair<String, String> {
        // Each pattern is compiled on its call and can match anywhere in the log.
        fun has(r: String) = Regex(r).containsMatchIn(log)
        // The first matching branch wins, so a log containing both OutOfMemoryError and SIGSEGV is
        // classed as "memoria". Only the graphics pattern is case-insensitive, through (?i).
        return when {
            has("OutOfMemoryError|Java heap space|GC overhead limit|lowmemorykiller|Out of memory") ->
                "memoria" to "Tu móvil se quedó sin memoria. Cierra otras apps o prueba el modpack Móvil (ligero) en Ajustes."
            has("Incompatible mods found|Mod resolution failed|requires .* which is missing|Mod discovery failed") ->
                "mods" to "Un mod del modpack no arrancó. Pulsa «Reparar archivos» en el inicio y vuelve a intentarlo."
            has("(?i)GLFW error|EGL_|eglMakeCurrent|GL_OUT_OF_MEMORY|OpenGL|Failed to create (the )?(window|context)|libGL|MobileGlues|vulkan") ->
                "graficos" to "La tarjeta gráfica del móvil dio un error. Prueba otro renderizador en Ajustes."
            has("Mixin apply failed|MixinApplyError|InvalidInjectionException") ->
                "mixin" to "Un mod falló al cargar. Pulsa «Reparar archivos» en el inicio y vuelve a intentarlo."
            has("SIGSEGV|SIGABRT|Fatal signal") ->
                "nativo" to "El juego se cerró por un fallo del sistema del móvil. Vuelve a intentarlo; si se repite, prueba otro renderizador en Ajustes."
            else ->
                "otro" to "El juego se cerró con un error (código $exitCode). Vuelve a intentarlo; si se repite, envíanos el informe."
        }
    }
}
