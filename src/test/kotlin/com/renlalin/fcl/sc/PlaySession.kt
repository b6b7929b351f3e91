package com.renlalin.fcl.sc

import android.content.pm.ApplicationInfo
import com.renlalin.fcl.Apps
import com.renlalin.fcl.PageRecorder
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.setting.Profiles
import com.renlalin.stub.StubServer
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** A signed-in main screen in a debuggable build that prepares without launching, with the stand-in servers up. */
abstract class PlaySession {
    protected val root = Files.createTempDirectory("servers").toFile()
    protected val server = StubServer(root).start()
    protected lateinit var activity: MainActivity
    protected lateinit var sc: ScBridge
    protected val run get() = Profiles.getSelectedProfile().repository.getRunDirectory(ScPack.INSTANCE)
    protected val options get() = File(run, "options.txt")

    @Before
    fun ready() = open(4096)

    /** The main screen on a device with [memoryMb] of memory. */
    protected fun open(memoryMb: Long) {
        PageRecorder.scripts.clear()
        val (a, b) = Apps.main(memoryMb)
        activity = a; sc = b
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        sc.entrarNoPremium("Steve")
        sc.debug("debug_no_launch", "1")
    }

    @After
    fun stop() = server.stop()

    /** Presses JUGAR (or Reparar) and waits until the page is told how it ended; returns that script. */
    protected fun play(repair: Boolean = false, press: () -> Unit = { if (repair) sc.reparar() else sc.jugar() }): String {
        PageRecorder.scripts.clear()
        press()
        Apps.idleUntil(90_000) { PageRecorder.scripts.any { it == "scApp.listo()" || it.startsWith("scApp.error") || it == "scApp.cancelado()" } }
        // The run ends (service stopped, busy flag released) right after the page is told.
        Apps.idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService != null }
        Thread.sleep(100)
        return PageRecorder.scripts.first { it == "scApp.listo()" || it.startsWith("scApp.error") || it == "scApp.cancelado()" }
    }
}
