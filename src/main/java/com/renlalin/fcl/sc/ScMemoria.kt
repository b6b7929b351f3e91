/*
 * Works out how much Java heap the "SC Cobblemon" modpack may use on this phone, and detects when
 * the last session ran out of memory while loading the texture pack. Every figure comes from a
 * per-profile need (minimum and ideal) capped by a ceiling taken from total device memory. heapMb
 * feeds launching, estado reports used versus required memory with an optional warning, and
 * packFallido scans the newest log once and returns a ready-made warning. The shared state is one
 * SharedPreferences entry holding a fingerprint of the last log already reported.
 */
package com.renlalin.fcl.sc

import android.content.Context
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fcl.setting.VersionSetting
import com.renlalin.fclcore.util.platform.MemoryUtils
import org.json.JSONObject
import java.io.File

/**
 * Memoria segura: nunca pedir mas memoria de la que el movil puede dar.
 *
 * Techo = el menor entre (movil - 1536 MB) y el 70 % del total, y nunca menos de 512 MB.
 *
 * Perfiles:
 * - movil: minimo 2048 MB, ideal 3072.
 * - pro:   minimo 3072 MB, ideal 4096.
 * - lite:  minimo 1024 MB, ideal 2048.
 * Bajo esos minimos el juego puede entrar sin las texturas del servidor.
 */
object ScMemoria {

    private const val PREFS = "sc"
    /**
     * Holds the "lastModified:length" fingerprint of the last log packFallido examined, so the
     * same log is never reported twice.
     */
    private const val KEY_LOG_VISTO = "pack_oom_log_visto"

    private class Necesidad(val minimo: Int, val ideal: Int)

    /**
     * Any profile other than "pro" or "lite", including "movil" and unknown values, gets the movil
     * needs of 2048/3072.
     */
    private fun necesidad(perfil: String): Necesidad = when (perfil) {
        "pro" -> Necesidad(3072, 4096)
        "lite" -> Necesidad(1024, 2048)
        else -> Necesidad(2048, 3072)
    }

    /** Techo que permite este movil. Ver la cabecera del fichero. */
    private fun tope(totalMb: Int): Int =
        minOf(totalMb - 1536, totalMb * 7 / 10).coerceAtLeast(512)

    /** ¿Cabe el perfil MOVIL en este movil? */
    fun cabeMovil(c: Context): Boolean =
        tope(MemoryUtils.getTotalDeviceMemory(c)) >= necesidad("movil").minimo

    /** Memoria automatica: el ideal del perfil, sin pasar del tope. */
    private fun auto(c: Context, perfil: String): Int {
        val total = MemoryUtils.getTotalDeviceMemory(c)
        // Example with 4096 MB total: the ceiling is min(2560, 2867) = 2560, so the movil ideal of
        // 3072 is cut to 2560. With 3072 MB the ceiling is 1536, which is why cabeMovil is false
        // there.
        return minOf(necesidad(perfil).ideal, tope(total))
    }

    /**
     * Heap para lanzar la version del modpack con memoria automatica; -1 si no aplica.
     */
    @JvmStatic
    fun heapMb(c: Context, version: String, vs: VersionSetting): Int {
        // Returns -1 for any other version, or when the user set memory by hand.
        if (version != "SC Cobblemon" || !vs.isAutoMemory) return -1
        return auto(c, ScPack.installedProfile(c))
    }

    /** Memoria usada, la necesaria y, si no llega, un aviso. */
    fun estado(c: Context, vs: VersionSetting): JSONObject {
        val perfil = ScPack.profile(c)
        val need = necesidad(perfil)
        val total = MemoryUtils.getTotalDeviceMemory(c)
        // In auto mode this is recomputed exactly as at launch; otherwise it is the manual
        // maxMemory.
        val usada = if (vs.isAutoMemory) auto(c, perfil) else vs.maxMemory
        val json = JSONObject()
            .put("usada", usada)
            .put("necesaria", need.minimo)
        if (usada < need.minimo) {
            // Distinguir memoria puesta a mano demasiado baja de un movil que no llega.
            val msg = when {
                // If manual memory is too low but the ceiling would reach the minimum, the fix is
                // turning on auto mode rather than changing profile.
                !vs.isAutoMemory && tope(total) >= need.minimo ->
                    "Has puesto $usada MB de memoria y el modpack necesita al menos ${need.minimo} MB " +
                            "para cargar el pack de texturas. Activa «Automática» en Ajustes."
                perfil == "pro" ->
                    "Tu móvil tiene poca memoria para Móvil PRO: puede que el juego entre sin las " +
                            "texturas del servidor. Te recomendamos el modpack Móvil (ligero) en Ajustes."
                perfil == "movil" ->
                    "Tu móvil tiene poca memoria para el modpack Móvil: puede que el juego entre sin las " +
                            "texturas del servidor. Te recomendamos Móvil Lite (sin skins de Pokémon) en Ajustes."
                else ->
                    "Tu móvil tiene poca memoria para el modpack: puede que el juego entre sin las " +
                            "texturas del servidor. Cierra las demás apps antes de jugar."
            }
            // The "aviso" key appears only when used memory is below the profile minimum.
            json.put("aviso", msg)
        }
        return json
    }

