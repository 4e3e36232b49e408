/*
 * Builds log tags by adding the "Transport." prefix, so a long name loses the end of its text.
 */
package tags

object Logging {
    // Android log tags may be at most 23 characters long.
    fun makeTag(name: String) = "Transport.$name".take(23)
}
