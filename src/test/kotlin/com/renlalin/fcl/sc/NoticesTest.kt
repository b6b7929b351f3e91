/*
 * Robolectric test of ScAvisos.enviar against a StubServer serving a temporary directory. A second
 * notice with the same code inside the minute is dropped. Only known extra fields reach the query,
 * nothing is sent while notices are off, and when the first host fails the second host is tried.
 */
package com.renlalin.fcl.sc

import com.renlalin.fcl.Apps
import com.renlalin.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/** Its own class: a notice code is sent at most once a minute per process. */
@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    /**
     * Each path under this directory, beginning with a host name, is what the server answers for
     * that host.
     */
    private val root = Files.createTempDirectory("servers").toFile()
    private val server = StubServer(root).start()

    @After
    fun stop() = server.stop()

    @Test
    fun aNoticeReachesTheReportHostOnceAMinuteWhileNoticesAreOn() {
        File(root, "primero.juegos.example/launcher/informe.txt").apply { parentFile.mkdirs() }.writeText("ok")
        val (activity, _) = Apps.main()
        // The "c" entry in the extras does not replace the notice code, and ex and b are left out
        // of the query.
        ScAvisos.enviar(activity, "SC-43", mapOf("n" to "IOException", "ex" to "x", "b" to "con espacio", "c" to "SC-99"))
        ScAvisos.enviar(activity, "SC-43", mapOf("n" to "Otra"))
        Apps.idleUntil { server.requests.isNotEmpty() }
        Thread.sleep(500)
        // Only the first SC-43 call goes out; the second falls within the same minute. Of the
        // first call's extras only n=IOException appears, after the fixed v, p, r and a fields.
        assertEquals(listOf("GET primero.juegos.example/launcher/informe.txt?c=SC-43&v=1.0.0&p=movil&r=normal&a=android&n=IOException"), server.requests)

        // With notices off nothing is sent; when the first host fails, the second is tried.
        ScAvisos.setActivo(activity, false)
        // Sent while notices are off, so SC-44 must never reach the server.
        ScAvisos.enviar(activity, "SC-44")
        ScAvisos.setActivo(activity, true)
        File(root, "primero.juegos.example/launcher/informe.txt").delete()
        ScAvisos.enviar(activity, "SC-45")
        Apps.idleUntil { server.requests.size == 3 }
        // The first request is the SC-43 from above; with the first host's file deleted, SC-45 is
        // requested from the first host and then from the second, for three requests in all.
        assertEquals(listOf("primero", "segundo"), server.requests.drop(1).map { it.substringAfter("GET ").substringBefore('.') })
        assertEquals(true, server.requests.drop(1).all { it.contains("?c=SC-45&") })
    }
}
