/*
 * Completes one shared PromiseImpl exactly once. setResult and setException throw
 * IllegalStateException on a second completion, while trySetResult just returns false.
 */
package completion

import tasks.PromiseImpl

class Completer {
    val promise = PromiseImpl<Any?>()

    fun setResult(v: Any?) = check(promise.trySetResult(v)) { "Already completed" }

    fun setException(e: Exception) = check(promise.trySetException(e)) { "Already completed" }

    fun trySetResult(v: Any?): Boolean = promise.trySetResult(v)
}
