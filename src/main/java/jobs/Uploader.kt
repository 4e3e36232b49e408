/*
 * Contracts for uploading the events of one context on a given attempt, and for scheduling that
 * work, optionally forced.
 */
package jobs

import events.EventContext

interface Uploader {
    val store: Any?
    fun upload(context: EventContext, attempt: Int)
}

interface WorkScheduler {
    fun schedule(context: EventContext, attempt: Int, force: Boolean)
}

class WorkInitializer(val store: Any?, val scheduler: Any?)
