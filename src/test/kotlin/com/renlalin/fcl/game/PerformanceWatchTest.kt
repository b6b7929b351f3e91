/*
 * Robolectric tests of the performance watch and graphics level in ScAuto. The first runs a real
 * game session capped at 10 fps. It waits in real time until the watch writes auto_lento, checks
 * the SC-46 report, then shows that the next play raises the level number by one. The second seeds
 * the counters in the "sc" preferences so that one more smooth play moves the level number from 1
 * to 0.
 */
package com.renlalin.fcl.game

import android.os.Looper
import com.renlalin.fcl.Apps
import com.renlalin.fcl.Packs
import com.renlalin.fcl.sc.ScAuto
import com.renlalin.fclauncher.bridge.FCLBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PerformanceWatchTest : GameSession() {
    private val prefs get() = activity.getSharedPreferences("sc", 0)

    /** The watch warms up for two minutes of real time, then needs 24 samples of 5 s: about four minutes. */
    @Test
    fun aSlowSessionIsReportedAndTheNextPlayLowersTheGraphics() {
        // maxFps:10 caps the frame rate so the watch's samples come out slow; the pack is
        // published here with those options, so launchIntent must not publish again.
        Packs.publish(root, "1", options = "maxFps:10\nrenderDistance:8\n")
        val game = game(launchIntent(publish = false))
        // 330 000 ms is 5.5 minutes, above the roughly four minutes the watch needs (two minutes
        // of warm-up plus 24 × 5 s = 120 s).
        val end = System.currentTimeMillis() + 330_000
        // The device's clock follows real time, which the watch's samples are measured on.
        while (prefs.getString("auto_lento", null) == null && System.currentTimeMillis() < end) {
            // Each round advances the main looper by 100 ms and sleeps 90 ms of real time, so both
            // clocks move together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(90)
        }
        assertEquals("fps", prefs.getString("auto_lento", null))
        // The slow session is reported as SC-46 with x=fps.
        Apps.idleUntil { server.requests.any { it.contains("informe.txt?c=SC-46&") && it.contains("&x=fps&") } }
        FCLBridge.quit()
        Apps.idleUntil { game.isFinishing }

        val before = ScAuto.nivelActual(activity)
        // The pending note is read and discarded first, so the note read after the next play comes
        // from that play.
        sc.notaAuto()
        // From here play only prepares again, without launching the game.
        sc.debug("debug_no_launch", "1")
        play()
        assertEquals(before + 1, ScAuto.nivelActual(activity))
        assertTrue(sc.notaAuto().contains("a tirones"))
    }

    @Test
    fun aThirdSmoothSessionRaisesTheGraphicsALevel() {
        Packs.publish(root, "1")
        play()
        // Level 1 with two smooth sessions already counted and the current one marked smooth; the
        // next play counts the third and must move the level number to 0.
        prefs.edit().putInt("rend_nivel", 1).putInt("rend_buenas", 2).putBoolean("rend_bueno", true).commit()
        play()
        assertEquals(0, ScAuto.nivelActual(activity))
    }
}
