/*
 * Defines lazy providers: DeferredProvider holds NOT_PROVIDED, a unique marker compared by
 * identity, until a real delegate arrives, and can carry a listener for that moment.
 */
package components

import inject.Provider

fun interface LateListener {
    fun onProvided(provider: Provider)
}

class DeferredProvider(var handler: LateListener?) {
    var delegate: Any? = NOT_PROVIDED

    companion object {
        val NOT_PROVIDED = Any()
    }
}

class ProviderSet(val providers: MutableSet<Any>, val values: MutableSet<Any>?)
