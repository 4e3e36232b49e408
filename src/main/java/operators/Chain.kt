/*
 * Holds a source, a Runnable action and a callback as one step of a chain.
 */
package operators

class Chain(val source: Any?, val action: Runnable, val callback: Any?)
