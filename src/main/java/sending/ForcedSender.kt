/*
 * Holds the transport used for forced sends.
 */
package sending

class ForcedSender(val transport: Any?)
