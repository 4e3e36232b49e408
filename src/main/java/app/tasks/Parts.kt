/*
 * Defines a contract for observing back dispatch, and a Runnable whose kind picks its job; kind 10
 * moves a pending value from the settings cache into the session's metadata file.
 */
package app.tasks

import crash.Settings
import java.util.concurrent.atomic.AtomicMarkableReference

interface OnBackController {
    fun addObserverForBackInvoker(dispatcher: OnBackDispatcher)
}

class OnBackDispatcher

class ReportTask(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // A marked cache holds a value not yet written: the mark is cleared and the value written.
            10 -> {
                val settings = target as Settings
                val cache = settings.cache as AtomicMarkableReference<String?>
                // The mark check and the clearing happen under one lock on cache, so among these
                // tasks only one takes a marked value. The return leaves run entirely, and the
                // file write starts only after the lock is released.
                val value = synchronized(cache) {
                    if (!cache.isMarked) return
                    cache.reference.also { cache.set(it, false) }
                }
                settings.metadata.write(settings.sessionId, listOf(value))
            }
        }
    }
}
