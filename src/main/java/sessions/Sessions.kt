/*
 * Provides a shared JsonEncoder, the session event types, and a session event that names its
 * session.
 */
package sessions

import encoders.JsonEncoder

object SessionEncoder {
    val encoder = JsonEncoder()
}

enum class EventType { SESSION_START }

class SessionEvent(val eventType: EventType, val sessionId: String)

class Sink
