/*
 * Declares a consumer that accepts one value of any type.
 */
package sync

interface Consumer {
    fun accept(obj: Any?)
}
