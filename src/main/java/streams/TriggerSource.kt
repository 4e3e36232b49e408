/*
 * Defines a trigger listener with a replaceable callback, and the source that holds it.
 */
package streams

class TriggerListener {
    var callback: Any? = null
}

class TriggerSource(val listener: TriggerListener)
