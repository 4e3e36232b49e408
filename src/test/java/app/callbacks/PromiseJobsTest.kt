/*
 * Drives MultiCallback, built from an integer kind and a target, through its onComplete,
 * onComponentReady, onSubscribe, resolveResult, onKeyEventHandled and fetch entry points, and
 * checks what each kind does to its target. Promises either come already settled from resolved()
 * or are failed by hand on a PromiseImpl, so every call finishes on the test thread before its
 * assertions. The same kind number, 0 in particular, serves unrelated targets across different
 * entry points.
 */
package app.callbacks

import android.content.Intent
import android.os.Bundle
import completion.Completer
import config.*
import crash.*
import emitters.Subscriber
import input.Responder
import java.io.*
import java.util.concurrent.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rollouts.*
import shared.Report
import streams.*
import taskutil.Promises.resolved
import tasks.*

@RunWith(RobolectricTestRunner::class)
class PromiseJobsTest {
    // Already succeeded with a null result; it is used wherever only completion matters and the
    // value is ignored.
    private val done = resolved<Any?>(null)
    // Gives a promise that has already failed with e, for the error branches of onComplete and
    // resolveResult.
    private fun failed(e: Exception) = PromiseImpl<Any?>().also { it.trySetException(e) }

    @Test fun m1_relaysIntent() {
        var got: Intent? = null
        // The receiver is set on IntentRelay itself rather than on an instance, so it is cleared
        // right after the call to keep it from reaching other tests.
        IntentRelay.receiver = { got = it }
        val i = Intent("a")
        MultiCallback(0, i).onComplete(done)
        IntentRelay.receiver = null
        assertSame(i, got)
    }

    @Test fun m2_completesOnce() {
        val c = Completer()
        MultiCallback(1, JobHolder(c)).onComplete(done)
        // Kind 1 must already have completed the promise, so trySetResult(1) returns false. The
        // null result shows that done's null value was passed on.
        assertTrue(c.promise.isSuccessful && !c.trySetResult(1))
        assertNull(c.promise.result)
    }

    @Test fun m3_cancelsFuture() {
        val ex = Executors.newSingleThreadScheduledExecutor()
        val f = ex.schedule({}, 1, TimeUnit.HOURS)
        MultiCallback(2, f).onComplete(done)
        // shutdownNow only drains the queue and does not cancel the returned future, so
        // isCancelled being true comes from kind 2's onComplete.
        ex.shutdownNow()
        assertTrue(f.isCancelled)
    }

    @Test fun m4_successOrError() {
        val got = ArrayList<Any?>()
        val cb = object : plugin.ResultCallback {
            override fun success(result: Any?) { got += "ok" to result }
            override fun error(e: Throwable?) { got += e }
        }
        val e = Exception()
        MultiCallback(3, cb).onComplete(resolved("v"))
        MultiCallback(3, cb).onComplete(failed(e))
        // Kind 3 turns a successful promise into success(result) and a failed one into
        // error(exception), in call order.
        assertEquals(listOf("ok" to "v", e), got)
    }

    @Test fun m14_setsNativeComponent() {
        val h = NativeHolder()
        val c = object : NativeComponent {}
        MultiCallback(10, h).onComponentReady { c }
        // Kind 10 stores the component returned by the ready lambda in the holder's component
        // reference.
        assertSame(c, h.component.get())
    }

    @Test fun m15_subscribesAndGetsSnapshotOnExecutor() {
        val subs = HashSet<Any?>()
        val queued = ArrayList<Runnable>()
        val snap = Snapshot()
        val h = RolloutHolder()
        val c = ConfigComponent(Rollouts(subs, ConfigStore(snap), Executor { queued += it }))
        MultiCallback(11, h).onComponentReady { c }
        // Kind 11 registers the holder as a subscriber at once but delivers the snapshot through
        // the Rollouts executor, which here only queues runnables. Until the queue is drained the
        // snapshot is still null.
        assertTrue(h in subs && h.snapshot == null)
        queued.forEach { it.run() }
        assertSame(snap, h.snapshot)
    }

    @Test fun m16_holderGetsInstance() {
        val h = campaigns.Holder()
        MultiCallback(0, h).onComponentReady { "v" }
        assertEquals("v", h.instance)
    }

