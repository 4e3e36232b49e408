/*
 * Declares a source of the current time as a long.
 */
package time

fun interface Clock {
    fun time(): Long
}
