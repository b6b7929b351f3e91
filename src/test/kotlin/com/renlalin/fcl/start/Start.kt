/*
 * The start command (README): runs the app in Robolectric, its host, the way a phone would. With
 * the stand-in servers of stubs/ up on the files under target/start-servers (a small pack is laid
 * there when none is), it starts
 * SplashActivity, then plays the page's part, since Robolectric's WebView runs no JavaScript: it
 * reads page calls from standard input, one a line (SCB.empezar(), SC.entrarNoPremium("Steve"),
 * SC.jugar()), runs each on the bridge object of the page now shown, and prints each script the
 * app evaluates on its pages, each activity it starts and what each call returns.
 */
package com.renlalin.fcl.start

import android.app.Activity
import android.app.ActivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.renlalin.fcl.PageRecorder
import com.renlalin.fcl.Packs
import com.renlalin.fcl.activity.SplashActivity
import com.renlalin.stub.StubServer
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { println("failed: ${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartSession {
    private var current: Activity? = null
    private var lastScript = System.currentTimeMillis()

    @Test
    fun run() {
        val servers = File("target/start-servers").apply { mkdirs() }
        // A small pack, unless one is there already.
        if (!Packs.manifest(servers).isFile) Packs.publish(servers, "1")
        val server = StubServer(servers).start()
        PageRecorder.onScript = { println("page: $it"); lastScript = System.currentTimeMillis() }
        try {
            // A phone with 6 GB of memory (Robolectric's device reports none).
            val am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
            shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 6144L shl 20 })
            println("activity: ${SplashActivity::class.java.name}")
            current = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            settle()
            while (true) {
                val line = readlnOrNull()?.trim() ?: break
                if (line.isEmpty()) continue
                val call = Regex("""(\w+)\.(\w+)\((.*)\)""").matchEntire(line)
                if (call == null) { println("not a page call: $line"); continue }
                val (obj, name, args) = call.destructured
                runCatching { invoke(obj, name, JSONArray("[$args]")) }
                    .onSuccess { if (it != null && it != Unit) println("return: $it") }
                    .onFailure { println("error: ${it.cause ?: it}") }
                settle()
            }
        } finally {
            PageRecorder.onScript = null
            server.stop()
        }
    }

    private fun invoke(obj: String, name: String, args: JSONArray): Any? {
        val bridge = pages(current!!.window.decorView).firstNotNullOfOrNull { shadowOf(it).getJavascriptInterface(obj) }
            ?: throw IllegalStateException("no page with $obj is shown")
        val method = bridge.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.length() }
        method.isAccessible = true
        return method.invoke(bridge, *Array(args.length()) { args.get(it).toString() })
    }

    private fun pages(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { pages(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main thread until the app has been quiet for half a second (a minute at most), following started activities. */
    private fun settle() {
        val end = System.currentTimeMillis() + 60_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(current!!).nextStartedActivity
            if (next != null) {
                println("activity: ${next.component?.className ?: next}")
                val cls = next.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
                if (cls != null && Activity::class.java.isAssignableFrom(cls)) {
                    @Suppress("UNCHECKED_CAST")
                    current = Robolectric.buildActivity(cls as Class<Activity>, next).setup().get()
                }
                quietSince = System.currentTimeMillis()
            }
            if (lastScript > quietSince) quietSince = lastScript
            if (System.currentTimeMillis() - quietSince > 500) return
            Thread.sleep(20)
        }
    }
}
