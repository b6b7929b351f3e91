/*
 * The launcher's log: one java.util.logging Logger, which start also writes to a file in the
 * log folder (FCLPath.LOG_DIR), where the support report collects it.
 */
package com.renlalin.fclcore.util

import java.io.File
import java.io.FileOutputStream
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import java.util.logging.StreamHandler

object Logging {
    @JvmField
    val LOG: Logger = Logger.getLogger("FCL")

    private var file: Handler? = null
    private var dir: String? = null

    /** Writes the log to fcl.log in [logDir]; a later call with another folder moves it there. */
    @JvmStatic
    @Synchronized
    fun start(logDir: String) {
        if (dir == logDir) return
        file?.let { LOG.removeHandler(it); it.close() }
        dir = logDir
        File(logDir).mkdirs()
        file = object : StreamHandler(FileOutputStream(File(logDir, "fcl.log"), true), SimpleFormatter()) {
            // Each record reaches the file at once, so a report made right after sees it.
            @Synchronized
            override fun publish(record: LogRecord) {
                super.publish(record)
                flush()
            }
        }.also { LOG.addHandler(it) }
    }
}
