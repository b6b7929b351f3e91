/*
 * Tests updates that are refused, run in a class of their own because the refusal lasts for the
 * rest of the process. After a failed download, ScAppUpdate.fallo() is true and jugar() goes on
 * without asking to update again. An APK signed with another key is rejected, reported to the
 * server, removed from the cache and never handed to the installer.
 */
package com.renlalin.fcl.update

import com.renlalin.fcl.Apps
import com.renlalin.fcl.PageRecorder
import com.renlalin.fcl.Updates
import com.renlalin.fcl.sc.ScAppUpdate
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Its own class: a refused update is remembered for the rest of the process. */
@RunWith(RobolectricTestRunner::class)
class UpdateRefusedTest : UpdateSession() {
    @Test
    fun aDamagedDownloadFailsAndThenPlayGoesOn() {
        Updates.publish(root, sha256 = "0".repeat(64))
        ScAppUpdate.check(activity)
        sc.accion("actualizarApp")
        waitFor("scApp.error(")
        assertTrue(PageRecorder.scripts.last { it.startsWith("scApp.error(") }.startsWith("scApp.error(\"Descarga dañada\""))
        assertTrue(ScAppUpdate.fallo())
        PageRecorder.scripts.clear()
        sc.jugar()
        // Play moves past the update step; the next step here ends in the "Sin conexión" error.
        waitFor("scApp.error(\"Sin conexión\"")
        assertTrue(PageRecorder.scripts.none { it.contains("Actualiza la app") })
    }

    @Test
    fun aForeignSignerIsRefusedAndReported() {
        val apk = Updates.publish(root, keyName = "other-key.p12")
        ScAppUpdate.check(activity)
        sc.accion("actualizarApp")
        waitFor("scApp.error(")
        assertTrue(PageRecorder.scripts.last { it.startsWith("scApp.error(") }.startsWith("scApp.error(\"Actualización no válida\""))
        // The report reaches the server asynchronously, so the test idles until the request is
        // seen before checking its query.
        Apps.idleUntil { server.requests.any { it.contains("c=SC-48&") } }
        assertTrue(server.requests.first { it.contains("c=SC-48&") }.contains("&x=firma&"))
        assertFalse(File(activity.cacheDir, "sc-app/${apk.name}").exists())
        assertTrue(activity.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
