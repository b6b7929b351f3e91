/*
 * A unit of the launcher's work, run by a TaskExecutor. Before execute, the tasks it depends on
 * (dependents) run in parallel; after it, the tasks it leads to (dependencies). stage names the
 * step a task belongs to; inheritedStage is the stage of the task that runs it, set by the
 * executor.
 */
package com.renlalin.fclcore.task

abstract class Task<T> {
    var stage: String? = null
    var inheritedStage: String? = null
        internal set

    /** Run before this task, in parallel; all must succeed. */
    open val dependents: Collection<Task<*>> get() = emptyList()

    /** Run after this task, in parallel; all must succeed. */
    open val dependencies: Collection<Task<*>> get() = emptyList()

    @Throws(Exception::class)
    abstract fun execute()

    fun executor(listener: TaskListener): TaskExecutor = TaskExecutor(this).apply { addTaskListener(listener) }
}
