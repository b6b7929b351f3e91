/*
 * The start command (README): runs the app in Robolectric, its host, the way a phone would. With
 * the stand-in servers of stubs/ up on the files under target/start-servers (a small pack is laid
 * there when none is), it starts SplashActivity and keeps the main thread running the main looper,
 * with the device's clock following real time, and every activity the app starts brought up. It
 * plays the page's part, since Robolectric's WebView runs no JavaScript: a thread of its own (the
 * WebView's bridge thread on a phone) reads page calls from standard input, one a line
 * (SCB.empezar(), SC.entrarNoPremium("Steve"), SC.jugar()), and runs each on the bridge object of
 * the page now shown. Beside page calls, a line may be a number of seconds to wait, `back` (the
 * back button; `back true` when the page answers that it closed an open panel), `tap <id>` (a tap
 * on the view of that id name on the screen shown, the game's `menu`) or `quit` (the player quits
 * the stand-in game). It prints each script the app evaluates on its pages, each activity it
 * starts and what each call returns; at the end of the input it stops once the app has been
 * quiet for a few seconds.
 */
package com.renlalin.fcl.start

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.renlalin.fcl.PageRecorder
import com.renlalin.fcl.Packs
import com.renlalin.fcl.activity.SplashActivity
import com.renlalin.fclauncher.bridge.FCLBridge
import com.renlalin.stub.StubServer
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { println("failed: ${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartSession {
    /** The app's activities, oldest first; the screen shown is the last one not finishing. */
    private val activities = mutableListOf<ActivityController<out Activity>>()

    @Volatile
    private var current: Activity? = null

    /** When the app last evaluated a page script or started an activity. */
    @Volatile
    private var lastEvent = System.currentTimeMillis()

    @Volatile
    private var inputEnded = false

    @Test
    fun run() {
        val servers = File("target/start-servers").apply { mkdirs() }
        // A small pack, unless one is there already.
        if (!Packs.manifest(servers).isFile) Packs.publish(servers, "1")
        val server = StubServer(servers).start()
        PageRecorder.onScript = { println("page: $it"); lastEvent = System.currentTimeMillis() }
        try {
            // A phone with 6 GB of memory (Robolectric's device reports none).
            val am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
            shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 6144L shl 20 })
            RuntimeEnvironment.getApplication().startActivity(
                Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            follow()
            thread(name = "Page bridge") { readInput() }
            val looper = shadowOf(Looper.getMainLooper())
            var clock = System.currentTimeMillis()
            while (!inputEnded || System.currentTimeMillis() - lastEvent < QUIET_AT_END_MS) {
                val now = System.currentTimeMillis()
                looper.idleFor(Duration.ofMillis(now - clock))
                clock = now
                follow()
                Thread.sleep(20)
            }
        } finally {
            PageRecorder.onScript = null
            server.stop()
        }
    }

    /** The bridge thread: each line of standard input in turn, each followed by the app settling. */
    private fun readInput() {
        while (true) {
            val line = readlnOrNull()?.trim() ?: break
            if (line.isEmpty()) continue
            line.toDoubleOrNull()?.let { Thread.sleep((it * 1000).toLong()); continue }
            val words = line.split(Regex("\\s+"))
            val call = Regex("""(\w+)\.(\w+)\((.*)\)""").matchEntire(line)
            runCatching {
                when {
                    words[0] == "back" && words.size <= 2 -> onMain {
                        val answer = words.getOrElse(1) { "false" }
                        PageRecorder.answer = { if (it.contains("scApp.atras()")) answer else "null" }
                        @Suppress("DEPRECATION")
                        shown().onBackPressed()
                    }
                    words[0] == "tap" && words.size == 2 -> onMain {
                        val a = shown()
                        val id = a.resources.getIdentifier(words[1], "id", a.packageName)
                        (a.findViewById<View>(id) ?: throw IllegalStateException("no view ${words[1]} is shown")).performClick()
                    }.let { }
                    line == "quit" -> FCLBridge.quit()
                    call != null -> {
                        val (obj, name, args) = call.destructured
                        invoke(obj, name, JSONArray("[$args]"))
                    }
                    else -> println("not a page call: $line")
                }
            }.onSuccess { if (it != null && it != Unit) println("return: $it") }
                .onFailure { println("error: ${it.cause ?: it}") }
            settle()
        }
        lastEvent = System.currentTimeMillis()
        inputEnded = true
    }

    private fun invoke(obj: String, name: String, args: JSONArray): Any? {
        val bridge = onMain { pages(shown().window.decorView).firstNotNullOfOrNull { shadowOf(it).getJavascriptInterface(obj) } }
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

    private fun shown(): Activity = current ?: throw IllegalStateException("the app shows no screen")

    /** Runs [f] on the main thread and waits for its result. */
    private fun <T> onMain(f: () -> T): T = FutureTask(f).also { Handler(Looper.getMainLooper()).post(it) }.get()

    /** Waits until the app has been quiet for half a second (a minute at most). */
    private fun settle() {
        val end = System.currentTimeMillis() + 60_000
        Thread.sleep(100)
        while (System.currentTimeMillis() - lastEvent < 500 && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /** Brings up each activity the app started, from an activity or from the application context, and destroys finished ones. */
    private fun follow() {
        while (true) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            val cls = next.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            println("activity: ${next.component?.className ?: next}")
            lastEvent = System.currentTimeMillis()
            if (cls == null || !Activity::class.java.isAssignableFrom(cls)) continue
            // A new task cleared of the old one's activities.
            if (next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) activities.forEach { it.get().finish() }
            closeFinished()
            @Suppress("UNCHECKED_CAST")
            activities += Robolectric.buildActivity(cls as Class<Activity>, next).setup()
        }
        closeFinished()
        current = activities.lastOrNull { !it.get().isFinishing }?.get()
    }

    private fun closeFinished() = activities.removeAll { it.get().isFinishing.also { done -> if (done) it.close() } }

    private companion object {
        /** How long the app must be quiet, at the end of the input, before the start stops. */
        const val QUIET_AT_END_MS = 5_000L
    }
}
