/*
 * The launcher's folders, set once from the app's Context by loadPaths: private files, cache,
 * logs, touch layouts, and the shared root that holds the game directory.
 */
package com.renlalin.fclauncher.utils

import android.content.Context
import java.io.File

object FCLPath {
    lateinit var FILES_DIR: String
    lateinit var CACHE_DIR: String
    lateinit var LOG_DIR: String
    lateinit var CONTROLLER_DIR: String
    lateinit var SC_SHARED_ROOT: String
    /** The game directory (.minecraft) under SC_SHARED_ROOT. */
    lateinit var GAME_DIR: String

    @JvmStatic
    fun loadPaths(context: Context) {
        val files = context.filesDir
        FILES_DIR = files.path
        CACHE_DIR = context.cacheDir.path
        LOG_DIR = File(files, "log").path
        CONTROLLER_DIR = File(files, "control").path
        SC_SHARED_ROOT = (context.getExternalFilesDir(null) ?: files).path
        GAME_DIR = File(SC_SHARED_ROOT, ".minecraft").path
    }
}
