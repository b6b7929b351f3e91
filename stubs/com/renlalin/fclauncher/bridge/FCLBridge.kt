/*
 * Stand-in for the bridge to the game: the real one starts the game's JVM with its renderer in
 * this process, a whole engine that is not rebuilt. For a launch this one runs a stand-in game on
 * a thread: it writes a log as the game does ("Loading N mods" with N the jars in mods/,
 * "preparing JARs on first launch" the first time an instance runs, "Reloading ResourceManager",
 * "Game took S seconds to start"), signals its first frame, then counts frames (getFramesTotal)
 * at the instance's maxFps from options.txt (60 when unset) until it is told to quit, and ends
 * with code 0. An instance it can't start (a mod jar that isn't a valid archive) ends at once with
 * code 1 and the game's "Mod discovery failed" line.
 */
package com.renlalin.fclauncher.bridge

import java.io.File
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipFile

object FCLBridge {
    interface Callback {
        fun onLog(chunk: String)
        fun onFirstFrame()
        fun onExit(code: Int)
    }

    private val frames = AtomicLong()

    @Volatile
    private var game: Thread? = null

    @Volatile
    private var quit = false

    /** Frames drawn since the process started. */
    @JvmStatic
    fun getFramesTotal(): Long = frames.get()

    @JvmStatic
    fun isRunning(): Boolean = game?.isAlive == true

    /** The player quits the game (its own menu). */
    @JvmStatic
    fun quit() {
        quit = true
    }

    @JvmStatic
    fun launch(runDir: File, args: List<String>, callback: Callback) {
        quit = false
        game = Thread({ play(runDir, args, callback) }, "Stand-in game").apply { isDaemon = true; start() }
    }

    private fun play(runDir: File, args: List<String>, callback: Callback) {
        val start = System.currentTimeMillis()
        fun log(line: String) = callback.onLog("[${Thread.currentThread().name}/INFO]: $line\n")
        log("Launching with ${args.joinToString(" ") { if (it.length > 40) it.take(40) + "…" else it }}")
        val mods = File(runDir, "mods").listFiles { f -> f.name.endsWith(".jar") }.orEmpty().sortedBy { it.name }
        val broken = mods.firstOrNull { runCatching { ZipFile(it).close() }.isFailure }
        if (broken != null) {
            callback.onLog("[main/ERROR]: Mod discovery failed: ${broken.name} is not a valid mod file\n")
            return callback.onExit(1)
        }
        log("Loading ${mods.size} mods")
        val prepared = File(runDir, ".standin-prepared")
        if (!prepared.exists()) {
            log("preparing JARs on first launch")
            prepared.writeText("")
        }
        Thread.sleep(300)
        log("Reloading ResourceManager: vanilla, fabric")
        Thread.sleep(300)
        callback.onFirstFrame()
        val fps = runCatching {
            File(runDir, "options.txt").readLines().first { it.startsWith("maxFps:") }.substringAfter(':').trim().toInt()
        }.getOrDefault(60).coerceIn(1, 260)
        var ready = false
        var last = System.currentTimeMillis()
        var owed = 0.0
        while (!quit) {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            owed += (now - last) * fps / 1000.0
            last = now
            frames.addAndGet(owed.toLong())
            owed -= owed.toLong()
            if (!ready && now - start >= 900) {
                ready = true
                log("Game took %.3f seconds to start".format(java.util.Locale.ROOT, (now - start) / 1000.0))
            }
        }
        log("Stopping!")
        callback.onExit(0)
    }
}
