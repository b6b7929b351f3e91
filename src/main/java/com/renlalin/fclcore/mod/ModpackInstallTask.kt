/*
 * Extracts a modpack's overrides into its instance. Filled by the play issue (modpack install).
 */
package com.renlalin.fclcore.mod

import com.renlalin.fclcore.task.Task
import java.util.function.Supplier

class ModpackInstallTask<T> : Task<Unit>() {
    val filesDone: Int = 0
    val filesTotal: Int = 0
    fun messageProperty(): Supplier<String?> = throw UnsupportedOperationException("modpack install: owed by the play issue")
}
