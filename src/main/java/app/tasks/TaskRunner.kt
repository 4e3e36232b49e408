/*
 * Runs one of many unrelated actions chosen by the integer kind, casting target and payload to the
 * types that kind expects. The caller must pair each kind with matching objects, since a mismatch
 * fails with ClassCastException only when run() executes. Kinds 4, 5, 23, 24 and every other
 * unlisted value fall to the last branch, which treats the pair as a listener and a result.
 * Several branches hand a value or an exception to a future, completer or latch so that a waiting
 * thread can continue. Three kinds delegate to the private helpers at the end, which guard shared
 * provider and cache state with locks.
 */
package app.tasks

import abt.AbtClient
import abt.AbtException
import abt.ExperimentBuilder
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.util.Log
import androidx.fragment.app.n1_2
import androidx.fragment.app.p_2
import callbacks.ResultCallback
import campaigns.Experiment
import channel.ResultSink
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.internal.measurement.l1_2
import completion.Completer
import components.DeferredProvider
import components.ProviderSet
import crash.CrashController
import crash.CrashCore
import display.LayoutInfo
import encoders.Encoder
import events.EventHandler
import events.EventKey
import exif.ExifReader
import experiments.ExperimentController
import fonts.FontCallback
import formats.Formats
import futures.TaskCompletion
import futures.ThreadConfig
import handlers.HandlerCompat
import image.ImageEncoder
import inject.Provider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicMarkableReference
import layout.LayoutController
import listeners.ResultListener
import logging.Logger
import messaging.HeadlessLogger
import metadata.MetadataHolder
import persistence.MetadataSink
import persistence.StringUtils
import plugin.Debug
import pool.Pool
import results.Result
import scheduler.Scheduler
import scheduler.Task
import scheduler.TaskState
import scheduling.Priority
import sending.ForcedSender
import strictmode.StrictViolation
import tags.Logging
import transport.TransportImpl
import transport.TransportRuntime
import util.DelayedRunnable
import util.ResultHolder
import util.SerialExecutor
import workers.Dispatcher

/**
 * All three fields are read-only, so the same instance can be posted more than once and repeats
 * the same action each time.
 */
