/*
 * Runs a task with what it depends on and what it leads to on Schedulers' io pool. Every listener
 * hears onReady when a task is scheduled, onRunning when it starts, onFinished or onFailed when it
 * ends, and onStop once when the run ends. exception is the first failure; cancel stops what has
 * not run yet and interrupts what runs.
 */
package com.renlalin.fclcore.task

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

class TaskExecutor(private val root: Task<*>) {
    private val listeners = CopyOnWriteArrayList<TaskListener>()
    private val count = AtomicInteger()
    private val working = ConcurrentHashMap.newKeySet<Thread>()

    @Volatile
    private var cancelled = false

    @Volatile
    var exception: Exception? = null
        private set

    /** How many tasks have been scheduled so far. */
    val taskCount: Int get() = count.get()

    fun addTaskListener(listener: TaskListener) {
        listeners += listener
    }

    fun start(): TaskExecutor {
        Schedulers.io().execute {
            val ok = try {
                run(root, null)
                !cancelled
            } catch (e: Exception) {
                if (exception == null) exception = e
                false
            }
            listeners.forEach { it.onStop(ok, this) }
        }
        return this
    }

    fun cancel() {
        cancelled = true
        working.forEach { it.interrupt() }
    }

    private fun run(task: Task<*>, parent: Task<*>?) {
        if (cancelled) throw CancellationException("cancelled")
        if (parent != null) task.inheritedStage = parent.stage ?: parent.inheritedStage
        count.incrementAndGet()
        listeners.forEach { it.onReady(task) }
        try {
            runAll(task.dependents, task)
            if (cancelled) throw CancellationException("cancelled")
            listeners.forEach { it.onRunning(task) }
            val thread = Thread.currentThread()
            working += thread
            try {
                task.execute()
            } finally {
                working -= thread
                Thread.interrupted()
            }
            if (cancelled) throw CancellationException("cancelled")
            runAll(task.dependencies, task)
        } catch (e: Exception) {
            if (exception == null && !cancelled) exception = e
            listeners.forEach { it.onFailed(task, e) }
            throw e
        }
        listeners.forEach { it.onFinished(task) }
    }

    /** Runs the tasks in parallel and waits for all; the first failure is rethrown. */
    private fun runAll(tasks: Collection<Task<*>>, parent: Task<*>) {
        if (tasks.isEmpty()) return
        val futures: List<Future<*>> = tasks.map { t -> Schedulers.io().submit { run(t, parent) } }
        var failure: Exception? = null
        for (f in futures) {
            try {
                f.get()
            } catch (e: ExecutionException) {
                if (failure == null) failure = e.cause as? Exception ?: e
            }
        }
        failure?.let { throw it }
    }
}
