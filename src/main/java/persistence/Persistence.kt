/*
 * Writes session metadata as newline-joined lines. It creates the folder first and replaces any
 * file for that session. truncate keeps null as null and shortens strings, so truncate(3,
 * "abcdef") gives "abc".
 */
package persistence

import java.io.File

class MetadataSink(val dir: File) {
    fun write(sessionId: String, lines: List<String?>) {
        dir.mkdirs()
        File(dir, sessionId).writeText(lines.joinToString("\n"))
    }
}

object StringUtils {
    fun truncate(max: Int, s: String?): String? = s?.take(max)
}
