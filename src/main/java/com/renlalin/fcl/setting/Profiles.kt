/*
 * The launcher's one profile: the game directory under FCLPath, with its global launch setting
 * and selected version kept in profiles.json among the app's files. load runs at start-up.
 */
package com.renlalin.fcl.setting

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renlalin.fclauncher.utils.FCLPath
import java.io.File

object Profiles {
    private val GSON = Gson()
    private lateinit var selected: Profile

    private fun file() = File(FCLPath.FILES_DIR, "profiles.json")

    @JvmStatic
    @Synchronized
    fun load() {
        val json = runCatching { JsonParser.parseString(file().readText()).asJsonObject }.getOrNull()
        val global = json?.get("global")?.let { GSON.fromJson(it, VersionSetting::class.java) } ?: VersionSetting()
        val version = json?.get("selectedVersion")?.takeIf { it.isJsonPrimitive }?.asString
        selected = Profile(File(FCLPath.GAME_DIR), global, version)
        global.saver = ::save
    }

    @JvmStatic
    @Synchronized
    fun save() {
        val json = JsonObject()
        json.add("global", GSON.toJsonTree(selected.globalVersionSetting))
        selected.selectedVersion?.let { json.addProperty("selectedVersion", it) }
        file().apply { parentFile?.mkdirs() }.writeText(json.toString())
    }

    @JvmStatic
    fun getSelectedProfile(): Profile = selected

    @JvmStatic
    fun getSelectedVersion(): String? = selected.selectedVersion
}
