/*
 * A minimal promise. PromiseImpl completes once, under a lock, with either a value or an
 * exception, and then runs each registered OnCompleteListener on that listener's executor.
 * Completion and registration can race; the lock makes every listener run exactly once, either
 * from complete or from addListener. The other interfaces describe callbacks that dispatch,
 * resolve or chain promises.
 */
package tasks

import java.util.concurrent.Executor

interface Promise<T> {
    val isSuccessful: Boolean
    val result: T?
    val exception: Exception?
    fun addListener(executor: Executor, listener: OnCompleteListener): Promise<T>
}

/** A promise completed once, with a value or a failure; its listeners then run on their executors. */
class PromiseImpl<T> : Promise<T> {
    /**
     * Guards completed, failure, value and listeners; reads from other threads also go through it.
     */
    val lock = Any()
    var completed = false
    var cancelled = false
    var failure: Exception? = null
    var value: T? = null
    private val listeners = ArrayList<kotlin.Pair<Executor, OnCompleteListener>>()

    /**
     * A result set to null still counts as a success.
     */
    override val isSuccessful get() = synchronized(lock) { completed && !cancelled && failure == null }
    override val result get() = synchronized(lock) { value }
    override val exception get() = synchronized(lock) { failure }

    override fun addListener(executor: Executor, listener: OnCompleteListener): Promise<T> {
        // A listener added after completion runs at once on its executor.
        val done = synchronized(lock) {
            if (!completed) listeners.add(executor to listener)
            completed
        }
        // Runs outside the lock, so a listener that reads the result or adds listeners does not
        // block other threads.
        if (done) executor.execute { listener.onComplete(this) }
        return this
    }

    fun trySetResult(v: T?): Boolean = complete { value = v }

    fun trySetException(e: Exception): Boolean = complete { failure = e }

    private fun complete(set: () -> Unit): Boolean {
        val pending = synchronized(lock) {
            // The return leaves complete with false, so a second completion changes nothing:
            // trySetResult(1) followed by trySetResult(2) keeps 1 and returns false.
            if (completed) return false
            set()
            completed = true
            // Copying and clearing the list under the lock hands each listener to exactly one
            // caller; the listeners run below, outside the lock.
            ArrayList(listeners).also { listeners.clear() }
        }
        for ((executor, listener) in pending) executor.execute { listener.onComplete(this) }
        return true
    }
}

class TaskException(cause: Throwable) : Exception(cause)

interface Dispatcher {
    fun dispatch(obj: Any?)
}

interface OnCompleteListener {
    fun onComplete(task: Promise<*>)
}

interface FailureListener {
    fun resolveResult(task: Promise<*>): Any?
}

interface ValueListener {
    fun fetch(input: Any?): Promise<*>
}
