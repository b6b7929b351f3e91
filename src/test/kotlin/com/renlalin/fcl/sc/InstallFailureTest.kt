/*
 * Robolectric test of an install whose indexed mod file cannot be downloaded. Play ends with an
 * install error on the page, the file is requested three times in all, and one SC-40 notice
 * reaches the report host. The notice carries the fixed query fields and the 404 status.
 */
package com.renlalin.fcl.sc

import com.renlalin.fcl.Apps
import com.renlalin.fcl.Packs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Its own class: the SC-40 notice is sent at most once a minute per process. */
@RunWith(RobolectricTestRunner::class)
class InstallFailureTest : PlaySession() {
    @Test
    fun anInstallThatKeepsFailingGivesUpAndReportsIt() {
        Packs.publish(root, "1")
        // Deleting the pack's indexed mod file makes every request for it answer 404.
        File(root, "cdn.modrinth.com/data/sc/sc-mod-1.jar").delete()
        assertTrue(play().startsWith("scApp.error(\"No se pudo instalar\""))
        Apps.idleUntil { server.requests.any { it.contains("/launcher/informe.txt?c=SC-40") } }
        val notice = server.requests.first { it.contains("c=SC-40") }
        // The fixed fields v, p, r and a follow the code, and h=404 carries the failing HTTP
        // status.
        assertTrue(notice, notice.startsWith("GET primero.juegos.example/launcher/informe.txt?c=SC-40&v=1.0.0&p=movil&r=normal&a=android"))
        assertTrue(notice, notice.contains("h=404"))
        // Exactly three requests for the jar, so the install retries a bounded number of times
        // before giving up.
        assertEquals(3, server.requests.count { it.endsWith("sc-mod-1.jar") })
    }
}
