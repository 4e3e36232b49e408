/*
 * Declares the two ways to finish a call: an error with a code, message and details, or a success
 * value.
 */
package channel

interface ResultSink {
    fun error(code: String, message: String?, details: Any?)
    fun success(value: Any?)
}
