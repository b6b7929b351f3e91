/*
 * The selected profile. Filled by the settings issue.
 */
package com.renlalin.fcl.setting

object Profiles {
    @JvmStatic
    fun getSelectedProfile(): Profile = throw UnsupportedOperationException("profiles: owed by the settings issue")

    @JvmStatic
    fun getSelectedVersion(): String? = throw UnsupportedOperationException("profiles: owed by the settings issue")
}
