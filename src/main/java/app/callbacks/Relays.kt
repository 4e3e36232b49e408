/*
 * Holds a replaceable intent receiver and a completer holder, and builds ClientMetrics from
 * dropped-event counts.
 */
package app.callbacks

import android.content.Intent
import completion.Completer
import metrics.ClientMetrics

object IntentRelay {
    var receiver: ((Intent) -> Unit)? = null

    fun handle(intent: Intent) {
        // With no receiver set, the intent is dropped.
        receiver?.invoke(intent)
    }
}

class JobHolder(val completion: Completer)

class Registry(val kind: Int) {
    /**
     * HashMap(counts) takes a shallow copy, so later changes to counts do not reach the metrics.
     */
    fun build(counts: Map<*, *>): ClientMetrics = ClientMetrics(HashMap(counts))
}
