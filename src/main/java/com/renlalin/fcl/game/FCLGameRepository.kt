/*
 * The versions in the game directory. Filled by the settings issue.
 */
package com.renlalin.fcl.game

import com.renlalin.fcl.setting.VersionSetting
import java.io.File

class FCLGameRepository {
    val isLoaded: Boolean get() = owed()
    val baseDirectory: File get() = owed()
    fun refreshVersions(): Unit = owed()
    fun hasVersion(id: String): Boolean = owed()
    fun getRunDirectory(id: String): File = owed()
    fun getVersionJson(id: String): File = owed()
    fun getModpackConfiguration(id: String): File = owed()
    fun getVersionSetting(id: String): VersionSetting? = owed()
    fun specializeVersionSetting(id: String): VersionSetting? = owed()

    private fun owed(): Nothing = throw UnsupportedOperationException("game repository: owed by the settings issue")
}
