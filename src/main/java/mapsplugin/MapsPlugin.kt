/*
 * Declares the contract for a map snapshot result, a plugin error that carries a code, message and
 * details, and the renderer choices.
 */
package mapsplugin

interface MapResult {
    fun success(bytes: ByteArray)
    fun error(e: PluginError)
}

class PluginError(val code: String, override val message: String?, val details: Any?) : Throwable(message)

enum class RendererType { LATEST, LEGACY }
