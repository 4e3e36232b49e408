/*
 * Declares contracts for camera errors, and an adapter that turns a plugin error into a reply
 * list.
 */
package camera

import logging.Failures
import mapsplugin.PluginError
import messaging.Reply

typealias ErrorInfo = PluginError

class CameraState(val camera: Camera)

class Camera(val events: CameraEvents)

interface CameraEvents {
    fun sendError(description: String?)
}

interface Reporter {
    fun fail(error: ErrorInfo)
}

interface SignalListener {
    fun reportError(errorCode: String?, description: String?)
}

class ReplyAdapter(val result: ArrayList<Any?>, val reply: Reply, val kind: Int) {
    fun error(e: PluginError) {
        // Only kind 8 answers; any other kind drops the error.
        when (kind) {
            8 -> {
                // Adds the code, message and details to result, which is reused, so each call
                // makes the list longer before it is sent.
                result.addAll(Failures.wrap(e))
                reply.send(result)
            }
        }
    }
}
