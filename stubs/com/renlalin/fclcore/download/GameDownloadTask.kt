/*
 * Stand-in for the game-version download: the real one fetches the game's own files (client,
 * libraries, assets) from the game maker's servers, which this project can't reach. This one
 * writes what those files would leave behind for the launcher: the version JSON
 * (versions/<name>/<name>.json) with the game version, the loaders and the libraries it names,
 * and the client jar it names.
 */
package com.renlalin.fclcore.download

import com.renlalin.fclcore.task.Task
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class GameDownloadTask(
    private val versionDir: File,
    private val name: String,
    private val gameVersion: String,
    private val loaders: Map<String, String>,
) : Task<Unit>() {
    override fun execute() {
        versionDir.mkdirs()
        val libraries = JSONArray()
        loaders.forEach { (loader, version) -> libraries.put(JSONObject().put("name", "$loader:$version")) }
        File(versionDir, "$name.jar").writeText("stand-in client $gameVersion\n")
        val json = JSONObject()
            .put("id", name)
            .put("gameVersion", gameVersion)
            .put("jar", "$name.jar")
            .put("mainClass", "net.minecraft.client.main.Main")
            .put("libraries", libraries)
        File(versionDir, "$name.json").writeText(json.toString(2))
    }
}
