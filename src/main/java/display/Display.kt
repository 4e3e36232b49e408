/*
 * Carries the collaborators that a displayed in-app message needs, plus the message and its
 * trigger; LayoutInfo is an empty marker.
 */
package display

class DisplayCallbacks(
    val impressionStorage: Any?,
    val clock: Any?,
    val schedulers: Any?,
    val rateLimiter: Any?,
    val campaignCache: Any?,
    val rateLimit: Any?,
    val metricsLogger: Any?,
    val dataCollection: Any?,
    val message: Any?,
    val trigger: Any?
)

class LayoutInfo
