/*
 * The launcher's log: one java.util.logging Logger, which start also writes to a file in the
 * log folder (FCLPath.LOG_DIR), where the support report collects it.
 */
package com.renlalin.fclcore.util

import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import java.util.logging.SimpleFormatter

object Logging {
    @JvmField
    val LOG: Logger = Logger.getLogger("FCL")

    @Volatile
    private var file: FileHandler? = null

    /** Adds the file handler once; later calls keep the first. */
    @JvmStatic
    @Synchronized
    fun start(logDir: String) {
        if (file != null) return
        File(logDir).mkdirs()
        file = FileHandler(File(logDir, "fcl.log").path, 1 shl 20, 2, true).apply {
            formatter = SimpleFormatter()
            level = Level.ALL
        }.also { LOG.addHandler(it) }
    }
}
