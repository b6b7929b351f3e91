/*
 * Tests TaskExecutor through small Step tasks whose dependents run before them, and a Recorder
 * listener that logs each callback. Its latch opens on onStop, so the test can wait for the run to
 * end. The checks cover the order of ready and finished events, the stage a dependent inherits,
 * how a failure spreads up to the parent and stops the run, and how cancel ends a running task.
 */
package com.renlalin.fclcore.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class TaskExecutorTest {
    private class Step(val name: String, val before: List<Task<*>> = emptyList(), val body: () -> Unit = {}) : Task<Unit>() {
        override val dependents get() = before
        override fun execute() = body()
    }

    private class Recorder : TaskListener() {
        val events = CopyOnWriteArrayList<String>()
        val done = CountDownLatch(1)
        var success: Boolean? = null
        override fun onReady(task: Task<*>) { events += "ready ${(task as Step).name} ${task.inheritedStage}" }
        override fun onFinished(task: Task<*>) { events += "finished ${(task as Step).name}" }
        override fun onFailed(task: Task<*>, throwable: Throwable) { events += "failed ${(task as Step).name}" }
        override fun onStop(success: Boolean, executor: TaskExecutor) { this.success = success; done.countDown() }
    }

    @Test
    fun dependentsRunFirstWithTheParentsStageAndAFailureStopsTheRun() {
        val boom = IllegalStateException("boom")
        val child = Step("child")
        val root = Step("root", listOf(child)).apply { stage = "launch.state.version" }
        val ok = Recorder()
        val executor = root.executor(ok).start()
        assertTrue(ok.done.await(5, TimeUnit.SECONDS))
        // The root is ready first with no inherited stage. The child then gets ready with the
        // root's stage and finishes before the root, and taskCount counts both.
        assertEquals(listOf("ready root null", "ready child launch.state.version", "finished child", "finished root"), ok.events)
        assertEquals(true, ok.success)
        assertEquals(2, executor.taskCount)

        val failing = Recorder()
        // When a dependent throws, both it and its parent report failure, and the root never
        // finishes. executor.exception is the exact thrown object.
        val bad = Step("root", listOf(Step("bad") { throw boom })).executor(failing).start()
        assertTrue(failing.done.await(5, TimeUnit.SECONDS))
        assertEquals(false, failing.success)
        assertSame(boom, bad.exception)
        assertEquals(listOf("failed bad", "failed root"), failing.events.filter { it.startsWith("failed") })
        assertFalse("finished root" in failing.events)
    }

    @Test
    fun cancelInterruptsTheRunningTask() {
        val started = CountDownLatch(1)
        val rec = Recorder()
        // The step sleeps for a minute. Because the run stops within five seconds after cancel
        // with success false, cancel must interrupt the running task rather than wait for it.
        val executor = Step("slow") { started.countDown(); Thread.sleep(60_000) }.executor(rec).start()
        assertTrue(started.await(5, TimeUnit.SECONDS))
        executor.cancel()
        assertTrue(rec.done.await(5, TimeUnit.SECONDS))
        assertEquals(false, rec.success)
    }
}
