/*
 * A game directory with its versions, its global launch setting and the selected version.
 * Changes are saved through Profiles.
 */
package com.renlalin.fcl.setting

import com.renlalin.fcl.game.FCLGameRepository
import java.io.File

class Profile(gameDir: File, val globalVersionSetting: VersionSetting, selectedVersion: String?) {
    /** What installs game versions into this profile. Filled by the play issue. */
    class Dependency

    val repository = FCLGameRepository(gameDir) { globalVersionSetting }

    var selectedVersion: String? = selectedVersion
        private set

    val dependency: Dependency get() = throw UnsupportedOperationException("game download: owed by the play issue")

    /** The version's own setting, or the global one when the version has none. */
    fun getVersionSetting(id: String?): VersionSetting =
        id?.let { repository.getVersionSetting(it) } ?: globalVersionSetting

    fun setSelectedVersion(id: String) {
        selectedVersion = id
        Profiles.save()
    }
}
