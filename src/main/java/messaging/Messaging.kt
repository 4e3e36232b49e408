/*
 * Declares the reply sink for channel messages and an alias for the headless logger.
 */
package messaging

interface Reply {
    fun send(result: Any?)
}

typealias HeadlessLogger = logging.Logger
