// Stand-in for the map renderer's start-up, which belongs to a host SDK: it only records the renderer asked for.
package maps

import android.content.Context
import input.Responder

object RendererInitializer {
    var requested: Int? = null

    fun initialize(context: Context, renderer: Int, callback: Responder) {
        requested = renderer
    }
}
