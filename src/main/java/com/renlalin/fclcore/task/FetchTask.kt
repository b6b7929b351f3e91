/*
 * A task that fetches over HTTP and reports its speed. Filled by the play issue (task system).
 */
package com.renlalin.fclcore.task

import java.util.function.Consumer

abstract class FetchTask<T> : Task<T>() {
    class SpeedEvent(val speed: Int)

    class Channel<E> {
        fun registerWeak(consumer: Consumer<E>): Unit = throw UnsupportedOperationException("task system: owed by the play issue")
        fun unregister(consumer: Consumer<E>): Unit = throw UnsupportedOperationException("task system: owed by the play issue")
    }

    class EventBus {
        fun <E> channel(type: Class<E>): Channel<E> = throw UnsupportedOperationException("task system: owed by the play issue")
    }

    companion object {
        @JvmField
        val speedEvent = EventBus()
    }
}
