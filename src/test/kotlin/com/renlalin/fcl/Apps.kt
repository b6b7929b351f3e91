package com.renlalin.fcl

import android.app.ActivityManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.webkit.WebView
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.sc.ScBridge
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Test helpers: the main screen as the app builds it, its page's bridge, and waiting on the main looper. */
object Apps {
    /** The main screen, on a device with [memoryMb] of memory. */
    fun main(memoryMb: Long = 4096): Pair<MainActivity, ScBridge> {
        val am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = memoryMb shl 20 })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to shadowOf(page(activity)).getJavascriptInterface("SC") as ScBridge
    }

    fun page(activity: MainActivity): WebView =
        (0 until activity.binding.root.childCount).map { activity.binding.root.getChildAt(it) }.filterIsInstance<WebView>().single()

    /** A connected active network of [type] (ConnectivityManager.TYPE_*). */
    @Suppress("DEPRECATION")
    fun network(type: Int) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    }

    /** Runs the main looper until [done] holds, for at most [ms]. */
    fun idleUntil(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
