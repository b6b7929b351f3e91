/*
 * Installs a Modrinth modpack into an instance. Filled by the play issue (modpack install).
 */
package com.renlalin.fclcore.mod.modrinth

import com.renlalin.fcl.setting.Profile
import com.renlalin.fclcore.mod.Modpack
import com.renlalin.fclcore.task.Task
import java.io.File

class ModrinthInstallTask(
    dependency: Profile.Dependency,
    zipFile: File,
    modpack: Modpack,
    manifest: ModrinthManifest,
    name: String,
) : Task<Unit>() {
    init {
        throw UnsupportedOperationException("modpack install: owed by the play issue")
    }
}
