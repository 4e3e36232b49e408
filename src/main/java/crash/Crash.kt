/*
 * Contracts and holders for crash reports: a controller that closes sessions, a reporter with
 * settings and exception handling, shared holders for the native component and the rollout
 * snapshot, and a logger that writes under one fixed tag.
 */
package crash

import android.util.Log
import java.util.concurrent.atomic.AtomicReference
import persistence.MetadataSink
import rollouts.Snapshot

interface CrashController {
    fun closeSession(sessionId: String, isNative: Boolean)
}

interface CrashReporter {
    val settingsProvider: Any?
    val settings: Settings
    fun setInternalKey(key: String, value: String)
    fun handleException(settingsProvider: Any, thread: Thread, throwable: Throwable, onDemand: Boolean)
}

/** cache is an AtomicMarkableReference<String?>, sink a workers.Dispatcher. */
class Settings(val cache: Any?, val sink: Any?, val metadata: MetadataSink, val sessionId: String)

class CrashCore(val reporter: CrashReporter, val counters: kotlin.Pair<Any?, Any?>)

interface NativeComponent

class NativeHolder {
    /**
     * The AtomicReference lets one thread publish the native component while others read it
     * without a lock; it starts empty.
     */
    val component = AtomicReference<NativeComponent?>()
}

class RolloutHolder {
    /**
     * scheduling.Handler of kind 11 sets this from a completed rollout load; it stays null until
     * then.
     */
    var snapshot: Snapshot? = null
}

class ReportLogger {
    fun debug(msg: String) = Log.d(TAG, msg)

    fun warn(msg: String, e: Throwable?) = Log.w(TAG, msg, e)

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        // One logger shared by all callers, writing to the Android log under TAG.
        val instance = ReportLogger()
    }
}
