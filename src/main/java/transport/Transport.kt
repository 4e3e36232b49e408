/*
 * Data for transport requests and responses, and a runtime shared across the process that holds
 * the uploader.
 */
package transport

import encoders.JsonEncoder
import events.EventContext
import java.net.URL
import jobs.Uploader

class Request(val url: URL, val apiKey: String?, val body: Any?)

data class ResponseData(val code: Int, val redirect: URL?, val nextRequestMillis: Long)

class Transport(val encoder: JsonEncoder, val timeoutMillis: Int)

class TransportImpl(val context: EventContext)

class TransportRuntime private constructor(val uploader: Uploader) {
    companion object {
        @Volatile
        private var instance: TransportRuntime? = null

        fun initialize(uploader: Uploader) {
            instance = TransportRuntime(uploader)
        }

        fun getInstance(): TransportRuntime = instance ?: throw IllegalStateException("Not initialized!")
    }
}
