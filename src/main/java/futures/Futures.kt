/*
 * Thin completion helpers on CompletableFuture, where set and setException return false once the
 * future is complete, plus a thread priority with an optional StrictMode policy.
 */
package futures

import android.os.StrictMode
import java.util.concurrent.CompletableFuture

class TaskCompletion : CompletableFuture<Any?>() {
    fun set(v: Any?) = complete(v)

    fun setException(e: Throwable) = completeExceptionally(e)
}

class ThreadConfig(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?)
