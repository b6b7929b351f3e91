/*
 * Tests what follows a game that exits abnormally. The launcher is expected to reopen through
 * ScReabrir with a pending crash record that can be read once. The crash cause is taken from the
 * game log, and a graphics crash changes the renderer on the next play. A game activity recreated
 * without a game is expected to return to MainActivity.
 */
package com.renlalin.fcl.game

import android.content.Intent
import android.os.Bundle
import com.renlalin.fcl.Apps
import com.renlalin.fcl.Packs
import com.renlalin.fcl.activity.JVMActivity
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.sc.ScCierre
import com.renlalin.fcl.sc.ScPack
import com.renlalin.fcl.sc.ScReabrir
import com.renlalin.fcl.sc.ScVuelta
import com.renlalin.fcl.setting.Profiles
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameCrashTest : GameSession() {

    @Test
    fun aCrashReopensTheLauncherWithItsCauseOnceAndTheNextPlayChecksTheFiles() {
        Packs.publish(root, "1")
        play()
        // Damages a mod that the pack put in place. A game launched without republishing is then
        // expected to end in a crash whose cause is mods.
        File(run, "mods/override-mod.jar").writeText("broken")
        val game = game(launchIntent(publish = false))
        Apps.idleUntil { shadowOf(game).peekNextStartedActivity() != null }
        val reopen = shadowOf(game).nextStartedActivity
        assertEquals(ScReabrir::class.java.name, reopen.component!!.className)
        // ScReabrir is expected to forward at once to MainActivity.
        val reabrir = Robolectric.buildActivity(ScReabrir::class.java, reopen).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(reabrir).nextStartedActivity.component!!.className)

        // After this single crash the record carries codigo 1 and seguidos 1. Reading it consumes
        // it, so the second read is empty.
        val crash = JSONObject(sc.cierrePendiente())
        assertEquals("mods", crash.getString("causa"))
        assertEquals(1, crash.getInt("codigo"))
        assertEquals(1, crash.getInt("seguidos"))
        assertEquals("", sc.cierrePendiente())

        // With debug_no_launch set, play is expected to return scApp.listo(), restore the damaged
        // jar to the pack's bytes, and leave a note about the damaged file.
        sc.debug("debug_no_launch", "1")
        assertEquals("scApp.listo()", play())
        assertArrayEquals(Packs.jar("override mod 1"), File(run, "mods/override-mod.jar").readBytes())
        assertTrue(sc.notaAuto().contains("archivo dañado"))
    }

    @Test
    fun causesAreReadFromTheLogAndAGraphicsCrashMovesToTheNextRenderer() {
        Packs.publish(root, "1")
        play()
        val log = File(run, "logs/latest.log").apply { parentFile!!.mkdirs() }
        // Each pair is a log line and the cause expected from it, and anything unmatched gives
        // otro. Each pass overwrites the log, reports exit code 1, then reads the record, which
        // consumes it before the next pass.
        for ((line, causa) in listOf(
            "java.lang.OutOfMemoryError: Java heap space" to "memoria",
            "Mixin apply failed sc.mixins.json" to "mixin",
            "eglMakeCurrent failed: EGL_BAD_ALLOC" to "graficos",
            "Fatal signal 11 (SIGSEGV)" to "nativo",
            "something else" to "otro",
        )) {
            log.writeText("[main/INFO]: start\n$line\n")
            ScCierre.alSalir(activity, 1, log.path)
            assertEquals(line, causa, JSONObject(sc.cierrePendiente()).getString("causa"))
        }
        // Every record has already been read, yet the next play is expected to switch to
        // vulkan_zink and mention Zink in a note. So the graphics crash is remembered apart from
        // the pending record.
        play()
        val setting = Profiles.getSelectedProfile().getVersionSetting(ScPack.INSTANCE)
        assertEquals("vulkan_zink", setting.renderer)
        assertTrue(sc.notaAuto().contains("«Zink»"))
    }

    @Test
    fun aGameActivityRecreatedWithoutAGameGoesBackToTheLauncher() {
        // An empty intent plus a saved state, as after the system recreates the activity, is
        // expected to finish it. It should also start MainActivity as a fresh task and leave the
        // ScVuelta note.
        val game = Robolectric.buildActivity(JVMActivity::class.java, Intent()).create(Bundle()).get()
        assertTrue(game.isFinishing)
        val back = shadowOf(game).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, back.flags)
        assertEquals(ScVuelta.NOTA, sc.notaAuto())
    }
}
