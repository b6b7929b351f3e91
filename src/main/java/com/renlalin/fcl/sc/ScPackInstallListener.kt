/*
 * Listens to a modpack install run and feeds shared state back to the code that started it: it
 * records start times to log slow steps, tracks the running ModpackInstallTask and asks
 * ScPack.installPaint to redraw progress on each start and finish, keeps the first failure, and at
 * the end stores the outcome and releases the latch. The refs and atomics are owned by the caller,
 * which reads ok and error after waiting on the latch.
 */
package com.renlalin.fcl.sc

import com.renlalin.fclcore.mod.ModpackInstallTask
import com.renlalin.fclcore.task.Task
import com.renlalin.fclcore.task.TaskExecutor
import com.renlalin.fclcore.task.TaskListener
import com.renlalin.fclcore.util.Logging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.logging.Level
import kotlin.jvm.internal.Ref

// Listener de la instalación del pack: registra los pasos lentos, sigue la tarea de modpack en
// curso para repintar el progreso y guarda el primer fallo y el resultado final.
class ScPackInstallListener(
    private val inicios: ConcurrentHashMap<Task<*>, Long>,
    private val instalador: AtomicReference<ModpackInstallTask<*>>,
    private val executor: Ref.ObjectRef<TaskExecutor>,
    private val velocidad: AtomicInteger,
    private val pasosHechos: Ref.IntRef,
    private val fase: String,
    private val archivosVistos: Ref.LongRef,
    private val ultimoProgreso: Ref.LongRef,
    private val primerFallo: AtomicReference<Pair<Task<*>, Throwable>>,
    private val ok: Ref.BooleanRef,
    private val error: Ref.ObjectRef<Exception>,
    private val done: CountDownLatch
) : TaskListener() {
    override fun onRunning(task: Task<*>) {
        // The start time is kept per task so that onFinished can measure how long the step took.
        inicios[task] = System.currentTimeMillis()
        if (task is ModpackInstallTask<*>) {
            instalador.set(task)
            ScPack.installPaint(instalador, executor, velocidad, pasosHechos, fase, archivosVistos, ultimoProgreso)
        }
    }
    override fun onFinished(task: Task<*>) {
        // Only steps longer than 2000 ms are logged; a task with no recorded start is skipped.
        inicios.remove(task)?.let { val ms = System.currentTimeMillis() - it
            if (ms > 2000) Logging.LOG.log(Level.INFO, "SC pack: step ${task.javaClass.simpleName} took $ms ms") }
        // Cleared only if the finishing task is the one being tracked.
        if (instalador.get() === task) instalador.set(null)
        synchronized(pasosHechos) { pasosHechos.element += 1 }
        ScPack.installPaint(instalador, executor, velocidad, pasosHechos, fase, archivosVistos, ultimoProgreso)
    }
    override fun onFailed(task: Task<*>, throwable: Throwable) {
        inicios.remove(task)
        if (instalador.get() === task) instalador.set(null)
        // compareAndSet keeps only the first failure and ignores later ones.
        primerFallo.compareAndSet(null, task to throwable)
    }
    override fun onStop(success: Boolean, executor: TaskExecutor) {
        // The result is written before countDown, so the thread waiting on the latch sees it.
        ok.element = success; error.element = executor.exception; done.countDown()
    }
}
