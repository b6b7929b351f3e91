/*
 * Robolectric tests of what play refuses and how it picks settings. Each test edits the published
 * manifest or the device memory, presses play through PlaySession and checks the script that ended
 * the run. They then check the files or options that run left behind. The tests cover refused
 * downloads, a play cancelled while a background run is going, safe mode, and picking the profile
 * and render distance from memory.
 */
package com.renlalin.fcl.sc

import android.net.ConnectivityManager
import com.renlalin.fcl.Apps
import com.renlalin.fcl.PageRecorder
import com.renlalin.fcl.Packs
import com.renlalin.fclauncher.utils.FCLPath
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayRulesTest : PlaySession() {

    /**
     * Rewrites the published manifest in place after the given change, so the next play reads the
     * altered values.
     */
    private fun announce(change: (JSONObject) -> Unit) {
        val m = JSONObject(Packs.manifest(root).readText()).also(change)
        Packs.manifest(root).writeText(m.toString())
    }

    @Test
    fun damagedDownloadBadPathAndNoSpaceAreRefused() {
        Packs.publish(root, "1")
        // A checksum that cannot match the file makes play end with Descarga dañada, and the
        // partial download must not be kept.
        announce { it.put("sha256", "0".repeat(64)) }
        assertTrue(play().startsWith("scApp.error(\"Descarga dañada\""))
        assertFalse(File(FCLPath.CACHE_DIR, "sc-pack-1.mrpack.part").exists())

        // An index path that climbs out of the run directory is refused as an invalid modpack, and
        // nothing is written at that path.
        Packs.publish(root, "2", indexPath = "../../fuera.jar")
        val end = play()
        assertTrue(end, end.startsWith("scApp.error(\"Modpack no válido\", \"Ruta no permitida"))
        assertFalse(File(run, "../../fuera.jar").exists())

        Packs.publish(root, "3")
        // 1 shl 50 bytes is 1 125 899 906 842 624 bytes (one pebibyte), more than any device has
        // free, so play ends with Falta espacio.
        announce { it.put("size", 1L shl 50) }
        assertTrue(play().startsWith("scApp.error(\"Falta espacio\""))
    }

    @Test
    fun aPlayCancelledWhileItWaitsForTheBackgroundRunIsDropped() {
        // 40 000 bytes of padding at 16 000 bytes per second takes a few seconds, so the
        // background run is still going when jugar starts waiting on it.
        Packs.publish(root, "1", padding = 40_000)
        Apps.network(ConnectivityManager.TYPE_WIFI)
        server.bytesPerSecond = 16_000
        PageRecorder.scripts.clear()
        sc.prepararEnFondo()
        sc.jugar()
        Apps.idleUntil { PageRecorder.scripts.contains("scApp.progreso('Terminando una revisión de archivos…', -1, '')") }
        // Cancelled while play waits for the background run to finish.
        sc.cancelarCarga()
        Apps.idleUntil { PageRecorder.scripts.contains("scApp.cancelado()") }
        // Two real seconds give the background run time to finish; afterwards no download step may
        // reach the page and no version may be installed.
        Thread.sleep(2000)
        Apps.idleUntil { true }
        assertFalse(PageRecorder.scripts.any { it.contains("Descargando el modpack") })
        assertEquals(null, ScPack.installedVersion(activity))
    }

    @Test
    fun safeModeLowersTheGraphicsOnceAndSaysSo() {
        Packs.publish(root, "1")
        play()
        sc.notaAuto()
        // Safe mode is asked for once, so the next play sets render distance 2 and graphicsMode 0
        // and leaves a note starting with Modo seguro.
        sc.modoSeguro()
        play()
        assertEquals("2", ScAuto.leer(options, "renderDistance"))
        assertEquals("0", ScAuto.leer(options, "graphicsMode"))
        assertTrue(sc.notaAuto().startsWith("Modo seguro"))
        ScAuto.opcion(options, "renderDistance", "5")
        // The player's render distance of 5 survives the play after that, so safe mode applies to
        // one play only.
        play()
        assertEquals("5", ScAuto.leer(options, "renderDistance"))
    }

    /** The one-time tuning by device class (which counts the host's cores) is taken as done. */
    private fun gamaHecha() = activity.getSharedPreferences("sc", 0).edit().putBoolean("rend_gama_hecha", true).commit()

    @Test
    fun firstLaunchPicksProfileAndDistanceByMemory() {
        // 12 288 MB of device memory picks the pro profile and render distance 6; the default 4
        // 096 MB from PlaySession gives 3.
        open(12_288)
        // With the device-class tuning marked done, the outcome depends on memory alone.
        gamaHecha()
        Packs.publish(root, "1", profile = "pro")
        assertEquals("scApp.listo()", play())
        assertEquals("pro", ScPack.installedProfile(activity))
        assertEquals("6", ScAuto.leer(options, "renderDistance"))
    }

    @Test
    fun littleMemoryTakesTheLiteProfileAndAnOutOfMemoryCrashIsToldOnce() {
        // 3 072 MB picks the lite profile and render distance 3, with a note naming Móvil Lite.
        open(3_072)
        gamaHecha()
        Packs.publish(root, "1", profile = "lite")
        assertEquals("scApp.listo()", play())
        assertEquals("lite", ScPack.installedProfile(activity))
        assertEquals("3", ScAuto.leer(options, "renderDistance"))
        assertTrue(sc.notaAuto().contains("Móvil Lite"))

        File(run, "logs").mkdirs()
        // A latest.log containing a Java heap OutOfMemoryError makes packFallido return JSON whose
        // texto mentions sin memoria.
        File(run, "logs/latest.log").writeText("[Render thread/WARN]: Caught error loading resourcepacks\nline\njava.lang.OutOfMemoryError: Java heap space\n")
        assertTrue(JSONObject(sc.packFallido()).getString("texto").contains("sin memoria"))
        // The same crash is told only once: a second call returns an empty string.
        assertEquals("", sc.packFallido())
    }
}
