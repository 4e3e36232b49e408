/*
 * An unchecked exception for reported strict-mode violations.
 */
package strictmode

class StrictViolation(message: String) : RuntimeException(message)
