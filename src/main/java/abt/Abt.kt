/*
 * Keeps a list of experiments behind an availability check, and turns experiment records into
 * string maps and back. ExperimentBuilder.toMap writes every field as a string, with the start
 * time as epoch milliseconds. validate checks a map against REQUIRED, and fromMap parses the map
 * back. Run validate before fromMap, so that a missing key becomes an AbtException that names it.
 */
package abt

import java.util.Date

class AbtException(message: String) : Exception(message)

class AbtClient(val analytics: Any?) {
    val experiments = ArrayList<Any?>()

    fun checkAvailable() {
        // A null analytics object makes this throw, so callers run it before they rely on the
        // client.
        if (analytics == null) throw AbtException("The Analytics SDK is not available.")
    }

    fun addExperiments(list: List<Any?>) {
        // Adds the items in order and keeps duplicates.
        experiments.addAll(list)
    }
}

class ExperimentBuilder(
    val experimentId: String,
    val variantId: String,
    val triggerEvent: String,
    val startTime: Date,
    val triggerTimeoutMillis: Long,
    val timeToLiveMillis: Long
) {
    fun toMap(): MutableMap<String, String> = hashMapOf(
        "experimentId" to experimentId,
        "variantId" to variantId,
        "triggerEvent" to triggerEvent,
        "experimentStartTime" to startTime.time.toString(),
        "triggerTimeoutMillis" to triggerTimeoutMillis.toString(),
        "timeToLiveMillis" to timeToLiveMillis.toString()
    )

    companion object {
        // Every field but triggerEvent is required.
        private val REQUIRED = listOf("experimentId", "variantId", "experimentStartTime", "triggerTimeoutMillis", "timeToLiveMillis")

        // For a map that lacks variantId and timeToLiveMillis, the message lists [variantId,
        // timeToLiveMillis], in REQUIRED order.
        fun validate(map: Map<String, String>) {
            val missing = REQUIRED.filter { it !in map }
            if (missing.isNotEmpty()) throw AbtException("The following keys are missing from the experiment: $missing")
        }

        // getValue throws NoSuchElementException when a key is missing, and toLong throws
        // NumberFormatException when a value is not a number. A missing triggerEvent becomes the
        // empty string, so a toMap round trip keeps it as written.
        fun fromMap(map: Map<String, String>) =
            ExperimentBuilder(
                map.getValue("experimentId"),
                map.getValue("variantId"),
                map["triggerEvent"] ?: "",
                Date(map.getValue("experimentStartTime").toLong()),
                map.getValue("triggerTimeoutMillis").toLong(),
                map.getValue("timeToLiveMillis").toLong()
            )
    }
}
