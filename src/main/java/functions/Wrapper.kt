/*
 * Holds a target, a kind code and a payload as one value.
 */
package functions

class Wrapper(val target: Any?, val kind: Int, val payload: Any?)
