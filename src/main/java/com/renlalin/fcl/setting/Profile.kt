/*
 * A game directory with its versions and settings. Filled by the settings issue.
 */
package com.renlalin.fcl.setting

import com.renlalin.fcl.game.FCLGameRepository

class Profile {
    /** What installs game versions into this profile. Filled by the play issue. */
    class Dependency

    val repository: FCLGameRepository get() = owed()
    val globalVersionSetting: VersionSetting get() = owed()
    val dependency: Dependency get() = owed()
    fun getVersionSetting(id: String?): VersionSetting = owed()
    fun setSelectedVersion(id: String): Unit = owed()

    private fun owed(): Nothing = throw UnsupportedOperationException("profiles: owed by the settings issue")
}
