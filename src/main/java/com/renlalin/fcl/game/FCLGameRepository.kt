/*
 * The versions in a game directory: each lives as versions/<id>/<id>.json and runs in its own
 * folder versions/<id>, which also holds its own launch setting (fclversion.cfg) and, for a
 * version installed from a modpack, the modpack configuration (modpack.json).
 */
package com.renlalin.fcl.game

import com.google.gson.Gson
import com.renlalin.fcl.setting.VersionSetting
import java.io.File

class FCLGameRepository(val baseDirectory: File, private val global: () -> VersionSetting) {
    private val versions = HashSet<String>()
    private val settings = HashMap<String, VersionSetting>()

    var isLoaded = false
        private set

    /** Scans versions/ again: a version is a folder holding the JSON of its own name. */
    @Synchronized
    fun refreshVersions() {
        versions.clear()
        File(baseDirectory, "versions").listFiles()?.forEach { dir ->
            if (File(dir, dir.name + ".json").isFile) versions += dir.name
        }
        isLoaded = true
    }

    @Synchronized
    fun hasVersion(id: String): Boolean = id in versions

    fun getRunDirectory(id: String): File = File(baseDirectory, "versions/$id")

    fun getVersionJson(id: String): File = File(getRunDirectory(id), "$id.json")

    fun getModpackConfiguration(id: String): File = File(getRunDirectory(id), "modpack.json")

    private fun settingFile(id: String) = File(getRunDirectory(id), "fclversion.cfg")

    /** The version's own setting, or null when it has none. */
    @Synchronized
    fun getVersionSetting(id: String): VersionSetting? = settings[id] ?: settingFile(id)
        .takeIf { it.isFile }
        ?.let { f -> runCatching { GSON.fromJson(f.readText(), VersionSetting::class.java) }.getOrNull() }
        ?.also { attach(id, it) }

    /** Gives an existing version its own setting (a copy of the global one at first), saved. */
    @Synchronized
    fun specializeVersionSetting(id: String): VersionSetting? {
        if (!hasVersion(id)) return null
        getVersionSetting(id)?.let { if (it.isUsesGlobal) it.isUsesGlobal = false; return it }
        val setting = GSON.fromJson(GSON.toJson(global()), VersionSetting::class.java)
        attach(id, setting)
        save(id, setting)
        return setting
    }

    private fun attach(id: String, setting: VersionSetting) {
        settings[id] = setting
        setting.saver = { save(id, setting) }
    }

    private fun save(id: String, setting: VersionSetting) {
        settingFile(id).apply { parentFile?.mkdirs() }.writeText(GSON.toJson(setting))
    }

    companion object {
        private val GSON = Gson()
    }
}
