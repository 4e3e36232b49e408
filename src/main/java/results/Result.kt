/*
 * Wraps one value, possibly null, as a result.
 */
package results

class Result(val value: Any?)
