package com.renlalin.fcl.update

import com.renlalin.fcl.Apps
import com.renlalin.fcl.PageRecorder
import com.renlalin.fcl.Updates
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.sc.ScBridge
import com.renlalin.stub.StubServer
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/** A signed-in main screen of an app signed with the update key, allowed to install, with the stand-in servers up. */
abstract class UpdateSession {
    protected val root = Files.createTempDirectory("servers").toFile()
    protected val server = StubServer(root).start()
    protected lateinit var activity: MainActivity
    protected lateinit var sc: ScBridge
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun ready() {
        PageRecorder.scripts.clear()
        val (a, b) = Apps.main()
        activity = a; sc = b
        sc.entrarNoPremium("Steve")
        Updates.trustUpdateKey(activity)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun stop() = server.stop()

    protected fun waitFor(prefix: String) = Apps.idleUntil(30_000) { PageRecorder.scripts.any { it.startsWith(prefix) } }

    /** What the app started, from any of its contexts (each start is seen once). */
    protected fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()
}
