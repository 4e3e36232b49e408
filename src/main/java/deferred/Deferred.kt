/*
 * Declares a generic supplier, and a listener that is told when a component's provider is ready.
 */
package deferred

fun interface Provider<T> {
    fun get(): T
}

interface ComponentListener {
    fun onComponentReady(provider: Provider<*>)
}
