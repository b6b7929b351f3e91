/*
 * Callbacks of a TaskExecutor's run; each does nothing unless overridden. onReady comes when a
 * task is scheduled, onRunning when it starts, onFinished or onFailed when it ends, and onStop
 * once when the whole run ends.
 */
package com.renlalin.fclcore.task

abstract class TaskListener {
    open fun onReady(task: Task<*>) {}
    open fun onRunning(task: Task<*>) {}
    open fun onFinished(task: Task<*>) {}
    open fun onFailed(task: Task<*>, throwable: Throwable) {}
    open fun onStop(success: Boolean, executor: TaskExecutor) {}
}
