/*
 * Scheduling records: a scheduler with its change callback and current task, a task with a start
 * action, a state pair and a key, and an active flag.
 */
package scheduler

class Scheduler(val onChanged: Runnable) {
    var current: Task? = null
}

/** state.first is a TaskState. */
class Task(val onStart: Runnable, val state: kotlin.Pair<Any?, Any?>?, private val key: Any?) {
    fun key() = key
}

class TaskState(private val active: Boolean) {
    fun isActive() = active
}
