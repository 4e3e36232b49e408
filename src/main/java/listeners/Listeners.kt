/*
 * Listener contracts: a predicate on reports, an empty marker, and a result listener whose success
 * does nothing by default.
 */
package listeners

interface ReportListener {
    fun test(t: Any?): Boolean
}

interface ProviderListener

interface ResultListener {
    /** The caller who hands a ResultListener to TaskRunner overrides this. */
    fun success(value: Any?) {}
}
