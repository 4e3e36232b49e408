/*
 * Reports encoded image bytes, possibly null, as the success of the call's result.
 */
package image

import channel.ResultSink

class MethodCall(val arguments: Any?)

class ImageEncoder(val call: MethodCall, val result: ResultSink) {
    fun reply(bytes: ByteArray?) = result.success(bytes)
}
