/*
 * Installs a Modrinth modpack into an instance: the game version its dependencies name, every
 * file of its index that the client supports (downloaded, SHA-1 checked; one whose path leaves
 * the instance is not written), and its overrides; then the files the previous install of this pack left and this
 * one does not name are removed, and the modpack configuration is written. All but the last run
 * in parallel, before execute.
 */
package com.renlalin.fclcore.mod.modrinth

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renlalin.fclcore.download.DefaultDependencyManager
import com.renlalin.fclcore.mod.Modpack
import com.renlalin.fclcore.mod.ModpackInstallTask
import com.renlalin.fclcore.task.FileDownloadTask
import com.renlalin.fclcore.task.Task
import java.io.File
import java.io.IOException
import java.net.URL

class ModrinthInstallTask(
    dependency: DefaultDependencyManager,
    zipFile: File,
    private val modpack: Modpack,
    private val manifest: ModrinthManifest,
    private val name: String,
) : Task<Unit>() {
    private val repository = dependency.repository
    private val runDir = repository.getRunDirectory(name).canonicalFile
    private val overrides = ModpackInstallTask(zipFile, runDir, manifest, listOf("overrides/", "client-overrides/"))
    private val files = manifest.files.filter { it.env?.get("client") != "unsupported" }

    override val dependents: Collection<Task<*>> by lazy { buildList {
        val gameVersion = manifest.dependencies["minecraft"] ?: throw IOException("the modpack names no game version")
        add(dependency.gameBuilder(name, gameVersion, manifest.dependencies - "minecraft"))
        add(overrides)
        for (f in files) {
            // A path outside the instance is not written; the pack's check refuses it afterwards.
            val target = File(runDir, f.path).canonicalFile
            if (!target.path.startsWith(runDir.path + File.separator)) continue
            val url = f.downloads.firstOrNull() ?: throw IOException("no download for ${f.path}")
            add(FileDownloadTask(URL(url), target, f.hashes["sha1"]))
        }
    } }

    override fun execute() {
        val config = repository.getModpackConfiguration(name)
        val now = files.map { it.path }.toSet() + overrides.paths
        val before = runCatching { JsonParser.parseString(config.readText()).asJsonObject.getAsJsonArray("files").map { it.asString } }
            .getOrDefault(emptyList())
        for (old in before - now) {
            val f = File(runDir, old).canonicalFile
            if (f.path.startsWith(runDir.path + File.separator)) f.delete()
        }
        val json = JsonObject().apply {
            addProperty("type", "Modrinth")
            addProperty("name", modpack.name)
            addProperty("version", modpack.version)
            add("files", Gson().toJsonTree(now.sorted()))
        }
        config.writeText(json.toString())
    }
}
