package com.renlalin.fcl.update

import android.net.ConnectivityManager
import com.renlalin.fcl.Apps
import com.renlalin.fcl.PageRecorder
import com.renlalin.fcl.Updates
import com.renlalin.fcl.activity.SplashActivity
import com.renlalin.fcl.sc.ScActualizada
import com.renlalin.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/** Its own class: automatic update installs are allowed once in ten minutes per process. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val root = Files.createTempDirectory("servers").toFile()
    private val server = StubServer(root).start()

    @After
    fun stop() = server.stop()

    @Suppress("DEPRECATION")
    @Test
    fun onAFreeNetworkItInstallsAtMostOnceInTenMinutesAndOtherwiseAsks() {
        val (activity, sc) = Apps.main()
        // Trusting the update key lets the published signed release be accepted.
        Updates.trustUpdateKey(activity)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        Updates.publish(root)
        Apps.network(ConnectivityManager.TYPE_WIFI)
        sc.buscarActualizacion()
        Apps.idleUntil { PageRecorder.scripts.contains("scApp.listo()") }
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)

        // Within the ten minutes it asks instead.
        PageRecorder.scripts.clear()
        // A second check within ten minutes only asks, so the session count stays at 1.
        sc.buscarActualizacion()
        Apps.idleUntil { PageRecorder.scripts.any { it.startsWith("scApp.dialogo('Actualiza la app'") } }
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)

        PageRecorder.scripts.clear()
        // On a mobile network the check also asks rather than installs.
        Apps.network(ConnectivityManager.TYPE_MOBILE)
        sc.buscarActualizacion()
        Apps.idleUntil { PageRecorder.scripts.any { it.startsWith("scApp.dialogo('Actualiza la app'") } }
    }

    @Test
    fun theUpdatedAppReopensAndSaysSoOnlyForItsOwnReplacement() {
        val app = RuntimeEnvironment.getApplication()
        // A boot broadcast starts nothing. Only the replaced-package broadcast reopens
        // SplashActivity and posts a single notification naming the new version.
        ScActualizada().onReceive(app, android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedActivity)
        // The system tells the running app that its package was replaced.
        app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val nm = app.getSystemService(android.app.NotificationManager::class.java)
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals("SC Launcher actualizado a la 1.0.0", posted.extras.getString(android.app.Notification.EXTRA_TITLE))
    }
}
