/*
 * Pieces for displaying in-app messages: a display contract, a factory holding eight shared
 * collaborators, a bundler with a replaceable display, and read-only event and trigger records.
 * MessageJobsTest shows the factory's eight values reaching DisplayCallbacks in order, followed by
 * the message and its trigger.
 */
package inapp

import display.DisplayCallbacks

interface MessageDisplay {
    fun displayMessage(message: Any?, callbacks: DisplayCallbacks)
}

class CallbacksFactory(
    val impressionStorage: Any?,
    val clock: Any?,
    val schedulers: Any?,
    val rateLimiter: Any?,
    val campaignCache: Any?,
    val rateLimit: Any?,
    val metricsLogger: Any?,
    val dataCollection: Any?
)

class Bundler(val callbacksFactory: CallbacksFactory) {
    /**
     * Starts null and may be reset to null; m5 in MessageJobsTest shows that a message accepted
     * while it is null reaches no display.
     */
    var display: MessageDisplay? = null
}

class Event(private val name: String) {
    fun name() = name
}

class Trigger(private val event: Event) {
    fun event() = event
}
