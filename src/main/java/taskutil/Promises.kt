/*
 * Makes an already completed promise, whose later listeners run at once, and throws
 * IllegalStateException when a checked condition fails.
 */
package taskutil

import tasks.PromiseImpl

object Promises {
    fun <T> resolved(v: T): PromiseImpl<T> = PromiseImpl<T>().also { it.trySetResult(v) }

    fun checkState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}
