/*
 * Robolectric tests of the play and repair flows in PlaySession with debug_no_launch on, so each
 * play only prepares the instance. They cover a first install, a play on an up-to-date instance,
 * and an update that keeps the player's options. They also cover offline play, repair, background
 * preparation on a no-cost network, and resuming a cancelled download. Assertions read the page
 * scripts, the instance files, options.txt through ScAuto.leer, and the requests the StubServer
 * records.
 */
package com.renlalin.fcl.sc

import android.net.ConnectivityManager
import com.renlalin.fcl.Apps
import com.renlalin.fcl.PageRecorder
import com.renlalin.fcl.Packs
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclauncher.utils.FCLPath
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayTest : PlaySession() {
    @Test
    fun playWithNothingInstalledInstallsChecksAndConfigures() {
        Packs.publish(root, "1")
        // Downloading must show on the page before installing, and the run must end with
        // scApp.listo().
        assertEquals("scApp.listo()", play())
        assertTrue(PageRecorder.scripts.any { it.startsWith("scApp.progreso(\"Descargando el modpack 1") })
        assertTrue(PageRecorder.scripts.any { it.startsWith("scApp.progreso(\"Instalando el modpack") })
        assertArrayEquals(Packs.jar("indexed mod 1"), File(run, "mods/sc-mod.jar").readBytes())
        assertArrayEquals(Packs.jar("override mod 1"), File(run, "mods/override-mod.jar").readBytes())
        // Indexed and override mods are installed, and the server-only jar is not placed in mods.
        assertFalse(File(run, "mods/server-only.jar").exists())
        // With PlaySession's default 4 096 MB of memory, render distance comes out as 3.
        assertEquals("3", ScAuto.leer(options, "renderDistance"))
        assertEquals("1", ScPack.installedVersion(activity))
        assertEquals(ScPack.INSTANCE, Profiles.getSelectedVersion())
        val setting = Profiles.getSelectedProfile().repository.getVersionSetting(ScPack.INSTANCE)!!
        assertEquals(ScPack.SERVER, setting.serverIp)
        assertEquals("-Dsc.avisos=1", setting.javaArgs)
        // The preparation runs in ScServicioDescarga, the first service started.
        assertEquals(ScServicioDescarga::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
    }

    @Test
    fun playWithTheInstanceCurrentOnlyAdjusts() {
        Packs.publish(root, "1")
        play()
        // With the published pack file gone, a second download could not succeed, so this play
        // must only adjust what is installed.
        File(root, "${Packs.PACKS}/sc-pack-1.mrpack").delete()
        ScAuto.opcion(options, "resourcePacks", "[]")
        assertEquals("scApp.listo()", play())
        // An emptied resource-pack list is restored to the pack's list, and the map key binding is
        // set.
        assertEquals("[\"vanilla\",\"file/sc.zip\"]", ScAuto.leer(options, "resourcePacks"))
        assertEquals("key.keyboard.n", ScAuto.leer(options, "key_gui.xaero_open_map"))
        // Only one pack download in total, from the first play.
        assertEquals(1, server.requests.count { it.contains(".mrpack") })
    }

    @Test
    fun newVersionUpdatesKeepingThePlayersOptions() {
        Packs.publish(root, "1")
        play()
        ScAuto.opcion(options, "fov", "90")
        ScAuto.opcion(options, "resourcePacks", "[]")
        // Version 2 moves the indexed mod to a new path and ships fov 75 and its own resource-pack
        // list.
        Packs.publish(root, "2", indexPath = "mods/sc-mod-2.jar", options = "fov:75\nresourcePacks:[\"file/sc2.zip\"]\n")
        assertEquals("scApp.listo()", play())
        assertEquals("2", ScPack.installedVersion(activity))
        // The player's fov of 90 is kept over the pack's 75, while the emptied resource-pack list
        // takes version 2's list.
        assertEquals("90", ScAuto.leer(options, "fov"))
        assertEquals("[\"file/sc2.zip\"]", ScAuto.leer(options, "resourcePacks"))
        assertArrayEquals(Packs.jar("indexed mod 2"), File(run, "mods/sc-mod-2.jar").readBytes())
        // The version 1 mod at the old path is removed by the update.
        assertFalse(File(run, "mods/sc-mod.jar").exists())
    }

    @Test
    fun offlinePlaysWhatIsInstalledAndWithNothingSaysSo() {
        Packs.manifest(root).delete()
        // With no manifest and nothing installed, play ends with the Sin conexión error.
        assertEquals("scApp.error(\"Sin conexión\", \"Hace falta internet para descargar el modpack la primera vez.\")", play())
        Packs.publish(root, "1")
        play()
        Packs.manifest(root).delete()
        // Once version 1 is installed, a missing manifest still lets play finish with
        // scApp.listo().
        assertEquals("scApp.listo()", play())
    }

    @Test
    fun repairRestoresDamagedFiles() {
        Packs.publish(root, "1")
        play()
        // Both the indexed mod and the override mod are overwritten with the same bad bytes before
        // repair.
        File(run, "mods/sc-mod.jar").writeText("broken")
        File(run, "mods/override-mod.jar").writeText("broken")
        play(repair = true)
        // Expected repair outcome: this dialog is shown, and both jars are back to their published
        // bytes.
        assertTrue(PageRecorder.scripts.contains("scApp.dialogo('Reparar archivos', 'Todos los archivos están bien.', '', 'Entendido', '')"))
        assertArrayEquals(Packs.jar("indexed mod 1"), File(run, "mods/sc-mod.jar").readBytes())
        assertArrayEquals(Packs.jar("override mod 1"), File(run, "mods/override-mod.jar").readBytes())
    }

    @Test
    fun backgroundPreparationDownloadsSilentlyAndPlayWaitsForIt() {
        Packs.publish(root, "1")
        play()
        Packs.publish(root, "2", padding = 40_000)
        // On Wi-Fi, ScAppUpdate.sinCoste must be true, which allows preparing in the background.
        Apps.network(ConnectivityManager.TYPE_WIFI)
        assertTrue(ScAppUpdate.sinCoste(activity))
        // 40 000 bytes of padding at 16 000 bytes per second keeps the background download going
        // while jugar is pressed.
        server.bytesPerSecond = 16_000
        val end = play {
            sc.prepararEnFondo()
            sc.jugar()
        }
        assertEquals("scApp.listo()", end)
        assertTrue(PageRecorder.scripts.contains("scApp.progreso('Terminando una revisión de archivos…', -1, '')"))
        val waited = PageRecorder.scripts.indexOf("scApp.progreso('Terminando una revisión de archivos…', -1, '')")
        // Play waits for the background run instead of downloading again: no download step reaches
        // the page before the waiting message.
        assertFalse(PageRecorder.scripts.subList(0, waited).any { it.contains("Descargando el modpack") })
        assertEquals("2", ScPack.installedVersion(activity))
        // Version 2 is fetched only once, by the background run.
        assertEquals(1, server.requests.count { it.startsWith("GET ${Packs.PACKS}/sc-pack-2.mrpack") })
    }

    @Test
    fun cancelKeepsThePartAndTheNextPlayResumesIt() {
        Packs.publish(root, "1", padding = 100_000)
        server.bytesPerSecond = 16_000
        // Cancels as soon as the download step reaches the page, while the throttled download of
        // 100 000 padded bytes is still going.
        val end = play {
            sc.jugar()
            Apps.idleUntil { PageRecorder.scripts.any { it.contains("Descargando el modpack") } }
            sc.cancelarCarga()
        }
        assertEquals("scApp.cancelado()", end)
        // The partial file in the cache directory is kept after cancelling and must hold some
        // bytes.
        val kept = File(FCLPath.CACHE_DIR, "sc-pack-1.mrpack.part").length()
        assertTrue(kept > 0)
        server.bytesPerSecond = 0
        assertEquals("scApp.listo()", play())
        // The next play asks for the rest of the file with a range that starts at the kept length.
        assertEquals("GET ${Packs.PACKS}/sc-pack-1.mrpack bytes=$kept-", server.requests.last { it.contains("sc-pack-1.mrpack") })
    }
}
