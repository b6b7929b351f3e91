/*
 * Where the launcher's work runs: a pool of daemon threads for I/O, and the main thread.
 */
package com.renlalin.fclcore.task

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Schedulers {
    private val IO: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "FCL IO").apply { isDaemon = true }
    }
    private val UI = Executor { Handler(Looper.getMainLooper()).post(it) }

    @JvmStatic
    fun io(): ExecutorService = IO

    @JvmStatic
    fun androidUIThread(): Executor = UI
}