class TaskRunner(
    val target: Any?,
    val kind: Int,
    val payload: Any?
) : Runnable {
    override fun run() {
        when (this.kind) {
            0 -> (this.target as OnBackController).addObserverForBackInvoker(
                this.payload as OnBackDispatcher
            )
            1 -> {
                val serialExecutor = this.target as SerialExecutor
                val command = this.payload as Runnable
                // The finally block makes the serial executor move to its next command even when
                // this one throws; the exception still propagates after scheduleNext returns.
                try {
                    command.run()
                } finally {
                    serialExecutor.scheduleNext()
                }
            }
            2 -> (this.target as FontCallback).applyFont(this.payload as Typeface)
            3 -> (this.target as p_2).a(this.payload as n1_2)
            6 -> {
                val violation = this.payload as StrictViolation
                Log.e(
                    "FragmentStrictMode",
                    "Policy violation with PENALTY_DEATH in " + (this.target as String),
                    violation
                )
                // Rethrowing after logging ends the thread that runs this, which is what the
                // logged penalty requires.
                throw violation
            }
            7 -> {
                val context = this.payload as Context
                // On API 28 and above an asynchronous main-thread handler is used; below that a
                // plain main-looper Handler is used.
                val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    HandlerCompat.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // nextInt(1000) yields 0 to 999, so the delay lies between 5000 and 5999 ms.
                handler.postDelayed(
                    DelayedRunnable(context, 1),
                    5000L + Random().nextInt(1000)
                )
            }
            8 -> (this.target as LayoutController).consumer.accept(this.payload as LayoutInfo)
            9 -> {
                val imageEncoder = this.target as ImageEncoder
                val context = this.payload as Context
                // The argument list must hold nine entries in exactly this order and with these
                // types; a shorter list or a wrong type throws before anything is encoded.
                val list = imageEncoder.call.arguments as List<*>
                val byteArray = list.get(0) as ByteArray
                val width = list.get(1) as Int
                val height = list.get(2) as Int
                val quality = list.get(3) as Int
                val orientation = list.get(4) as Int
                val autoOrientation = list.get(5) as Boolean
                val compression = list.get(6) as Int
                val isRegion = list.get(7) as Boolean
                val limitBytesDeprecated = list.get(8) as Int

                var exifOrientation = 0
                // The EXIF orientation is read only when auto-orientation is requested; a failed
                // read leaves it at 0, so only the requested rotation applies.
                if (autoOrientation) {
                    try {
                        exifOrientation = ExifReader(ByteArrayInputStream(byteArray)).readOrientation()
                    } catch (e: Exception) {
                        // ignore
                    }
                }

                // The sum is not reduced modulo 360: an EXIF value of 270 plus a requested 180
                // passes 450 to the encoder.
                val finalOrientation = exifOrientation + orientation
                // For example, width 800 and height 600 with an EXIF orientation of 90 give the
                // encoder width 600 and height 800, while an EXIF value of 180 keeps 800 by 600.
                val finalWidth: Int
                val finalHeight: Int
                // A sideways EXIF orientation swaps width and height.
                if (exifOrientation == 90 || exifOrientation == 270) {
                    finalWidth = height
                    finalHeight = width
                } else {
                    finalWidth = width
                    finalHeight = height
                }

                // The compression value selects the encoder from Formats.encoders; when the lookup
                // yields null the caller is answered with null instead of bytes.
                val format = Formats.encoders[compression] as Encoder?
                if (format == null) {
                    Logger.log("No support format.")
                    imageEncoder.reply(null)
                } else {
                    val bos = ByteArrayOutputStream()
                    try {
                        format.encode(
                            context,
                            byteArray,
                            bos,
                            finalWidth,
                            finalHeight,
                            quality,
                            finalOrientation,
                            isRegion,
                            limitBytesDeprecated
                        )
                        // The bytes are sent only after encode returns; any exception from
                        // encoding replies null instead, and the stack trace prints only when
                        // Debug.showLog is set.
                        imageEncoder.reply(bos.toByteArray())
                    } catch (e: Exception) {
                        if (Debug.showLog) {
                            e.printStackTrace()
                        }
                        imageEncoder.reply(null)
                    } finally {
                        // The stream is closed on both the success and failure paths.
                        bos.close()
                    }
                }
            }
            10 -> {
                val resultSink = this.target as ResultSink
                val e = this.payload as Exception
                // The error is reported with an empty code, the localized message as text and the
                // exception's toString as details.
                resultSink.error("", e.localizedMessage, e.toString())
            }
            11 -> {
                val service = this.target as JobInfoSchedulerService
                val params = this.payload as JobParameters
                // Passing false tells JobScheduler that the job is done and should not be
                // rescheduled.
                service.jobFinished(params, false)
            }
            12 -> this.deliverProvider()
            13 -> this.addToSet()
            14 -> {
                // Only the entry's key is used as the subscriber; the entry's value is ignored.
                val entry = this.target as Map.Entry<*, *>
                val event = this.payload as EventHandler
                val subscriber = entry.key as EventKey
                subscriber.handle(event)
            }
            15 -> {
                val config = this.target as ThreadConfig
                val command = this.payload as Runnable
                // Priority and strict-mode policy are applied to the current thread and not
                // restored, so they stay in effect for later work on the same thread.
                Process.setThreadPriority(config.priority)
                val policy = config.threadPolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                command.run()
            }
            16 -> {
                val callable = this.target as Callable<*>
                val holder = this.payload as ResultHolder
                // The callable's value or Exception goes into the holder's future rather than
                // propagating, so the waiter observes the failure; non-Exception throwables still
                // escape.
                try {
                    val value = callable.call()
                    (holder.future as TaskCompletion).set(value)
                } catch (e: Exception) {
                    (holder.future as TaskCompletion).setException(e)
                }
            }
            17 -> {
                val crashController = this.target as CrashController
                val sessionId = this.payload as String
                crashController.closeSession(sessionId, false)
            }
            18 -> updateCachedString()
            19 -> {
                val core = this.target as CrashCore
                val throwable = this.payload as Throwable
                val reporter = core.reporter
                val counters = core.counters
                // Both counters are copied into internal keys before the exception is handled, so
                // the report carries the counts as they stand at this moment.
                reporter.setInternalKey(
                    "com.crashlytics.on-demand.recorded-exceptions",
                    Integer.toString((counters.first as AtomicInteger).get())
                )
                reporter.setInternalKey(
                    "com.crashlytics.on-demand.dropped-exceptions",
                    Integer.toString((counters.second as AtomicInteger).get())
                )
                val current = Thread.currentThread()
                val settingsProvider = reporter.settingsProvider
                // Without a settings provider the throwable is only logged as a warning and never
                // passed to handleException.
                if (settingsProvider == null) {
                    Log.w("FirebaseCrashlytics", "settingsProvider not set", null)
                } else {
                    reporter.handleException(settingsProvider, current, throwable, true)
                }
            }
            20 -> {
                val metadataHolder = this.target as MetadataHolder
                // The lines are written under the holder's session id.
                val lines = this.payload as List<String>
                (metadataHolder.store as MetadataSink).write(metadataHolder.sessionId as String, lines)
            }
            21 -> {
                val forcedSender = this.target as ForcedSender
                val latch = this.payload as CountDownLatch
                try {
                    val transport = forcedSender.transport
                    if (transport is TransportImpl) {
                        // The upload runs on the transport's context raised to HIGHEST priority.
                        val transportContext = transport.context.withPriority(Priority.HIGHEST)
                        TransportRuntime.getInstance().uploader.upload(transportContext, 1)
                    } else {
                        val tag = Logging.makeTag("ForcedSender")
                        if (Log.isLoggable(tag, Log.WARN)) {
                            Log.w(tag, String.format("Expected instance of `TransportImpl`, got `%s`.", transport))
                        }
                    }
                } catch (e: Exception) {
                    // ignore
                }
                // countDown sits outside the try, so the waiting thread is released whether or not
                // the upload failed.
                latch.countDown()
            }
            22 -> {
                val controller = this.target as ExperimentController
                val experiment = this.payload as Experiment
                try {
                    HeadlessLogger.info("Updating active experiment: " + experiment.toString())
                    val abt: AbtClient = controller.abt
                    val builder = ExperimentBuilder(
                        experiment.getExperimentId(),
                        experiment.getVariantId(),
                        experiment.getTriggerEvent(),
                        Date(experiment.getStartTimeMillis()),
                        experiment.getTriggerTimeoutMillis(),
                        experiment.getTimeToLiveMillis()
                    )
                    // An AbtException from the availability check or from validation skips
                    // addExperiments and is only logged; other exceptions propagate.
                    abt.checkAvailable()
                    // Validation sees the full map, including the trigger event.
                    ExperimentBuilder.validate(builder.toMap())
                    val list = ArrayList<Any?>()
                    val map = builder.toMap()
                    // The trigger event is removed before the experiment is rebuilt, so the
                    // registered experiment carries none.
                    map.remove("triggerEvent")
                    list.add(ExperimentBuilder.fromMap(map))
                    abt.addExperiments(list)
                } catch (e: AbtException) {
                    Log.e(
                        "FIAM.Headless",
                        "Unable to set experiment as active with ABT, missing analytics?\n" + e.message
                    )
                }
            }
            25 -> (this.target as l1_2).a(this.payload as Intent)
            26 -> {
                val callback = this.target as ResultCallback
                val completer = this.payload as Completer
                try {
                    // The value or Exception is handed to the completer in the same way kind 16
                    // fills its future.
                    val value = callback.compute()
                    completer.setResult(value)
                } catch (e: Exception) {
                    completer.setException(e)
                }
            }
            27 -> {
                val scheduler = this.target as Scheduler
                val task = this.payload as Task
                // onStart runs before the task becomes current, and onChanged fires only after
                // current is replaced.
                task.onStart.run()
                scheduler.current = task
                scheduler.onChanged.run()
            }
            28 -> {
                val pool = this.target as Pool
                val task = this.payload as Scheduler
                synchronized(pool) {
                    // The running set is copied before this scheduler is added, so the loop below
                    // updates only schedulers that were already running; if this one was already
                    // among them, it is updated twice.
                    val running = HashSet<Any?>(pool.running as Set<*>)
                    (pool.waiting as MutableSet<Any?>).remove(task)
                    (pool.running as MutableSet<Any?>).add(task)
                    val current = task.current
                    val state = current?.state
                    // Forget the key unless the task's state is still active.
                    if (current == null || state == null || !(state.first as TaskState).isActive()) {
                        val key = task.current?.key()
                        if (key != null) {
                            (pool.keys as MutableMap<Any?, Any?>).remove(key)
                        }
                    }
                    // All of these changes and updates happen under the pool's lock, so other
                    // threads holding that lock see the sets and the key map change together.
                    pool.update(task)
                    for (other in running) {
                        pool.update(other as Scheduler)
                    }
                }
            }
            else -> {
                // The else branch receives every kind that is not listed above.
                val resultListener = this.target as ResultListener
                val result = this.payload as Result
                resultListener.success(result.value)
            }
        }
    }

    /**
     * Before the set's values exist, the provider itself goes into the providers set; afterwards
     * provider.get() runs inside the lock and its result goes into values. Both the check and the
     * add happen under one lock, so a concurrent switch cannot let an entry land in the wrong set.
     */
    private fun addToSet() {
        val providerSet = this.target as ProviderSet
        val provider = this.payload as Provider
        var obj: Any = provider

        synchronized(providerSet) {
            val set = if (providerSet.values == null) {
                providerSet.providers
            } else {
                obj = provider.get()
                providerSet.values
            }
            set.add(obj)
        }
    }

    /**
     * Provides the delegate once: the not-provided check runs before the lock, and a second call
     * after a delegate is set throws IllegalStateException. Inside the lock the stored handler is
     * taken and cleared while the delegate is set. onProvided then runs outside the lock, and a
     * missing handler makes the !! throw after the delegate is already in place.
     */
    private fun deliverProvider() {
        val deferredProvider = this.target as DeferredProvider
        val provider = this.payload as Provider
        if (deferredProvider.delegate !== DeferredProvider.NOT_PROVIDED) {
            throw IllegalStateException("provide() can be called only once.")
        }

        val listener = synchronized(deferredProvider) {
            val handler = deferredProvider.handler
            deferredProvider.handler = null
            deferredProvider.delegate = provider
            handler
        }

        listener!!.onProvided(provider)
    }

    /**
     * Passes the string through StringUtils.truncate with a limit of 1024 and compares the result
     * with the cached reference under that reference's lock. An equal value returns early, which
     * releases the lock and submits nothing. Otherwise the value is stored with its mark set to
     * true, and a ReportTask with argument 10 is submitted to the dispatcher's queue after the
     * lock is released.
     */
    private fun updateCachedString() {
        val core = this.target as CrashCore
        val value = this.payload as String
        val settings = core.reporter.settings
        val truncated = StringUtils.truncate(1024, value)
        synchronized(settings.cache as AtomicMarkableReference<String?>) {
            if (truncated == (settings.cache as AtomicMarkableReference<*>).reference) {
                return
            }
            (settings.cache as AtomicMarkableReference<String?>).set(
                truncated, true
            )
        }
        val dispatcher = settings.sink as Dispatcher
        dispatcher.queue.submit(ReportTask(10, settings))
    }
}