    /**
     * Lee el latest.log de la ultima sesion y, si reconoce la caida "se quedo sin
     * memoria mientras cargaba las texturas", devuelve el aviso listo para mostrar.
     * Solo avisa una vez por log (huella en prefs). Los consejos se dan segun lo que
     * el usuario tiene puesto.
     */
    fun packFallido(c: Context): String {
        // Any failure to resolve the run directory yields an empty string, the same as "nothing to
        // report".
        val log = runCatching {
            File(Profiles.getSelectedProfile().repository.getRunDirectory("SC Cobblemon"), "logs/latest.log")
        }.getOrNull() ?: return ""
        if (!log.isFile) return ""

        val prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Rewriting the log changes its modification time or size, and so the fingerprint.
        val huella = "${log.lastModified()}:${log.length()}"
        if (prefs.getString(KEY_LOG_VISTO, null) == huella) return ""
        // The fingerprint is saved before scanning, so a log without an OOM is also never scanned
        // again.
        prefs.edit().putString(KEY_LOG_VISTO, huella).apply()

        // Busca un OutOfMemoryError hasta 3 lineas despues del error de carga de resourcepacks.
        val oom = log.useLines { lines ->
            var errorEn = -1
            // Zero-based line index, compared against the index of the last resourcepacks error.
            var contador = 0
            var hallado = false
            for (linea in lines) {
                if (linea.contains("Caught error loading resourcepacks")) {
                    // A later resourcepacks error moves the window. The error line itself is never
                    // tested for OOM because of the else-if.
                    errorEn = contador
                } else if (errorEn >= 0 && contador - errorEn <= 3 &&
                    linea.contains("OutOfMemoryError")) {
                    // Example: an error at index 10 and OutOfMemoryError at 13 matches (13-10 =
                    // 3), but at 14 it does not.
                    hallado = true
                    break
                }
                contador++
            }
            hallado
        }
        if (!oom) return ""

        val vs = runCatching {
            Profiles.getSelectedProfile().repository.getVersionSetting("SC Cobblemon")
        }.getOrNull()

        val texto = when {
            // A manual memory setting takes priority over the installed profile when choosing the
            // advice.
            vs != null && !vs.isAutoMemory ->
                "La última vez el juego se quedó sin memoria y entraste sin las texturas del servidor. " +
                        "Activa «Memoria automática» en Ajustes o sube la memoria."
            ScPack.installedProfile(c) == "pro" ->
                "La última vez el juego se quedó sin memoria y entraste sin las texturas del servidor. " +
                        "Cierra las demás apps antes de jugar o cambia al modpack Móvil (ligero) en Ajustes."
            ScPack.installedProfile(c) == "movil" -> {
                // Avisa a ScAuto de que el perfil Movil se quedo sin memoria.
                ScAuto.sinMemoria(c)
                "La última vez el juego se quedó sin memoria y entraste sin las texturas del servidor. " +
                        "Al pulsar JUGAR se instalará el modpack Móvil Lite (sin skins de Pokémon), " +
                        "que necesita menos memoria."
            }
            else ->
                "La última vez el juego se quedó sin memoria y entraste sin las texturas del servidor. " +
                        "Cierra las demás apps antes de jugar."
        }

        // The caller receives JSON text with a single "texto" field, or an empty string in every
        // no-warning case.
        return JSONObject().put("texto", texto).toString()
    }
}
