/*
 * Covers the dispatch kinds of TaskRunner, a Runnable built from a target, an integer kind and a
 * payload, by running it on the test thread and recording in got what reached the target. Most
 * kinds just hand the payload to one listener method. The rest check ordering, logging and thread
 * state: serial execution, a delayed main-looper post, strict-mode violations, job completion,
 * one-shot providers, completers, thread priority and the scheduler pool.
 */
package app.tasks

import abt.*
import android.app.job.JobParameters
import android.content.Intent
import android.graphics.Typeface
import android.os.*
import android.util.Log
import androidx.fragment.app.*
import campaigns.Experiment
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.internal.measurement.l1_2
import events.*
import java.time.Duration
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import scheduler.*
import scheduling.Priority
import transport.*

@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
    private val got = ArrayList<Any?>()
    // run is called directly, so every effect is visible as soon as it returns.
    private fun run(t: Any?, k: Int, p: Any?) = TaskRunner(t, k, p).run()

    @Test fun t0_controllerGetsDispatcher() {
        val d = OnBackDispatcher()
        run(object : OnBackController { override fun addObserverForBackInvoker(d: OnBackDispatcher) { got += d } }, 0, d)
        assertEquals(listOf(d), got)
    }

    @Test fun t1_serialAndGoesOnAfterThrow() {
        // The inner executor swallows RuntimeExceptions so a throwing task cannot stop the queue.
        val s = util.SerialExecutor(Executor { try { it.run() } catch (e: RuntimeException) {} })
        // Tasks submitted while one is running queue behind it, so 2 lands before 3 and 4, and the
        // throw does not lose them.
        s.execute { got += 1; s.execute { got += 3 }; s.execute { got += 4 }; got += 2; throw RuntimeException() }
        assertEquals(listOf(1, 2, 3, 4), got)
    }

    @Test fun t2_fontCallbackGetsTypeface() {
        run(object : fonts.FontCallback { override fun applyFont(t: Typeface) { got += t } }, 2, Typeface.MONOSPACE)
        assertEquals(listOf(Typeface.MONOSPACE), got)
    }

    @Test fun t3_p2GetsN1() {
        val n = n1_2()
        run(object : p_2 { override fun a(x: n1_2) { got += x } }, 3, n)
        assertEquals(listOf(n), got)
    }

    @Test fun t6_violationLoggedAndThrown() {
        val v = strictmode.StrictViolation("v")
        // Kind 6 logs the violation with the fragment name appended and rethrows the very same
        // object.
        assertSame(v, assertThrows(RuntimeException::class.java) { run("Frag", 6, v) })
        val l = ShadowLog.getLogsForTag("FragmentStrictMode").single()
        assertSame(v, l.throwable); assertTrue(l.msg.endsWith(" in Frag"))
    }

    @Test fun t7_runsOnMainLooperAfter5To6s() {
        val c = RuntimeEnvironment.getApplication()
        util.DelayedRunnable.ranWith = null
        run(null, 7, c)
        val l = shadowOf(Looper.getMainLooper())
        // The posted runnable has not run at 4 999 ms and has run with the context by 6 000 ms (4
        // 999 + 1 001), so its delay lies in between.
        l.idleFor(Duration.ofMillis(4999)); assertNull(util.DelayedRunnable.ranWith)
        l.idleFor(Duration.ofMillis(1001)); assertSame(c, util.DelayedRunnable.ranWith)
    }

    @Test fun t8_consumerGetsLayoutInfo() {
        val i = display.LayoutInfo()
        run(layout.LayoutController { got += it }, 8, i)
        assertEquals(listOf(i), got)
    }

    @Test fun t10_sinkGetsError() {
        val e = Exception("m")
        run(object : channel.ResultSink {
            override fun error(c: String, m: String?, d: Any?) { got.addAll(listOf(c, m, d)) }
            override fun success(v: Any?) { got += v }
        }, 10, e)
        // Kind 10 reports an empty code, the exception message, and the exception's toString as
        // details.
        assertEquals(listOf("", "m", "$e"), got)
    }

    @Test fun t11_jobFinishedWithoutReschedule() {
        val s = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
        run(s, 11, JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
        // Kind 11 finishes the job without asking for a reschedule.
        assertTrue(shadowOf(s).getIsJobFinished()); assertFalse(shadowOf(s).getIsRescheduleNeeded())
    }

    @Test fun t12_providerDeliveredOnce() {
        val p = inject.Provider { "v" }
        val d = components.DeferredProvider { got += it }
        run(d, 12, p)
        assertEquals(listOf(p), got)
        // Kind 12 delivers once; a second delivery throws IllegalStateException and adds nothing
        // to got.
        assertThrows(IllegalStateException::class.java) { run(d, 12, p) }
        assertEquals(listOf(p), got)
    }

    @Test fun t13_providerKeptThenItsValue() {
        val p = inject.Provider { "v" }
        val a = components.ProviderSet(HashSet(), null)
        val b = components.ProviderSet(HashSet(), HashSet())
        run(a, 13, p); run(b, 13, p)
        // Kind 13 keeps the provider itself when the values set is null. Otherwise it stores the
        // provider's value and leaves the providers set empty.
        assertEquals(setOf(p), a.providers); assertEquals(setOf("v"), b.values); assertEquals(setOf<Any>(), b.providers)
    }

    @Test fun t14_subscriberHandlesEvent() {
        val k = object : EventKey { override fun handle(e: EventHandler) { got += e } }
        val e = EventHandler(1)
        // Kind 14 takes a map entry and calls handle on its key with the payload.
        run(mapOf(k to 0).entries.first(), 14, e)
        assertEquals(listOf(e), got)
    }

    @Test fun t15_runsWithPriorityAndPolicy() {
        val p = StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyLog().build()
        // Kind 15 applies thread priority 10 and the given strict-mode policy on the running
        // thread before calling the Runnable.
        run(futures.ThreadConfig(10, p), 15, Runnable { got += Process.getThreadPriority(Process.myTid()); got += "${StrictMode.getThreadPolicy()}" })
        // The policy stays on the test thread after the run, so it is reset here to keep it from
        // affecting later tests.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
        assertEquals(listOf(10, "$p"), got)
    }

    @Test fun t16_futureHoldsValueOrException() {
        val x = Exception()
        val f = futures.TaskCompletion(); run(Callable { 1 }, 16, util.ResultHolder(f))
        val g = futures.TaskCompletion(); run(Callable { throw x }, 16, util.ResultHolder(g))
        // Kind 16 completes the holder's TaskCompletion with the Callable's value or its
        // exception, which get rethrows wrapped in ExecutionException.
        assertEquals(1, f.get()); assertSame(x, assertThrows(ExecutionException::class.java) { g.get() }.cause)
    }

    @Test fun t17_controllerClosesSession() {
        run(object : crash.CrashController { override fun closeSession(s: String, n: Boolean) { got.addAll(listOf(s, n)) } }, 17, "s")
        // Kind 17 closes the session with false as the second argument.
        assertEquals(listOf("s", false), got)
    }

    @Test fun t21_uploadAtHighestLatchAlwaysDown() {
        // One pass uses an uploader that returns normally and one uses an uploader that throws.
        for (fail in listOf(false, true)) {
            got.clear()
            // TransportRuntime keeps the uploader itself rather than per call, so each pass
            // installs its own.
            TransportRuntime.initialize(object : jobs.Uploader {
                override val store = null
                override fun upload(c: EventContext, a: Int) { got += c; got += a; if (fail) throw RuntimeException() }
            })
            val l = CountDownLatch(1)
            run(sending.ForcedSender(TransportImpl(EventContext("b", Priority.DEFAULT))), 21, l)
            // Kind 21 uploads the context raised to HIGHEST with attempt 1. It counts the latch
            // down even when the upload throws.
            assertEquals(listOf(EventContext("b", Priority.HIGHEST), 1), got); assertEquals(0L, l.count)
        }
    }

    @Test fun t22_registeredWithoutTriggerOrLogged() {
        val x = Experiment("e", "v", "t", 5, 6, 7)
        val a = AbtClient(Any())
        val n = AbtClient(null)
        // Kind 22 registers the experiment only when the client holds an analytics object. The
        // null client logs an error instead.
        run(experiments.ExperimentController(a), 22, x); run(experiments.ExperimentController(n), 22, x)
        val b = a.experiments.single() as ExperimentBuilder
        // The trigger event becomes an empty string, and the three ints arrive as longs in their
        // original order.
        assertEquals(listOf("e", "v", "", 5L, 6L, 7L), b.run { listOf(experimentId, variantId, triggerEvent, startTime.time, triggerTimeoutMillis, timeToLiveMillis) })
        assertEquals(listOf<Any>(), n.experiments)
        assertTrue(ShadowLog.getLogsForTag("FIAM.Headless").any { it.type == Log.ERROR && "missing analytics" in it.msg })
    }

    @Test fun t25_l1GetsIntent() {
        val i = Intent("a")
        run(object : l1_2 { override fun a(intent: Intent) { got += intent } }, 25, i)
        assertEquals(listOf(i), got)
    }

    @Test fun t26_completerGetsValueOrException() {
        val x = Exception()
        // Kind 26 completes the completer with the computed value, or with the exception compute
        // throws.
        val a = completion.Completer(); run(object : callbacks.ResultCallback { override fun compute() = 1 }, 26, a)
        val b = completion.Completer(); run(object : callbacks.ResultCallback { override fun compute(): Any = throw x }, 26, b)
        assertEquals(1, a.promise.result); assertSame(x, b.promise.exception)
    }

    @Test fun t27_startThenCurrentThenChanged() {
        lateinit var s: Scheduler
        s = Scheduler { got += s.current }
        val t = Task({ got += s.current }, null, null)
        run(s, 27, t)
        // The scheduler's callback saw no current task, while the task saw itself as current when
        // it ran.
        assertEquals(listOf(null, t), got)
    }

    @Test fun t28_runningKeyForgottenUnlessActiveEachUpdatedOnce() {
        for (active in listOf(false, true)) {
            got.clear()
            val p = pool.Pool()
            val old = Scheduler { got += 1 }
            val s = Scheduler { got += 2 }
            // The task's state carries the active flag, and its key k is also entered in the
            // pool's keys map below.
            s.current = Task({}, Pair(TaskState(active), null), "k")
            (p.running as MutableSet<Any?>) += old; (p.waiting as MutableSet<Any?>) += s; (p.keys as MutableMap<Any?, Any?>)["k"] = 0
            // Kind 28 moves the scheduler from waiting to running and drops k unless the state is
            // active. It fires the new scheduler's callback before the one already running.
            run(p, 28, s)
            assertEquals(setOf(old, s), p.running); assertEquals(setOf<Any>(), p.waiting)
            assertEquals(active, "k" in (p.keys as Map<*, *>)); assertEquals(listOf(2, 1), got)
        }
    }

    @Test fun tOther_listenerGetsResultValue() {
        // Kinds 4, 5, 23 and 24 all pass the result's value to success. Each Result here holds its
        // own kind, so got lists the kinds.
        for (k in listOf(4, 5, 23, 24)) run(object : listeners.ResultListener { override fun success(v: Any?) { got += v } }, k, results.Result(k))
        assertEquals(listOf(4, 5, 23, 24), got)
    }
}
