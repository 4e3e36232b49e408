/*
 * Makes Handlers whose messages are asynchronous, so sync barriers on the looper do not delay
 * them.
 */
package handlers

import android.os.Handler
import android.os.Looper

object HandlerCompat {
    fun createAsync(looper: Looper): Handler = Handler.createAsync(looper)
}
