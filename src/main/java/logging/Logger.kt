/*
 * Logs under one fixed tag and flattens throwables into reply lists. For
 * IllegalStateException("no"), wrap gives the simple class name, "java.lang.IllegalStateException:
 * no" and the stack trace; a PluginError gives its code, message and details.
 */
package logging

import android.util.Log
import mapsplugin.PluginError

object Logger {
    private const val TAG = "FIAM.Headless"

    fun info(msg: String) = Log.i(TAG, msg)

    fun debug(msg: String) = Log.d(TAG, msg)

    fun log(msg: String) = debug(msg)
}

object Failures {
    fun wrap(e: Throwable): List<Any?> =
        if (e is PluginError) listOf(e.code, e.message, e.details)
        else listOf(e.javaClass.simpleName, e.toString(), Log.getStackTraceString(e))
}
