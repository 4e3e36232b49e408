/*
 * Ties a report file to a session, and wraps one value into a single-element list.
 */
package shared

import java.io.File

class Report(val sessionId: String, val file: File)

object Results {
    fun wrap(value: Any?): List<Any?> = listOf(value)
}
