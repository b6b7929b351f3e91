/*
 * A task that fetches one URL over HTTP. While any fetch runs, a timer sends a SpeedEvent every
 * second on speedEvent's channel with the bytes per second of all of them together (0 when none
 * moved). A status other than 200 throws ResponseCodeException with the code.
 */
package com.renlalin.fclcore.task

import com.renlalin.fclcore.util.io.ResponseCodeException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

abstract class FetchTask<T>(protected val url: URL) : Task<T>() {
    /** Bytes per second of all running fetches. */
    class SpeedEvent(val speed: Int)

    /** Reads the body; [input] counts what it reads toward the speed. */
    @Throws(Exception::class)
    protected abstract fun read(input: InputStream)

    override fun execute() {
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        active.incrementAndGet()
        ensureTimer()
        try {
            if (c.responseCode != HttpURLConnection.HTTP_OK) throw ResponseCodeException(url.toString(), c.responseCode)
            c.inputStream.use { read(Counting(it)) }
        } finally {
            active.decrementAndGet()
            c.disconnect()
        }
    }

    private class Counting(private val input: InputStream) : InputStream() {
        override fun read(): Int = ByteArray(1).let { b -> if (read(b, 0, 1) <= 0) -1 else b[0].toInt() and 0xff }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (Thread.interrupted()) throw InterruptedIOException("cancelled")
            return input.read(b, off, len).also { if (it > 0) bytes.addAndGet(it.toLong()) }
        }
        override fun close() = input.close()
    }

    companion object {
        @JvmField
        val speedEvent = EventBus()

        private val bytes = AtomicLong()
        private val active = AtomicInteger()
        private var timer: Thread? = null

        @Synchronized
        private fun ensureTimer() {
            if (timer?.isAlive == true) return
            timer = Thread({
                while (active.get() > 0) {
                    runCatching { Thread.sleep(1000) }
                    speedEvent.channel(SpeedEvent::class.java)
                        .fireEvent(SpeedEvent(bytes.getAndSet(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()))
                }
            }, "FetchTask speed").apply { isDaemon = true; start() }
        }
    }
}
