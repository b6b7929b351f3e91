/*
 * Runs a task and what it depends on. Filled by the play issue (task system).
 */
package com.renlalin.fclcore.task

class TaskExecutor {
    val exception: Exception? = null
    val taskCount: Int = 0

    fun addTaskListener(listener: TaskListener): Unit = throw UnsupportedOperationException("task system: owed by the play issue")
    fun start(): Unit = throw UnsupportedOperationException("task system: owed by the play issue")
    fun cancel(): Unit = throw UnsupportedOperationException("task system: owed by the play issue")
}
