package com.renlalin.fcl.game

import android.os.Looper
import com.renlalin.fcl.Apps
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Its own class: SC-47 goes out at most once a minute per process. */
@RunWith(RobolectricTestRunner::class)
class SlowLaunchTest : GameSession() {
    @Test
    fun aLaunchOfTwoMinutesSendsSC47Once() {
        game(launchIntent())
        // Two minutes pass on the device's clock before the game says it is ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        Apps.idleUntil { server.requests.any { it.contains("informe.txt?c=SC-47") } }
        // The ten-minute fallback finds the decision made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        Thread.sleep(500)
        assertEquals(1, server.requests.count { it.startsWith("GET primero.juegos.example/launcher/informe.txt?c=SC-47") })
    }
}
