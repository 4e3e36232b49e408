/*
 * Types for campaign fetches: event keys, install-state counters whose flags persist through
 * SharedPreferences, trigger updates, and an experiment record with read-only accessors.
 * MessageJobsTest shows how the fetch count and the two flags change as fetches arrive.
 */
package campaigns

import android.content.Context
import android.content.SharedPreferences

data class EventKey(val name: String)

class Filter(val context: Context)

class Holder {
    var instance: Any? = null
}

class Storage(val prefs: SharedPreferences) {
    fun save(key: String, value: Boolean) {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // a read right after it sees the new value.
        prefs.edit().putBoolean(key, value).apply()
    }
}

/**
 * The defaults describe a new install: fresh, not a test device, and no fetches counted.
 */
class InstallState(
    val storage: Storage,
    var isFreshInstall: Boolean = true,
    var isTestDevice: Boolean = false,
    var fetchCount: Int = 0
)

interface Store {
    fun load(key: EventKey): Any?
}

class Source(val store: Store)

interface Analytics {
    fun updateTriggers(events: Set<String>)
}

class TriggerUpdater(val analytics: Analytics)

/**
 * Holds one experiment's times in milliseconds; no field changes after construction.
 */
class Experiment(
    private val experimentId: String,
    private val variantId: String,
    private val triggerEvent: String,
    private val startTimeMillis: Long,
    private val triggerTimeoutMillis: Long,
    private val timeToLiveMillis: Long
) {
    fun getExperimentId() = experimentId

    fun getVariantId() = variantId

    fun getTriggerEvent() = triggerEvent

    fun getStartTimeMillis() = startTimeMillis

    fun getTriggerTimeoutMillis() = triggerTimeoutMillis

    fun getTimeToLiveMillis() = timeToLiveMillis
}
