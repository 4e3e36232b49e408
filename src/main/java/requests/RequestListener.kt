/*
 * Declares a listener that computes a value, possibly null.
 */
package requests

interface RequestListener {
    fun compute(): Any?
}
