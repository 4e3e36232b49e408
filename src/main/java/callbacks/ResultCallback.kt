/*
 * Declares a callback that produces a value on demand, possibly null.
 */
package callbacks

interface ResultCallback {
    fun compute(): Any?
}
