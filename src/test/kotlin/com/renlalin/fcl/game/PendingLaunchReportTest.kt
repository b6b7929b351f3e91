package com.renlalin.fcl.game

import com.renlalin.fcl.Apps
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Its own class: SC-47 goes out at most once a minute per process. */
@RunWith(RobolectricTestRunner::class)
class PendingLaunchReportTest : GameSession() {
    @Test
    fun aReportLeftByAnUnfinishedLaunchGoesOutAtTheNextLaunch() {
        // What a launch that was slow to its first frame and never got further leaves behind.
        activity.getSharedPreferences("sc_arranque", 0).edit()
            .putString("sc47_pendiente", """{"t":"2","u":"0","m":"x","g":"baja","y":"4","l":"45","k":"x","d":"120","h":"x","e":"x","s":"x","n":"1","f":"1"}""").commit()
        game(launchIntent())
        Apps.idleUntil { server.requests.any { it.contains("informe.txt?c=SC-47") } }
        val sent = server.requests.first { it.contains("c=SC-47") }
        assertTrue(sent, sent.contains("&t=2&u=0&m=x&g=baja&y=4&l=45&k=x&d=120"))
    }
}