    @Test fun m29_listenerGetsSubscriberCallback() {
        val l = TriggerListener()
        val s = object : Subscriber {}
        MultiCallback(0, TriggerSource(l)).onSubscribe(s)
        // The listener gets a new MultiCallback whose target is the subscriber, not the subscriber
        // itself.
        assertSame(s, (l.callback as MultiCallback).target)
    }

    @Test fun m30_deletesReportOnSuccess() {
        val f = File.createTempFile("rep", null)
        val mc = MultiCallback(12, null)
        // Kind 12 returns true for a successful Report promise and deletes that report's file. It
        // returns false for a failed promise.
        assertEquals(listOf(true, false), listOf(mc.resolveResult(resolved(Report("s", f))), mc.resolveResult(failed(Exception()))))
        assertFalse(f.exists())
    }

    @Test fun m31_countsDown() {
        val l = CountDownLatch(1)
        MultiCallback(13, l).resolveResult(done)
        // A latch starting at 1 reaching 0 shows exactly one countDown.
        assertEquals(0, l.count)
    }

    @Test fun m32_returnsCallablePromise() {
        val p = resolved(1)
        // Kind 14 ignores the incoming promise and returns the very promise the Callable produces.
        assertSame(p, MultiCallback(14, Callable { p }).resolveResult(done))
    }

    @Test fun m33_runsAndResolves() {
        var ran = false
        // Kind 15 runs the Runnable and answers with a promise that has already succeeded.
        val p = MultiCallback(15, Runnable { ran = true }).resolveResult(done) as Promise<*>
        assertTrue(ran && p.isSuccessful)
    }

    @Test fun m34_tokenOrErrors() {
        val mc = MultiCallback(22, null)
        fun b(k: String, v: String) = resolved(Bundle().apply { putString(k, v) })
        fun err(p: Promise<*>) = runCatching { mc.resolveResult(p) }.exceptionOrNull()!!
        // Kind 22 reads a Bundle result: a registration_id or an unregistered value is returned as
        // the token. An error of RST becomes INSTANCE_ID_RESET, and any other error text becomes
        // the exception message. An empty Bundle or a null result gives SERVICE_NOT_AVAILABLE.
        assertEquals("t", mc.resolveResult(b("registration_id", "t")))
        assertEquals("u", mc.resolveResult(b("unregistered", "u")))
        assertEquals("INSTANCE_ID_RESET", err(b("error", "RST")).message)
        assertEquals("boom", err(b("error", "boom")).message)
        assertEquals("SERVICE_NOT_AVAILABLE", err(resolved(Bundle())).message)
        assertEquals("SERVICE_NOT_AVAILABLE", err(done).message)
        // A failed IOException is rethrown as is, and any other failure is wrapped in
        // TaskException. A promise that never completed gives IllegalStateException.
        val io = IOException()
        assertSame(io, err(failed(io)))
        val e = Exception()
        assertSame(e, (err(failed(e)) as TaskException).cause)
        assertTrue(err(PromiseImpl<Any?>()) is IllegalStateException)
    }

    @Test fun m35_targetSnapshot() {
        val s = Snapshot()
        assertSame(s, MultiCallback(0, resolved(s)).resolveResult(done))
    }

    @Test fun m36_respondsHandled() {
        val got = ArrayList<Boolean>()
        val r = object : Responder(null) { override fun respond(handled: Boolean) { got += handled } }
        // The outer kind-0 callback wraps another whose target is the Responder, and only what
        // reaches the responder is checked.
        val mc = MultiCallback(0, MultiCallback(0, r))
        listOf(JSONObject("{\"handled\":true}"), null, JSONObject("{}")).forEach { mc.onKeyEventHandled(it) }
        // "handled": true answers true, while both a null event and JSON without handled answer
        // false.
        assertEquals(listOf(true, false, false), got)
    }

    @Test fun m39_resolvesActivatedConfig() {
        val c = ActivatedConfig()
        val p = MultiCallback(0, c).fetch(FetchRequest())
        // fetch on an ActivatedConfig target ignores the request and returns a succeeded promise
        // of that same config object.
        assertTrue(p.isSuccessful && p.result === c)
    }
}
