/*
 * Provides a flag comparison, a holder for a completion, and SerialExecutor, which queues commands
 * and hands them to another executor one at a time.
 */
package util

import app.tasks.TaskRunner
import java.util.ArrayDeque
import java.util.concurrent.Executor

object Flags {
    fun matches(value: Int, case: Int) = value == case
}

/** future is a futures.TaskCompletion. */
class ResultHolder(val future: Any?)

/** Runs the commands handed to it one after another on executor. */
class SerialExecutor(private val executor: Executor) : Executor {
    private val queue = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        // Wraps each command in a TaskRunner given this executor and kind 1 before queueing it.
        queue.add(TaskRunner(this, 1, command))
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        // Both methods lock the same monitor, so queue and active always change together. An empty
        // queue sets active to null, so the next execute starts again; until then, later commands
        // wait in the queue for scheduleNext to run.
        active = queue.poll()
        active?.let { executor.execute(it) }
    }
}
