/*
 * A game directory with its versions, its global launch setting and the selected version.
 * Changes are saved through Profiles.
 */
package com.renlalin.fcl.setting

import com.renlalin.fcl.game.FCLGameRepository
import com.renlalin.fclcore.download.DefaultDependencyManager
import java.io.File

class Profile(gameDir: File, val globalVersionSetting: VersionSetting, selectedVersion: String?) {
    val repository = FCLGameRepository(gameDir) { globalVersionSetting }

    var selectedVersion: String? = selectedVersion
        private set

    /** What installs game versions into this profile. */
    val dependency = DefaultDependencyManager(repository)

    /** The version's own setting, or the global one when the version has none. */
    fun getVersionSetting(id: String?): VersionSetting =
        id?.let { repository.getVersionSetting(it) } ?: globalVersionSetting

    fun setSelectedVersion(id: String) {
        selectedVersion = id
        Profiles.save()
    }
}
