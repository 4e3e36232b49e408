/*
 * Declares a supplier of a non-null value of any type.
 */
package inject

fun interface Provider {
    fun get(): Any
}
