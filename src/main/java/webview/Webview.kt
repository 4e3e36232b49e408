/*
 * Keeps webview objects by numeric identifier: add replaces any instance already stored under that
 * identifier, and get returns null for an unknown one.
 */
package webview

class HostApi(val registrar: Any?)

class ChannelApi(val registrar: Any?)

class Registrar(val instances: Any?)

class InstanceCallback(val host: HostApi)

class NamedInstance(val name: String, val api: ChannelApi)

class InstanceManager {
    private val instances = HashMap<Long, Any>()

    fun add(identifier: Long, instance: Any) {
        instances[identifier] = instance
    }

    fun get(identifier: Long): Any? = instances[identifier]
}
