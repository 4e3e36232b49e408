// Stand-in for the delayed start-up step of an outside library: it only records the context it ran with.
package util

import android.content.Context

class DelayedRunnable(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        ranWith = context
    }

    companion object {
        var ranWith: Context? = null
    }
}
