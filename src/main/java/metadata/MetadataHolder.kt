/*
 * Holds a store together with the session it belongs to.
 */
package metadata

class MetadataHolder(val store: Any?, val sessionId: Any?)
