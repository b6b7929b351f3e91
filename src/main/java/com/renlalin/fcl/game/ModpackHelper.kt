/*
 * Reads a modpack archive and gives the task that installs it. Filled by the play issue.
 */
package com.renlalin.fcl.game

import com.renlalin.fcl.setting.Profile
import com.renlalin.fclcore.mod.Modpack
import com.renlalin.fclcore.task.Task
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Path

object ModpackHelper {
    @JvmStatic
    fun readModpackManifest(file: Path, charset: Charset): Modpack =
        throw UnsupportedOperationException("modpack install: owed by the play issue")

    @JvmStatic
    fun getInstallTask(profile: Profile, zipFile: File, name: String, modpack: Modpack): Task<*>? =
        throw UnsupportedOperationException("modpack install: owed by the play issue")
}
