/*
 * A unit of the launcher's work. Filled by the play issue (task system).
 */
package com.renlalin.fclcore.task

abstract class Task<T> {
    var stage: String? = null
    var inheritedStage: String? = null

    fun executor(listener: TaskListener): TaskExecutor =
        throw UnsupportedOperationException("task system: owed by the play issue")
}
