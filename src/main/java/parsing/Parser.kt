/*
 * Reads the whole reader as JSON. A missing nextRequestMillis gives 0, and malformed text throws
 * JSONException.
 */
package parsing

import java.io.Reader
import org.json.JSONObject

class LogResponse(val nextRequestMillis: Long)

object Parser {
    fun parse(reader: Reader) = LogResponse(JSONObject(reader.readText()).optLong("nextRequestMillis", 0L))
}
