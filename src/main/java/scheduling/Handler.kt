/*
 * Defines priorities, and a handler switched by kind that serves as both completion listener and
 * mapper. Kind 11 stores a finished rollout load in a RolloutHolder, and kind 4 folds
 * dropped-event rows into ClientMetrics. Other kinds do nothing and map to null.
 */
package scheduling

import android.database.Cursor
import app.callbacks.Registry
import crash.RolloutHolder
import rollouts.Snapshot
import store.Mapper
import tasks.OnCompleteListener
import tasks.Promise

enum class Priority { DEFAULT, HIGHEST }

class Handler(val a: Any?, val b: Any?, val c: Any?, val kind: Int) : OnCompleteListener, Mapper {
    override fun onComplete(task: Promise<*>) {
        when (kind) {
            // With a PromiseImpl, a failed load leaves the result null, so the holder's snapshot
            // becomes null as well.
            11 -> (c as RolloutHolder).snapshot = task.result as Snapshot?
        }
    }

    override fun apply(request: Any?): Any? = when (kind) {
        // Rows of log_event_dropped are grouped by log source, each with its count per reason.
        4 -> {
            val cursor = request as Cursor
            val counts = b as MutableMap<Any?, Any?>
            while (cursor.moveToNext()) {
                // Rows (s,1,5), (s,2,3) and (t,1,7) give {s={1=5, 2=3}, t={1=7}}; when a source
                // and reason repeat, the last count wins.
                val reasons = counts.getOrPut(cursor.getString(0)) { HashMap<Int, Long>() } as MutableMap<Int, Long>
                reasons[cursor.getInt(1)] = cursor.getLong(2)
            }
            (c as Registry).build(counts)
        }
        else -> null
    }
}
