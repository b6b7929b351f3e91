/*
 * Events by type: each channel hands an event to the consumers registered on it. registerWeak
 * holds a consumer weakly, so a listener that nobody keeps goes away by itself.
 */
package com.renlalin.fclcore.task

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer

class EventBus {
    class Channel<E> {
        private val consumers = CopyOnWriteArrayList<WeakReference<Consumer<E>>>()

        fun registerWeak(consumer: Consumer<E>) {
            consumers += WeakReference(consumer)
        }

        fun unregister(consumer: Consumer<E>) {
            consumers.removeIf { it.get().let { c -> c == null || c === consumer } }
        }

        fun fireEvent(event: E) {
            for (ref in consumers) ref.get()?.accept(event) ?: consumers.remove(ref)
        }
    }

    private val channels = ConcurrentHashMap<Class<*>, Channel<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <E> channel(type: Class<E>): Channel<E> = channels.computeIfAbsent(type) { Channel<E>() } as Channel<E>
}
