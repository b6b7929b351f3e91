/*
 * Reads a modpack archive (its modrinth.index.json) and gives the task that installs it as a new
 * instance.
 */
package com.renlalin.fcl.game

import com.google.gson.Gson
import com.renlalin.fcl.setting.Profile
import com.renlalin.fclcore.mod.Modpack
import com.renlalin.fclcore.mod.modrinth.ModrinthInstallTask
import com.renlalin.fclcore.mod.modrinth.ModrinthManifest
import com.renlalin.fclcore.task.Task
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.nio.file.Path
import java.util.zip.ZipFile

object ModpackHelper {
    @JvmStatic
    fun readModpackManifest(file: Path, charset: Charset): Modpack = ZipFile(file.toFile(), charset).use { zip ->
        val entry = zip.getEntry("modrinth.index.json") ?: throw IOException("not a Modrinth modpack: ${file.fileName}")
        val manifest = zip.getInputStream(entry).reader(Charsets.UTF_8).use { Gson().fromJson(it, ModrinthManifest::class.java) }
        Modpack(manifest.name, manifest.versionId, manifest.dependencies["minecraft"], manifest)
    }

    @JvmStatic
    fun getInstallTask(profile: Profile, zipFile: File, name: String, modpack: Modpack): Task<*>? =
        (modpack.manifest as? ModrinthManifest)?.let { ModrinthInstallTask(profile.dependency, zipFile, modpack, it, name) }
}
