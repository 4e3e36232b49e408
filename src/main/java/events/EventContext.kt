/*
 * Pairs a backend name with a priority; withPriority returns a copy and leaves the original
 * unchanged.
 */
package events

import scheduling.Priority

data class EventContext(val backendName: String, val priority: Priority) {
    fun withPriority(p: Priority) = copy(priority = p)
}

interface EventKey {
    fun handle(event: EventHandler)
}

class EventHandler(val payload: Any?)
