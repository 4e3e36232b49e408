/*
 * A global flag for plugin logging, and a callback that ends in either success or error.
 */
package plugin

object Debug {
    var showLog = false
}

interface ResultCallback {
    fun success(result: Any?)
    fun error(e: Throwable?)
}
