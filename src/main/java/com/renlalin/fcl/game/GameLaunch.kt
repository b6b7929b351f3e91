/*
 * The launch of a version as tasks, one a stage, run in order: launch.state.version (the
 * version's JSON is read), launch.state.dependencies (the game files it names are there,
 * installed again through the profile's dependency manager when missing),
 * launch.state.logging_in (the account gives the player's name, UUID and token) and
 * launch.state.waiting_launching (the launch arguments: the heap from ScMemoria.heapMb, or the
 * setting's maxMemory when that gives -1; the setting's Java arguments; the server to join; the
 * renderer).
 */
package com.renlalin.fcl.game

import android.content.Context
import com.renlalin.fcl.sc.ScMemoria
import com.renlalin.fcl.setting.Profile
import com.renlalin.fclcore.auth.Account
import com.renlalin.fclcore.auth.microsoft.MicrosoftAccount
import com.renlalin.fclcore.task.Task
import org.json.JSONObject
import java.io.File
import java.io.IOException

class GameLaunch(private val context: Context, private val profile: Profile, val version: String, private val account: Account) {
    val runDirectory: File = profile.repository.getRunDirectory(version)
    private val setting = profile.getVersionSetting(version)
    val renderer: String = setting.renderer
    private lateinit var json: JSONObject

    /** The game's command line, ready once the last stage has run. */
    val arguments = ArrayList<String>()

    /** A stage of the launch. */
    private inner class Stage(name: String, private val before: () -> List<Task<*>> = { emptyList() }, private val body: () -> Unit) : Task<Unit>() {
        init { stage = name }
        override val dependents: Collection<Task<*>> get() = before()
        override fun execute() = body()
    }

    /** Runs [first], then [next]; it has no stage of its own, so each keeps its own. */
    private class Then(private val first: Task<*>, private val next: Task<*>?) : Task<Unit>() {
        override val dependents: Collection<Task<*>> get() = listOf(first)
        override val dependencies: Collection<Task<*>> get() = listOfNotNull(next)
        override fun execute() {}
    }

    private val jar get() = File(runDirectory, json.optString("jar", "$version.jar"))

    fun task(): Task<*> {
        val readVersion = Stage("launch.state.version") {
            json = JSONObject(profile.repository.getVersionJson(version).readText())
        }
        val files = Stage("launch.state.dependencies", before = {
            if (jar.isFile) emptyList()
            else listOf(profile.dependency.gameBuilder(version, json.getString("gameVersion"), loaders()))
        }) {
            if (!jar.isFile) throw IOException("missing game file ${jar.name}")
        }
        val player = arrayOfNulls<String>(3)
        val login = Stage("launch.state.logging_in") {
            player[0] = account.username
            player[1] = account.uuid.toString().replace("-", "")
            player[2] = (account as? MicrosoftAccount)?.accessToken ?: "0"
        }
        val launch = Stage("launch.state.waiting_launching") {
            val heap = ScMemoria.heapMb(context, version, setting).takeIf { it != -1 } ?: setting.maxMemory
            arguments += "-Xmx${heap}m"
            arguments += setting.javaArgs.split(Regex("\\s+")).filter { it.isNotBlank() }
            arguments += listOf(json.optString("mainClass"), "--username", player[0]!!, "--uuid", player[1]!!,
                "--accessToken", player[2]!!, "--version", version, "--gameDir", runDirectory.path)
            if (setting.serverIp.isNotBlank()) arguments += listOf("--quickPlayMultiplayer", setting.serverIp)
        }
        return Then(readVersion, Then(files, Then(login, launch)))
    }

    private fun loaders(): Map<String, String> {
        val libraries = json.optJSONArray("libraries") ?: return emptyMap()
        return (0 until libraries.length()).map { libraries.getJSONObject(it).getString("name") }
            .associate { it.substringBefore(':') to it.substringAfter(':') }
    }
}
