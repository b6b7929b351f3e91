package com.renlalin.fcl.update

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import com.renlalin.fcl.PageRecorder
import com.renlalin.fcl.Updates
import com.renlalin.fcl.sc.ScAppUpdate
import com.renlalin.fcl.sc.ScResultadoInstalacion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest : UpdateSession() {
    @Test
    fun playAsksForTheUpdateThenItInstallsThroughASession() {
        Updates.publish(root)
        sc.jugar()
        waitFor("scApp.dialogo('Actualiza la app'")
        // While the update prompt is pending, the modpack check never starts.
        assertTrue(PageRecorder.scripts.none { it.contains("Comprobando el modpack") })

        sc.accion("actualizarApp")
        waitFor("scApp.listo()")
        assertTrue(PageRecorder.scripts.any { it.startsWith("scApp.progreso(\"Descargando SC Launcher 1.1.0\", 100") })
        val installer = activity.packageManager.packageInstaller
        val session = installer.allSessions.single()

        // The installer answers through ScResultadoInstalacion (Robolectric's installer sends the
        // session's intent; its status extra is added here); the 20-second fallback then does nothing.
        @Suppress("DEPRECATION")
        shadowOf(installer).setSessionSucceeds(session.sessionId)
        // started() drains every intent started so far. The result intent carries the session id
        // under "sc_sesion", and the test adds the status the system would add.
        val answer = started().last { it.component?.className == ScResultadoInstalacion::class.java.name }
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        assertEquals(session.sessionId, answer.getIntExtra("sc_sesion", -1))
        Robolectric.buildActivity(ScResultadoInstalacion::class.java, answer).setup()
        // Advancing 21 seconds passes the 20-second fallback. No ACTION_VIEW follows, because the
        // session already answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertTrue(started().none { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun withNoAnswerTheInstallerScreenOpensAndAPendingActionIsConfirmed() {
        Updates.publish(root)
        ScAppUpdate.check(activity)
        sc.accion("actualizarApp")
        waitFor("scApp.listo()")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        // The fallback shows the downloaded APK by its MIME type through the app's file provider
        // authority.
        val screen = started().single { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", screen.type)
        assertEquals("com.renlalin.fcl.provider", screen.data!!.authority)

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        val pending = Intent(app, ScResultadoInstalacion::class.java)
            .putExtra("sc_sesion", 7).putExtra("sc_apk", "/nada.apk")
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm)
        // A pending-user-action status makes ScResultadoInstalacion start the system's
        // confirmation intent and then finish itself.
        val result = Robolectric.buildActivity(ScResultadoInstalacion::class.java, pending).setup().get()
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(result).nextStartedActivity.action)
        assertTrue(result.isFinishing)
    }

    @Test
    fun withoutPermissionItOpensTheSettingAndASecondRequestWaits() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        Updates.publish(root)
        ScAppUpdate.check(activity)
        // At 50,000 bytes a second the first download is still running when the second request
        // arrives, so the app answers with the "in progress" dialog instead of starting again.
        server.bytesPerSecond = 50_000
        sc.accion("actualizarApp")
        waitFor("scApp.progreso(\"Descargando SC Launcher 1.1.0\"")
        sc.accion("actualizarApp")
        waitFor("scApp.dialogo('Actualización en marcha'")
        server.bytesPerSecond = 0
        waitFor("scApp.dialogo('Permite instalar la actualización'")
        // The settings screen is the only activity started, and no installer session exists yet.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().single().action)
        assertNull(activity.packageManager.packageInstaller.allSessions.firstOrNull())
    }
}
