/*
 * Declares a listener that is told when a subscriber subscribes.
 */
package encoding

import emitters.Subscriber

interface EventListener {
    fun onSubscribe(subscriber: Subscriber)
}
