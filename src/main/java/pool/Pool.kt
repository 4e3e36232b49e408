/*
 * Holds sets of running and waiting schedulers plus the task keys; update runs a scheduler's
 * onChanged at once on the caller's thread.
 */
package pool

import scheduler.Scheduler

class Pool {
    /** Sets of Schedulers, and the map of task keys. */
    val running: Any? = HashSet<Scheduler>()
    val waiting: Any? = HashSet<Scheduler>()
    val keys: Any? = HashMap<Any?, Any?>()

    fun update(s: Scheduler) = s.onChanged.run()
}
