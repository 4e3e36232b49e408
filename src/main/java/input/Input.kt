/*
 * Holds input info, and a base responder. pendingCallback lives in the companion, so all
 * responders share one value, and tests clear it between uses.
 */
package input

import camera.ReplyAdapter

class InputHolder(val info: Any?)

abstract class Responder(val context: Any?) {
    var initialized = false

    abstract fun respond(handled: Boolean)

    companion object {
        var pendingCallback: ReplyAdapter? = null
    }
}
