/*
 * Robolectric tests of event reminders, server-restart watches and remote data requests made
 * through the main screen's bridge. Alarms are read and fired through the AlarmManager shadow.
 * Posted notifications are read from the NotificationManager shadow, and page replies from
 * PageRecorder.scripts. PageRecorder.scripts is cleared after every test because it is shared
 * global state.
 */
package com.renlalin.fcl.sc

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.renlalin.fcl.Apps
import com.renlalin.fcl.PageRecorder
import com.renlalin.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * One hour in milliseconds: 3 600 000.
     */
    private val hour = 3_600_000L

    /** The alarm goes off: its broadcast reaches the receiver that the manifest registers. */
    private fun ring(alarm: ShadowAlarmManager.ScheduledAlarm) {
        alarms.fireAlarm(alarm)
        // Idling the main looper lets the broadcast sent by the alarm reach its receiver before
        // the test looks for notifications.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every notification posted so far, read anew on each access.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Builds a JSON array with one event per start time, with ids e0, e1, … and titles Evento 0,
     * Evento 1, …
     */
    private fun events(vararg inicio: Long) =
        inicio.mapIndexed { i, t -> """{"id":"e$i","titulo":"Evento $i","inicio":$t}""" }.joinToString(",", "[", "]")

    @Test
    fun futureEventsAreScheduledAndTheAlarmPostsTheReminder() {
        val (activity, sc) = Apps.main()
        val now = System.currentTimeMillis()
        // Three events at now + 1 h, now − 1 h and now + 2 h; the past one is skipped, so two
        // alarms are set.
        sc.programarEventos(events(now + hour, now - hour, now + 2 * hour))
        assertEquals(2, alarms.scheduledAlarms.size)
        Apps.idleUntil { true }
        // Scheduling reminders asks for the notification permission.
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // The earliest alarm is 15 minutes (900 000 ms) before the first event's start.
        assertEquals(now + hour - 15 * 60_000, alarms.scheduledAlarms.minOf { it.triggerAtTime })

        ring(alarms.scheduledAlarms.first())
        assertTrue(posted.single().extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Evento"))

        // A new list replaces the old one; with the events switch off what was scheduled shows
        // nothing and nothing new is scheduled.
        sc.programarEventos(events(now + 3 * hour))
        // The new one-event list replaces the two earlier alarms.
        assertEquals(1, alarms.scheduledAlarms.size)
        sc.ajuste("eventos", "0")
        Apps.idleUntil { true }
        ring(alarms.scheduledAlarms.single())
        // With the events setting at "0", the alarm already set posts nothing new, so only the
        // earlier notification remains.
        assertEquals(1, posted.size)
        sc.programarEventos(events(now + hour))
        // With the setting still off, scheduling again sets no alarm and clears the old one.
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun restartsOfTheNamedRegionsAreWatched() {
        val (_, sc) = Apps.main()
        val now = System.currentTimeMillis()
        // Europe restarts in an hour and America restarted a millisecond ago, so only one alarm is
        // set.
        sc.vigilarReinicio("""[{"region":"Europa","reinicio":${now + hour}},{"region":"América","reinicio":${now - 1}}]""")
        assertEquals(1, alarms.scheduledAlarms.size)
        ring(alarms.scheduledAlarms.single())
        // The reminder title names the region whose restart is coming.
        assertEquals("Reinicio del servidor Europa", posted.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun remoteDataComesOnlyFromTheDataHostOverHttps() {
        // A separate server whose data host serves an empty JSON array at the events path.
        val root = Files.createTempDirectory("servers").toFile()
        File(root, "files.game-host.example/movil/eventos.json").apply { parentFile.mkdirs() }.writeText("[]")
        val server = StubServer(root).start()
        try {
            val (_, sc) = Apps.main()
            sc.pedir("a", "https://files.game-host.example/movil/eventos.json")
            sc.pedir("b", "https://evil.example/x.json")
            // Each request answers through scApp.respuesta with its id, a success flag and either
            // the body or the refusal reason.
            sc.pedir("c", "http://files.game-host.example/movil/eventos.json")
            Apps.idleUntil { PageRecorder.scripts.count { it.startsWith("scApp.respuesta(") } == 3 }
            assertTrue(PageRecorder.scripts.contains("scApp.respuesta(\"a\", true, \"[]\")"))
            assertTrue(PageRecorder.scripts.contains("scApp.respuesta(\"b\", false, \"host not allowed\")"))
            // Both the other host and the data host over plain http are refused with "host not
            // allowed".
            assertTrue(PageRecorder.scripts.contains("scApp.respuesta(\"c\", false, \"host not allowed\")"))
        } finally {
            server.stop()
        }
    }

    @After
    fun clear() = PageRecorder.scripts.clear()
}
