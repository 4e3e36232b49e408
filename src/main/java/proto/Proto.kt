/*
 * Defines an event source of campaigns with an expiry, which is 0 when none is given, and helpers
 * for transport logging. debug formats the message only when the tag is loggable at DEBUG, so a
 * disabled tag costs no formatting.
 */
package proto

import android.util.Log
import tags.Logging

class EventSource(private val campaigns: List<Any?>, private val expiration: Long = 0L) {
    fun campaigns() = campaigns

    fun expiration() = expiration
}

object TransportLog {
    /**
     * For "Uploader" the tag is "Transport.Uploader".
     */
    fun tag(name: String) = Logging.makeTag(name)

    fun error(name: String, msg: String, e: Throwable?) {
        Log.e(tag(name), msg, e)
    }

    fun debug(name: String, format: String, arg: Any?) {
        val tag = tag(name)
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, String.format(format, arg))
    }
}
