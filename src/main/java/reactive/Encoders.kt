/*
 * Provides one shared Runnable that does nothing.
 */
package reactive

object Encoders {
    val empty = Runnable {}
}
